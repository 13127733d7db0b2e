/*
 * Holds one country read from JSON together with lists that PressConfig fills with its categories,
 * cities, editors and channels. The country's display name follows the app language.
 */
package com.torlano.library.model;

import com.torlano.library.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class PressCountry {
	private String code;
	private String name;
	private String name_fr;
	private String name_ar;
	private boolean nouveau;
	private String news_lang;

	// objets maitre
	private ArrayList<PressCategory> categories;
	private ArrayList<PressCity> cities;
	private ArrayList<PressEditor> editors;
	private ArrayList<PressChannel> channels;

	// autre
	private boolean haveCategoryAll;

	/**
	 * Returns null when code or name is missing, and the caller then skips the country. The child
	 * lists are created here, so a parsed country never has null lists.
	 */
	static PressCountry fromJSONObject(JSONObject json) {
		if(json == null) return null;
		try {
			PressCountry country = new PressCountry();

			country.code = json.getString("code");
			country.name = json.getString("name");
			country.name_fr = json.optString("name_fr", null);
			country.name_ar = json.optString("name_ar", null);

			country.nouveau = json.optBoolean("nouv", false);
			country.news_lang = json.optString("news_lang", null);

			// init
			country.categories = new ArrayList<PressCategory>();
			country.cities = new ArrayList<PressCity>();
			country.editors = new ArrayList<PressEditor>();
			country.channels = new ArrayList<PressChannel>();

			return country;
		} catch (JSONException e) {
			return null;
		}
	}

	// GETTER

	public String getCode() {
		return code;
	}
	public String getName() {
		// The name getters return an empty string instead of null.
		return (name != null) ? name : "";
	}
	public String getName_fr() {
		return (name_fr != null) ? name_fr : "";
	}
	public String getName_ar() {
		return (name_ar != null) ? name_ar : "";
	}
	public String getLocalName() {
		// Returns name_fr or name_ar when the current_language resource is "fr" or "ar" and that
		// name is non-empty, and otherwise falls back to name. For example, language "ar" with an
		// empty name_ar returns name.
		String lang = Model.getInstance().getAppContext().getString(R.string.current_language);
		if("fr".equals(lang) && name_fr != null && name_fr.length() > 0) {
			return name_fr;
		}
		if("ar".equals(lang) && name_ar != null && name_ar.length() > 0) {
			return name_ar;
		}
		return getName();
	}
	public boolean isNouveau() {
		return nouveau;
	}
	public String getNews_lang() {
		return (news_lang != null) ? news_lang : "";
	}

	public ArrayList<PressCategory> getCategories() {
		return categories;
	}
	public ArrayList<PressCity> getCities() {
		return cities;
	}

	public ArrayList<PressEditor> getEditors() {
		return editors;
	}
	public ArrayList<PressChannel> getChannels() {
		return channels;
	}

	public boolean haveCategoryAll() {
		return haveCategoryAll;
	}

	/**
	 * PressConfig sets this flag while linking categories when one attached category has the empty
	 * string as its code.
	 */
	public void setHaveCategoryAll(boolean tf) {
		haveCategoryAll = tf;
	}

	// UTIL
	// editors
	public PressEditor editorWithCode(String codeEditor) {
		// Searches only this country's editors, returning the first with an equal ident, or null.
		PressEditor founded = null;
		if(codeEditor != null) {
			for(PressEditor editor : editors) {
				if(codeEditor.equals(editor.getIdent())) {
					founded = editor;
					break;
				}
			}
		}
		return founded;
	}
}

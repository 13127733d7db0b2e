/*
 * Refers to one channel by its country, editor and ident codes, plus a nopush flag, and converts
 * to and from JSON.
 */
package com.torlano.library.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class PressFavorite {
	private String country;
	private String editor;
	private String ident;
	private boolean nopush;

	// creation
	public PressFavorite() {
	}

	/**
	 * A null channel leaves all three codes null and keeps only the flag.
	 */
	public PressFavorite(PressChannel channel, boolean _nopush) {
		if(channel != null) {
			country = channel.getCountry();
			editor = channel.getEditor();
			ident = channel.getIdent();
		}
		nopush = _nopush;
	}
	/**
	 * editor and ident are required, and a missing one returns null. country stays null and nopush
	 * false when absent.
	 */
	public static PressFavorite fromJSONObject(JSONObject json) {
		if(json == null) return null;
		try {
			PressFavorite favorite = new PressFavorite();
			favorite.country = json.optString("country", null);
			favorite.editor =  json.getString("editor");
			favorite.ident =  json.getString("ident");
			favorite.nopush = json.optBoolean("nopush", false);
			return favorite;

		} catch (JSONException e) {
			return null;
		}
	}

	public JSONObject getJSONObject() {
		try {
			JSONObject json = new JSONObject();
			// country is omitted when null, and fromJSONObject reads it back as null.
			if(country != null) {
				json.put("country", country);
			}
			json.put("editor", editor);
			json.put("ident", ident);
			json.put("nopush", nopush);
			return json;
		} catch (JSONException e) {
			return null;
		}
	}

	// GETTER
	public String getCountry() {
		return country;
	}
	public String getEditor() {
		return editor;
	}
	public String getIndent() {
		return ident;
	}
	public boolean getNoPush() { return nopush; }
	public void setNoPush(boolean tf) { nopush = tf; }

}

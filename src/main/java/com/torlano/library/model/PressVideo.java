/*
 * Holds one live video parsed from JSON: its country, ident, editor key and name. It can also hold
 * the matching PressEditor object, which the caller attaches after parsing.
 */
package com.torlano.library.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A live video of an editor, listed by PressConfig in apps that manage lives.
 */
public final class PressVideo {
	private String country;
	private String ident;
	private String editor;
	private String name;

	/**
	 * fromJSONObject never fills this, so getEditorObj returns null until a caller sets it with
	 * setEditorObj. The parsed editor string is kept separately.
	 */
	private PressEditor editorObj;

	/**
	 * "ident", "editor" and "name" are required; a missing one gives null. country stays null
	 * when absent.
	 */
	static PressVideo fromJSONObject(JSONObject json) {
		if(json == null) return null;
		try {
			PressVideo video = new PressVideo();
			video.country = json.optString("country", null);
			// Like editor and name, getString throws on a missing key, and the catch then returns
			// null for the whole video.
			video.ident = json.getString("ident");
			video.editor = json.getString("editor");
			video.name = json.getString("name");
			return video;
		} catch (JSONException e) {
			return null;
		}
	}

	public String getCountry() { return country; }
	public String getEditor() { return editor; }

	public PressEditor getEditorObj() { return editorObj; }
	public void setEditorObj(PressEditor editorObj) { this.editorObj = editorObj; }
}

/*
 * Holds one city parsed from JSON: fromJSONObject is the only place that fills its fields, and
 * getCountry is the only getter.
 */
package com.torlano.library.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A city of a country, listed by PressConfig in multi-country apps.
 */
public final class PressCity {
	private String country;
	private String code;
	private String name;

	/**
	 * "code" and "name" are required; a missing one gives null. country stays null when absent.
	 */
	static PressCity fromJSONObject(JSONObject json) {
		if(json == null) return null;
		try {
			PressCity city = new PressCity();
			city.country = json.optString("country", null);
			// getString throws when the key is missing, so the catch returns null instead of a
			// city with some fields left empty.
			city.code = json.getString("code");
			city.name = json.getString("name");
			return city;
		} catch (JSONException e) {
			return null;
		}
	}

	public String getCountry() { return country; }
}

/*
 * Describes one editor read from JSON, whose channels PressConfig attaches after parsing, and lets
 * it travel through a Parcel. Only the scalar fields are parceled, not the channels list. An
 * editor rebuilt from a Parcel therefore has a null channels list.
 */
package com.torlano.library.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.torlano.library.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class PressEditor implements Parcelable {
	private String country;
	private String ident;
	private String name;
	private String name_ar;
	private String banner;
	private String color;
	private String url;
	// channels
	private ArrayList<PressChannel> channels;

	// creation
	public PressEditor() {
	}

	public static PressEditor fromJSONObject(JSONObject json) {
		if(json == null) return null;
		try {
			PressEditor editor = new PressEditor();

			editor.country = json.optString("country", null);
			// ident and name are required, and a missing one makes the method return null. The
			// one-argument optString calls yield an empty string for absent keys, while country
			// stays null.
			editor.ident = json.getString("ident");
			editor.name = json.getString("name");
			editor.name_ar = json.optString("name_ar");
			editor.banner = json.optString("banner");
			editor.color = json.optString("color");
			editor.url = json.optString("url");
			editor.channels = new ArrayList<PressChannel>();
			return editor;

		} catch (JSONException e) {
			return null;
		}
	}

	// GETTER

	public String getBanner() { return banner; }
	public String getBanner2x() {
		if(banner != null && banner.endsWith(".png")) {
			return banner.substring(0, banner.length() - 4) + "@2x.png";
		}
		return banner;
	}
	public void setBanner(String banner) { this.banner = banner; }

	public String getColor() { return color; }
	public void setColor(String color) {
		// A 7-character value starting with "#" is kept, and a 6-character value without "#" gets
		// the prefix added. Anything else, including null, becomes "#333333".
		if(color != null && color.length() == 7 && color.startsWith("#"))
			this.color = color;
		else if(color != null && color.length() == 6 && !color.startsWith("#"))
			this.color = "#" + color;
		else
			this.color = "#333333";
	}
	public int getParseColor() {
		// #333333 par defaut
		int c = 0xFF333333;
		try {
			// Any exception from parsing, such as a malformed or null color, leaves the opaque
			// gray default in place.
			c = Color.parseColor(color);
		} catch (Exception ignored) { }
		return c;
	}

	public String getCountry() {
		return country;
	}
	public String getIdent() {
		return ident;
	}
	public String getName() { return name; }
	public String getName_ar() {
		return (name_ar != null) ? name_ar : "";
	}
	public String getLocalName() {
		String lang = Model.getInstance().getAppContext().getString(R.string.current_language);
		if("ar".equals(lang) && name_ar != null && name_ar.length() > 0) {
			return name_ar;
		}
		return getName();
	}
	public String getUrl() { return url; }

	public ArrayList<PressChannel> getChannels() {
		return channels;
	}

	// IMPLEMENTATION PARCELABLE
	// creator
	public static final Creator<PressEditor> CREATOR = new Creator<PressEditor>() {
		@Override
		public PressEditor createFromParcel(Parcel in) {
			return new PressEditor(in);
		}

		@Override
		public PressEditor[] newArray(int size) {
			return new PressEditor[size];
		}
	};
	// versionation parcelable
	private static final int versionParcel = 2;
	// ecriture
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here must match the Parcel constructor exactly. name_ar is written last.
		out.writeInt(versionParcel);
		out.writeString(country);
		out.writeString(ident);
		out.writeString(name);
		out.writeString(banner);
		out.writeString(color);
		out.writeString(url);
		out.writeString(name_ar);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	// lecture
	public PressEditor(Parcel in) {
		int version = in.readInt();
		country = in.readString();
		ident = in.readString();
		name = in.readString();
		banner = in.readString();
		color = in.readString();
		url = in.readString();
		// Parcels with a version below 2 carry no name_ar, so it stays null for them.
		name_ar = (version >= 2) ? in.readString() : null;
	}
}

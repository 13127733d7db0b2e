/*
 * Holds one post read from JSON. It writes back with the same keys, so getJSONObject output can be
 * parsed again by postFromJSONObject. A post can also travel through a Parcel or Java
 * serialization.
 */
package com.torlano.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PressPost implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String dateStr;
	private String title;
	private String content;
	private String img;
	private String link;
	private int width;
	private int height;
	private int channel_id;

	// creation
	public PressPost() {
	}
	public static PressPost postFromJSONObject(JSONObject json) {
		if(json == null) return null;
		try {
			PressPost post = new PressPost();
			// id, title, date, desc and link are required, and any missing one returns null. img
			// defaults to an empty string, and w, h and channel_id default to 0.
			post.id = json.getInt("id");
			post.title = json.getString("title");
			post.dateStr = json.getString("date");
			post.content = json.getString("desc");
			post.img = json.optString("img");
			post.link = json.getString("link");
			post.width = json.optInt("w");
			post.height = json.optInt("h");
			post.channel_id = json.optInt("channel_id", 0);
			return post;

		} catch (JSONException e) {
			return null;
		}
	}
	public JSONObject getJSONObject() {
		try {
			JSONObject json = new JSONObject();
			json.put("id", id);
			json.put("title", title);
			json.put("date", dateStr);
			json.put("desc", content);
			json.put("img", img);
			json.put("link", link);
			json.put("w", width);
			json.put("h", height);
			json.put("channel_id", channel_id);
			return json;
		} catch (JSONException e) {
			return null;
		}
	}

	private String getVideoIdFromUrl(String link) {
		String id = "";
		// Only links with exactly this http prefix yield an id; all others give an empty string.
		// The id is the text after the prefix, cut at the first "&", so "...watch?v=abc&t=5" gives
		// "abc".
		if (link != null && link.startsWith("http://www.youtube.com/watch?v=")) {
			id = link.replace("http://www.youtube.com/watch?v=", "");
			// drop the extra query parameters
			int amp = id.indexOf("&");
			if (amp != -1)
				id = id.substring(0, id.indexOf("&"));
		}
		return id;
	}
	public String getVideoIdFromLink() {
		return getVideoIdFromUrl(link);
	}

	// GETTER
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	/**
	 * The string getters return an empty string instead of null.
	 */
	public String getDateStr() { return (dateStr != null) ? dateStr : ""; }
	public void setDateStr(String dateStr) { this.dateStr = dateStr; }
	public String getTitle() { return (title != null) ? title : ""; }
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() { return (content != null) ? content : ""; }
	public void setContent(String content) { this.content = content; }
	public String getLink() { return (link != null) ? link : ""; }
	public void setLink(String link) { this.link = link; }
	public String getImg() { return (img != null) ? img : ""; }
	public void setImg(String img) { this.img = img; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getChannelId() { return channel_id; }
	public void setChannelId(int channel_id) { this.channel_id = channel_id; }

	// IMPLEMENTATION PARCELABLE
	// creator
	public static final Creator<PressPost> CREATOR = new Creator<PressPost>() {
		@Override
		public PressPost createFromParcel(Parcel in) {
			return new PressPost(in);
		}

		@Override
		public PressPost[] newArray(int size) {
			return new PressPost[size];
		}
	};
	// versionation parcelable
	private static final int versionParcel = 1;
	// ecriture
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The version is written first and the Parcel constructor reads and skips it.
		out.writeInt(versionParcel);
		out.writeInt(id);
		out.writeString(dateStr);
		out.writeString(title);
		out.writeString(content);
		// link is written before img, and the Parcel constructor reads them in the same order.
		out.writeString(link);
		out.writeString(img);
		out.writeInt(width);
		out.writeInt(height);
		out.writeInt(channel_id);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	// lecture
	public PressPost(Parcel in) {
		// version du parcel, non utilisee
		in.readInt();
		// The leading version int has just been read and discarded. The fields must then be read
		// in exactly the order writeToParcel writes them, or every later value shifts.
		id = in.readInt();
		dateStr = in.readString();
		title = in.readString();
		content = in.readString();
		link = in.readString();
		img = in.readString();
		width = in.readInt();
		height = in.readInt();
		channel_id = in.readInt();
	}

}

/*
 * Represents one news channel, built from config JSON or rebuilt from a Parcel in a versioned
 * field order. Its editor object is looked up lazily in the Model's config and cached, and the
 * favourite and no-push flags are plain local state. Those two flags and the cached editor are not
 * written to the parcel, so a channel rebuilt from one starts with both flags false and resolves
 * its editor again.
 */
package com.torlano.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a channel (from a source, newspaper or blog).
 */
public final class PressChannel implements Parcelable {
    // Parcel version
    private static final int versionParcel = 2;

    private int num;
    private String country;
    private String ident;
    private String editor;
    private String name;
    private String lang;
    private String catego;
    private String catego2;
    private String ville;
    private String dept;
    private String base_url;
    private boolean video;
    private boolean nouveau;
    private int nb_follow;

    // Favorite channel ?
    private boolean isFavori = false;
    private boolean noPush = false;

    private PressEditor editorObj;

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the leading version
     * number; booleans travel as ints where any non-zero value means true.
     */
    public PressChannel(Parcel in) {
        int version = in.readInt();
        this.num = in.readInt();
        this.country = in.readString();
        this.ident = in.readString();
        this.editor = in.readString();
        this.name = in.readString();
        this.lang = in.readString();
        this.catego = in.readString();
        this.catego2 = in.readString();
        this.ville = in.readString();
        this.dept = in.readString();
        this.base_url = in.readString();
        this.video = in.readInt() != 0;
        this.nouveau = in.readInt() != 0;
        // Version 1 parcels end before the follow count, so it defaults to 0 instead of reading
        // past the data.
        if (version >= 2) this.nb_follow = in.readInt();
        else this.nb_follow = 0;
    }

    public PressChannel() {

    }

    /**
     * ident, editor and name are required and a missing one makes the result null; other strings
     * default to empty, country to null, id and follow to 0, and the video and nouv flags are true
     * for any non-zero int.
     */
    public static PressChannel fromJSONObject(JSONObject channelObj) {
        if (channelObj == null) return null;
        try {
            PressChannel channel = new PressChannel();
            channel.num = channelObj.optInt("id", 0);
            channel.country = channelObj.optString("country", null);
            channel.ident = channelObj.getString("ident");
            channel.editor = channelObj.getString("editor");
            channel.name = channelObj.getString("name");
            channel.lang = channelObj.optString("lang");
            channel.catego = channelObj.optString("catego");
            channel.catego2 = channelObj.optString("catego2");
            channel.ville = channelObj.optString("ville");
            channel.dept = channelObj.optString("dept");
            channel.base_url = channelObj.optString("base_url");
            channel.video = channelObj.optInt("video", 0) != 0;
            channel.nouveau = channelObj.optInt("nouv", 0) != 0;
            channel.nb_follow = channelObj.optInt("follow", 0);
            return channel;
        } catch (JSONException e) {
            return null;
        }
    }

    public int getNum() {
        return num;
    }

    public String getCountry() { return country; }

    public String getIdent() {
        return ident;
    }

    public String getEditor() {
        return editor;
    }

    public String getName() {
        return name;
    }

    /**
     * Only an empty name is replaced, by a heading chosen from lang: Arabic, French, otherwise
     * English; a null name is returned as null.
     */
    public String getPrintableName() {
        if ("".equals(name)) {
            if ("ar".equals(lang)) {
                return "الأولى";
            } else if ("fr".equals(lang)) {
                return "La Une";
            } else return "Lastest News";
        } else return name;
    }

    public String getLang() {
        return lang;
    }

    public String getCatego() {
        return catego;
    }

    public String getCatego2() {
        return catego2;
    }

    public String getVille() {
        return ville;
    }

    public String getDept() {
        return dept;
    }

    public String getBase_url() {
        return base_url;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isNouveau() {
        return nouveau;
    }

    public int getNbFollow() {
        return nb_follow;
    }

    /**
     * With a country the lookup uses both country and editor code, otherwise the editor code
     * alone; a null result is not cached, so the next call looks it up again.
     */
    public PressEditor getEditorObj() {
        if (editorObj == null) {
            if (country != null) editorObj = Model.getInstance().getConfig().getEditorWithCode(country, editor);
            else editorObj = Model.getInstance().getConfig().getEditorWithCode(editor);
        }
        return editorObj;
    }

    /**
     * Presetting the editor skips the config lookup in getEditorObj.
     */
    public void setEditorObj(PressEditor editorObj) {
        this.editorObj = editorObj;
    }

    public boolean getIsFavori() {
        return isFavori;
    }

    public void setIsFavori(boolean isFavori) {
        this.isFavori = isFavori;
    }

    public boolean getNoPush() {
        return noPush;
    }

    public void setNoPush(boolean noPush) {
        this.noPush = noPush;
    }

    /**
     * E.g. country "in", editor "abc" and ident "top" give posts_in_abc_top.json.
     */
    public String getCacheFileName() {
        // Fichier de cache des posts d'un channel
        if (country != null) return "posts_" + country + "_" + editor + "_" + ident + ".json";
        return "posts_" + editor + "_" + ident + ".json";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the version first and the fields in the order the Parcel constructor reads them; a
     * new field must go at the end with a higher version and a matching guard there, or older
     * parcels would be misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionParcel);
        dest.writeInt(this.num);
        dest.writeString(this.country);
        dest.writeString(this.ident);
        dest.writeString(this.editor);
        dest.writeString(this.name);
        dest.writeString(this.lang);
        dest.writeString(this.catego);
        dest.writeString(this.catego2);
        dest.writeString(this.ville);
        dest.writeString(this.dept);
        dest.writeString(this.base_url);
        dest.writeInt(this.video ? 1 : 0);
        dest.writeInt(this.nouveau ? 1 : 0);
        dest.writeInt(this.nb_follow);
    }

    public static final Creator<PressChannel> CREATOR = new Creator<PressChannel>() {
        @Override
        public PressChannel createFromParcel(Parcel source) {
            return new PressChannel(source);
        }

        @Override
        public PressChannel[] newArray(int size) {
            return new PressChannel[size];
        }
    };
}

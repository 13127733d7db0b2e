/*
 * Describes a news category, built as one of four special categories whose name comes from string
 * resources through the Model's app context, or parsed from menu JSON or category JSON, where a
 * malformed object yields null. The title shown depends on the current app language, and the
 * country, code and date together name the posts cache file.
 */
package com.torlano.library.model;

import com.torlano.library.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object for category of news.
 */
public final class PressCategory {
    // CODE OF SPECIAL CATEGORIES
    public static final String CODE_FAVORIS = "favoris";
    public static final String CODE_GPS = "gps";
    public static final String CODE_SAVED = "saved";
    public static final String CODE_VIDEO = "video";

    /* To configure categories */
    private String code;
    /**
     * Default name; name_fr and name_ar are only set by category JSON and win over it in French or
     * Arabic.
     */
    private String name;
    private String name_fr;
    private String name_ar;
    /**
     * Set only from menu JSON; when null the short title falls back to the localized name.
     */
    private String shortTitle;
    private String country;
    private boolean expandedByDefault;
    private boolean group;

    public static PressCategory favoriteCategory() {
        PressCategory category = new PressCategory();
        category.code = CODE_FAVORIS;
        category.name = Model.getInstance().getAppContext().getString(R.string.category_selection);

        return category;
    }

    static PressCategory gpsCategory() {
        PressCategory category = new PressCategory();
        category.code = CODE_GPS;
        category.name = Model.getInstance().getAppContext().getString(R.string.category_gps);

        return category;
    }

    /**
     * A null country leaves the category without one, so its cache file name has no country part.
     */
    static PressCategory gpsCategory(PressCountry country) {
        PressCategory category = gpsCategory();
        if (country != null) category.country = country.getCode();

        return category;
    }

    static PressCategory savedCategory() {
        PressCategory category = new PressCategory();
        category.code = CODE_SAVED;
        category.name = Model.getInstance().getAppContext().getString(R.string.category_saved);

        return category;
    }

    static PressCategory videoCategory() {
        PressCategory category = new PressCategory();
        category.code = CODE_VIDEO;
        category.name = Model.getInstance().getAppContext().getString(R.string.category_video);

        return category;
    }

    static PressCategory videoCategory(PressCountry country) {
        PressCategory category = videoCategory();
        if (country != null) category.country = country.getCode();

        return category;
    }

    /**
     * The keys code, titre, titre-court and expand are required, and any missing or mistyped one
     * makes the whole result null; group defaults to false.
     */
    static PressCategory fromJSONObjectMenu(JSONObject cat) {
        if (cat == null) return null;
        try {
            PressCategory category = new PressCategory();
            category.code = cat.getString("code");
            category.name = cat.getString("titre");
            category.shortTitle = cat.getString("titre-court");
            category.expandedByDefault = cat.getBoolean("expand");
            category.group = cat.optBoolean("group", false);
            return category;
        } catch (JSONException e) {
            return null;
        }
    }

    static PressCategory fromJSONObject(JSONObject cat) {
        if (cat == null) return null;
        try {
            PressCategory category = new PressCategory();
            // An absent country stays null, while absent name_fr or name_ar become empty strings,
            // which getLocalName treats as unset.
            category.country = cat.optString("country", null);
            category.code = cat.getString("ident");
            category.name = cat.getString("name");
            category.name_fr = cat.optString("name_fr");
            category.name_ar = cat.optString("name_ar");
            return category;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getCountry() { return this.country; }

    public String getCode() {
        return code;
    }

    public String getTitle() { return getLocalName(); }

    public String getShortTitle() {
        if (shortTitle == null) return getLocalName();
        else return shortTitle;
    }

    public boolean isExpandedByDefault() {
        return expandedByDefault;
    }

    public boolean isGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    /**
     * E.g. with current_language "ar" and name_ar empty, the Arabic check fails and the default
     * name is returned; any language other than fr or ar always gets the default name.
     */
    public String getLocalName() {
        String currentLanguage = Model.getInstance().getAppContext().getString(R.string.current_language);

        if ("fr".equals(currentLanguage)) {
            if (name_fr != null && name_fr.length() > 0) {
                return name_fr;
            }
        } else if ("ar".equals(currentLanguage)) {
            if (name_ar != null && name_ar.length() > 0) {
                return name_ar;
            }
        }
        return getName();
    }

    /**
     * E.g. country "in", code "sport" and a null date give posts_category_in_sport_.json; without
     * a country the country segment and its underscore are dropped.
     */
    public String getCacheFileName(String date) {
        if (this.country != null) {
            return "posts_category_" + country + "_" + code + "_" + ((date == null) ? "" : date) + ".json";
        }
        return "posts_category_" + code + "_" + ((date == null) ? "" : date) + ".json";
    }
}

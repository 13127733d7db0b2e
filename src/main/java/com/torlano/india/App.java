package com.torlano.india;

import com.torlano.library.model.AppInterface;
import com.torlano.library.model.G;

/**
 * Supplies this app's settings to the shared library through AppInterface. Every getter returns a
 * compile-time constant, so none of these values changes at runtime.
 */
public final class App implements AppInterface {

    // THINGS TO MODIFY BEGINS HERE
    private static final String MEDIATION_ID = "YOUR_MEDIATION_ID"; // If you use mediation, enter your parent id here
    private static final String ADMOB_ID = "YOUR_ADMOB_BANNER_ID";  // BANNER CODE !!! REQUIRED !!!
    private static final String INTERSTITIAL_ID = "YOUR_INTERSTITIAL_ID";
    private static final String REWARD_ID = "YOUR_REWARD_ID"; // If you use reward, enter your reward id here
    private static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID"; // ADMOB APP CODE !!! REQUIRED !!!
    private static final String FLURRY_ID = "YOUR_FLURRY_ID"; // Flurry code, if you use it
    private static final String PUSH_ID = "YOUR_PUSH_SENDER_ID"; // Push service code !!! REQUIRED !!!
    /**
     * APP_COUNTRY is written in upper case here, while SUB_DOMAIN below holds the same letters in
     * lower case. Each is returned exactly as written.
     */
    private static final String APP_COUNTRY = "IN"; // This is used for servers when auto-detection is not possible (examples : in, fr, tn)
    private static final String SUB_DOMAIN = "in"; // Sub-domain used to connect to ws (www by default, can be in, tn for example)
    private static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID"; // Facebook appid if you use it to login
    private static final String LANGUAGES = ""; // If you want to manage langages, write 2 digit code for each language, separated by a dot (ex : fr.tn)
    private static final boolean SUPPORT_RTL = false; // Set to true if you app manages RTL (right to left) langages, like Arabic
    private static final boolean SUPPORT_NIGHT_MODE = true; // Set to true if your model has night mode
    private static final boolean USE_ARABIC_NUMBER = false; // Set to true if you use arabic numbers
    private static final boolean MANAGE_LANGUAGES = false; // Set to true if you support more than 1 language
    private static final boolean MANAGE_LOCATION = false; // Set to true if you want to propose a list of location to users
    private static final boolean MANAGE_REWARD = true; // Set to true if you use rewards
    private static final boolean MANAGE_NOTIFICATION_IMAGE = false; // Set to true if you want to send images in push
    private static final boolean MANAGE_LIVES = false;
    private static final boolean MULTI_COUNTRY = false; // App has several countries, so the settings are more complex

    // MUST BE THE APP ID
    private static final int APP_ID = G.INDIA_PRESS;

//////////////////////// NOTHING TO MODIFY BELOW HERE ///////////////


    @Override
    public String getBannerId() {
        return ADMOB_ID;
    }

    @Override
    public String getInterstitialId() {
        return INTERSTITIAL_ID;
    }

    @Override
    public String getMediationId() {
        return MEDIATION_ID;
    }

    @Override
    public String getRewardId() {
        return REWARD_ID;
    }

    @Override
    public String getFlurryId() {
        return FLURRY_ID;
    }

    @Override
    public String getPushId() {
        return PUSH_ID;
    }

    @Override
    public boolean isManagingReward() {
        return MANAGE_REWARD;
    }

    @Override
    public boolean isMultiCountry() {
        return MULTI_COUNTRY;
    }

    @Override
    public String getAppCountry() {
        return APP_COUNTRY;
    }

    @Override
    public String getSubDomain() {
        return SUB_DOMAIN;
    }

    @Override
    public boolean isManagingLocation() {
        return MANAGE_LOCATION;
    }

    @Override
    public boolean isManagingNotificationImage() {
        return MANAGE_NOTIFICATION_IMAGE;
    }

    @Override
    public boolean isManagingLives() {
        return MANAGE_LIVES;
    }

    @Override
    public String getFacebookId() {
        return FB_APP_ID;
    }

    @Override
    public String getLanguages() {
        return LANGUAGES;
    }

    @Override
    public boolean isSupportingRTL() {
        return SUPPORT_RTL;
    }

    @Override
    public boolean isSupportingNightMode() { return SUPPORT_NIGHT_MODE; }

    @Override
    public boolean isUsingArabicNumbers() {
        return USE_ARABIC_NUMBER;
    }

    @Override
    public boolean isManagingLanguages() {
        return MANAGE_LANGUAGES;
    }

    @Override
    public String getBuild() {
        // This build number is a literal kept apart from the library's BuildConfig.BUILD. Changing
        // one does not change the other.
        return "3649";
    }

    @Override
    public int getAppId() {
        // Must be one of the app ids declared in G. For this app it is INDIA_PRESS, which is 15.
        return APP_ID;
    }

    @Override
    public String getFlavor() {
        // The flavor is a fixed literal here rather than a value read from the build
        // configuration.
        return "google";
    }
}

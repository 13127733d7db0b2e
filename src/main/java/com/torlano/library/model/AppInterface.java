/*
 * Contract an app class implements to supply its ad, analytics, push and login ids, country,
 * sub-domain, languages, build and app id, plus boolean switches for optional features such as
 * rewards, locations and night mode.
 */
package com.torlano.library.model;

public interface AppInterface {
    String getBannerId();
    String getInterstitialId();
    String getMediationId();
    String getRewardId();
    String getFlurryId();
    String getPushId();
    String getFlavor();
    String getAppCountry();
    String getSubDomain();
    String getFacebookId();
    String getLanguages();
    String getBuild();
    int getAppId();

    boolean isManagingLives();
    boolean isManagingReward();
    boolean isMultiCountry();
    boolean isManagingLocation();
    boolean isManagingNotificationImage();
    boolean isSupportingRTL();
    boolean isSupportingNightMode();
    boolean isUsingArabicNumbers();
    boolean isManagingLanguages();
}

// Stand-in for Google Mobile Ads (not served here): only named as the key of the extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}

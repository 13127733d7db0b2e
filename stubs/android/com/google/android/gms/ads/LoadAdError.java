// Stand-in for Google Mobile Ads (not served here): the error of a load with no ad unit id.
package com.google.android.gms.ads;

public class LoadAdError {
}

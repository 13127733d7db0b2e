// Stand-in for Google Mobile Ads (not served here): an error that never comes, since showing never fails.
package com.google.android.gms.ads;

public class AdError {
}

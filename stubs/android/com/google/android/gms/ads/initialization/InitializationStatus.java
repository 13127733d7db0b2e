// Stand-in for Google Mobile Ads (not served here): the status handed over once initialized.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}

// Stand-in for Google UMP consent (not served here): the parameters carry nothing, since nothing is asked.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        /**
         * This stub ignores the flag. Real UMP sends it with the consent request.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}

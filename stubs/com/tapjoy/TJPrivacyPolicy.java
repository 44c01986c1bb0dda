// Stand-in for the Tapjoy SDK's privacy policy: keeps the consent-age answer.
package com.tapjoy;

public class TJPrivacyPolicy {
    public Boolean belowConsentAge;

    public void setBelowConsentAge(boolean isBelowConsentAge) {
        belowConsentAge = isBelowConsentAge;
    }
}

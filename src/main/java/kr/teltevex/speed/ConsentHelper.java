/*
 * Builds the ad consent form with the privacy policy link and both personalized and
 * non-personalized options, keeping it in a static field that ConsentListener reads to show and
 * later clear it. The form is loaded only when the consent SDK reports the request as coming from
 * the EEA or an unknown location.
 */
package kr.teltevex.speed;

import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentHelper {

    static ConsentForm consentForm;

    public static void loadConsentForm(Context context) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://policy.example/privacy-policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (privacyUrl != null) {
            consentForm = new ConsentForm.Builder(context, privacyUrl)
                    .withListener(new ConsentListener(context))
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();
        }

        if(ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
            if(consentForm != null) {
                consentForm.load();
            }
        }
    }
}

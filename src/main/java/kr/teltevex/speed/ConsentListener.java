/*
 * Reacts to consent form events for one screen: once the form loads it is shown unless the screen
 * is finishing, and on close the shared form is dropped and the screen finished. The stored
 * context must be an Activity, as both callbacks cast it.
 */
package kr.teltevex.speed;

import android.app.Activity;
import android.content.Context;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

class ConsentListener extends ConsentFormListener {

	final Context activity;

	ConsentListener(Context activity) {
		this.activity = activity;
	}

	@Override
	public void onConsentFormLoaded() {
		if (ConsentHelper.consentForm != null && !((Activity)activity).isFinishing()) {
			ConsentHelper.consentForm.show();
		}
	}

	@Override
	public void onConsentFormError(String errorDescription) {

	}

	@Override
	public void onConsentFormOpened() {}

	@Override
	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
		// The closed form is dropped, so it no longer holds this activity.
		ConsentHelper.consentForm = null;
		((Activity)activity).finish();
	}
}

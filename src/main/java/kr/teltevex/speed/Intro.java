package kr.teltevex.speed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Launcher screen: records the start time, loads the consent form and the intro interstitial, then
 * opens the main screen once the ad is handled or adTimeout has passed.
 */
public class Intro extends AppCompatActivity {

	static boolean adOpened = false;
	/**
	 * True when the main screen was started with an interstitial in hand, so SmartSpeed takes its
	 * banner down.
	 */
	static boolean bannerActive = false;

	InterstitialAd interstitialAd;
	/**
	 * Set only by startMain; the tests read it to tell whether the main screen was opened.
	 */
	boolean mainStarted = false;
	boolean skipAdOnce = false;
	boolean adHandled = false;
	long startTime;
	/**
	 * Milliseconds after startTime within which a loaded interstitial may still be shown.
	 */
	long adTimeout = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		startTime = System.currentTimeMillis();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The very first start of the app keeps its ad unshown.
		skipAdOnce = !prefs.contains("smartcount");
		// The main screen compares against this; after more than an hour it sends the user back
		// here.
		prefs.edit().putLong("app_start_time", startTime).apply();

		ConsentHelper.loadConsentForm(this);
		InterstitialAd.load(this, getString(R.string.ad_unit_intro), new AdRequest.Builder().build(),
				new IntroAdLoadCallback(this, new AdCallback(this)));

		// Opens the main screen all the same when no load result came within adTimeout.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skipped once the load callback has dealt with the ad, so the main screen is not
				// started twice.
				if (!adHandled) startMain(Intro.this);
			}
		}, adTimeout);
	}

	static void startMain(Intro intro) {
		intro.mainStarted = true;
		// A non-null interstitial here means one was kept when the main screen opened.
		bannerActive = intro.interstitialAd != null;
		intro.startActivity(new Intent(intro.getApplicationContext(), SmartSpeed.class));
		intro.finish();
		// Called after finish so the fade applies to leaving this screen.
		intro.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}

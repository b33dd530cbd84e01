/*
 * Exercises the launch path under Robolectric. launch() resolves the manifest's launcher activity
 * and builds it as Intro. Tests then call IntroAdLoadCallback by hand with a CountingAd to see
 * whether the interstitial is shown, kept or skipped, and whether SmartSpeed gets started.
 * Preferences that Intro reads or writes, such as "smartcount" and "app_start_time", decide each
 * case, so tests seed them before launching. One case builds SmartSpeed directly to check
 * first-run device resolution.
 */
package kr.teltevex.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

/** The start: Intro, its consent form and interstitial, and the main screen's first run. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class IntroTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** An interstitial that counts how often it is shown. */
    static class CountingAd extends InterstitialAd {
        /**
         * Counts calls to show, so a test can tell a shown ad from one only stored on Intro.
         */
        int shown;

        @Override
        public void show(Activity activity) {
            shown++;
            super.show(activity);
        }
    }

    /**
     * The consent location lives in a shared ConsentInformation instance, so the EEA setting of
     * one test is put back before the next.
     */
    @After
    public void outsideTheEea() {
        ConsentInformation.getInstance(app).setRequestLocationInEeaOrUnknown(false);
    }

    private Intro launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Points the intent at the activity the manifest declares for the launcher. The cast below
        // fails unless that activity is Intro.
        launcher.setClassName(app, app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        // setup() runs create, start and resume. When it returns, onCreate has issued the ad load
        // and posted its delayed Runnable.
        return (Intro) Robolectric.buildActivity(Intro.class, launcher).setup().get();
    }

    private Intent nextStarted() {
        // Takes the oldest recorded activity start, or null when none is pending. Each call
        // consumes one.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherOpensIntroWhichOpensTheMainScreen() {
        long before = System.currentTimeMillis();
        Intro intro = launch();
        long stored = prefs.getLong("app_start_time", 0);
        // onCreate writes the start time, so the stored value lies between the moments before and
        // after launch.
        assertTrue(stored >= before && stored <= System.currentTimeMillis());
        // Nothing is started synchronously during launch. The main screen waits for the looper.
        assertNull(nextStarted());
        // One idled second is well under adTimeout's 3000 ms, so Intro's delayed Runnable is not
        // what opens the main screen here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(System.currentTimeMillis() - before >= 1400);
        assertEquals(SmartSpeed.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // No interstitial was held when the main screen started, so bannerActive stays false.
        assertFalse(Intro.bannerActive);
    }

    @Test
    public void firstRunResolvesTheDeviceAndStartsInFeetOnAUsNetwork() {
        ShadowBuild.setModel("SM-T500");
        // The model and a US network country decide the values SmartSpeed resolves on its first
        // run.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        // A fresh start time keeps SmartSpeed from sending the user back to Intro.
        prefs.edit().putLong("app_start_time", System.currentTimeMillis()).commit();
        SmartSpeed speed = Robolectric.buildActivity(SmartSpeed.class).setup().get();
        assertEquals("225.3", prefs.getString("devicewidth", null));
        assertFalse(prefs.getBoolean("issensor30", true));
        assertEquals(64, prefs.getInt("hcameraangle", 0));
        assertEquals("1", prefs.getString("distanceunit", null));
        assertEquals("Distance : 30.0 (ft)", String.valueOf((Object) org.robolectric.util.ReflectionHelpers.getField(speed.speedView, "distanceText")));
    }

    @Test
    public void consentFormShowsInTheEeaAndClosingItEndsIntro() {
        // A location in the EEA or unknown makes Intro show the consent form.
        ConsentInformation.getInstance(app).setRequestLocationInEeaOrUnknown(true);
        Intro intro = launch();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertEquals(2, shadowOf(form).getItems().length);
        assertFalse(intro.isFinishing());
        // Choosing the second of the two items finishes Intro without ever starting the main
        // screen.
        shadowOf(form).clickOnItem(1);
        assertTrue(intro.isFinishing());
        assertFalse(intro.mainStarted);
    }

    @Test
    public void interstitialWithinTimeoutIsShownOnceOverTheMainScreen() {
        // With "smartcount" present, skipAdOnce is false and the interstitial may be shown.
        prefs.edit().putInt("smartcount", 3).commit();
        Intro intro = launch();
        CountingAd ad = new CountingAd();
        // startTime was set a moment ago, so this direct callback counts as a load within
        // adTimeout.
        new IntroAdLoadCallback(intro, new AdCallback(intro)).onAdLoaded(ad);
        assertEquals(SmartSpeed.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, ad.shown);
        assertNull(intro.interstitialAd);
        // startMain ran while the ad was still held, so bannerActive is true. The ad was dropped
        // only after being shown.
        assertTrue(Intro.bannerActive);

        // the load failure still queued starts nothing more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(nextStarted());

        prefs.edit().putLong("app_start_time", System.currentTimeMillis()).commit();
        SmartSpeed speed = Robolectric.buildActivity(SmartSpeed.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A main screen started with bannerActive true has no banner view once its posted work has
        // run.
        assertNull(speed.adView);
    }

    @Test
    public void interstitialAfterTimeoutIsKeptButNotShown() {
        prefs.edit().putInt("smartcount", 3).commit();
        Intro intro = launch();
        // Moving startTime back by adTimeout + 1 = 3001 ms makes the load arrive one millisecond
        // after the timeout.
        intro.startTime -= intro.adTimeout + 1;
        CountingAd ad = new CountingAd();
        new IntroAdLoadCallback(intro, new AdCallback(intro)).onAdLoaded(ad);
        assertEquals(0, ad.shown);
        assertSame(ad, intro.interstitialAd);
        assertFalse(intro.mainStarted);
    }

    @Test
    public void firstStartSkipsItsInterstitialOnce() {
        Intro intro = launch();
        // Fresh preferences hold no "smartcount", so this counts as the very first start.
        assertTrue(intro.skipAdOnce);
        CountingAd ad = new CountingAd();
        new IntroAdLoadCallback(intro, new AdCallback(intro)).onAdLoaded(ad);
        assertEquals(0, ad.shown);
        // The skip is used up by this one load: the flag is cleared and the ad is kept, but
        // nothing is shown or started.
        assertFalse(intro.skipAdOnce);
        assertNotNull(intro.interstitialAd);
        assertNull(nextStarted());
    }
}

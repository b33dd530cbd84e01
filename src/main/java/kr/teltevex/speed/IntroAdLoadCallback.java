/*
 * Load callback for the intro interstitial. It decides whether to show the ad and when to leave
 * the intro, and it writes its results into shared Intro fields. On both outcomes it sleeps toward
 * 1.4 s after startTime, then starts main unless mainStarted is already set.
 */
package kr.teltevex.speed;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class IntroAdLoadCallback extends InterstitialAdLoadCallback {
    final Intro intro;
    final FullScreenContentCallback callback;

    @Override
    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
        intro.interstitialAd = interstitialAd;
        long currentTime = System.currentTimeMillis();
        // The ad is shown when main is already running or no skip is pending. A pending skip with
        // main not started clears the flag instead, so only that one load goes unshown. A load
        // after adTimeout is kept but not shown, does not set adHandled and does not start main.
        if (intro.mainStarted || !intro.skipAdOnce) {
            if ((currentTime - intro.startTime) <= intro.adTimeout) {
                if (intro.interstitialAd != null) {
                    intro.interstitialAd.setFullScreenContentCallback(callback);
                    intro.adHandled = true;

                    // Başlangıçtan en az 1.4sn gecikme
                    if ((System.currentTimeMillis() - intro.startTime) < 1400) {
                        try{
                            // The sleep is capped at 500 ms here: an ad loaded at 600 ms sleeps
                            // 500 and shows at about 1100 ms, and one loaded at 1000 ms sleeps
                            // 400. Thread.sleep blocks the thread the callback runs on.
                            Thread.sleep(Math.min((1400 - (System.currentTimeMillis() - intro.startTime)), 500));
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if(!intro.mainStarted)
                    {
                        Intro.startMain(intro);
                    }
                    intro.interstitialAd.show(intro);
                }
            }
        }else {
            intro.skipAdOnce = false;
        }
    }

    IntroAdLoadCallback(Intro intro, FullScreenContentCallback callback) {
        this.intro = intro;
        this.callback = callback;
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

        intro.interstitialAd = null;
        intro.adHandled = true;
        // Başlangıçtan en az 1.4sn gecikme
        if ((System.currentTimeMillis() - intro.startTime) < 1400) {
            try{
                // The remaining time is at most 1400, so this cap never shortens it: a failure at
                // 300 ms sleeps 1100 ms.
                Thread.sleep(Math.min((1400 - (System.currentTimeMillis() - intro.startTime)), 1400));
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(!intro.mainStarted)
        {
            Intro.startMain(intro);
        }
    }
}

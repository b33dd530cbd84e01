/*
 * Clears the intro screen's reference to its interstitial ad as soon as the ad is shown full
 * screen; dismissal and show-failure callbacks do nothing.
 */
package kr.teltevex.speed;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class AdCallback extends FullScreenContentCallback {
    AdCallback(Intro intro) {
        this.intro = intro;
    }

    final Intro intro;

    @Override
    public void onAdDismissedFullScreenContent() {
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    @Override
    public void onAdShowedFullScreenContent() {
        intro.interstitialAd = null;
    }
}

/*
 * Banner ad listener. When the ad opens it sets Intro.adOpened and posts BannerDestroyTask 500 ms
 * later on the calling thread's Looper. A failed load calls updateBottomBar(true).
 */
package kr.teltevex.speed;

import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class SmartSpeedAdListener extends AdListener {
    final SmartSpeed speed;

    @Override
    public void onAdOpened() {
        new Handler().postDelayed(new BannerDestroyTask(this.speed), 500);

        Intro.adOpened = true;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        this.speed.updateBottomBar(true);
    }

    SmartSpeedAdListener(SmartSpeed smartSpeed) {
        this.speed = smartSpeed;
    }

}

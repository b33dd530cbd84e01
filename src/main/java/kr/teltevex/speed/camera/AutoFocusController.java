/*
 * Delays and throttles camera autofocus requests, keeping at most one queued on a Handler tied to
 * the constructing thread's Looper. scheduleAutoFocus posts a Runnable that calls autoFocus, and
 * the callback clears the pending flag and stamps the completion time that gates the next request.
 * The support and zoom checks only ever turn their cached flags off, and release cancels a queued
 * request and drops the camera so a later run does nothing.
 */
package kr.teltevex.speed.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.List;

/**
 * 자동초점 처리를 담당하는 클래스입니다.
 * 카메라의 자동초점 지원 여부와 줌 사용 여부를 확인하고, 지연 후 초점 조정을 예약합니다.
 */
public final class AutoFocusController {
    private final Handler handler = new Handler();

    private Camera camera;
    private final Activity activity;
    private Camera.Parameters parameters;

    private boolean autoFocusSupported = true;
    private boolean zoomEnabled = true;
    private boolean focusPending = false;
    private long lastFocusTime = 0;

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            focusPending = false;
            lastFocusTime = System.currentTimeMillis();
        }
    };

    private final Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (camera != null) {
                    camera.autoFocus(autoFocusCallback);
                }
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
        }
    };

    public AutoFocusController(Camera camera, Camera.Parameters parameters, Context context) {
        this.camera = camera;
        this.parameters = parameters;
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        this.activity = (Activity) context;
    }

    public boolean isAutoFocusSupported() {
        if (parameters != null) {
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (!supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                // Once cleared the flag stays false; with null parameters the last cached value,
                // initially true, is returned.
                autoFocusSupported = false;
            }
        }
        return autoFocusSupported;
    }

    public boolean isZoomEnabled() {
        if (parameters != null) {
            if (!parameters.isZoomSupported()) {
                zoomEnabled = false;
            } else {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                // A missing preference gives -1 and leaves zoom on; a non-numeric value makes
                // parseInt throw NumberFormatException.
                int zoomKind = Integer.parseInt(preferences.getString("zoommodel", "-1"));
                if (zoomKind == 0) {
                    zoomEnabled = false;
                }
            }
        }

        return zoomEnabled;
    }

    /**
     * With nothing pending, a call within 1500 ms of the last completion (2500 ms when msec_delay
     * is 10) is dropped; e.g. completion at t=10000 with delay 300 is ignored until t=11500.
     */
    public void scheduleAutoFocus(int msec_delay) {
        // 직전 초점 완료 후 최소 간격이 지나지 않았으면 무시
        if (!focusPending && System.currentTimeMillis() < lastFocusTime + (msec_delay == 10 ? 2500 : 1500)) {
            return;
        }

        if (!autoFocusSupported || camera == null || autoFocusCallback == null) {
            return;
        }

        // Delays below 100 ms are raised, so a delay of 10 posts after 100 ms.
        int scheduleTime = Math.max(msec_delay, 100);

        if (focusPending) {
            // A repeat call while pending replaces the queued run, restarting the delay instead of
            // stacking calls.
            handler.removeCallbacks(autoFocusRunnable);
        } else {
            focusPending = true;
        }

        handler.postDelayed(autoFocusRunnable, scheduleTime);
    }

    public void release() {
        if (handler != null && autoFocusRunnable != null && focusPending) {
            handler.removeCallbacks(autoFocusRunnable);
            focusPending = false;
        }
        camera = null;
        parameters = null;
    }

}

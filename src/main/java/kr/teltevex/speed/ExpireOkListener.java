package kr.teltevex.speed;

import android.content.DialogInterface;

/**
 * Positive choice of the expiry notice: opens this app's store page, where the new version is,
 * then closes the activity.
 */
class ExpireOkListener implements DialogInterface.OnClickListener {
    final SmartSpeed speed;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The store page is started from the activity before that activity is finished.
        AppUtils.openAppPage(this.speed);
        this.speed.finish();
    }

    /**
     * The activity passed in is both the context for the store intent and the screen that is
     * closed.
     */
    ExpireOkListener(SmartSpeed smartSpeed) {
        this.speed = smartSpeed;
    }
}

package kr.teltevex.speed;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Positive choice of the rate prompt: turns the "smartcomment" flag off, opens this app's store
 * page, then closes the activity.
 */
class RateYesListener implements DialogInterface.OnClickListener {
    final SmartSpeed speed;
    final SharedPreferences.Editor prefsEditor;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        this.prefsEditor.putBoolean("smartcomment", false);
        this.prefsEditor.apply();
        AppUtils.openAppPage(this.speed);
        this.speed.finish();
    }

    /**
     * The editor is the caller's; any other edits it holds are applied together with this flag.
     */
    RateYesListener(SmartSpeed smartSpeed, SharedPreferences.Editor editor) {
        this.speed = smartSpeed;
        this.prefsEditor = editor;
    }
}

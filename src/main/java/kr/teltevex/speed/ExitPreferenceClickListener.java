/*
 * Dialog button handler that writes false under "smartcomment" through the given editor and then
 * finishes the activity. apply() saves asynchronously, so finishing does not wait for the write. A
 * non-activity Context makes the cast throw.
 */
package kr.teltevex.speed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

class ExitPreferenceClickListener implements DialogInterface.OnClickListener {
    final SharedPreferences.Editor prefsEditor;
    final Context context;

    @Override
    public void onClick(DialogInterface dialog, int which) {

        this.prefsEditor.putBoolean("smartcomment", false);
        this.prefsEditor.apply();
        ((AppCompatActivity) this.context).finish();
    }

    ExitPreferenceClickListener(SharedPreferences.Editor editor, Context context) {
        this.prefsEditor = editor;
        this.context = context;
    }
}

/*
 * Dialog button handler that finishes the activity it was built with; a Context that is not an
 * AppCompatActivity makes onClick throw ClassCastException.
 */
package kr.teltevex.speed;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

class FinishActivityClickListener implements DialogInterface.OnClickListener {
    final Context context;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((AppCompatActivity) this.context).finish();
    }

    FinishActivityClickListener(Context context) {
        this.context = context;
    }
}

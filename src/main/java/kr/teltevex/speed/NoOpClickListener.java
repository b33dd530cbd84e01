/*
 * Dialog button handler with an empty onClick, for buttons that only close the dialog.
 */
package kr.teltevex.speed;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    NoOpClickListener() {
    }

}

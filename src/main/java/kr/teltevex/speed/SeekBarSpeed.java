package kr.teltevex.speed;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Stores the raw seek bar position, from 0 to max, and shows it as a speed percentage through
 * conversionFunction.
 */
public class SeekBarSpeed extends DialogPreference implements SeekBar.OnSeekBarChangeListener{

    private SeekBar sb; //The actual progress seek bar object
    private TextView value; //Text view to display the current value of the seek bar
    private Context c; //The context we are in
    private String v1="   25%  <<"; //The string we set to the left text view in dialog box
    private String v2="100%"; //The string we set to the center text view in dialog box
    private String v3=">>  400%   "; //The string we set to the right text view in dialog box
    private int dv; //The default value of seek bar
    private int mv; //The maximum value for the seek bar
    private int v=0; //The saved value of the seek bar

    public SeekBarSpeed(Context context, AttributeSet attrs) { //necessary constructor
        super(context,attrs);
        c=context;
        setDialogIcon(R.drawable.drawer_calibrate);
        String ns="http://schemas.android.com/apk/res/android";
        dv=attrs.getAttributeIntValue(ns,"defaultValue",50); //Get default value from attributes, or set default to 50
        mv=attrs.getAttributeIntValue(ns,"max",100); //Get max value from attributes, or set max to 100
    }

    /**
     * Piecewise-linear and continuous. 0 maps to 25, 50 to 100, 60 to 120, 70 to 160, 80 to 220,
     * 90 to 300 and 100 to 400, matching the 25%, 100% and 400% labels.
     */
    int conversionFunction(int val){ //Function we use to convert the seek bar position to the displayed percentage
        if (val < 25) {val = val + 25; }
        else if (val < 50) {val = 2 * val; }
        else if (val < 60) {val = 2 * val; }
        else if (val < 70) {val = 4 * val - 120; }
        else if (val < 80) {val = 6 * val - 260; }
        else if (val < 90) {val = 8 * val - 420; }
        else {val = 10 * val - 600; }

        return val;
    }

    @Override
    protected void onBindDialogView(View v){ //method we override to apply the max and saved value to the seek bar
        super.onBindDialogView(v);
        sb.setMax(mv);
        // v holds the value saved when the dialog opened. The seek bar starts there and cancel
        // returns to it.
        sb.setProgress(this.v);
    }


    @Override
    protected View onCreateDialogView(){ //method we override to build our custom view in code
        LinearLayout.LayoutParams params;
        LinearLayout layout =new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20,20,20,20);

        params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        value=new TextView(c);
        value.setTextSize(26);

        // Add our custom views in the layout
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER;
        layout.addView(value,params2);

        sb=new SeekBar(c);
        // Set values
        if (shouldPersist()) {
            // Reads the stored position before the listener is attached, so the read itself
            // triggers no persist.
            v = getPersistedInt(dv);
        }
        sb.setOnSeekBarChangeListener(this);
        layout.addView(sb,params);

        RelativeLayout positionLabels = new RelativeLayout(c);

        TextView mn = new TextView(c);
        mn.setTextSize(18);
        mn.setText(v1);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        positionLabels.addView(mn, params3);

        TextView md = new TextView(c);
        md.setTextSize(18);
        md.setText(v2);
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        positionLabels.addView(md, params4);

        TextView mx = new TextView(c);
        mx.setTextSize(18);
        mx.setText(v3);
        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        positionLabels.addView(mx, params5);

        layout.addView(positionLabels, params);

        return layout;
    }


    @Override
    protected void onDialogClosed(boolean positiveResult){
        // Each move is already persisted, so cancel resets the seek bar to v. That fires
        // onProgressChanged, which stores v again.
        if (!positiveResult) {sb.setProgress(v);}
    }

    @Override
    public void onProgressChanged(SeekBar seek,int newValue, boolean fromTouch){
        String t=String.valueOf(conversionFunction(newValue));
        // Shows the saved percentage next to the new one, for example "100% → 160%" when moving
        // from 50 to 70.
        value.setText(conversionFunction(v)+ "\uff05 \u2192 "+ t+ "\uff05");
        if (shouldPersist()) {
            persistInt(newValue);
        }
        // Listeners receive the raw position, not the percentage.
        callChangeListener(new Integer(newValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek){
    }
    @Override
    public void onStopTrackingTouch(SeekBar seek){
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        if (restore) {
            v = shouldPersist() ? getPersistedInt(dv) : 0;
        } else {
            // This assumes the default arrives as an Integer. A null default would throw here.
            v = (Integer) defaultValue;
        }
    }
}

/*
 * Static helpers for the app's screens: shared number formats, a banner height in pixels,
 * connectivity and compass checks, and launchers for a video player, store pages and settings. The
 * launchers catch a failed activity start and log it, so a missing target app leads to a fallback
 * or to nothing instead of a crash. playYoutubeVideo casts its Context to AppCompatActivity, so it
 * needs an activity. Both public snackbar methods call one private builder and differ only in
 * duration and action color.
 */
package kr.teltevex.speed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.text.DecimalFormat;
import java.util.GregorianCalendar;
import java.util.List;

public class AppUtils {
    /**
     * Groups digits in thousands and shows no fraction, so 1234567.8 formats as "1,234,568".
     * DecimalFormat is not synchronized, so these shared instances must not be used from several
     * threads at once.
     */
    private static final DecimalFormat INTEGER_FORMAT = new DecimalFormat("#,###");
    /**
     * Shows up to two fraction digits and drops trailing zeros: 1234.5 gives "1,234.5" and 3.0
     * gives "3".
     */
    private static final DecimalFormat FLOATING_FORMAT = new DecimalFormat("#,##0.##");
    /**
     * Public, unlike the other formats; always shows one decimal, so 2 formats as "2.0".
     */
    public static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("0.0");
    private static final DecimalFormat TWO_DECIMAL_FORMAT = new DecimalFormat("0.00");
    private static final DecimalFormat THREE_DECIMAL_FORMAT = new DecimalFormat("0.000");
    private static final DecimalFormat FOUR_DECIMAL_FORMAT = new DecimalFormat("0.0000");
    /**
     * Always shows six decimals and at least one integer digit, so 0.5 formats as "0.500000".
     */
    private static final DecimalFormat FREQUENCY_FLOATING_FORMAT = new DecimalFormat("#0.000000");

    public static final GregorianCalendar CUTOFF_DATE = new GregorianCalendar(2022, 2, 30);


    /**
     * Returns the smart-banner height reported by the ads SDK. A value of 20 px or less is treated
     * as unusable and replaced by 50 dp, or 55 dp on large and xlarge screens, scaled by the
     * display density.
     */
    public static int getBannerHeight(Context context) {
        int adHeight = AdSize.SMART_BANNER.getHeightInPixels(context);

        if(adHeight > 20)
            return adHeight;

        int defaultHeight = 50;

        final float density = context.getResources().getDisplayMetrics().density;
        final int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Screen sizes are small values in the low bits, not independent flags. The equality tests
        // still hold because XLARGE (4) shares no bit with LARGE (3), and SMALL (1) or NORMAL (2)
        // masked with 3 never equals 3.
        boolean isXLargeScreen = (screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isLargeScreen = (screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE;

        if(isLargeScreen || isXLargeScreen) {
            defaultHeight = 55;
        } else {
            defaultHeight = 50;
        }

        // The cast truncates: 55 dp at density 1.5 gives 82.5, which is returned as 82.
        return (int)(density * defaultHeight);

    }

    /**
     * Plays the video in the standalone player when some activity resolves its intent; otherwise
     * it opens the web watch page. The API key comes from manifest meta-data and stays null if
     * absent. A non-activity Context makes the cast throw, and the outer catch only logs that.
     */
    public static void playYoutubeVideo(Context c, String videoId) {
        try {
            String sApiKey = null;
            try {
                ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                if (bundle != null)
                    sApiKey = bundle.getString("com.google.android.youtube.API_KEY");

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Starts at 0 ms, with autoplay and lightbox mode turned on.
            Intent intent = YouTubeStandalonePlayer.createVideoIntent((AppCompatActivity) c, sApiKey, videoId, 0, true, true);
            PackageManager packageManager = c.getPackageManager();
            List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);

            if (infos == null || infos.isEmpty()) {
                Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
                c.startActivity(mIntent);
            } else {
                ((AppCompatActivity) c).startActivityForResult(intent, 1);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * True only when the active network is connected and is Wi-Fi, mobile or Ethernet. Any other
     * transport, no active network, a null manager or a SecurityException gives false.
     */
    public static boolean isNetworkAvailable(Context c) {
        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm != null) {
            try {

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                if (activeNetwork != null && activeNetwork.isConnected()) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                        result = true;
                    else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                        result = true;
                    else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
                        result = true;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Trusts the declared compass feature first. When that is absent, a fixed list of model names
     * also counts as having a compass, and these must equal Build.MODEL exactly.
     */
    public static boolean isCompassSupported(Context c) {
        boolean compass_supported = false;
        PackageManager packageManager = c.getPackageManager();
        if(packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
            compass_supported=true;
        } else { // 모델명 검사
            String model = Build.MODEL;
            if(model.equals("KFAPWA") || model.equals("KFTHWA")
                    ||model.equals("KFJWA") || model.equals("GT-S7562")
                    || model.equals("GT-I8190") || model.equals("GT-I9190")
            ) {
                compass_supported=true;
            }
        }

        return compass_supported;
    }




    /**
     * Opens a publisher search in the store app picked by type, which must exactly match one of
     * three names; any other value does nothing. A null type throws a NullPointerException that is
     * not caught here. If the store app is missing, the web developer page opens instead.
     */
    public static void openStoreLink(Context c, String type) {
        try {
            Intent intent = null;
            if(type.equals("Amazon")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?s=\"Sample Apps co.\""));
            } else if(type.equals("Onestore")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("onestore://common/search/\"Sample Apps co.\""));
            } else if(type.equals("Google")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Sample Apps co.\""));
            }
            if (intent != null) {
                c.startActivity(intent);
            }
        } catch (ActivityNotFoundException anfe) {
            try {
                c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/dev?id=1234567890123456789")));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Opens this app's page in the store app, or the web store page when no store app resolves.
     */
    public static void openAppPage(Context c) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + c.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            try {
                c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + c.getPackageName())));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Long snackbar whose action opens this app's details settings.
     */
    public static void showSnackbar(Context c, View view, String message) {
        showSnackbarWithAction(c, view, message, 1, false);
    }

    /**
     * A null Context or View skips the snackbar silently. mode picks the action: 1 opens app
     * details settings, 2 opens Wi-Fi settings, and any other value gives an action that only
     * dismisses. The label is always the menu_settings string.
     */
    private static void showSnackbarWithAction(Context c, View view, String message, int mode, boolean indefinite) {
        if (c == null || view == null)
            return;
        int duration = Snackbar.LENGTH_LONG;
        if (indefinite) {
            duration = Snackbar.LENGTH_INDEFINITE;
        }
        try {
            // Snackbar.make throws IllegalArgumentException when the view has no suitable parent;
            // the RuntimeException catch below turns that into a log entry.
            Snackbar snackbar = Snackbar.make(view, message, duration)
                .setAction(c.getString(R.string.menu_settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(mode == 1) { // 앱 설정
                                c.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" +c.getPackageName())));
                            } else if(mode == 2) { // wifi
                                c.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                            }
                        } catch(ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(4);
            if(indefinite) {
                snackbar.setActionTextColor(Color.RED);
            }
            snackbar.show();
        } catch(RuntimeException re) {
            re.printStackTrace();
        }
    }

    /**
     * Like showSnackbar, but indefinite with red action text, so it stays until it is dismissed.
     */
    public static void showErrorSnackbar(Context c, View view, String message) {
        showSnackbarWithAction(c, view, message, 1, true);
    }

}

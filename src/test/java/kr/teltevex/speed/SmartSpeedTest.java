/*
 * Runs the main screen's features end to end under Robolectric. Each test starts from phone(),
 * which grants the camera, seeds the shadow camera's view angles, mounts storage and marks Intro
 * as just run. start() then builds SmartSpeed, gives its preview a surface and idles the looper so
 * posted work settles. Tests act through menu and drawer items, touches, dialogs and permission
 * results. They read back through the default shared preferences, toasts, started intents, the
 * shadow SoundPool and private fields read by reflection. Settings changes are picked up by
 * pausing and resuming the controller, and MediaStoreProvider, registered under the media store
 * authority, turns captures into files.
 */
package kr.teltevex.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.function.Predicate;

/** The main screen's jobs, run as the app runs them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class SmartSpeedTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Kept so that tests can drive the activity's lifecycle after start(), for example pause and
     * resume to reread preferences.
     */
    private ActivityController<SmartSpeed> controller;

    @Before
    public void phone() {
        // Granting the camera up front keeps the permission flow out of tests that do not test it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        RunApp.phoneCamera();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Intro ran a moment ago, as it does before every main screen
        prefs.edit().putLong("app_start_time", System.currentTimeMillis()).putString("devicewidth", "-1.0").commit();
        // Static flags keep their values between tests, so they are cleared here.
        Intro.bannerActive = false;
        CaptureUtils.saving = false;
    }

    private SmartSpeed start() {
        controller = Robolectric.buildActivity(SmartSpeed.class).setup();
        SmartSpeed speed = controller.get();
        // The preview opens the camera only once its surface is created and sized, so the surface
        // is supplied by hand.
        RunApp.surfaceAppears(speed.findViewById(R.id.preview_speed));
        // 200 ms lets the posted camera start and first-run work finish before the test acts.
        idle(200);
        return speed;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static Camera camera(SmartSpeed speed) {
        // Reads the Preview's private camera field, so tests can ask the shadow camera whether it
        // previewed, focused or was released.
        return ReflectionHelpers.getField(speed.findViewById(R.id.preview_speed), "camera");
    }

    private static boolean played(SmartSpeed speed, int rawId) {
        SoundPlayer soundPlayer = ReflectionHelpers.getField(speed, "soundPlayer");
        // wasResourcePlayed tells whether that raw resource was played through the SoundPool.
        return shadowOf(soundPlayer.soundPool).wasResourcePlayed(rawId);
    }

    private static String field(SpeedView view, String name) {
        // The cast to Object makes valueOf take any field type and turn null into "null" rather
        // than fail.
        return String.valueOf((Object) ReflectionHelpers.getField(view, name));
    }

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private static SpeedView laidOut(SmartSpeed speed) {
        SpeedView view = speed.speedView;
        // Drawing once at the view's own size makes it work out the geometry that touch handling
        // uses.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * Depth-first, parent before children. Returns the first view that matches, or null.
     */
    static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    @Test
    public void mainScreenShowsToolbarDrawerAndStartsThePreview() {
        SmartSpeed speed = start();
        assertNotNull(speed.getSupportActionBar());
        // The toolbar menu holds three items; clickMenuItem uses the positions 1 to 3 in later
        // tests.
        assertEquals(3, shadowOf(speed).getOptionsMenu().size());
        NavigationView drawer = speed.findViewById(R.id.drawer_view);
        assertEquals("Version 1.0", ((TextView) drawer.getHeaderView(0).findViewById(R.id.drawer_text)).getText().toString());
        assertTrue(shadowOf(camera(speed)).isPreviewing());
        // 62 is the horizontal angle the shadow camera reports in phone().
        assertEquals(62, prefs.getInt("hcameraangle", 0));
        assertEquals(40, prefs.getInt("vcameraangle", 0));
        assertFalse(speed.isFinishing());
    }

    /** A camera that opens but refuses every preview size. */
    @Implements(Camera.class)
    public static class CameraWithoutPreview extends ShadowCamera {
        @Implementation
        @Override
        protected void startPreview() {
            throw new RuntimeException("preview failed");
        }
    }

    @Test
    @Config(shadows = CameraWithoutPreview.class)
    public void previewThatNeverStartedIsReleasedWithTheSurface() {
        // the first open of the app: no controller yet
        ReflectionHelpers.setStaticField(Preview.class, "focusController", null);
        SmartSpeed speed = start();
        Camera camera = camera(speed);
        assertFalse(shadowOf(camera).isPreviewing());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((Preview) speed.findViewById(R.id.preview_speed)).getFakeSurfaceHolder();
        // Destroying the surface must release the camera even though its preview never started.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceDestroyed(holder);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void measureShowsSpeedsAndHintsFollowTouchState() throws Exception {
        SpeedView view = laidOut(start());
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 380));
        assertEquals("1", field(view, "touchState"));
        // Real sleeps are used because the view times moves by the system clock.
        Thread.sleep(30);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 380));
        Thread.sleep(50);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 700, 380));
        assertTrue(Float.parseFloat(field(view, "instantText")) > 0);
        assertTrue(Float.parseFloat(field(view, "averageValueText")) > 0);
        Thread.sleep(30);
        // Lifting the finger at x 1275, at the right edge, moves touchState on to 2.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1275, 400));
        assertEquals("2", field(view, "touchState"));
    }

    @Test
    public void tapOnDistanceTextPlaysTickAndOpensTheDistanceDialog() {
        SmartSpeed speed = start();
        SpeedView view = laidOut(speed);
        // Point 100, 600 lands on the distance text drawn in the lower left.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 600));
        assertEquals(DialogDistance.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(played(speed, R.raw.tick3));
    }

    @Test
    public void distanceDialogStoresTheValueAndTheMainScreenShowsIt() {
        SmartSpeed speed = start();
        shadowOf(speed).clickMenuItem(1);
        DialogDistance dialog = Robolectric.buildActivity(DialogDistance.class, nextStarted()).setup().get();
        EditText value = dialog.findViewById(R.id.distance_value);
        // "10.0" is the dialog's default when nothing is stored.
        assertEquals("10.0", value.getText().toString());

        // An empty field parses as no number, so OK shows the error toast and keeps the dialog
        // open.
        value.setText("");
        dialog.findViewById(R.id.distance_ok).performClick();
        assertFalse(dialog.isFinishing());
        assertEquals(app.getString(R.string.distance_error), ShadowToast.getTextOfLatestToast());

        value.setText("25");
        dialog.findViewById(R.id.distance_ok).performClick();
        assertTrue(dialog.isFinishing());
        // "25" is stored as "25.0".
        assertEquals("25.0", prefs.getString("speeddistance", null));
        // The main screen reads the stored distance again only when it resumes.
        controller.pause().resume();
        assertEquals("Distance : 25.0 (m)", field(speed.speedView, "distanceText"));
    }

    @Test
    public void autofocusItemAsksTheCameraToFocus() {
        SmartSpeed speed = start();
        shadowOf(speed).clickMenuItem(2);
        // 600 ms covers the autofocus delay before the camera is asked.
        idle(600);
        assertTrue(shadowOf(camera(speed)).hasRequestedAutoFocus());
        assertTrue(played(speed, R.raw.focus_ok));
    }

    @Test
    public void soundEffectsOffPlayNothing() {
        prefs.edit().putBoolean("iseffectdistance", false).commit();
        SmartSpeed speed = start();
        shadowOf(speed).clickMenuItem(2);
        // With effects off, no sound is played; no idle is needed, since nothing is asserted as
        // played.
        assertFalse(played(speed, R.raw.focus_ok));
    }

    /** The phone's media store: an inserted image is a file in the test's folder. */
    public static class MediaStoreProvider extends ContentProvider {
        static File folder;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The returned uri ends in the display name, so openFile can map it back to a file of
            // that name.
            return uri.buildUpon().appendPath(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME)).build();
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Create and read-write mode lets the capture write a new file.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        }
        /**
         * Reports one updated row, so any update the capture makes after writing succeeds.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    private void assertCaptured(SmartSpeed speed) throws Exception {
        // The capture writes after a short delay, so the looper is idled before checking.
        idle(100);
        String uri = prefs.getString("capturepath", null);
        assertNotNull(uri);
        File jpeg = new File(MediaStoreProvider.folder, Uri.parse(uri).getLastPathSegment());
        try (FileInputStream in = new FileInputStream(jpeg)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // The toast is the done text, a newline, and then where the image went.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.capture_done) + "\n"));
        assertTrue(played(speed, R.raw.capture));
    }

    @Test
    public void captureSavesTheScreenAsJpeg() throws Exception {
        MediaStoreProvider.folder = app.getCacheDir();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        SmartSpeed speed = start();
        shadowOf(speed).clickMenuItem(3);
        assertCaptured(speed);
    }

    @Test
    public void permissionsGrantRestartsRefusalExplainsStorageGrantCaptures() throws Exception {
        SmartSpeed speed = start();
        // Request code 1 is the camera. Denied with no rationale, the screen shows the camera
        // permission text.
        speed.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(100);
        assertNotNull(findText(speed.getWindow().getDecorView(), app.getString(R.string.permission_camera)));

        // Once the system would show a rationale, a denial shows the error text with "(camera)"
        // added.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        speed.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(100);
        assertNotNull(findText(speed.getWindow().getDecorView(), app.getString(R.string.permission_error) + " (camera)"));

        MediaStoreProvider.folder = app.getCacheDir();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Request code 2 is storage. A grant goes straight on to the capture.
        speed.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertCaptured(speed);

        speed.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A camera grant restarts the main screen. The old one finishes and, after the idle, a new
        // SmartSpeed is started.
        assertTrue(speed.isFinishing());
        idle(1000);
        assertEquals(SmartSpeed.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirPages() {
        SmartSpeed speed = start();
        Menu menu = ((NavigationView) speed.findViewById(R.id.drawer_view)).getMenu();
        int[] items = {R.id.drawer_moreapps, R.id.drawer_getpro, R.id.drawer_blog, R.id.drawer_youtube,
                R.id.drawer_email, R.id.drawer_settings, R.id.drawer_share};
        Intent[] opened = new Intent[items.length];
        for (int i = 0; i < items.length; i++) {
            // Each item starts one activity, which nextStarted takes right away, so opened[i]
            // belongs to items[i].
            speed.onNavigationItemSelected(menu.findItem(items[i]));
            opened[i] = nextStarted();
        }
        // A store search for the publisher's apps.
        assertEquals("market://search?q=pub:\"Sample Apps co.\"", opened[0].getDataString());
        assertEquals(app.getString(R.string.app_pro_ver), opened[1].getDataString());
        assertEquals(app.getString(R.string.my_homepage_speed), opened[2].getDataString());
        assertEquals("http://www.youtube.com/watch?v=" + app.getString(R.string.my_youtube_speed), opened[3].getDataString());
        // The mail intent carries the address as an array extra.
        assertEquals(app.getString(R.string.my_email), opened[4].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(PrefActivity.class.getName(), opened[5].getComponent().getClassName());
        // Sharing goes through the chooser rather than a single app.
        assertEquals(Intent.ACTION_CHOOSER, opened[6].getAction());
    }

    @Test
    public void settingsChangeUnitCalibrationSoundsAndHints() {
        SmartSpeed speed = start();
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // The main screen is stopped while settings change, as it would be behind the settings
        // screen.
        controller.pause().stop();
        ((ListPreference) settings.findPreference("distanceunit")).setValue("1");
        ((CheckBoxPreference) settings.findPreference("iseffectdistance")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("isexplain")).setChecked(false);
        // Item 1 of the list opens the calibration seek bar dialog.
        shadowOf(settings.getListView()).performItemClick(1);
        AlertDialog calibration = (AlertDialog) ((SeekBarSpeed) settings.findPreference("speedcalibrate")).getDialog();
        ((SeekBar) find(calibration.getWindow().getDecorView(), v -> v instanceof SeekBar)).setProgress(70);
        calibration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The return to the foreground makes the main screen reread units, calibration, sounds and
        // hints.
        controller.restart().start().resume();

        // The 10 m distance becomes 32.8 ft when the unit turns to feet.
        assertEquals("32.8", prefs.getString("speeddistance", null));
        assertEquals(app.getString(R.string.pref_unit_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("Distance : 32.8 (ft)", field(speed.speedView, "distanceText"));
        assertEquals(1.6f, SmartSpeed.calibrateFactor, 1e-6);
        assertFalse(SmartSpeed.isEffectDistance);
        assertFalse(SmartSpeed.isExplain);
    }

    @Test
    public void backOnTheSixthLaunchAsksForARatingAndOkOpensTheStore() {
        // smartcount 5 makes this start the sixth launch.
        prefs.edit().putInt("smartcount", 5).commit();
        SmartSpeed speed = start();
        speed.onBackPressed();
        // Back does not finish the screen, because it shows the rate prompt instead.
        assertFalse(speed.isFinishing());
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_title), shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
        // The positive choice turns "smartcomment" off, so the prompt does not come back.
        assertFalse(prefs.getBoolean("smartcomment", true));
        assertTrue(speed.isFinishing());
    }

    private boolean ratePromptOnBack(int launch) {
        prefs.edit().putInt("smartcount", launch - 1).commit();
        SmartSpeed speed = start();
        speed.onBackPressed();
        // A screen that did not finish on back is taken as having shown the prompt.
        boolean prompted = !speed.isFinishing();
        // Destroying the activity lets the next call build a fresh one.
        controller.destroy();
        return prompted;
    }

    @Test
    public void ratePromptOnlyOnLaunchesSixToFifteenEveryThirdAndOnline() {
        int[] launches = {5, 6, 7, 8, 9, 12, 15, 18};
        // Prompts come on launches 6, 9, 12 and 15, every third from 6, and on none before or
        // after.
        boolean[] prompted = {false, true, false, false, true, true, true, false};
        for (int i = 0; i < launches.length; i++) {
            assertEquals("launch " + launches[i], prompted[i], ratePromptOnBack(launches[i]));
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // With no active network, even launch 6 gets no prompt.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(ratePromptOnBack(6));
    }

    @Test
    public void expiryNoticeShowsOnStartAndOkOpensTheStore() {
        SmartSpeed speed = start();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        // The expiry notice opens on start with the expire_error message.
        assertEquals(app.getString(R.string.expire_error), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
        assertTrue(speed.isFinishing());
    }

    @Test
    public void bannerFailureGivesFallbackAndOpenedAdTearsTheBannerDown() {
        SmartSpeed speed = start();
        View bottom = speed.findViewById(R.id.st_bottom);
        // The banner failed to load, so the bottom strip keeps the banner's height and shows a
        // fallback background.
        assertEquals(AppUtils.getBannerHeight(speed), bottom.getLayoutParams().height);
        assertNotNull(bottom.getBackground());

        AdView banner = speed.findViewById(R.id.adview);
        ((AdListener) ReflectionHelpers.getField(banner, "adListener")).onAdOpened();
        idle(500);
        assertNull(speed.adView);
        assertTrue(Intro.adOpened);
        assertEquals("true", field(speed.speedView, "needsLayout"));
        // The view is asked to lay out again, with a bottom offset of a third of the banner
        // height, using integer division.
        assertEquals(String.valueOf(AppUtils.getBannerHeight(speed) / 3), field(speed.speedView, "bottomOffset"));
    }

    @Test
    public void afterAnHourTheMainScreenGoesBackToIntro() {
        // A start time 61 minutes back is just past the hour, so the main screen finishes and
        // Intro starts again.
        prefs.edit().putLong("app_start_time", System.currentTimeMillis() - 61 * 60000L).commit();
        SmartSpeed speed = Robolectric.buildActivity(SmartSpeed.class).setup().get();
        assertTrue(speed.isFinishing());
        assertEquals(Intro.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void unitChangeToMetresConvertsFeetBack() {
        prefs.edit().putString("distanceunit", "1").putString("speeddistance", "32.8").commit();
        SmartSpeed speed = start();
        controller.pause().stop();
        prefs.edit().putString("distanceunit", "0").commit();
        controller.restart().start().resume();
        // Switching from feet to metres turns the stored 32.8 ft back into 10.0.
        assertEquals("10.0", prefs.getString("speeddistance", null));
        assertEquals("Distance : 10.0 (m)", field(speed.speedView, "distanceText"));
    }

    @Test
    public void calibrationFactorFollowsTheSeekBarPercentage() {
        start();
        SeekBarSpeed seekBar = new SeekBarSpeed(app, Robolectric.buildAttributeSet().build());
        // The positions come in pairs on either side of the steps at 25, 50, 60, 70, 80 and 90,
        // plus both ends.
        for (int position : new int[]{0, 24, 25, 49, 50, 59, 60, 69, 70, 79, 80, 89, 90, 100}) {
            prefs.edit().putInt("speedcalibrate", position).commit();
            // The factor is read from preferences on resume, so each position is applied by a
            // pause and resume.
            controller.pause().resume();
            assertEquals("position " + position, seekBar.conversionFunction(position) / 100f, SmartSpeed.calibrateFactor, 1e-6);
        }
    }
}

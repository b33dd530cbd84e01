/*
 * Checks the measuring and device rules one unit at a time, without the main screen. SpeedView is
 * built with set static camera angle, calibration and unit, laid out at 1280 x 720 and drawn once.
 * It is then fed synthetic drags whose time steps are forced through reflection. The camera
 * helpers run against Robolectric's shadow camera, with preview sizes and view angles seeded
 * through its parameters. Preview's frame conversion reads a fixed NV21 array from its static
 * fields, and DisplayDpiResolver, CaptureUtils and AppUtils are called directly. Results come back
 * from private fields or the default shared preferences.
 */
package kr.teltevex.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import kr.teltevex.speed.camera.AutoFocusController;
import kr.teltevex.speed.camera.CameraAngleSaver;
import kr.teltevex.speed.camera.CameraUtils;

/** The rules the jobs rest on: speed, camera, frame conversion, device table, EXIF and network. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    // ---- SpeedView: 1280 x 720 px, a 40 px marker, so a 1238 px wide frame centred at x 640

    private SpeedView speedView(int unit, float distance) {
        // These are static fields and keep their values between tests, so every helper call sets
        // all three before the view is built.
        SmartSpeed.cameraAngle = 55;
        SmartSpeed.calibrateFactor = 1;
        SmartSpeed.distanceUnit = unit;
        SpeedView view = new SpeedView(app, null);
        view.updateDistance(distance);
        view.layout(0, 0, 1280, 720);
        // One draw pass runs before any touch, so whatever SpeedView works out while drawing is in
        // place for the first move.
        view.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /** A drag from x0 through the given points, each reached 100 ms after the one before. */
    private static float[] drag(SpeedView view, float x0, float... xs) {
        // Every event uses y 380; only x moves.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, 380, 0));
        float[] instant = new float[xs.length + 1];
        for (int i = 0; i <= xs.length; i++) {
            // Backdating lastEventTime by 100 ms makes each move count as a 0.1 s step, whatever
            // the real clock did.
            ReflectionHelpers.setField(view, "lastEventTime", System.currentTimeMillis() - 100);
            // On the first pass the move repeats x0 and has zero length. So instant[0] is that
            // empty step, and instant[k] is the step onto xs[k - 1].
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, i == 0 ? x0 : xs[i - 1], 380, 0));
            instant[i] = Float.parseFloat(ReflectionHelpers.getField(view, "instantText"));
        }
        return instant;
    }

    private static float average(SpeedView view) {
        return Float.parseFloat(ReflectionHelpers.getField(view, "averageValueText"));
    }

    @Test
    public void speedIsTheDragOverTheFieldOfViewAtTheDistancePerTime() {
        // 10 m at 55 degrees spans 2 x 10 x tan(27.5) = 10.41 m; 100 px of 1238 in 0.1 s is 8.41 m/s
        SpeedView view = speedView(0, 10);
        // 8.41 m/s x 3.6 = 30.28 km/h. After a single real step the average equals the instant
        // speed.
        assertEquals(30.28, drag(view, 590, 690)[1], 0.35);
        assertEquals(30.28, average(view), 0.35);
        // the same path right to left is the same speed
        assertEquals(30.28, drag(view, 690, 590)[1], 0.35);
        // off centre, the drag counts for more, whichever way it goes: 100 / cos(55 x 410 / 1238)
        float offCentre = drag(view, 1000, 1100)[1];
        // The drag's midpoint, 1050, lies 410 px from the centre 640. That gives 55 x 410 / 1238 =
        // 18.2 degrees, cos 0.950, and 100 px counting as 105.3 px. Then 30.28 x 1.053 = 31.88.
        assertEquals(31.88, offCentre, 0.4);
        assertEquals(offCentre, drag(view, 1100, 1000)[1], 0.4);

        SmartSpeed.calibrateFactor = 1.6f;
        // The view is not rebuilt, so the new factor is picked up on the next move: 30.28 x 1.6 =
        // 48.45.
        assertEquals(30.28 * 1.6, drag(view, 590, 690)[1], 0.6);
    }

    @Test
    public void feetGiveMilesPerHour() {
        float kmh = drag(speedView(0, 10), 590, 690)[1];
        float mih = drag(speedView(1, 10), 590, 690)[1];
        // With unit 1, the same 10 is read as feet, so the per-second figure stays 8.41, now in
        // ft/s. Times 0.6818 that gives 5.73 mph, which equals kmh / 3.6 x 0.6818.
        assertEquals(kmh / 3.6f * 0.6818f, mih, 0.2);
    }

    @Test
    public void onceEightSamplesAreInTheHighestAndLowestAreDropped() {
        SpeedView view = speedView(0, 10);
        // seven samples, the last an outlier: not trimmed yet
        float[] seven = drag(view, 300, 320, 340, 360, 380, 400, 420, 720);
        // The 720 step is 300 px against 20 px for the others, so an untrimmed instant speed jumps
        // more than five times over.
        assertTrue(seven[7] > 5 * seven[6]);
        // eight samples, the last an outlier: trimmed to the others' level
        float[] eight = drag(view, 300, 320, 340, 360, 380, 400, 420, 440, 740);
        // With the eighth sample, the 300 px step is the highest and is dropped. The reading stays
        // within 10 % of the previous one.
        assertEquals(eight[7], eight[8], eight[7] * 0.1);
    }

    // ---- camera

    private static Camera.Parameters parameters(int... sizes) {
        // The shadow camera is opened only to get a parameters object. It is released before the
        // parameters are used.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).initSupportedPreviewSizes();
        // Sizes come as width, height pairs, so an odd trailing value would overrun the array.
        for (int i = 0; i < sizes.length; i += 2) shadowOf(parameters).addSupportedPreviewSize(sizes[i], sizes[i + 1]);
        camera.release();
        return parameters;
    }

    @Test
    public void previewSizeIsTheClosestRatioThenTheClosestWidth() {
        CameraUtils utils = new CameraUtils(app);
        // An exact 16:9 match wins over the 4:3 size and the smaller 16:9 size.
        Camera.Size size = utils.getOptimalPreviewSize(1920, 1080, parameters(640, 480, 1280, 720, 1920, 1080));
        assertEquals(1920, size.width);
        // A portrait request of 1080 x 1920 picks the portrait size 720 x 1280, the one whose
        // ratio matches.
        size = utils.getOptimalPreviewSize(1080, 1920, parameters(1920, 1080, 720, 1280));
        assertEquals(720, size.width);
        // A 4:3 list against a 16:9 screen yields null, not the nearest size.
        assertNull(utils.getOptimalPreviewSize(1920, 1080, parameters(320, 240)));
    }

    @Test
    public void displayOrientationFollowsFacingSensorAndRotation() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        CameraUtils utils = new CameraUtils(app);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        // Back camera, rotation 0: sensor orientation 90 is used as is.
        assertEquals(90, utils.getCameraDisplayOrientation(0));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // Back camera at rotation 270: (90 - 270 + 360) mod 360 = 180.
        assertEquals(180, utils.getCameraDisplayOrientation(0));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The front camera is mirrored: (270 + 90) mod 360 = 0, and (360 - 0) mod 360 = 0.
        assertEquals(0, utils.getCameraDisplayOrientation(1));
    }

    private Camera.Parameters angles(String horizontal, String vertical) {
        Camera.Parameters parameters = parameters(640, 480);
        parameters.set("horizontal-view-angle", horizontal);
        parameters.set("vertical-view-angle", vertical);
        return parameters;
    }

    @Test
    public void horizontalAngleIsKeptUnlessMissingOrDefault() {
        prefs.edit().putInt("hcameraangle", 70).commit();
        new CameraAngleSaver(angles("62.4", "48"), app).saveHorizontalAngle();
        // A stored 70 is kept even though the camera reports 62.4.
        assertEquals(70, prefs.getInt("hcameraangle", 0));
        prefs.edit().putInt("hcameraangle", 55).commit();
        new CameraAngleSaver(angles("62.4", "48"), app).saveHorizontalAngle();
        // A stored 55 is replaced by the reported angle, cut to the whole degree 62.
        assertEquals(62, prefs.getInt("hcameraangle", 0));
        prefs.edit().remove("hcameraangle").commit();
        new CameraAngleSaver(angles("29.4", "48"), app).saveHorizontalAngle();
        // With nothing stored, a reported 29.4 is not taken, and 55 is stored.
        assertEquals(55, prefs.getInt("hcameraangle", 0));
    }

    @Test
    public void verticalAngleOfANarrowSensorComesFromTheHorizontal() {
        // The manufacturer is set because the vertical-angle rule under test is keyed to it.
        ShadowBuild.setManufacturer("samsung");
        new CameraAngleSaver(angles("60", "48"), app).saveVerticalAngle();
        // A 60 by 48 report stores 37, not the reported 48.
        assertEquals(37, prefs.getInt("vcameraangle", 0));
        prefs.edit().remove("vcameraangle").commit();
        new CameraAngleSaver(angles("66", "40.4"), app).saveVerticalAngle();
        // After removal, a 66 by 40.4 report stores the reported vertical angle, cut to 40.
        assertEquals(40, prefs.getInt("vcameraangle", 0));
        new CameraAngleSaver(angles("60", "48"), app).saveVerticalAngle();
        // Once a vertical angle is stored, a later report does not change it.
        assertEquals(40, prefs.getInt("vcameraangle", 0));
    }

    @Test
    public void autofocusWaitsAtLeast100msAndNotRightAfterAFocus() {
        Camera camera = Camera.open(0);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AutoFocusController controller = new AutoFocusController(camera, camera.getParameters(), activity);
        assertTrue(controller.isAutoFocusSupported());
        controller.scheduleAutoFocus(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90));
        // A 10 ms request has not fired after 90 ms, so the delay is raised to at least 100 ms.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // The shadow clears its request flag when the callback runs, so any later request would
        // show up again.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        controller.scheduleAutoFocus(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Right after a successful focus, a 500 ms request makes no new focus call within a
        // second.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        Camera.Parameters fixed = camera.getParameters();
        shadowOf(fixed).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
        AutoFocusController fixedFocus = new AutoFocusController(camera, fixed, activity);
        // A camera whose only focus mode is fixed reports no autofocus, and scheduling on it never
        // reaches the camera.
        assertFalse(fixedFocus.isAutoFocusSupported());
        fixedFocus.scheduleAutoFocus(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
    }

    // ---- a 4 x 2 NV21 frame: left half red, right half white

    private static Bitmap frame(int rotation, int cameraId) {
        // Preview keeps the frame and its geometry in static fields, so each helper call sets all
        // of them before converting.
        ReflectionHelpers.setStaticField(Preview.class, "previewWidth", 4);
        ReflectionHelpers.setStaticField(Preview.class, "previewHeight", 2);
        ReflectionHelpers.setStaticField(Preview.class, "displayRotation", rotation);
        ReflectionHelpers.setStaticField(Preview.class, "cameraId", cameraId);
        // Twelve bytes: 4 x 2 luma bytes followed by one interleaved chroma pair per 2 x 2 block,
        // the NV21 size w x h x 3 / 2.
        ReflectionHelpers.setStaticField(Preview.class, "lastFrame",
                new byte[]{81, 81, (byte) 235, (byte) 235, 81, 81, (byte) 235, (byte) 235, (byte) 240, 90, (byte) 128, (byte) 128});
        return Preview.convertFrameToBitmap();
    }

    @Test
    public void nv21FrameBecomesTheScreensBitmap() {
        Bitmap b = frame(0, 0);
        assertEquals(0xFFFE0000, b.getPixel(0, 0));
        // Without rotation, the top-left pixel is from the left half and the bottom-right from the
        // right half.
        assertEquals(0xFFFEFEFE, b.getPixel(3, 1));
        b = frame(90, 0);
        assertEquals(2, b.getWidth());
        // A 90 degree rotation turns the 4 x 2 frame into a 2 x 4 bitmap.
        assertEquals(4, b.getHeight());
        // a front camera's frame is mirrored
        assertEquals(0xFFFEFEFE, frame(0, 1).getPixel(0, 0));
    }

    // ---- device table, EXIF, network

    private DisplayDpiResolver device(String model) {
        // The resolver reads the model when it is built, so each case builds a new one after
        // setting the model.
        ShadowBuild.setModel(model);
        return new DisplayDpiResolver(app);
    }

    @Test
    public void deviceTableAndTabletDecisionInOrder() {
        DisplayDpiResolver d = device("SM-T970");
        assertEquals(267.0f, d.getDpi(), 0);
        // A table entry can give the dpi and still say not a tablet.
        assertFalse(d.isTablet());
        d = device("Nexus 10");
        assertEquals(55, d.getCameraAngle());
        assertTrue(d.isTablet());
        d = device("SM-G988N");
        assertEquals(66, d.getCameraAngle());
        assertFalse(d.isTablet());
        assertTrue(device("GT-P6200").isTablet());
        d = device("Unlisted");
        // A model missing from the table gives -1 for the camera angle.
        assertEquals(-1, d.getCameraAngle());
        assertFalse(d.isTablet());
        RuntimeEnvironment.setQualifiers("+xlarge");
        // With an extra-large screen, an unlisted model counts as a tablet.
        assertTrue(device("Unlisted").isTablet());
        // A table entry that says phone wins over the screen size.
        assertFalse(device("SM-G988N").isTablet());
    }

    @Test
    public void exifCoordinateIsDegreesMinutesAndMilliseconds() {
        // 37.5 degrees is 37 degrees and 0.5 x 60 = 30 minutes, with seconds written over 1000.
        assertEquals("37/1,30/1,0/1000,", CaptureUtils.toExifCoordinate(37.5));
        // The sign does not appear in the string; -0.75 gives 0 degrees 45 minutes.
        assertEquals("0/1,45/1,0/1000,", CaptureUtils.toExifCoordinate(-0.75));
    }

    private boolean online(NetworkInfo info) {
        // isNetworkAvailable reads the active network from ConnectivityManager, so setting it on
        // the shadow decides the result.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        return AppUtils.isNetworkAvailable(app);
    }

    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void onlineOnlyOverConnectedWifiMobileOrEthernet() {
        assertTrue(online(network(ConnectivityManager.TYPE_WIFI, true)));
        assertTrue(online(network(ConnectivityManager.TYPE_MOBILE, true)));
        assertTrue(online(network(ConnectivityManager.TYPE_ETHERNET, true)));
        // A connected Bluetooth network does not count.
        assertFalse(online(network(ConnectivityManager.TYPE_BLUETOOTH, true)));
        assertFalse(online(network(ConnectivityManager.TYPE_WIFI, false)));
        // No active network at all is offline, not an error.
        assertFalse(online(null));
    }
}

package kr.teltevex.speed;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;

/**
 * The start: plays Android's part only. The launcher intent starts Intro, the activities Intro
 * starts are built, the camera permission is the user's grant, storage is mounted, the preview
 * surface appears as on a phone, and a PNG of the main screen is written to target/screenshots/. Not run by a plain
 * `mvn test` (its name does not end in Test): mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class RunApp {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so the main screen does not stop to ask for the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera has to be registered before any activity opens it.
        phoneCamera();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Whatever the manifest names as launcher is started, as a home screen would.
        ResolveInfo ri = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, ri.activityInfo.name);
        // The activity class is only known at run time, hence the unchecked cast.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(ri.activityInfo.name), launcher).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName());

        // Runs each activity's course and builds the next one it starts, as Android does.
        Intent next;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most ten hops, so activities that keep starting each other cannot loop forever.
        for (int i = 0; i < 10 && (next = nextStarted(app, looper)) != null; i++) {
            activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            System.out.println("Started " + activity.getClass().getSimpleName());
            // Stops at the main screen; later starts such as the distance dialog are not followed.
            if (activity instanceof SmartSpeed) break;
        }

        // The preview's surface appears, as a phone's window gives it.
        View decor = activity.getWindow().getDecorView();
        SurfaceView preview = activity.findViewById(R.id.preview_speed);
        // Only a screen holding the preview gets a surface.
        if (preview != null) surfaceAppears(preview);
        // Lets posted work such as autofocus and ad callbacks run before the screenshot.
        looper.idleFor(Duration.ofSeconds(1));

        File png = Screenshots.save(decor, "main");
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ": " + png.getAbsolutePath());
        // A dialog may be up over the main screen, for example the expiry notice.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Open dialog: " + (message != null ? message.getText() : dialog.getClass().getSimpleName()));
        }
    }

    /** The phone's back camera: its facing, and the view angles that a phone's camera reports. */
    static void phoneCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The main-screen tests read these back, e.g. hcameraangle 62 from "62.0".
        parameters.set("horizontal-view-angle", "62.0");
        parameters.set("vertical-view-angle", "48.0");
        camera.release();
    }

    /** The surface of a SurfaceView is created and sized, as a phone's window does it. */
    static void surfaceAppears(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // All callbacks get surfaceCreated before any gets surfaceChanged, as the platform orders
        // them.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        // The size passed is the view's laid-out size.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }

    private static Intent nextStarted(Application app, ShadowLooper looper) {
        // Up to 10 x 500 ms = 5 s of looper time, more than Intro's 3000 ms timeout.
        for (int waited = 0; waited < 10; waited++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component, such as a store page, are skipped.
            if (next != null && next.getComponent() != null) return next;
            looper.idleFor(Duration.ofMillis(500));
        }
        return null;
    }
}

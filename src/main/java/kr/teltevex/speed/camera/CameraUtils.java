package kr.teltevex.speed.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * 카메라 관련 유틸리티 클래스
 */
public class CameraUtils {
    private final Context context;

    public CameraUtils(Context context) {
        this.context = context;
    }

    /**
     * 화면 크기에 최적화된 카메라 미리보기 크기를 선정합니다.
     * 
     * @param w 화면 너비
     * @param h 화면 높이
     * @param parameters 카메라 매개변수
     * @return 선정된 카메라 미리보기 크기, 조건에 맞는 크기가 없으면 null
     */
    public Size getOptimalPreviewSize(int w, int h, Camera.Parameters parameters) {
        final float ASPECT_TOLERANCE = 0.115f;
        // Integer h of 0 yields Infinity, and then no size can match.
        float targetRatio = (float) w / h;
        if (parameters == null) return null;

        List<Size> sizes = parameters.getSupportedPreviewSizes();
        Size optimalSize = null;
        int optimalWidth = 0;
        float aspectDiff;
        float minDiff = 100;

        for (Size size : sizes) {
            float ratio = (float) size.width / size.height;
            // Sizes outside half to one and a half times the screen on either axis are skipped.
            // With w=1080, widths 540..1620 pass, using integer division.
            if (size.width > w * 3 / 2) continue; // size, aspect ratio is changed too much
            if (size.width < w / 2) continue; // size, aspect ratio is changed too much
            if (size.height > h * 3 / 2) continue; // size, aspect ratio is changed too much
            if (size.height < h / 2) continue; // size, aspect ratio is changed too much
            aspectDiff = ratio - targetRatio;

            // Example: a 1080x1920 target gives a ratio of 0.5625. 720x1280 passes, but 1280x720
            // (1.78) fails the 0.115 tolerance. Pass w and h in the same orientation the sizes
            // use.
            if (Math.abs(aspectDiff) < ASPECT_TOLERANCE) {
                // minDiff holds the best ratio so far, not a difference. Its start value of 100
                // makes the first in-tolerance size win. Ties go to the width closest to w.
                if (Math.abs(aspectDiff) < Math.abs(minDiff - targetRatio)
                    || (Math.abs(aspectDiff) == Math.abs(minDiff - targetRatio) && Math.abs(size.width - w) < Math.abs(optimalWidth - w))) {
                    optimalWidth = size.width;
                    optimalSize = size;
                    minDiff = ratio;
                }
            }
        }

        return optimalSize;
    }

    /**
     * 카메라 화면 방향을 계산합니다.
     * 
     * @param cameraId 카메라 ID
     * @return 계산된 카메라 화면 방향 (0, 90, 180, 270)
     */
    public int getCameraDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // Front cameras are mirrored, so the sum is negated. Example: orientation 270 at
            // rotation 90 gives (270+90)%360=0, then 0.
            result = (360 - result) % 360; // compensate the mirror
        } else {
            // Example: back camera 90 at rotation 270 gives (90-270+360)%360=180.
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

}

/*
 * Derives the camera's horizontal and vertical view angles and stores them as integers in default
 * SharedPreferences under "hcameraangle" and "vcameraangle". Each save method returns early when a
 * positive value other than its default is already stored, so only a missing, non-positive or
 * default value is recomputed. The horizontal angle is the reported one rounded; the vertical one,
 * when the reported ratio is below 1.31, is re-derived from the horizontal angle with a divisor
 * chosen by manufacturer and preview size. Without parameters both fall back to 55 and 35 degrees.
 */
package kr.teltevex.speed.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * 카메라 각도를 저장하고 관리하는 클래스입니다.
 * 기기의 카메라 특성에 맞게 가로/세로 각도를 설정하고 저장합니다.
 */
public final class CameraAngleSaver {
    private static final int DEFAULT_HOR_CAMERA_ANGLE = 55;
    private static final int DEFAULT_VER_CAMERA_ANGLE = 35;

    private final SharedPreferences preferences;
    private final Camera.Parameters parameters;

    public CameraAngleSaver(Camera.Parameters parameters, Context context) {
        this.parameters = parameters;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void saveHorizontalAngle() {
        int horizontal_angle = preferences.getInt("hcameraangle", -1);

        // A stored 55 counts as the untouched default, so it is recomputed on every call.
        if (horizontal_angle > 0 && horizontal_angle != DEFAULT_HOR_CAMERA_ANGLE) {
            return;
        }

        horizontal_angle = DEFAULT_HOR_CAMERA_ANGLE;

        if (parameters != null) {
            float original_angle = parameters.getHorizontalViewAngle();

            // E.g. a reported 62.7 rounds to 63 and is stored; 28.4 rounds to 28 and the default
            // 55 is kept.
            int original_angle_round = Math.round(original_angle);
            if (original_angle_round >= 30) { // 30도 미만은 비정상 값으로 보고 기본값 유지
                horizontal_angle = original_angle_round;
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("hcameraangle", horizontal_angle);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public void saveVerticalAngle() {
        int vertical_angle = preferences.getInt("vcameraangle", -1);

        if (vertical_angle > 0 && vertical_angle != DEFAULT_VER_CAMERA_ANGLE) {
            return;
        }

        vertical_angle = DEFAULT_VER_CAMERA_ANGLE;

        if (parameters != null) {
            String manufacturer = Build.MANUFACTURER;
            Camera.Size psize = parameters.getPreviewSize();
            // Longer side of the current preview size, compared against 480 and 800 to pick a
            // divisor.
            int maxsize = Math.max(psize.width, psize.height);
            float horizontal_angle = parameters.getHorizontalViewAngle();
            float vertical_angle_f = parameters.getVerticalViewAngle();

            // 비정상적으로 작은 값은 기본값으로 대체
            if (horizontal_angle < 30) {
                horizontal_angle = DEFAULT_HOR_CAMERA_ANGLE;
            }
            // E.g. a reported 15 becomes 35 before both the rounding and the ratio tests below.
            if (vertical_angle_f < 20) {
                vertical_angle_f = DEFAULT_VER_CAMERA_ANGLE;
            }

            // This rounded reported angle is kept unless a branch below overrides it.
            vertical_angle = Math.round(vertical_angle_f);

            // 제조사와 미리보기 해상도에 따라 가로 각도로부터 세로 각도를 추정
            if (manufacturer.equalsIgnoreCase("samsung")) {
                // A ratio under 1.31 means the reported vertical angle is close to the horizontal
                // one; e.g. 62/50=1.24 with a 640-wide preview gives (int)(62/1.61)=38, truncated
                // rather than rounded.
                if (horizontal_angle / vertical_angle_f < 1.31f) { // not wide
                    if (maxsize > 480) {
                        vertical_angle = (int) (horizontal_angle / 1.61f);
                    } else {
                        vertical_angle = (int) (horizontal_angle / 1.46f);
                    }
                }
            } else if (manufacturer.equalsIgnoreCase("LGE")) {
                if (horizontal_angle / vertical_angle_f < 1.31f) { // not wide
                    if (maxsize > 800) {
                        vertical_angle = (int) (horizontal_angle / 1.65f);
                    } else if (maxsize > 480) {
                        vertical_angle = (int) (horizontal_angle / 1.56f);
                    } else {
                        vertical_angle = (int) (horizontal_angle / 1.42f);
                    }
                }
            } else if (manufacturer.equalsIgnoreCase("motorola")) {
                if (horizontal_angle / vertical_angle_f < 1.31f) { // not wide
                    // On Motorola devices newer than KitKat the rounded reported angle is kept
                    // even when the ratio is under 1.31.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        vertical_angle = (int) (horizontal_angle / 1.65f);
                    }
                }
            } else if (manufacturer.equalsIgnoreCase("Sony")) {
                if (horizontal_angle / vertical_angle_f < 1.31f) { // not wide
                    vertical_angle = (int) (horizontal_angle / 1.55f);
                }
            } else if (manufacturer.equalsIgnoreCase("HTC")) {
                if (horizontal_angle / vertical_angle_f < 1.31f) { // not wide
                    vertical_angle = (int) (horizontal_angle / 1.65f);
                }
            } else if (manufacturer.equalsIgnoreCase("Amazon")) {
                if (horizontal_angle / vertical_angle_f < 1.31f) { // not wide
                    if (maxsize > 800) {
                        vertical_angle = (int) (horizontal_angle / 1.65f);
                    } else {
                        vertical_angle = (int) (horizontal_angle / 1.54f);
                    }
                }
            } else {
                // Remaining manufacturers use three size bands: e.g. with a maxsize of 1280,
                // 60/1.61 truncates to 37.
                if (horizontal_angle / vertical_angle_f < 1.31f) { // not wide
                    if (maxsize > 800) {
                        vertical_angle = (int) (horizontal_angle / 1.61f);
                    } else if (maxsize > 480) {
                        vertical_angle = (int) (horizontal_angle / 1.55f);
                    } else {
                        vertical_angle = (int) (horizontal_angle / 1.45f);
                    }
                }
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        // A result equal to the default 35 is stored too, and the early return treats it as
        // recomputable next time.
        editor.putInt("vcameraangle", vertical_angle);
        editor.apply();
    }

}

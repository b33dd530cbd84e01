/*
 * Shows the hardware camera preview on a SurfaceView, keeps the newest preview frame and turns it
 * into a Bitmap on demand. surfaceCreated opens the camera, and surfaceChanged picks a preview
 * size, sets the display rotation, starts the preview once, builds the autofocus controller and
 * registers this view for frames. onPreviewFrame keeps each frame in a static field, and the
 * static convertFrameToBitmap decodes it using the static size, rotation and camera id stored
 * during setup, so it can be called with no instance. surfaceDestroyed stops and releases the
 * camera and controller so that the next surfaceCreated starts again.
 */
package kr.teltevex.speed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Iterator;

import kr.teltevex.speed.camera.AutoFocusController;
import kr.teltevex.speed.camera.CameraAngleSaver;
import kr.teltevex.speed.camera.CameraUtils;

public final class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private final Context context;
	/**
	 * Preview size in camera pixels, set in surfaceChanged; the decoder treats zero as "no preview
	 * yet" and returns null.
	 */
	private static int previewWidth;
	private static int previewHeight;
	private boolean previewStarted = false;
	private boolean cameraBusyShown = false;
	private static boolean isPortrait = true;
	/**
	 * Stays -1 until the first open; from then on it selects the camera to reopen.
	 */
	private static int cameraId = -1;
	private static  int displayRotation;
	private static AutoFocusController focusController;
	/**
	 * Newest frame buffer from the preview callback, shared with the static decoder.
	 */
	private static byte[] lastFrame;
	private static boolean autoFocusSupported = true;
	private static boolean zoomEnabled = true;
	private final SurfaceHolder surfaceHolder;
	private Camera camera;
	private Camera.Parameters cameraParams;

	/**
	 * Decodes lastFrame as NV21 (the camera's default preview format), then rotates it to match
	 * the display and mirrors it for the front-facing case. Returns null before a preview size is
	 * known, and also when memory runs out before the first bitmap is made.
	 */
	public static Bitmap convertFrameToBitmap(){
		Bitmap b = null;
		if (previewWidth != 0 && previewHeight != 0) {
			int width = previewWidth;
			int height = previewHeight;
			int frameSize = width * height;

			try {
				int[] pixels = new int[frameSize];
				byte[] frame = lastFrame;

				if (frame != null) {
					int yIndex = 0;
					for (int row = 0; row < height; ++row) {
						// Interleaved V/U samples follow the Y plane, one pair per two pixels of every second row
						int uvIndex = (row >> 1) * width + frameSize;
						int col = 0;
						int u = 0;
						int v = 0;

						while (col < width) {
							// Y is offset by 16 for video range, so values below 16 clamp to
							// black.
							int y = (frame[yIndex] & 255) - 16;
							if (y < 0) {
								y = 0;
							}

							if ((col & 1) == 0) {
								// Stops the row early if the chroma data is shorter than expected;
								// the rest of the row's pixels stay zero.
								if (uvIndex > frame.length - 1) {
									break;
								}
								v = (frame[uvIndex++] & 255) - 128;
								u = (frame[uvIndex++] & 255) - 128;
							}

							// Fixed-point YUV to RGB with coefficients scaled by 1024; for example
							// Y=235, U=V=0 gives 219*1192=261048, and 261048>>10 is 254.
							int y1192 = y * 1192;
							int red = v * 1634 + y1192;
							int green = y1192 - v * 833 - u * 400;
							int blue = u * 2066 + y1192;
							if (red < 0) {
								red = 0;
							} else if (red > 262143) {
								red = 262143;
							}

							if (green < 0) {
								green = 0;
							} else if (green > 262143) {
								green = 262143;
							}

							if (blue < 0) {
								blue = 0;
							} else if (blue > 262143) {
								blue = 262143;
							}

							// Takes the top 8 of the 18 bits of each channel and packs them as
							// opaque ARGB: red shifted up 6 into bits 16-23, green shifted down 2
							// into 8-15, blue shifted down 10 into 0-7.
							pixels[yIndex] = blue >> 10 & 255
									| (0xff000000 | red << 6 & 0xff0000 | green >> 2 & 0xff00);
							++col;
							++yIndex;
						}
					}
				}

				// With no frame yet, the pixel array is all zero and the bitmap is fully
				// transparent.
				b = Bitmap.createBitmap(pixels, previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
				if (displayRotation != 0) {
					b = rotateBitmap(b, displayRotation);
				}

				// Mirrors horizontally when cameraId modulo 2 equals CAMERA_FACING_FRONT (1), i.e.
				// for odd ids.
				if (cameraId % 2 ==  Camera.CameraInfo.CAMERA_FACING_FRONT && b != null) {
					Matrix matrix = new Matrix();
					matrix.preScale(-1.0F, 1.0F);

					try {
						Bitmap fb = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
						if (b != fb) {
							b.recycle();
							b = fb;
						}
					} catch (OutOfMemoryError error) {
					}
				}
			}catch (OutOfMemoryError err1) {
				err1.printStackTrace();
				System.gc();
			}catch(Exception err2){
				err2.printStackTrace();
			}
		}
		return b;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Regaining window focus schedules a focus pass after 2500 ms.
		if  (hasWindowFocus && focusController != null){
			focusController.scheduleAutoFocus(2500);
		}
	}

	public Preview(Context context, AttributeSet attributeSet){
		super(context, attributeSet);
		this.context = context;
		this.surfaceHolder = this.getHolder();
		this.surfaceHolder.addCallback(this);
	}

	/**
	 * Needs camera and cameraParams to be set, so it runs only after surfaceChanged has configured
	 * them.
	 */
	private void initController(){
		focusController = new AutoFocusController(camera, cameraParams, context);
		autoFocusSupported = focusController.isAutoFocusSupported();
		zoomEnabled = focusController.isZoomEnabled();
		CameraAngleSaver cameraAngleSaver = new CameraAngleSaver(cameraParams, context);
		cameraAngleSaver.saveHorizontalAngle();
		cameraAngleSaver.saveVerticalAngle();
	}

	public static boolean isAutoFocusSupported(){
		return autoFocusSupported;
	}

	@Override
	public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder){
		// Clearing the flag lets the next surfaceChanged configure and start the preview again.
		previewStarted = false;
		if(this.camera == null){
			try{
				// The first open uses the default camera and records id 0 for later reopens.
				if(cameraId >= 0){
					this.camera = Camera.open(cameraId);
				}else{
					this.camera = Camera.open();
					cameraId = 0;
				}
				this.camera.setPreviewDisplay(this.surfaceHolder);
			}catch (Exception e){
				// On failure an opened camera is released and left null, and surfaceChanged then
				// shows the busy message.
				if (this.camera != null) {
					this.camera.release();
				}
				this.camera = null;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Recycles the source when a new bitmap is returned; if memory runs out, the unrotated source
	 * is returned.
	 */
	private static Bitmap rotateBitmap(Bitmap sourceBitmap, int rotation) {
		Bitmap rotatedBitmap = sourceBitmap;
		if (rotation != 0 && rotatedBitmap != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(rotation, rotatedBitmap.getWidth() / 2.0F, rotatedBitmap.getHeight() / 2.0F);

			try {
				Bitmap nb = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);
				if (rotatedBitmap != nb) {
					rotatedBitmap.recycle();
					rotatedBitmap = nb;
				}
			} catch (OutOfMemoryError error) {
			}
		}
		return rotatedBitmap;
	}

	@Override
	public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder){
		if(this.camera != null){
			try {
				// The callback is removed before stopping, so no frame arrives after release.
				this.camera.setPreviewCallback(null);
				this.camera.stopPreview();
				this.camera.release();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			this.camera = null;
			this.cameraParams = null;
			// No controller is built when the preview never started.
			if (focusController != null) {
				focusController.release();
			}
		}
		previewStarted = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder sh, int f, int w, int h) {
		// Configures at most once per surface; later size changes are ignored.
		if (previewStarted) {
			return;
		}

		try {
			if (this.camera != null) {
				CameraUtils cameraUtils = new CameraUtils(this.context);

				try {
					this.cameraParams = camera.getParameters();
					displayRotation = cameraUtils.getCameraDisplayOrientation(cameraId);
					// Rotations of 0 or 180 count as portrait; at 90 or 270 the width and height
					// are swapped to match the sensor's orientation.
					isPortrait = displayRotation == 0 || displayRotation == 180;

					if (displayRotation != 0) {
						this.camera.setDisplayOrientation(displayRotation);
					}

					if (!isPortrait) {
						int t = w;
						w = h;
						h = t;
					}
				} catch (RuntimeException re) {
					re.printStackTrace();
				}

				Camera.Size userSize = cameraUtils.getOptimalPreviewSize(w, h, this.cameraParams);
				if (userSize == null) {
					float r = (float)w / h;

					if (this.cameraParams != null) {
						// Fall back to the supported size closest in dimensions and aspect ratio
						int bestScore = 100000;
						Iterator<Camera.Size> iter = this.cameraParams.getSupportedPreviewSizes().iterator();

						while (iter.hasNext()) {
							Camera.Size s = iter.next();
							float ar = (float)s.width / s.height;
							int score = (int)((Math.abs(w - s.width) + Math.abs(h - s.height)) * Math.abs(ar - r));
							if (userSize == null || score < bestScore) {
								userSize = s;
								bestScore = score;
							}
						}
					}
				}

				if (userSize == null) {
					previewWidth = w;
					previewHeight = h;
				} else {
					previewWidth = userSize.width;
					previewHeight = userSize.height;
				}

				try {
					this.cameraParams.setPreviewSize(previewWidth, previewHeight);
					this.camera.setParameters(this.cameraParams);
					this.camera.startPreview();
					previewStarted = true;
				} catch (RuntimeException re) {
					// If the chosen size is rejected, 640x480 is tried; if that fails too, the
					// controller and callback are skipped.
					previewWidth = 640;
					previewHeight = 480;

					try {
						this.cameraParams.setPreviewSize(previewWidth, previewHeight);
						this.camera.setParameters(this.cameraParams);
						this.camera.startPreview();
						previewStarted = true;
					} catch (RuntimeException re1) {
						re1.printStackTrace();
						return;
					}
				}
			} else if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && !this.cameraBusyShown) {
				Toast.makeText(this.context, this.context.getString(R.string.camera_busy_error), Toast.LENGTH_LONG).show();
				this.cameraBusyShown = true;
			} else {
				this.cameraBusyShown = true;
			}

			if (this.camera != null) {
				this.initController();
				this.camera.setPreviewCallback(this);
			}

			// The view is resized when the preview and surface ratios differ by more than 0.115
			// and the preview is wider, or whenever they differ by more than 0.1725.
			float pAspectRatio = (float)previewWidth / previewHeight;
			float aspectRatio = (float)w / h;
			if (Math.abs(pAspectRatio - aspectRatio) > 0.115F) {
				if (pAspectRatio > aspectRatio || Math.abs(pAspectRatio - aspectRatio) > 0.1725F) {
					this.layoutPreview(w, h);
				}
			}
		} catch (RuntimeException re) {
			re.printStackTrace();
		}
	}

	/**
	 * Scales the preview to height h and centres it with a margin. For 640x480 and h=1920: width
	 * 2560, margin (1080-2560)/2 = -740 when w=1080.
	 */
	private void layoutPreview(int w, int h) {
		RelativeLayout.LayoutParams params;
		if (isPortrait) {
			params = new RelativeLayout.LayoutParams((int)(previewWidth * ((float)h / previewHeight)), h);
			params.leftMargin = (w - (int)(previewWidth * ((float)h / previewHeight))) / 2;
		} else {
			params = new RelativeLayout.LayoutParams(h, (int)(previewWidth * ((float)h / previewHeight)));
			params.topMargin = (w - (int)(previewWidth * ((float)h / previewHeight))) / 2;
		}

		this.setLayoutParams(params);
	}

	public void scheduleAutoFocus(int delay) {
		if (focusController != null) {
			focusController.scheduleAutoFocus(delay);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (data != null) {
			// Null frames are ignored, so the last good frame stays available.
			lastFrame = data;
		}
	}
}

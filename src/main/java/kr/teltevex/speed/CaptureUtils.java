/*
 * Captures the screen to a JPEG. saveCapture grabs the root view's drawing cache, stamps the date
 * and time across the top, and writes it through MediaStore on Android 10 and later or to a plain
 * file on older versions. It then posts message 0 (written) or -1 (failed) to a SaveHandler, which
 * reads the saved location from the shared savedUris slot, reports it and rescans media. The
 * static saving flag keeps a second capture from starting during a write. showMessageAndVibrate
 * gives user feedback, and toExifCoordinate formats coordinates for the handler's EXIF tags.
 */
package kr.teltevex.speed;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;

@SuppressLint("NewApi")
public class CaptureUtils {

	/**
	 * True from just before the image write until the write finishes or the SaveHandler runs;
	 * while set, saveCapture returns false at once.
	 */
	static boolean saving;

	/**
	 * Converts a decimal coordinate to the EXIF degrees/minutes/seconds rational string, dropping
	 * the sign (the hemisphere goes in a separate ref tag) and keeping seconds in thousandths. For
	 * 37.5 the minutes are 2250 - 2220 = 30 and seconds 0, giving "37/1,30/1,0/1000,".
	 */
	static String toExifCoordinate(double coordinate) {
		StringBuilder sb = new StringBuilder(20); 
		double absolute = Math.abs(coordinate);
		int degrees = (int) absolute;
		double totalMinutes = absolute * 60.0 - degrees * 60.0;
		int minutes = (int) totalMinutes;
		int seconds = (int) ((totalMinutes * 60.0 - minutes * 60.0) * 1000.0);
		sb.setLength(0); 
		sb.append(degrees); 
		sb.append("/1,"); 
		sb.append(minutes); 
		sb.append("/1,"); 
		sb.append(seconds); 
		sb.append("/1000,"); 
		return sb.toString(); 
	}
	
	/**
	 * Same feedback as showMessageAndVibrate but without vibrating.
	 */
	static void showMessage(Context context, View view, String message) {
		CaptureUtils.showMessageAndVibrate(context, view, message, false);
	}

	/**
	 * Returns false without saving when the view is null, storage is not mounted, the pre-Android
	 * 10 folder cannot be made, a save is running or the target file already exists; past those
	 * checks it returns true even if the write fails, since failure is reported through the
	 * handler message and a toast or snackbar.
	 */
	public static boolean saveCapture(final Context context, final View view, final String prefix) {
		// One-slot array shared with SaveHandler so the handler can read the URI or path written
		// below.
		String[] savedUris = new String[1];
		
		if (view == null) {
			return false;
		}

		// mount
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	CaptureUtils.showMessageAndVibrate(
					context, view, context.getString(R.string.save_unmounted), true);
        	return false;
        }
        
        // folder
		int v = Build.VERSION.SDK_INT;
		// Android 10 and later use the public Pictures folder, older versions the storage root;
		// both append /smart-tools/. On Android 10 and later MediaStore places the file through
		// RELATIVE_PATH, and this path serves the existence check and the shown message.
		StringBuilder sb = new StringBuilder();
		if (v >= Build.VERSION_CODES.Q) {
			sb.append(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES));
		} else {
			sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		sb.append("/smart-tools/");
        String directory = sb.toString();

		// Name is prefix, underscore, date and 24-hour time to the second (kk runs 1 to 24), so
		// two captures within the same second map to the same file and the second is refused by
		// the exists check below.
		String fileName = prefix + "_" + DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()) + ".jpg";
		File file = new File(directory + fileName);

		final Location location = null;
        // Only older versions create the folder directly; on Android 10 and later MediaStore
        // creates the relative path itself.
        if(v < Build.VERSION_CODES.Q) {
        	File saveFolder = new File(directory);
            if((!saveFolder.isDirectory()) && (!saveFolder.mkdirs())) {                          
            	CaptureUtils.showMessageAndVibrate(
						context, view, context.getString(R.string.save_nofolder), true);
                return false;
            }
        }
        
        if (saving || file.exists()) {
        	return false;
        }
        
	    // Renders the whole window, not just this view, into a cache bitmap; SaveHandler destroys
	    // this cache after a successful save.
	    view.getRootView().setDrawingCacheEnabled(true);
	    view.getRootView().buildDrawingCache();
	    Bitmap bitmap = view.getRootView().getDrawingCache();

	    try {
	    	String dateTime = null;

			float density = context.getResources().getDisplayMetrics().density;

	    	long timestamp = System.currentTimeMillis();
	    	try {
		    	dateTime = DateUtils.formatDateTime(context, timestamp,
		    			DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
		    			| DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
		    	// Adds seconds by replacing the minutes part: with minute 05 and second 42, ":05"
		    	// in the formatted text becomes ":05:42".
		    	dateTime = dateTime.replace(DateFormat.format(":mm", timestamp), DateFormat.format(":mm:ss", timestamp));    		
	    	} catch (NullPointerException e) {
	    		e.printStackTrace();
	    		dateTime = "-";
	    	}
	    	
	    	Canvas canvas = new Canvas(bitmap);
	    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    	
	    	paint.setColor(Color.LTGRAY);    	
	    	// Stamp text is 15 dp high, scaled by screen density.
	    	int size = (int) (15 * density);		
			paint.setTextSize(size);
	    	paint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);
	    	
	    	if(dateTime != null) {
	    		Rect bounds = new Rect();
	    		// size now holds a 1.6 dp gap; the baseline sits at text height plus that gap
	    		// minus one pixel, keeping the stamp just under the top edge, and the x position
	    		// centres it horizontally.
	    		size = (int) (1.6f * density);
		    	paint.getTextBounds(dateTime, 0, dateTime.length(), bounds);
		    	canvas.drawText(dateTime, ((bitmap.getWidth() - bounds.width())/2), 
		    			bounds.height() + size - 1, paint);
	    	}
	    } catch (NullPointerException e) {
			e.printStackTrace();
		}
	    
		ProgressDialog[] dialogs = new ProgressDialog[1];
		SaveHandler saveHandler = new SaveHandler(
				dialogs, location, directory, fileName, context, savedUris, view);
		
		// Set only after all early returns, so a refused call leaves the flag untouched.
		saving = true;
		
	    try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/smart-tools");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // IS_PENDING 1 keeps the new entry hidden from other apps until it is cleared
                // after the bytes are written.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);

                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values);

                if (uri != null) {
                    try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w", null);
                         FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }

                    // Records the content URI for SaveHandler, which stores it under the
                    // capturepath preference.
                    savedUris[0] = uri.toString();

                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }

            } else {
                try (FileOutputStream fos = new FileOutputStream(file.getAbsolutePath())) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }

                savedUris[0] = directory + fileName;
            }
            // Queued rather than run inline, so handleMessage runs later on the looper of the
            // thread that built the handler.
            saveHandler.sendEmptyMessage(0);
	    } catch (Exception e) { 
		    e.printStackTrace();
		    // Failure message: the handler skips its success branch but still clears saving.
		    saveHandler.sendEmptyMessage(-1);
		    CaptureUtils.showMessageAndVibrate(
					context, view, context.getString(R.string.save_nofile), true);
	    }
	    
		saving = false;
		return true;
	}
	
	public static boolean isStorageMounted() {	
		try {
	        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        	return true;
	        }		
        } catch (NullPointerException e) {
        	e.printStackTrace();
        }
		return false;
	}

	/**
	 * Shows a toast when the app's notifications are enabled, otherwise a long snackbar on the
	 * given view with newlines flattened to double spaces. When longVibration is true it also
	 * vibrates for 150 ms, using VibrationEffect on Android 8 and later. Runtime failures are
	 * printed rather than thrown, so feedback problems do not reach the caller.
	 */
	static void showMessageAndVibrate(Context context, View view,
									  String message, Boolean longVibration) {

		try {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			if (notificationManager.areNotificationsEnabled()) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			} else {
				Snackbar.make(view, message.replace("\n", "  "), Snackbar.LENGTH_LONG).show();
			}
			if(longVibration) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE))
							.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
				} else {
					((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Media scanner client for one file: connection must be assigned before connect() because
	 * onMediaScannerConnected uses it to scan path, and scan completion disconnects it.
	 */
	static final class ScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

        private final String path;
        private final String mimeType;
        MediaScannerConnection connection;

        ScanClient(String path, String mimeType, final EmptyRunnable onFinishTask) {
            this.path = path;
            this.mimeType = mimeType;
        }

        @Override
        public void onMediaScannerConnected() {
            connection.scanFile(path, mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            connection.disconnect();
        }
    }
}

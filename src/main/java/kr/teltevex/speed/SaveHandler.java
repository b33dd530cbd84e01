/*
 * Finishes a capture started by CaptureUtils.saveCapture, which fills savedUris and then posts
 * message 0 on success or -1 on failure. When a location is set on versions before Android 10, it
 * first writes GPS EXIF tags into the file on disk. On success it stores the saved URI or path
 * under the capturepath preference, shows the saved location, starts a media scan on older
 * versions and frees the window's drawing cache. CaptureUtils.saving is cleared for either
 * message.
 */
package kr.teltevex.speed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.IOException;

class SaveHandler extends Handler {

	final ProgressDialog[] dialogs;
	final Location location;
	final String directory;
	final String fileName;
	final Context context;
	final String[] savedUris;
	final View view;

	SaveHandler(ProgressDialog[] dialogs, Location location, String directory, String fileName, Context context,
				String[] savedUris, View view) {
		this.dialogs = dialogs;
		this.location = location;
		this.directory = directory;
		this.fileName = fileName;
		this.context = context;
		this.savedUris = savedUris;
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		// EXIF is written by file path, which exists on the pre-Android 10 route; newer versions
		// save through a content URI.
		if(location != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			try {
				ExifInterface exif = new ExifInterface(directory + fileName);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
						CaptureUtils.toExifCoordinate(location.getLatitude()));
				// toExifCoordinate drops the sign, so the hemisphere comes from it here: negative
				// latitude is S, negative longitude W.
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
						location.getLatitude() < 0 ? "S" : "N");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
						CaptureUtils.toExifCoordinate(location.getLongitude()));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
						location.getLongitude() < 0 ? "W" : "E");
				exif.saveAttributes();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try { 
		    if (msg.what == 0) { // capture
				SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context)
						.edit();
		    	prefsEditor.putString("capturepath", savedUris[0]);
		    	prefsEditor.apply();

				String directoryName = directory;
				// Shows a friendlier path: "/storage/emulated/0/smart-tools/" becomes "/" plus the
				// menu_storage label plus "/smart-tools/".
				if(directory.indexOf("/storage/emulated/0/") == 0) {
					directoryName = directory.replace("/storage/emulated/0/", "/" + context.getString(R.string.menu_storage) + "/");
				}
		    	CaptureUtils.showMessage(context, view, context.getString(R.string.capture_done) + "\n" + directoryName + fileName);

		    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			    	String sharingPath = directory + fileName;		    	
					CaptureUtils.ScanClient client = new CaptureUtils.ScanClient(
							sharingPath, "image/jpeg", null);
					MediaScannerConnection connection = new MediaScannerConnection(context, client);
					try {
						client.connection = connection;
						client.connection.connect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Releases the cache bitmap built in saveCapture; done only in the success branch.
				view.getRootView().destroyDrawingCache();
			}
		} catch (NullPointerException e) {		
			e.printStackTrace();
			CaptureUtils.showMessageAndVibrate(
					context, view, context.getString(R.string.save_nofile), true);
		}
		
		// Runs for both messages so a failed save does not block later captures.
		CaptureUtils.saving = false;
	  }
}

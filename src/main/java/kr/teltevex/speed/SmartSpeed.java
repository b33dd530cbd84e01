/*
 * Runs the main camera screen for measuring speed: it reads default shared preferences, counts
 * launches, and on first run stores detected display and camera values plus a distance unit for
 * later starts. Settings are reread in onResume into static fields, and the distance is pushed
 * into the SpeedView, whose sounds go through one SoundPlayer. The toolbar menu opens distance
 * entry, starts autofocus or saves a capture, while the drawer opens links, email, sharing and
 * settings. Permission results either restart the screen, finish a pending capture or show a
 * snackbar, and back presses can show a rating prompt on certain launch counts.
 */
package kr.teltevex.speed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

public class SmartSpeed extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Built at field initialisation with this activity, before onCreate; its sound pool is only
	 * created near the end of onCreate and released in onDestroy.
	 */
	private SoundPlayer soundPlayer = new SoundPlayer(this);
	/**
	 * Persisted under "smartcount"; it drives both the rating prompt schedule and whether the
	 * distance menu item shows its text.
	 */
	private int launchCount = 0;

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Meters or feet depending on distanceUnit; replaced from "speeddistance" in every onResume.
	 */
	private float distance = 10;
	/**
	 * Slider value in prefs; 50 maps to a calibrateFactor of exactly 1.0 in onResume.
	 */
	private int calibrate = 50;
	/**
	 * Static, so these settings can be read without an instance of this activity; all of them
	 * except preview are refreshed from prefs during onCreate, onStart or onResume.
	 */
	protected static boolean isEffectDistance = true;
	static float deviceWidth;
	static int distanceUnit;
	static int cameraAngle = 55;
	static float calibrateFactor = 1;
	static boolean isSensor30;
	static Preview preview;
	/**
	 * Limits the rating dialog to once per activity instance, so a second back press after
	 * dismissing it exits normally.
	 */
	private boolean rateShown = false;
	static boolean isExplain = true;

	SpeedView speedView;
	private NavigationView navigationView;

	@Override
	public void onBackPressed() {
		DrawerLayout d_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (d_layout != null && d_layout.isDrawerOpen(GravityCompat.START)) {
			d_layout.closeDrawer(GravityCompat.START);
		} else {
			// The prompt needs the "smartcomment" setting on and a network connection.
			boolean isSmartComment = prefs.getBoolean("smartcomment", true);
			if (!rateShown && isSmartComment && AppUtils.isNetworkAvailable(this)) {
				// Fires only on launches 6, 9, 12 and 15: for example launchCount 9 gives (9 - 6)
				// % 3 == 0, while 10 gives 1 and 18 fails the upper bound.
				if (launchCount >= 6 && ((launchCount - 6) % 3) == 0 && launchCount <= 15) {
					// The dialog is built under the light theme, and the transparent theme is set
					// back once it is shown.
					this.setTheme(R.style.MyTheme_LIGHT);
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor prefsEditor = preferences.edit();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.rate_title);
					builder.setIcon(R.drawable.ic_star);
					builder.setMessage(getString(R.string.rate_msg));
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.ok, new RateYesListener(this, prefsEditor));
					builder.setNegativeButton(R.string.rate_nothanks, new ExitPreferenceClickListener(prefsEditor, this));
					builder.setNeutralButton(R.string.rate_later, new FinishActivityClickListener(this));
					builder.show();
					this.setTheme(R.style.MyTheme_TRANSPARENT_d);
					rateShown = true;
					// Returning here keeps the activity open; the dialog's buttons decide whether
					// it finishes.
					return;
				}
			}
			super.onBackPressed();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		launchCount = prefs.getInt("smartcount", 0);
		// Add the count, unless onCreate is called due to rotation
		if (savedInstanceState == null) {
			launchCount++;
			prefsEditor.putInt("smartcount", launchCount);
			// apply() writes asynchronously, so the new count is available in memory at once
			// without blocking onCreate.
			prefsEditor.apply();
		}

		setContentView(R.layout.drawer_speed);
		speedView = (SpeedView) findViewById(R.id.viewfinder_view);
		speedView.setListener(soundPlayer);
		preview = (Preview) findViewById(R.id.preview_speed);

		// get device width and resolve the need of hardware workaround
		deviceWidth = Float.parseFloat(prefs.getString("devicewidth", "0"));
		isSensor30 = prefs.getBoolean("issensor30", false);
		// A stored width of 0 is treated as the first run; after this block the detected value is
		// saved as a string and the block is skipped on later starts.
		if (deviceWidth == 0) {   // first run of this app
			DisplayDpiResolver res = new DisplayDpiResolver(this);
			deviceWidth = res.getDpi();
			isSensor30 = res.isTablet();
			cameraAngle = res.getCameraAngle();
			prefsEditor.putString("devicewidth", "" + deviceWidth);
			prefsEditor.putBoolean("issensor30", isSensor30);
			// A non-positive camera angle keeps the default angle of 55 in prefs.
			if (cameraAngle > 0) prefsEditor.putInt("hcameraangle", cameraAngle);

			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			String forUSCountry = tm.getNetworkCountryIso();
			// A US network country switches the defaults to unit 1 with a 30.0 distance instead of
			// 10.
			if (forUSCountry.equals("us")) {
				prefsEditor.putString("distanceunit", "1");
				distanceUnit = 1;
				prefsEditor.putString("speeddistance", "30.0");
				distance = 30.0f;
			}
			prefsEditor.apply();
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		navigationView = (NavigationView) findViewById(R.id.drawer_view);
		navigationView.setNavigationItemSelectedListener(this);
		View headerView = navigationView.getHeaderView(0);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);

		// Shows the installed version name in the drawer header; a missing package is only logged.
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			TextView tv = (TextView) headerView.findViewById(R.id.drawer_text);
			if (tv != null) tv.setText(getString(R.string.navigation_version).concat(info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		final int sdkInt = Build.VERSION.SDK_INT;
		View appBarLayout = findViewById(R.id.appBar);
		// From Lollipop on, removing the outline provider drops the app bar's elevation shadow.
		if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
			appBarLayout.setOutlineProvider(null);
		} else {
			appBarLayout.bringToFront();  // get Z-order over linearlayout appears
		}

		// Both the night-mode check and the Lollipop check must pass, since setNavigationBarColor
		// needs API 21.
		if ((this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES && sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
			this.getWindow().setNavigationBarColor(Color.BLACK);// set nav_bar color if dark theme
		}

		// only if camera permission is granted, load the AdMob banner
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			try {
				// Any failure while loading the banner is caught, which leaves the screen usable
				// without an ad.
				adView = (AdView) findViewById(R.id.adview);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				adView.setAdListener(new SmartSpeedAdListener(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Called with false, so the fallback bottom background is applied only when no network is
		// available.
		updateBottomBar(false);

		// The L suffix makes the multiplication long: 365*24*60*60 is 31,536,000, and times 1000
		// gives 31,536,000,000 ms, which would overflow an int.
		long expireMillis = 365 * 24 * 60 * 60 * 1000L;
		// The notice appears once more than a year has passed since AppUtils.CUTOFF_DATE.
		if (System.currentTimeMillis() > AppUtils.CUTOFF_DATE.getTimeInMillis() + expireMillis) {
			new AlertDialog.Builder(this)
					.setTitle("Notification").setIcon(R.mipmap.icon)
					.setMessage(R.string.expire_error)
					.setPositiveButton(R.string.ok, new ExpireOkListener(this))
					.setNegativeButton(R.string.rate_later, new NoOpClickListener())
					.show();
		}
		soundPlayer.createSoundPool();
		// The activity closes itself when the app_speed_ver string does not contain "Smart".
		if (!getString(R.string.app_speed_ver).contains("Smart")) this.finish();

		// Request code 1 is handled by the camera branch of onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1); // MY_PERMISSION_REQUEST_CAMERA
	}

	/**
	 * Stays null when the camera permission was missing at creation, so every lifecycle call on it
	 * is null-guarded.
	 */
	AdView adView = null;

	@Override
	protected void onDestroy() {
		if (adView != null) adView.destroy();
		super.onDestroy();
		// The zero-delay post defers releasing sounds until after the current lifecycle message
		// has finished.
		if (soundPlayer != null) new Handler().postDelayed(new SoundReleaseTask(soundPlayer), 0L);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases 1 to 3 match the item ids added in onCreateOptionsMenu.
		switch (item.getItemId()) {
			case 1:
				if (isEffectDistance && soundPlayer != null) {
					soundPlayer.playSound(0);
				}
				Intent intent = new Intent(this, DialogDistance.class);
				startActivity(intent);
				return true;
			case 2:
				if (isEffectDistance && soundPlayer != null) {
					soundPlayer.playSound(4);
				}
				// Focus is requested after 500 ms rather than at once.
				preview.scheduleAutoFocus(500);
				return true;
			case 3:
				final int sdkInt = Build.VERSION.SDK_INT;
				// Below Android Q the capture needs write permission; if it is missing, the
				// request is made and the capture is finished later in request code 2.
				if (sdkInt < Build.VERSION_CODES.Q) {
					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2); // MY_PERMISSION_REQUEST_STORAGE
					}
				}
				if (sdkInt >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					if (CaptureUtils.isStorageMounted() && isEffectDistance && soundPlayer != null) {
						soundPlayer.playSound(3);
					}
					// The current camera frame is set as the preview background so it is included
					// when speedView is saved, then removed again right after.
					preview.setBackgroundDrawable(new BitmapDrawable(getResources(), Preview.convertFrameToBitmap()));
					CaptureUtils.saveCapture(this, speedView, "speed");
					preview.setBackgroundDrawable(null);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		try {
			Intent i;
			switch (item.getItemId()) {
				case R.id.drawer_moreapps:
					AppUtils.openStoreLink(this, "Google");
					break;
				case R.id.drawer_getpro:
					i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_pro_ver)));
					startActivity(i);
					break;
				case R.id.drawer_blog:
					i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.my_homepage_speed)));
					startActivity(i);
					break;
				case R.id.drawer_youtube:
					AppUtils.playYoutubeVideo(this, getString(R.string.my_youtube_speed));
					break;
				case R.id.drawer_email:
					i = new Intent(Intent.ACTION_SEND);
					TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
					String countryCode = tm.getNetworkCountryIso();
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.my_email)});
					String subject = "[" + getString(R.string.app_speed_ver) + "] " + Build.MODEL;
					// With a country code "de", a device that supports a compass gives "[version]
					// model, de" and one without gives "[version] model. de"; an empty code leaves
					// just " " or ".".
					String countryDelimiter = AppUtils.isCompassSupported(this)
							? (countryCode.length() > 0 ? ", "
							: " ")
							: (countryCode.length() > 0 ? ". "
							: ".");

					subject += countryDelimiter + countryCode;
					i.putExtra(Intent.EXTRA_SUBJECT, subject);
					i.putExtra(Intent.EXTRA_TEXT, "");
					startActivity(i);
					break;
				case R.id.drawer_settings:
					i = new Intent(this, PrefActivity.class);
					startActivity(i);
					break;
				case R.id.drawer_share:
					i = new Intent(Intent.ACTION_SEND);
					i.setType("text/*");
					i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
					i.putExtra(Intent.EXTRA_TEXT, (getString(R.string.share_msg) + "\n\n" +
							"https://play.google.com/store/apps/details?id=" + this.getPackageName() + "\n"));
					i = Intent.createChooser(i, getString(R.string.menu_sharevia));
					startActivity(i);
					break;
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException se) {
			se.printStackTrace();
		}
		DrawerLayout d_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
		d_layout.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	protected void onPause() {
		if (adView != null) adView.pause();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Snackbar snackbar;
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The screen is finished and, one second later, started again fresh so it can
					// start the camera and banner now that the permission is granted.
					this.finish();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivity(new Intent(getApplicationContext(), SmartSpeed.class));
						}
					}, 1000L);
				} else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
					AppUtils.showErrorSnackbar(this, speedView, getString(R.string.permission_camera));
				} else {
					// Use the withdraw snackbar
					String msg = getString(R.string.permission_error) + " (camera)";

					if (speedView != null) {
						try {
							snackbar = Snackbar.make(speedView, msg, Snackbar.LENGTH_LONG);
							snackbar.show();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
				return;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Repeats the capture from menu case 3 once write permission has been granted.
					if (CaptureUtils.isStorageMounted() && isEffectDistance && soundPlayer != null)
						soundPlayer.playSound(3);
					preview.setBackgroundDrawable(new BitmapDrawable(getResources(), Preview.convertFrameToBitmap()));
					CaptureUtils.saveCapture(this, speedView, "speed");
					preview.setBackgroundDrawable(null);
				} else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AppUtils.showSnackbar(this, speedView, getString(R.string.permission_storage));
				} else {
					// Use the withdraw snackbar
					String msg = getString(R.string.permission_error) + " (storage)";
					if (speedView != null) {
						try {
							snackbar = Snackbar.make(speedView, msg, Snackbar.LENGTH_LONG);
							snackbar.show();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
				return;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloaded on each start so sound changes made in settings take effect after returning.
		isEffectDistance = prefs.getBoolean("iseffectdistance", true);

		// go back to Intro if the app was started more than an hour ago
		if (System.currentTimeMillis() > (prefs.getLong("app_start_time", 0) + 60 * 60000)) {
			Intent intent = new Intent(getApplicationContext(), Intro.class);

			startActivity(intent);
			this.finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

		// Runs only while Intro reports its banner as active, half a second after this screen
		// starts.
		if (Intro.bannerActive) new Handler().postDelayed(new BannerDestroyTask(this), 500L);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		int currentUnit = Integer.parseInt(prefs.getString("distanceunit", "0"));
		if (distanceUnit != currentUnit) {
			Toast.makeText(this, getString(R.string.pref_unit_changed), Toast.LENGTH_LONG).show();
			// Converts the stored distance when the unit changed elsewhere: 10 meters to feet is
			// 10 / 0.3048 = 32.808, times 10 rounds to 328, and "32.8" is saved.
			distance = currentUnit == 1 ? distance / 0.3048f : distance * 0.3048f;
			distance = Math.round(distance * 10);
			// distance still holds the value times ten here; onResume then reloads the saved
			// string, so the field is correct again.
			prefsEditor.putString("speeddistance", "" + distance / 10);
			prefsEditor.apply();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) adView.resume();
		distance = Float.parseFloat(prefs.getString("speeddistance", "10.0"));
		distanceUnit = Integer.parseInt(prefs.getString("distanceunit", "0"));
		cameraAngle = prefs.getInt("hcameraangle", 55);
		calibrate = prefs.getInt("speedcalibrate", 50);
		// A piecewise scale that joins at each boundary: 0 gives 0.25, 24 gives 0.49, 25 gives
		// 0.5, 50 gives 1.0, 60 gives 1.2, 70 gives 1.6, 80 gives 2.2, 90 gives 3.0 and 100 gives
		// 4.0.
		calibrateFactor = ((calibrate < 25) ? (calibrate + 25) :
				(calibrate < 50) ? (calibrate * 2) :
						(calibrate < 60) ? (calibrate * 2) :
								(calibrate < 70) ? (calibrate * 4 - 120) :
										(calibrate < 80) ? (calibrate * 6 - 260) :
												(calibrate < 90) ? (calibrate * 8 - 420) : calibrate * 10 - 600) / 100f;
		isExplain = prefs.getBoolean("isexplain", true);
		// The view receives the fresh distance and is redrawn through postInvalidate.
		speedView.updateDistance(distance);
		speedView.postInvalidate();
	}

	/**
	 * Pins the bottom strip to the parent's bottom at the banner height, and adds a fallback
	 * background when offline or when asked.
	 */
	final void updateBottomBar(boolean showAdBanner) {
		int height = AppUtils.getBannerHeight(this);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		LinearLayout st_bottom = (LinearLayout) findViewById(R.id.st_bottom);
		if (st_bottom != null) st_bottom.setLayoutParams(lp2);

		if (!AppUtils.isNetworkAvailable(this) || showAdBanner) {
			final float density = getResources().getDisplayMetrics().density;
			// Converts pixels to dp: for example 96 px at density 2.0 is 48 dp, below 50, so the
			// 32 background is used.
			int dp_H = (int) (height / density);
			st_bottom.setBackgroundResource(dp_H < 50 ? R.drawable.st_land32_b : R.drawable.st_land50_b);

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// During the first 8 launches the distance item shows its label next to the icon.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, R.string.menu_enterdistance)
				.setIcon(R.drawable.action_input_distance), launchCount <= 8
				? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The autofocus item is hidden when the preview reports no autofocus support.
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, R.string.menu_autofocus)
				.setIcon(R.drawable.action_autofocus).setVisible(Preview.isAutoFocusSupported()), MenuItem.SHOW_AS_ACTION_ALWAYS);
		// With storage not mounted the capture icon shows its off state, though the item still
		// stays in the menu.
		MenuItemCompat.setShowAsAction(menu.add(0, 3, 0, R.string.menu_capture)
				.setIcon(CaptureUtils.isStorageMounted() ? R.drawable.action_capture : R.drawable.action_capture_off_dark), MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

}

package com.evmevo.dparpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The main activity. Holds the camera, list and about screens with their controllers, and feeds
 * the camera view controller with the position, the orientation and the settings.
 */
public final class Init extends Activity implements LocationListener, SensorEventListener {

	/** Handler of the GUI thread, for work that has to be done there. */
	public static Handler guiThreadHandler;

	/** The permissions that the camera picture and the GPS position need. */
	private static final String[] PERMISSIONS = { Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_FINE_LOCATION };

	/** The camera view's controller. */
	protected CameraViewController camera_view_controller;

	/** The list view's controller. */
	protected ListViewController list_view_controller;

	/** The about view's controller. */
	protected AboutViewController about_view_controller;

	/** The adapter to the database of satellites. */
	protected DatabaseAdapter database_adapter;

	/** The three screens: camera ('a'), list ('b') and about ('c'). */
	private View camera_screen, list_screen, about_screen;

	/** The screen shown now. */
	private char current_view;

	/** The sensor and location services. */
	private SensorManager sensor_manager;
	private LocationManager location_manager;

	/** The last readings of the accelerometer and the magnetic field sensor. */
	private float[] gravity, geomagnetic;

	/** The rotation matrix computed from the readings. */
	private final float[] rotation = new float[9];

	/** The magnetic declination at the last position. */
	private float declination;

	/** The calibration offsets added to the readings. */
	private float skew_offset, vertical_offset;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		guiThreadHandler = new Handler();

		database_adapter = new DatabaseAdapter(this);
		database_adapter.open();

		camera_screen = findViewById(R.id.CameraScreen);
		list_screen = findViewById(R.id.ListScreen);
		about_screen = findViewById(R.id.AboutScreen);
		camera_view_controller = new CameraViewController(this, camera_screen);
		list_view_controller = new ListViewController(this, database_adapter,
				(ListView) findViewById(R.id.ContentList));
		list_view_controller.setCursor(database_adapter.getAllContent());
		about_view_controller = new AboutViewController(this, about_screen);
		findViewById(R.id.AddButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddContentDialog();
			}
		});

		sensor_manager = (SensorManager) getSystemService(SENSOR_SERVICE);
		location_manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Without a compass the heading is set by swipes on the augmented layer.
		if (sensor_manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
			camera_view_controller.disableCompassSwitch();
			camera_view_controller.switchSensor(false);
		}

		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : PERMISSIONS) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		if (!missing.isEmpty())
			requestPermissions(missing.toArray(new String[0]), 0);

		startService(new Intent(this, MyService.class));
		switchToView('a');
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED)
				return;
		}
		// The camera and the GPS are taken when the screen starts, so it starts again.
		if (grantResults.length > 0)
			recreate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setVertical_offset(readNumber(preferences, R.string.SettingsKeyVerticalOffset, 0));
		setSkew_offset(readNumber(preferences, R.string.SettingsKeySkewOffset, 0));
		camera_view_controller.setLongNames(
				preferences.getBoolean(getString(R.string.SettingsKeyLongNames), false));
		camera_view_controller.setPixelPerDegree(
				readNumber(preferences, R.string.SettingsKeyPixelPerDegree, 9));
		camera_view_controller.setCaptureDelay(
				(int) readNumber(preferences, R.string.SettingsKeyCaptureDelay, 0));

		sensor_manager.registerListener(this,
				sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		sensor_manager.registerListener(this,
				sensor_manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			Location last_fix = location_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last_fix != null)
				onLocationChanged(last_fix);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensor_manager.unregisterListener(this);
		location_manager.removeUpdates(this);
	}

	@Override
	protected void onDestroy() {
		list_view_controller.dropCursor().close();
		database_adapter.close();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Nothing leads back from the list and the about screen but the back key.
		if (current_view != 'a')
			switchToView('a');
		else
			super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == ListViewController.CONTEXT_ACTION_DELETE_CONTENT) {
			database_adapter.deleteItem(list_view_controller.getContentIdOfContextMenu());
			list_view_controller.updateCursorAndList(guiThreadHandler);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Shows one of the screens: 'a' the camera, 'b' the list, 'c' the about screen.
	 *
	 * @param view the screen to show
	 */
	public void switchToView(char view) {
		current_view = view;
		camera_screen.setVisibility(view == 'a' ? View.VISIBLE : View.GONE);
		list_screen.setVisibility(view == 'b' ? View.VISIBLE : View.GONE);
		about_screen.setVisibility(view == 'c' ? View.VISIBLE : View.GONE);
		if (view == 'a') {
			Cursor checked_content = database_adapter.getCheckedContent();
			camera_view_controller.updateAugmentedValues(checked_content);
			checked_content.close();
		}
	}

	/**
	 * Starts the settings screen.
	 */
	public void startSettingsActivity() {
		startActivity(new Intent(this, ApplicationPreferences.class));
	}

	/**
	 * Starts the screen which shows the last screenshot and mails it.
	 */
	public void startMailPrepareActivity() {
		Intent intent = new Intent(this, MailScreenshotActivity.class);
		intent.putExtra(MailScreenshotActivity.IMAGE_URI, camera_view_controller.getScreenshotPath());
		startActivity(intent);
	}

	/**
	 * Sets the skew offset added to the readings.
	 *
	 * @param offset the skew offset in degrees
	 */
	public void setSkew_offset(float offset) {
		skew_offset = offset;
		camera_view_controller.setSkewOffset(offset);
	}

	/**
	 * Sets the vertical offset added to the readings.
	 *
	 * @param offset the vertical offset in degrees
	 */
	public void setVertical_offset(float offset) {
		vertical_offset = offset;
		camera_view_controller.setVerticalOffset(offset);
	}

	@Override
	public void onLocationChanged(Location location) {
		declination = new GeomagneticField((float) location.getLatitude(),
				(float) location.getLongitude(), (float) location.getAltitude(),
				System.currentTimeMillis()).getDeclination();
		camera_view_controller.setMagDeclination(declination);
		camera_view_controller.setLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			geomagnetic = event.values.clone();
		else
			gravity = event.values.clone();
		if (gravity == null)
			return;
		// The camera looks along the device's -z axis: its elevation above the horizon is the
		// inclination. The skew is the roll around that axis, -90 when held level in landscape.
		float g = (float) Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1]
				+ gravity[2] * gravity[2]);
		float inclination = (float) Math.toDegrees(Math.asin(-gravity[2] / g));
		float skew = (float) Math.toDegrees(Math.atan2(-gravity[0], gravity[1]));
		camera_view_controller.setAngles(inclination + vertical_offset, skew + skew_offset);
		if (geomagnetic != null
				&& SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
			float mag_heading = (float) Math.toDegrees(Math.atan2(-rotation[2], -rotation[5]));
			mag_heading = (mag_heading + 360) % 360;
			camera_view_controller.setHeading((mag_heading + declination + 360) % 360, mag_heading);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Reads a number that the settings keep as text.
	 *
	 * @param preferences the settings
	 * @param key the string resource of the key
	 * @param default_value the value when none is set or it isn't a number
	 * @return the number
	 */
	private float readNumber(SharedPreferences preferences, int key, float default_value) {
		try {
			return Float.parseFloat(preferences.getString(getString(key), ""));
		} catch (NumberFormatException e) {
			return default_value;
		}
	}

	/**
	 * Asks for the name and the orbital position of an own satellite and adds it to the list.
	 */
	private void showAddContentDialog() {
		final View form = getLayoutInflater().inflate(R.layout.add_content, null);
		new AlertDialog.Builder(this).setTitle(R.string.txt_addContent).setView(form)
				.setPositiveButton(R.string.btn_add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = ((EditText) form.findViewById(R.id.AddName)).getText().toString();
						String position = ((EditText) form.findViewById(R.id.AddPosition)).getText().toString();
						try {
							database_adapter.saveContentItem(ContentItem.TYPE_CUSTON, 1,
									Float.parseFloat(position), name);
							list_view_controller.updateCursorAndList(guiThreadHandler);
						} catch (NumberFormatException e) {
							Toast.makeText(Init.this, R.string.toast_invalidPosition, Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(R.string.btn_cancel, null).show();
	}
}

/*
 * Drives the Init activity end to end under Robolectric. The helpers grant both permissions and
 * add both sensors before the activity is built. They then feed GPS fixes and sensor readings
 * through the shadow location and sensor managers, and click buttons. The tests read back the
 * result texts, the strings the augmented layer draws, list rows, dialogs, toasts and started
 * intents. Every test starts a fresh activity through startInit, and locate runs before sense so
 * the declination is known when the heading is worked out. The capture tests swap in a camera
 * shadow and create the preview surface by hand.
 */
package com.evmevo.dparpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

	/** Gravity with the phone held level in landscape, and magnetic fields facing south and north. */
	static final float[] LEVEL = { 9.81f, 0, 0 }, SOUTH = { -40, 0, 20 }, NORTH = { -40, 0, -20 };

	/**
	 * Holds the controller of the activity the latest startInit built; settingsReachLayerOnResume
	 * pauses and resumes through it, because Init reads its settings only in onResume.
	 */
	static ActivityController<Init> controller;

	/** Starts Init as the phone would, with its permissions and sensors. */
	static Init startInit() {
		// Granting both permissions before the build means onCreate finds none missing, asks for
		// none and never calls recreate, and onResume starts the GPS updates that locate depends
		// on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION);
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// Without a magnetic field sensor, onCreate would disable the compass switch and turn the
		// sensor off, so both sensors are added before the build.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// setup runs onCreate, onStart and onResume, which registers the listeners and reads the
		// settings; the idle then runs anything posted to the main thread during startup.
		controller = Robolectric.buildActivity(Init.class).setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** A GPS fix, in Munich unless told. */
	static void locate(Init init) {
		locate(init, 48.1, 11.6);
	}

	static void locate(Init init, double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The shadow hands the fix to the listener that onResume registered, so
		// Init.onLocationChanged sets the declination and the position shown on the camera screen.
		shadowOf(init.getSystemService(LocationManager.class)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
	}

	static void sense(Init init, float[] gravity, float[] magnetic) {
		SensorManager sensors = init.getSystemService(SensorManager.class);
		// The magnetic reading goes first because onSensorChanged ignores events until it has
		// gravity and works out the angles and heading on each event, so the gravity event sees
		// fresh magnetic values. For LEVEL, g is 9.81, the inclination is asin(0) = 0 and the skew
		// is atan2(-9.81, 0) = -90.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), magnetic).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), gravity).build());
	}

	/** Init with a GPS fix, the phone held level in landscape facing south. */
	static Init startFacingSouth() {
		Init init = startInit();
		locate(init);
		// With LEVEL and SOUTH, the rotation matrix has rotation[2] = 0 and rotation[5] = 1, so
		// the magnetic heading is atan2(-0, -1), which is 180 degrees. NORTH flips rotation[5] to
		// -1, which gives 0.
		sense(init, LEVEL, SOUTH);
		return init;
	}

	/** Opens the calibration from the About screen. */
	static void openCalibration(Init init) {
		init.findViewById(R.id.AboutButton).performClick();
		init.findViewById(R.id.CalibrateButton).performClick();
	}

	/** Calibrates from About with the phone tilted, up to the touch on the calibration mark. */
	static void touchCalibrationMark(Init init, float[] tilted) {
		openCalibration(init);
		assertEquals(View.VISIBLE, init.findViewById(R.id.CameraScreen).getVisibility());
		assertEquals(View.VISIBLE, init.findViewById(R.id.layoutCalib).getVisibility());
		// The tilted reading arrives before the touch, so the latest angles at the touch are those
		// of the tilted phone: g = sqrt(96.16) ≈ 9.81, inclination asin(1.6 / 9.81) ≈ 9.4 degrees,
		// and skew atan2(-9.6, 1.2) ≈ -82.9 degrees.
		sense(init, tilted, SOUTH);
		View thumb = init.findViewById(R.id.imgCalibThumb);
		touch(thumb, MotionEvent.ACTION_DOWN, 10);
		touch(thumb, MotionEvent.ACTION_UP, 10);
	}

	static String text(Init init, int id) {
		return ((TextView) init.findViewById(id)).getText().toString();
	}

	/** The texts that the augmented layer draws now. */
	static List<String> drawnTexts(Init init) {
		final List<String> texts = new ArrayList<String>();
		View layer = init.findViewById(R.id.AugmentedInformationLayer);
		// The Canvas subclass records each string instead of painting it; only this drawText
		// overload is captured, so text drawn through other overloads is missed.
		layer.draw(new Canvas(Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	static void touch(View view, int action, float x) {
		// Down and event times are 0 and y is fixed at 100, so only the action and x vary; a swipe
		// is a DOWN and a MOVE at different x.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
	}

	static SharedPreferences preferences() {
		// Init reads the default shared preferences in onResume, so writes made here before a
		// start or a resume change what Init sees.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void startsOnCameraScreenAndSwitchesScreens() {
		Init init = startInit();
		View camera = init.findViewById(R.id.CameraScreen);
		assertEquals(View.VISIBLE, camera.getVisibility());
		init.findViewById(R.id.ListButton).performClick();
		assertEquals(View.GONE, camera.getVisibility());
		assertEquals(View.VISIBLE, init.findViewById(R.id.ListScreen).getVisibility());
		ListView list = init.findViewById(R.id.ContentList);
		// The bundled list fills the adapter with 17 rows on first start.
		assertEquals(17, list.getAdapter().getCount());
		init.onBackPressed();
		assertEquals(View.VISIBLE, camera.getVisibility());
		init.findViewById(R.id.AboutButton).performClick();
		assertEquals(View.VISIBLE, init.findViewById(R.id.AboutScreen).getVisibility());
		init.findViewById(R.id.SettingsButton).performClick();
		Intent started = shadowOf(init).getNextStartedActivity();
		assertEquals(ApplicationPreferences.class.getName(), started.getComponent().getClassName());
		// The settings activity is built from the intent Init recorded, as the system would start
		// it.
		ApplicationPreferences settings = Robolectric.buildActivity(ApplicationPreferences.class, started)
				.setup().get();
		assertEquals(6, settings.getPreferenceScreen().getPreferenceCount());
	}

	@Test
	public void overlayShowsSatelliteForHeading() {
		Init init = startFacingSouth();
		String results = text(init, R.id.ResultsView);
		// Facing south from the fix, a satellite is in view; only its elevation is pinned, to 30
		// to 39 degrees.
		assertTrue(results, results.matches("Sat \\d+\\.\\dE Elev 3\\d\\.\\d° Skew -?\\d+\\.\\d°"));
		String position = text(init, R.id.PositionView);
		// The magnetic heading is exactly 180.0, as traced in startFacingSouth; the true heading
		// adds the declination at the fix, so it is only pinned to 180 to 189.
		assertTrue(position, position.matches("Lat 48.1 Lon 11.6 Heading 18\\d\\.\\d° \\(true\\) 180.0° \\(mag.\\)"));
		sense(init, LEVEL, NORTH);
		// Facing magnetic north leaves nothing in view, and every field falls back to a dash.
		assertEquals("Sat - Elev - Skew - ", text(init, R.id.ResultsView));
	}

	@Test
	public void southOfTheEquatorSatellitesStandNorth() {
		Init init = startInit();
		// From a fix this far south of the equator, facing south finds no satellite, while facing
		// north finds one at 40 to 49 degrees.
		locate(init, -33.9, 18.4);
		sense(init, LEVEL, SOUTH);
		assertEquals("Sat - Elev - Skew - ", text(init, R.id.ResultsView));
		sense(init, LEVEL, NORTH);
		String results = text(init, R.id.ResultsView);
		assertTrue(results, results.matches("Sat \\d+\\.\\dE Elev 4\\d\\.\\d° Skew -?\\d+\\.\\d°"));
	}

	@Test
	public void compassOffLetsSwipesSetHeading() {
		Init init = startFacingSouth();
		String south = text(init, R.id.ResultsView);
		// With the compass off, a north reading leaves the south result unchanged, so the heading
		// no longer follows the sensor.
		init.findViewById(R.id.CompassButton).performClick();
		sense(init, LEVEL, NORTH);
		assertEquals(south, text(init, R.id.ResultsView));
		View layer = init.findViewById(R.id.AugmentedInformationLayer);
		// A swipe from x 400 to 300 on the layer turns the heading, so the result changes.
		touch(layer, MotionEvent.ACTION_DOWN, 400);
		touch(layer, MotionEvent.ACTION_MOVE, 300);
		assertNotEquals(south, text(init, R.id.ResultsView));
		assertTrue(text(init, R.id.ResultsView).matches("Sat \\d+\\.\\d[EW] .*"));
		// Switching the compass back on lets the north reading through again.
		init.findViewById(R.id.CompassButton).performClick();
		sense(init, LEVEL, NORTH);
		assertEquals("Sat - Elev - Skew - ", text(init, R.id.ResultsView));
	}

	@Test
	public void calibrationStoresOffsets() {
		Init init = startInit();
		locate(init);
		float[] tilted = { 9.6f, 1.2f, -1.6f };
		touchCalibrationMark(init, tilted);
		init.findViewById(R.id.btnCalibDone).performClick();
		assertEquals(View.GONE, init.findViewById(R.id.layoutCalib).getVisibility());
		// The offset is kept as text, which Init's readNumber parses with Float.parseFloat.
		assertNotNull(preferences().getString("vertical_offset", null));
		sense(init, tilted, SOUTH);
		List<String> texts = drawnTexts(init);
		// After calibration, the same tilted reading must draw 0.0 and -90.0, the inclination and
		// skew of a level phone, so the stored offsets cancel about 9.4 and 7.1 degrees of tilt.
		assertTrue(texts.toString(), texts.contains("0.0") && texts.contains("-90.0"));
		// Saving again without a touch keeps the stored offsets.
		String vertical = preferences().getString("vertical_offset", null);
		openCalibration(init);
		init.findViewById(R.id.btnCalibDone).performClick();
		assertEquals(vertical, preferences().getString("vertical_offset", null));
	}

	@Test
	public void calibrationCancelStoresNothing() {
		Init init = startInit();
		touchCalibrationMark(init, new float[] { 9.6f, 1.2f, -1.6f });
		init.findViewById(R.id.btnCalibCancel).performClick();
		// Cancel writes neither key, so readNumber would fall back to its default of 0.
		assertFalse(preferences().contains("vertical_offset"));
		assertFalse(preferences().contains("skew_offset"));
		// A later calibration saved without a touch stores no offset.
		openCalibration(init);
		init.findViewById(R.id.btnCalibDone).performClick();
		// Done without a touch writes both offsets as the text 0.0.
		assertEquals("0.0", preferences().getString("vertical_offset", null));
		assertEquals("0.0", preferences().getString("skew_offset", null));
	}

	@Test
	public void settingsReachLayerOnResume() {
		Init init = startFacingSouth();
		assertTrue(drawnTexts(init).contains("19.2E"));
		// long_names is read only in onResume, so the layer draws full names instead of the label
		// 19.2E only after the pause and resume.
		preferences().edit().putBoolean("long_names", true).commit();
		controller.pause().resume();
		List<String> texts = drawnTexts(init);
		assertTrue(texts.toString(), texts.contains("Astra 1KR/1L/1M/1N") && !texts.contains("19.2E"));
	}

	@Test
	public void checkedSatellitesShowOnCameraScreen() {
		Init init = startFacingSouth();
		assertFalse(drawnTexts(init).contains("7.0E"));
		init.findViewById(R.id.ListButton).performClick();
		ListView list = init.findViewById(R.id.ContentList);
		// getView builds a fresh row for position 6, and clicking its check box toggles that
		// satellite.
		CheckBox check = list.getAdapter().getView(6, null, list).findViewById(R.id.CheckControl);
		check.performClick();
		// Going back calls switchToView('a'), which reloads the checked satellites into the camera
		// view controller; without it the layer would keep the old set.
		init.onBackPressed();
		assertTrue(drawnTexts(init).contains("7.0E"));
		init.findViewById(R.id.ListButton).performClick();
		list.getAdapter().getView(6, null, list).findViewById(R.id.CheckControl).performClick();
		init.onBackPressed();
		assertFalse(drawnTexts(init).contains("7.0E"));
	}

	@Test
	public void databaseUpgradeKeepsBundledList() {
		// The stored list version is 1, and a database file already stamped version 5 holds a
		// table with only _id. The helper's empty upgrade leaves the file as written, and Init
		// must still show the 17 bundled rows.
		preferences().edit().putInt("ListVersion", 1).commit();
		new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "SimpleContentDatabase", null, 5) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table Content (_id integer primary key)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase().close();
		Init init = startInit();
		init.findViewById(R.id.ListButton).performClick();
		assertEquals(17, ((ListView) init.findViewById(R.id.ContentList)).getAdapter().getCount());
	}

	void addSatellite(Init init, String name, String position) {
		init.findViewById(R.id.AddButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.AddName)).setText(name);
		((EditText) dialog.findViewById(R.id.AddPosition)).setText(position);
		// The positive button parses the position and saves the item, and the list refresh is
		// posted to the GUI handler, so the looper is idled before the test counts rows.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void ownSatellitesAreAddedAndDeleted() {
		Init init = startInit();
		init.findViewById(R.id.ListButton).performClick();
		ListView list = init.findViewById(R.id.ContentList);
		addSatellite(init, "Own Sat", "-12.5");
		assertEquals(18, list.getAdapter().getCount());
		// At -12.5 the own satellite sorts into row 1, and the dialog saves it checked.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Own Sat", ((TextView) row.findViewById(R.id.ContentField)).getText().toString());
		assertTrue(((CheckBox) row.findViewById(R.id.CheckControl)).isChecked());
		Dialog add_dialog = ShadowAlertDialog.getLatestDialog();
		// A long click on a bundled row shows no new dialog, so the latest is still the add
		// dialog; the own row's long click opens a menu whose first item is delete.
		list.getChildAt(0).performLongClick();
		assertSame(add_dialog, ShadowAlertDialog.getLatestDialog());
		list.getChildAt(1).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(init.getString(R.string.msg_delete), menu.getListView().getAdapter().getItem(0).toString());
		// Choosing delete reaches Init.onContextItemSelected, which deletes the row and posts the
		// refresh, hence the idle.
		shadowOf(menu).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertEquals(17, list.getAdapter().getCount());
	}

	@Test
	public void positionThatIsNotANumberAddsNothing() {
		Init init = startInit();
		init.findViewById(R.id.ListButton).performClick();
		// "west" fails Float.parseFloat in the dialog handler, which shows the toast and saves
		// nothing.
		addSatellite(init, "Own Sat", "west");
		assertEquals(17, ((ListView) init.findViewById(R.id.ContentList)).getAdapter().getCount());
		assertEquals(init.getString(R.string.toast_invalidPosition), ShadowToast.getTextOfLatestToast());
	}

	/** The device's camera: it takes a real JPEG picture. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// Encodes a 640 by 480 blue bitmap as JPEG at quality 90 and passes the bytes to the
			// JPEG callback at once; the shutter and raw callbacks, which CameraPreview passes as
			// null, are ignored.
			Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.BLUE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}

	/** Starts Init with the camera preview's surface created, as the device does. */
	Init startInitWithCamera() {
		Init init = startInit();
		SurfaceView preview = init.findViewById(R.id.CameraPreview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// surfaceCreated makes CameraPreview open the camera; without it the camera stays null and
		// the posted capture returns without a picture.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		return init;
	}

	@Test
	@Config(shadows = JpegCamera.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void captureSavesScreenshotAndMailsIt() {
		// capture_delay reaches CameraPreview through readNumber and setCaptureDelay in onResume,
		// so the picture is taken 500 ms after the click.
		preferences().edit().putString("screenshot_mail_address", "me@example.org")
				.putString("capture_delay", "500").commit();
		Init init = startInitWithCamera();
		init.findViewById(R.id.CaptureButton).performClick();
		// An idle that doesn't advance the clock runs no delayed task, so nothing has started yet;
		// advancing 500 ms runs the capture.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(init).getNextStartedActivity());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Intent prepare = shadowOf(init).getNextStartedActivity();
		String path = prepare.getStringExtra(MailScreenshotActivity.IMAGE_URI);
		assertTrue(path, path.matches(Environment.getExternalStorageDirectory() + "/Pictures/dp-.*\\.jpg"));
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(640, saved.getWidth());
		// The saved screenshot keeps the 640 by 480 size of the camera picture.
		assertEquals(480, saved.getHeight());

		MailScreenshotActivity mail = Robolectric.buildActivity(MailScreenshotActivity.class, prepare).setup().get();
		mail.findViewById(R.id.EmailScreenshotButton).performClick();
		AlertDialog confirmation = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The confirmation shows the configured address, and confirming starts a chooser that
		// wraps a send intent carrying it.
		assertEquals("me@example.org", shadowOf(confirmation).getMessage().toString());
		confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(mail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "me@example.org" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Uri.parse("file://" + path), send.getParcelableExtra(Intent.EXTRA_STREAM));
		mail.findViewById(R.id.CancelScreenshotButton).performClick();
		assertTrue(mail.isFinishing());
	}

	@Test
	@Config(shadows = JpegCamera.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void captureWithoutWritableStorageSaysSo() {
		// The storage directory points where nothing can be written; with no capture_delay set,
		// readNumber falls back to 0, so one idle runs the capture.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent/storage"));
		Init init = startInitWithCamera();
		init.findViewById(R.id.CaptureButton).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(init.getString(R.string.toast_storageWriteError), ShadowToast.getTextOfLatestToast());
	}

	/** Robolectric's own camera hands over an empty picture, which can't be decoded. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void captureThatCannotBeComposedSaysSo() {
		Init init = startInitWithCamera();
		init.findViewById(R.id.CaptureButton).performClick();
		ShadowLooper.idleMainLooper();
		// The failure surfaces as a toast naming the exception, and no mail screen starts.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("NullPointerException"));
		assertNull(shadowOf(init).getNextStartedActivity());
	}
}

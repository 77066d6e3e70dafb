package com.evmevo.dparpro;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Class CameraViewController. Controls the camera view, i.e. the augmented reality view.
 * 
 * 
 */
public final class CameraViewController implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, SnapshotRequester, View.OnTouchListener {

	/** The augmented reality layer. */
	private AugmentedInformationLayer additional_layer;

	/** The buttons for showing the list and the about view. */
	private Button list_button, about_button;

	/** The button for capturing and the calibration cancel and save buttons. */
	private Button capture_button, calibCancel_button, calibSave_button;

	/** The button for switching the compass on and off. */
	private ToggleButton compass_button;

	/** A pointer to the controller. */
	protected Init controller;

	/** The calibration thumb, the calibration layout and the row of buttons. */
	private View imgCalib, viewCalib, viewRowButtons;

	/** A TextView for showing the position. */
	protected TextView position_view;

	/** A TextView for showing the results. */
	protected TextView results_view;

	/** The live camera window for viewing the screen. */
	protected CameraPreview camera_preview;

	/** My last screenshot. */
	private Bitmap last_screenshot;

	/** Is the compass currently on? */
	private boolean compass_on;
	
	
	/**
	 * Holds the layer bitmap from the previous snapshot. It is recycled at the start of the next
	 * one.
	 */
	Bitmap additional_info_screenshot;

	/** The path to last screenshot. */
	private String screenshot_path;

	/** The controlled_view. */
	private View controlled_view;
	
	/** The calibration button. */
	private Button calib_button;
	
	/** The preferences. */
	private SharedPreferences preferences;
	
	/** The calibrate on. */
	private boolean calibrate_on;
	
	/** Calibration skew offset. */
	private float calibSkewOffset = 0;
	
	/** Calibration vertical offset. */
	private float calibVertOffset = 0;
	
	/** The preferenced vertical offset. */
	private float prefVertOffset;
	
	/** The preferenced skew offset. */
	private float prefSkewOffset;
	
	/** The angle values. */
	private float inclination, skew; 
	
	
	/**
	 * Instantiates a new camera view controller.
	 *
	 * @param controller pointer to the main controller
	 * @param view the view belonging to the new camera view controller
	 */
	public CameraViewController(Init controller, View view) {
		this.controller = controller;
		controlled_view = view;
		camera_preview = (CameraPreview) controlled_view
				.findViewById(R.id.CameraPreview);
		additional_layer = (AugmentedInformationLayer) controlled_view
				.findViewById(R.id.AugmentedInformationLayer);
		position_view = (TextView) controlled_view
				.findViewById(R.id.PositionView);
		results_view = (TextView) controlled_view
				.findViewById(R.id.ResultsView);
		list_button = (Button) controlled_view.findViewById(R.id.ListButton);
		about_button = (Button) controlled_view.findViewById(R.id.AboutButton);
		capture_button = (Button) controlled_view
				.findViewById(R.id.CaptureButton);
		compass_button = (ToggleButton) controlled_view
				.findViewById(R.id.CompassButton);
		
		viewCalib = controlled_view.findViewById(R.id.layoutCalib);
		viewRowButtons =  controlled_view.findViewById(R.id.RowButtons);
		calibCancel_button = (Button) controlled_view
				.findViewById(R.id.btnCalibCancel);
		calibSave_button = (Button) controlled_view
				.findViewById(R.id.btnCalibDone);
		imgCalib = controlled_view.findViewById(R.id.imgCalibThumb);
		
		// obtainSnapshot reads the layer through getDrawingCache, which needs the cache enabled.
		additional_layer.setDrawingCacheEnabled(true);
		list_button.setOnClickListener(this);
		about_button.setOnClickListener(this);
		capture_button.setOnClickListener(this);
		compass_button.setOnCheckedChangeListener(this);
		calibCancel_button.setOnClickListener(this);
		calibSave_button.setOnClickListener(this);
		imgCalib.setOnTouchListener(this);
		// onCheckedChanged fires only on later changes, so the toggle's initial state has to be
		// read here.
		compass_on = compass_button.isChecked();  // Get the stating state of the toggle button
		additional_layer.setController(this);
	}

	/**
	 * Disable the calibrate switch.
	 */
	public void disableCalibrateSwitch() {
	}

	/**
	 * Disable the compass switch.
	 */
	public void disableCompassSwitch() {
		compass_button.setVisibility(View.GONE);
	}

	/**
	 * Gets my the last screenshot.
	 *
	 * @return my the last screenshot
	 */
	public Bitmap getLastScreenshot() {
		return last_screenshot;
	}

	/**
	 * Gets the screenshot path.
	 *
	 * @return the screenshot path
	 */
	public String getScreenshotPath() {
		return screenshot_path;
	}

	/**
	 * 
	 * Called when a new snapshot is given to this CameraViewController. The
	 * given bitmap is the snapshot of the CameraPreview, the additional layer
	 * needs to be added to it.
	 * 
	 * 
	 * @param snapshot
	 *            The snapshot of the CameraPreview.
	 */
	@Override
	public void obtainSnapshot(Bitmap snapshot) {
		// Composing and saving are guarded separately. Composing catches any exception, reports it
		// in a toast and ends the capture, while saving catches only file and I/O errors.
		Log.d("dparpro","snapshot obtained");
		
		try{
		// Receive the additional_layer bitmap and delete an existing bitmap
		if (additional_info_screenshot != null) {
			// Rebuilding the cache makes getDrawingCache return the layer's current content rather
			// than the cached image from the previous capture.
			additional_info_screenshot.recycle();
			this.additional_layer.destroyDrawingCache();
			this.additional_layer.buildDrawingCache();
			additional_info_screenshot = null;
		}	
		
		
		additional_info_screenshot = Bitmap
				.createBitmap(this.additional_layer.getDrawingCache());
		
		Log.d("dparpro","bitmap from additional layer created");
		Log.d("dparpro",snapshot.getWidth() + " " + snapshot.getHeight());
		
		last_screenshot = Bitmap.createBitmap(snapshot.getWidth(),
				snapshot.getHeight(), Bitmap.Config.ARGB_8888);
		Log.d("dparpro","Created the snapshot bitmap");
		// Get the native dimensions of the snapshot and the previous bitmaps
		int awidth = additional_info_screenshot.getWidth();
		int aheight = additional_info_screenshot.getHeight();
		int cwidth = last_screenshot.getWidth();
		int cheight = last_screenshot.getHeight();
		Log.d("dparpro","Preview X Y " + String.valueOf(awidth) 
				+ " "	+ String.valueOf(aheight));
		Log.d("dparpro","Picture X Y " + String.valueOf(cwidth)
				+ " "	+ String.valueOf(cheight));

		
		float optimalzoom = 0;
		int	leftOffset = 0;
		int	topOffset = 0;
		// Scales the layer by the smaller of the two axis ratios so it fits inside the picture,
		// and centres it on the other axis. Example: layer 480x320 and picture 2048x1536 give
		// ratios 4.27 and 4.8, so zoom is 4.27, scaled height is 1365, and topOffset is
		// (int)(170.7)/2 = 85.
		if((float)cwidth/(float)awidth <= (float)cheight/(float)aheight){
			/*
			 * Photo added on top of the live preview. So, preview size should be multiplied by that factor 
			 */
			optimalzoom = (float)cwidth/(float)awidth;
			topOffset = (int)((cheight - optimalzoom*aheight))/2;
			Log.d("test","topOffset " + String.valueOf(topOffset));
		}else{
			// Mirror case: height limits the zoom and the layer is centred horizontally.
			optimalzoom = (float)cheight/(float)aheight;
			leftOffset = (int)(cwidth - optimalzoom*awidth)/2;
			Log.d("test","leftOffset " + String.valueOf(leftOffset));
		}
		
		// Scale
		Matrix mat = new Matrix();
		mat.postScale(optimalzoom, optimalzoom);
		Bitmap scaledAdditionalLayer = Bitmap.createBitmap(additional_info_screenshot, 0, 0,
				additional_info_screenshot.getWidth(), additional_info_screenshot.getHeight(),
				mat, true);
		
		Log.d("dparpro","Merged both bitmaps");
		
		Canvas canvas = new Canvas(last_screenshot);
		Paint paint = new Paint();
		// An alpha of 204 out of 255 makes the text boxes 80% opaque.
		int fillAlpha = 204;
		// This is integer division, so densityscale is always a whole number. A height of 1536
		// gives 4, and any height under 320 gives 0, which makes the text size and padding 0.
		float densityscale = snapshot.getHeight() / 320;
		Log.d("dparpro","densityscale " + densityscale);
		
		Paint boxPaint = new Paint();
		boxPaint.setAntiAlias(true);
		boxPaint.setTextSize(10 * densityscale);
		boxPaint.setTextAlign(Paint.Align.LEFT);

		// The drawing order sets the stacking: camera picture first, then the layer, then the text
		// boxes on top.
		canvas.drawBitmap(snapshot, 0, 0, paint);
		
		canvas.drawBitmap(scaledAdditionalLayer, leftOffset, topOffset, paint);
		
		/**
		 * Add the position and results text to the Screenshot
		 */
		String text = position_view.getText().toString();
		String results = results_view.getText().toString();
		// default padding
		int mPaddingX = 4;
		int mPaddingY = 4;
		Rect bounds = new Rect();
		// text size
		boxPaint.getTextBounds(text, 0, text.length(), bounds);
		// center it horizontally
		int tx = snapshot.getWidth() / 2 - bounds.width()/2;
		// bottom position
		int ty = (int) (snapshot.getHeight() - 50 * densityscale);
		// translate bound so we are at ty
		bounds.offsetTo(tx, ty - Math.abs(bounds.height()));
		// apply padding
		int ttpadx = (int) (-mPaddingX * densityscale - 0.5);
		int ttpady = (int) (-mPaddingY * densityscale - 0.5);
		bounds.inset(ttpadx, ttpady);
		// convert to RectF
		RectF round_bounds = new RectF(bounds);
		// draw the background box
		boxPaint.setColor(Color.argb(fillAlpha, 0, 0, 0));
		canvas.drawRoundRect(round_bounds, 2 * densityscale, 2 * densityscale, boxPaint);
		// draw it already :)
		boxPaint.setColor(Color.WHITE);
		canvas.drawText(text, tx, ty, boxPaint);
		
		// Moves the anchor up by the padded height of the first box, so the results box is drawn
		// directly above the position box.
		tx += bounds.width()/2;
		ty -=  bounds.height();
		boxPaint.getTextBounds(results, 0, results.length(), bounds);
		// center it horizontally
		tx -= bounds.width()/2;
		// translate bound so we are at ty
		bounds.offsetTo(tx, ty - Math.abs(bounds.height()));
		// apply padding
		ttpadx = (int) (-mPaddingX * densityscale - 0.5);
		ttpady = (int) (-mPaddingY * densityscale - 0.5);
		bounds.inset(ttpadx, ttpady);
		// convert to RectF
		round_bounds = new RectF(bounds);
		// draw the background box
		boxPaint.setColor(Color.argb(fillAlpha, 0, 0, 0));
		canvas.drawRoundRect(round_bounds, 2 * densityscale, 2 * densityscale, boxPaint);
		// draw it already :)
		boxPaint.setColor(Color.WHITE);
		canvas.drawText(results, tx, ty, boxPaint);
		Log.d("dparpro","added buttons and text");
		} catch (Exception e) {
			Log.e("dparpro", "Error trying to get image", e);
			Toast.makeText(controlled_view.getContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		try {
			// trying to store file
			File sd = Environment.getExternalStorageDirectory();
			Log.d("test", "trying to write to external storage" + sd);
			if (sd.canWrite()) {
				// mkdir creates only this one directory level under the storage root.
				screenshot_path = sd.getPath() + "/Pictures";
				File temp = new File(screenshot_path);
				if (!temp.exists()) { // Create the directory if it doesn't yet
										// exist
					temp.mkdir();
				}
				SimpleDateFormat s =
						new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
				String format = s.format(new Date());
				screenshot_path += "/dp-" + format + ".jpg";
				Log.d("test", "trying to write to external storage"
						+ screenshot_path);
				FileOutputStream fout = new FileOutputStream(screenshot_path);
				try {
					// Written as JPEG at quality 95, matching the .jpg name.
					last_screenshot.compress(Bitmap.CompressFormat.JPEG, 95, fout);
					fout.flush();
				} finally {
					fout.close();
				}
			} else {
				Log.d("test", "trying to write to external storage...external storage not writeable");
				Toast.makeText(controlled_view.getContext(),
						controller.getString(R.string.toast_storageWriteError),
						Toast.LENGTH_LONG)
						.show();
				return;
			}
		} catch (IOException e) {
			Log.d("Save Screenshot", e.toString());
			Toast.makeText(controlled_view.getContext(),
					controller.getString(R.string.toast_storageWriteError), Toast.LENGTH_LONG).show();
			return;
		}
		// Runs only after the screenshot was saved, so getScreenshotPath holds this capture's file.
		Init.guiThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				controller.startMailPrepareActivity();
			}
		});
	}

	/**
	 * Called when CompassButton changes its state.
	 *
	 * @param buttonView the compassButton
	 * @param isChecked the boolean specifying if it is on or off
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switchSensor(isChecked);
	}

	/**
	 * Called when one of the buttons is clicked. Either capture, switch to
	 * list, switch to about, cancel calibration or save calibration.
	 *
	 * @param v the button clicked.
	 */
	@Override
	public void onClick(View v) {
		// Switch to the view showing the list on button press
		if (v == list_button) {
			controller.switchToView('b');
		} else if (v == about_button) {
			controller.switchToView('c');
		} else if (v == capture_button) { // Capture a picture on button press
			// This controller is passed as the SnapshotRequester, and the picture is expected back
			// in obtainSnapshot.
			camera_preview.takePicture(this);
		} else if (v == calibCancel_button) {
			switchCalibrationMode(false);
		} else if (v == calibSave_button) {
			saveCalib();
		}
	}

	/**
	 * On touch.
	 *
	 * @param v the view
	 * @param event the event
	 * @return true, if successful
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.v("ON_TOUCH", "Action = " + event.getAction() + " View:" + v.toString());
		if (v == imgCalib) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// On finger lift, the offsets are chosen so the current reading maps to
				// inclination 0 and skew -90. Example: inclination 3.2 and skew -87.5 give offsets
				// -3.2 and -2.5. The toast shows these plus the preference offsets, rounded to one
				// decimal.
				calibVertOffset = 0 - inclination;  // looks as we are aiming at zenith.
				calibSkewOffset = -90 - skew;
				additional_layer.setCalibSkewOffset(calibSkewOffset); 
				additional_layer.setCalibVerticalOffset(calibVertOffset); 
				Toast.makeText(
						controller.getApplicationContext(),
						controller.getString(R.string.toast_skewOffset) + " = " + String.valueOf((float) Math.round((calibSkewOffset + prefSkewOffset) * 10) / 10) + "°,  " +
						controller.getString(R.string.toast_inclOffset) + " = " + String.valueOf((float) Math.round((calibVertOffset + prefVertOffset) * 10) / 10) + "°",
						Toast.LENGTH_LONG)
						.show();
			}
		}
		// Returning true consumes the gesture, which is needed for the later ACTION_UP to arrive.
		return true;
	}
	
	/**
	 * Saves current calibration.
	 */
	public void saveCalib() {
		// Each stored value is the preference offset plus the offset from the last touch. They are
		// written as strings, so readers of these keys must parse them, and commit writes them
		// synchronously.
		preferences = PreferenceManager.getDefaultSharedPreferences(controller);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(controller.getString(R.string.SettingsKeyVerticalOffset), String.valueOf(calibVertOffset + prefVertOffset));
		editor.putString(controller.getString(R.string.SettingsKeySkewOffset), String.valueOf(calibSkewOffset + prefSkewOffset));
		editor.commit();
		// Leaving calibration mode resets the layer's calibration offsets to 0. The controller
		// then receives the combined totals instead.
		switchCalibrationMode(false);
		controller.setSkew_offset(calibSkewOffset + prefSkewOffset);
		controller.setVertical_offset(calibVertOffset + prefVertOffset);
	}

		
	/**
	 * Sets the angles.
	 *
	 * @param vertical_angle the vertical angle
	 * @param skew the skew
	 */
	public void setAngles(float vertical_angle, float skew) {
		additional_layer.setAngles(vertical_angle, skew);
		inclination = vertical_angle;
		this.skew = skew;
	}

	/**
	 * Sets the capture delay time.
	 * 
	 * @param millis Delay in milliseconds
	 */
	public void setCaptureDelay(int millis) {
		camera_preview.setCaptureDelay(millis);
	}

	/**
	 * Sets the heading.
	 *
	 * @param h the new heading
	 * @param m the new magnetic heading
	 */
	public void setHeading(float h, float m) {
		// Headings are dropped while the compass is off.
		if (compass_on)
			additional_layer.setHeading(h, m);
	}

	/**
	 * Sets the location.
	 *
	 * @param l the new location
	 */
	public void setLocation(Location l) {
		additional_layer.setLocation(l);
	}

	/**
	 * Sets whether we should use the long names.
	 *
	 * @param longNames should we use the long names?
	 */
	public void setLongNames(boolean longNames) {
		additional_layer.setLongNames(longNames);
	}

	/**
	 * Sets the magnetic declination.
	 *
	 * @param md the new magnetic declination
	 */
	public void setMagDeclination(float md) {
		additional_layer.setMagDeclination(md);
	}

	/**
	 * Sets the pixels per degree.
	 *
	 * @param ppd Pixels per degree
	 */
	public void setPixelPerDegree(float ppd) {
		additional_layer.setPixelPerDegree(ppd);
	}

	/**
	 * Sets the position.
	 *
	 * @param position the new position
	 */
	public void setPosition(String position) {
		position_view.setText(position);
	}

	/**
	 * Sets the results.
	 *
	 * @param results the new results
	 */
	public void setResults(String results) {
		results_view.setText(results);
	}
	
	/**
	 * Set skew offset from preferences.
	 *
	 * @param sk the new skew offset
	 */
	public void setSkewOffset(float sk) {
		prefSkewOffset = sk;
	}
	
	/**
	 * Set vertical offset from preferences.
	 *
	 * @param vert the new vertical offset
	 */
	public void setVerticalOffset(float vert) {
		prefVertOffset = vert;
	}
	
	/**
	 * Switches calibration mode.
	 *
	 * @param switchToCalibrate the boolean switch
	 */
	public void switchCalibrationMode(boolean switchToCalibrate) {
		// Calibration hides the button row and both text views and shows only the calibration
		// layout.
		if (switchToCalibrate) {
			viewRowButtons.setVisibility(View.GONE); // To switch off buttons.
			results_view.setVisibility(View.GONE);
			position_view.setVisibility(View.GONE);
			viewCalib.setVisibility(View.VISIBLE);
			additional_layer.switchCalibrationMode(switchToCalibrate);
			// A new calibration starts from no offset, until the mark is touched.
			calibVertOffset = 0;
			calibSkewOffset = 0;
		} else {
			viewRowButtons.setVisibility(View.VISIBLE);
			results_view.setVisibility(View.VISIBLE);
			position_view.setVisibility(View.VISIBLE);
			viewCalib.setVisibility(View.GONE);
			// Zeroing the layer offsets means an unsaved calibration stops affecting the display
			// on cancel.
			additional_layer.switchCalibrationMode(false);
			additional_layer.setCalibVerticalOffset(0);
			additional_layer.setCalibSkewOffset(0);
		}
	}

	/**
	 * Switches the compass toggle button on and off.
	 *
	 * @param on_off switches on, if true, else off.
	 */
	public void switchSensor(boolean on_off) {
		compass_on = on_off;
		additional_layer.switchSensor(compass_on);
	}

	/**
	 * Updates the values the Augmented Reality layer displays.
	 *
	 * @param content_list the cursor representing the new content list.
	 */
	public void updateAugmentedValues(Cursor content_list) {
		// The layer is cleared first so it shows only the cursor's rows. Column 1 is read as the
		// number and column 2 as the name. An empty cursor leaves the layer empty, but it is still
		// optimised.
		additional_layer.clearShownContent();
		if (content_list.moveToFirst()) {
			do {
				additional_layer.addContentToShow(new ContentItem(content_list
						.getFloat(1), content_list.getString(2)));
			} while (content_list.moveToNext());
		}
		additional_layer.optimizeShownValues();
	}
}

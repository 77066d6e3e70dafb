package com.evmevo.dparpro;

import android.view.View;
import android.widget.Button;

/**
 *  
 *  The Class AboutViewController. Deals with the settings and calibrate buttons in the about view.
 *  
 *  
 */
public final class AboutViewController implements View.OnClickListener {

	/**
	 *  A pointer to the Init controller. All events get passed to him.
	 */
	private Init controller;

	/**
	 *  The view this controller deals with.
	 */
	private View controlled_view;
	
	/**
	 *  The calibrate button.
	 */
	private Button calibrate_button;
	
	/**
	 *  The settings button.
	 */
	private Button settins_button;
	
	/**
	 *  Instantiates a new about screen's view controller.
	 *
	 * @param controller the init controller
	 * @param view the view belonging to the new about screen's controller
	 */
	public AboutViewController(Init controller, View view) {
		// Both buttons are wired to this instance in the constructor, so onClick has to tell them
		// apart by the view it receives.
		this.controller = controller;
		controlled_view = view;
		settins_button = (Button) controlled_view.findViewById(R.id.SettingsButton);
		calibrate_button = (Button) controlled_view.findViewById(R.id.CalibrateButton);
		settins_button.setOnClickListener(this);
		calibrate_button.setOnClickListener(this);
	}
	
		
	@Override
	public void onClick(View v) {
		// Clicks from any view other than the two buttons fall through and do nothing.
		if (v.equals(settins_button)) {
			controller.startSettingsActivity();
		} else if (v.equals(calibrate_button)) {
			// Calibration mode is switched on before the view change, so the calibration layout is
			// already active when view 'a' is shown.
			controller.camera_view_controller.switchCalibrationMode(true);
			controller.switchToView('a');
		}
	}
}

package com.evmevo.dparpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Activity which handles a screenshot being sent to a mail. 
 */
public final class MailScreenshotActivity extends Activity implements View.OnClickListener {

	/** The field where the Intent stores the URI leading to the image file. */
	public static final String IMAGE_URI = "ImageUri";
	
	/** Reference to the preview thumbnail of the image created previously. */
	private ImageView screenshot_preview;
	/** Reference to the cancel button to annul sending of the snapshot. */
	private Button cancel_button;
	/** Reference to the email sending button. Triggers mailing of the snapshot. */
	private Button email_button;
	/** The URI to be displayed as a preview picture. */
	private Uri image_location_uri;
	/** The URI to be sent to the mail of choice. */
	private Uri image_file_uri;
	/** The target mail address. */
	private String mail_address;
	
	@Override
	/**
	 * Method handles clicking on the buttons.
	 * @param v The view which was cicked either triggering cancelation or email sending.
	 */
	public void onClick(View v) {
		if(v==cancel_button) {
			// Finish activity.
			
			finish();
		} else if(v==email_button) {
			// Send the email.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			mail_address = preferences.getString(getString(R.string.SettingsKeyScreenshotMailAddress), "");
			
			// Ask whether this is correct.
			AlertDialog.Builder mail_confirmation = new AlertDialog.Builder(this);
			mail_confirmation.setTitle(R.string.txt_EmailTo);
			mail_confirmation.setMessage(mail_address);
			mail_confirmation.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startMailApplication();
				}
			});
			mail_confirmation.setNegativeButton(R.string.btn_no, null);
			mail_confirmation.show();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.screenshot_preview);
		
		screenshot_preview = (ImageView) findViewById(R.id.ScreenshotPreview);
		cancel_button = (Button) findViewById(R.id.CancelScreenshotButton);
		email_button = (Button) findViewById(R.id.EmailScreenshotButton);
		
		String stringUri = getIntent().getStringExtra(IMAGE_URI);
		
		image_location_uri=Uri.parse(stringUri);
		image_file_uri=Uri.parse("file://" + stringUri);
		screenshot_preview.setImageURI(image_location_uri);
		
		cancel_button.setOnClickListener(this);
		email_button.setOnClickListener(this);
		
		Toast.makeText(getApplicationContext(), 
				getApplicationContext().getString(R.string.toast_imageSavedIn) + " " + stringUri, 
				Toast.LENGTH_LONG).show();
	}

	// **** Additional Methods ****
	
	/**
	 * Method launches the OS's application for mail sending.
	 */
	protected void startMailApplication() {
		Intent intention = new Intent(Intent.ACTION_SEND);
		intention.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intention.setType("image/jpg");
		intention.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mail_address });
		intention.putExtra(Intent.EXTRA_STREAM, image_file_uri);
		
		startActivity(Intent.createChooser(intention, "Mail Screenshot"));
	}
	
}

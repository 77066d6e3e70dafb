package com.evmevo.dparpro;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.RadioGroup;

import java.util.LinkedList;

/**
 * The Class ApplicationPreferences. Represents the settings screen.
 */
public final class ApplicationPreferences extends PreferenceActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All of this screen's content comes from the preferences XML resource. It is added only
		// after the superclass has been created.
		addPreferencesFromResource(R.xml.preferences);
	}
	
	/** The contact_mails. */
	protected LinkedList<String> contact_mails;

	/** The contact_names. */
	protected LinkedList<String> contact_names;
	
	/** The select contact dialog. */
	protected Dialog select_contact_dialog;
	
	/** The mail selection. */
	protected RadioGroup mail_selection;

	
	


}

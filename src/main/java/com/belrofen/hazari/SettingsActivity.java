/*
 * Edits three stored settings: sound, call hints and a game length of 30, 50 or 70. onCreate loads
 * them from the shared preferences file, with defaults true, true and 30, and sets the controls.
 * The button writes the controls back, logs the changed values as analytics events, returns result
 * code 2 and finishes. Back and outside touches are ignored, so the button is the only way out.
 */
package com.belrofen.hazari;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.flurry.android.FlurryAgent;
import com.virtualbeggars.hazari.R;

public class SettingsActivity extends Activity {
	
	SharedPreferences prefs; 
	RadioGroup gameLengthGroup;
	RadioButton length30Button, length50Button, length70Button;
	CheckBox soundCheckBox,callHintCheckBox;
	
	/**
	 * These hold the values as loaded in onCreate, kept as the baseline the button compares
	 * against.
	 */
	boolean soundOn,callHintOn;
	int gameLength;

	@Override
	public void onBackPressed() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
	

		this.setFinishOnTouchOutside(false);
		
		soundCheckBox	 	   = (CheckBox)findViewById(R.id.checkBox);
		callHintCheckBox	   = (CheckBox)findViewById(R.id.checkBox2);
		gameLengthGroup 	   = (RadioGroup)findViewById(R.id.radioGroup);
		length30Button         = (RadioButton)findViewById(R.id.radioButton);
		length50Button 		   = (RadioButton)findViewById(R.id.radioButton2);
		length70Button 		   = (RadioButton)findViewById(R.id.radioButton3);
		
		// Mode 0 opens the file as private to the app.
		prefs = getSharedPreferences("enter", 0);		
		// Use the stored values, or defaults, to set the initial states of the controls.
		soundOn 	= 	prefs.getBoolean("isSoundOn", true);
		soundCheckBox.setChecked(soundOn);
		callHintOn  =   prefs.getBoolean("isCallHintOn", true);
		callHintCheckBox.setChecked(callHintOn);
		
		gameLength    =  prefs.getInt("gameLength", 30);
		
		// Any stored length other than 30 or 50 selects the 70 button.
		if(gameLength ==30)
			gameLengthGroup.check(R.id.radioButton);
		else if( gameLength ==50)
			gameLengthGroup.check(R.id.radioButton2);
		else
			gameLengthGroup.check(R.id.radioButton3);
		
		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
							 
				// Record the changes made by the user to the shared preferences.
				SharedPreferences.Editor editor = prefs.edit();
				// The event is logged only when the box differs from the value loaded in onCreate.
				// The value is written either way.
				if(soundOn!=soundCheckBox.isChecked())
					FlurryAgent.logEvent("Setting Sound Changed");
				editor.putBoolean("isSoundOn", soundCheckBox.isChecked());
				
				if(callHintOn!=callHintCheckBox.isChecked())
					FlurryAgent.logEvent("Setting CallHint Changed");
				editor.putBoolean("isCallHintOn", callHintCheckBox.isChecked());

				// Determine which radio button is selected
				if (length30Button.isChecked())
				{
					if(gameLength != 30)
						FlurryAgent.logEvent("Setting  gameLength Changed to: 30");

					editor.putInt("gameLength", 30);
				}
				else if(length50Button.isChecked())
				{
					if(gameLength != 50)
						FlurryAgent.logEvent("Setting  gameLength Changed to: 50");

					editor.putInt("gameLength", 50);
				}
				else
				{
					// This branch is reached whenever neither of the first two buttons is checked,
					// so 70 is saved in that case.
					if(gameLength != 70)
						FlurryAgent.logEvent("Setting  gameLength Changed to: 70");
					
					editor.putInt("gameLength", 70);
				}
				// commit writes synchronously; its success result is not checked.
				editor.commit();
				
				// Pass a flag back to the calling activity as the result.			
			    Intent intent = new Intent();

			    Bundle bundle = new Bundle();
			    // Along with the result code, the caller receives an extra NameKey1 of 5.
			    bundle.putInt("NameKey1", 5);
			    intent.putExtras(bundle);
			   	setResult(2,intent);
			    				
				finish();
			}
		});		
		
	}
}

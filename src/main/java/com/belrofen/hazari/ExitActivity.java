/*
 * Shows a yes/no dialog whose choice returns to the activity that started it for a result.
 * onCreate inflates the layout from layoutId() and wires its two buttons to answer(), which stores
 * the choice, sets RESULT_OK and finishes; subclasses change only the layout.
 */
package com.belrofen.hazari;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.virtualbeggars.hazari.R;

/**
 * Asks whether to leave the game. The answer goes back to MainActivity as "buttonPassed": 2 for
 * yes, 1 for no. ResetActivity and RateActivity ask their own question the same way.
 */
public class ExitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any layout a subclass returns must hold both yesButton and noButton, or findViewById
		// gives null below and setOnClickListener throws.
		setContentView(layoutId());

		// Touches outside this window do not close it, so only the buttons do.
		this.setFinishOnTouchOutside(false);

		((Button) findViewById(R.id.yesButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(2);
			}
		});
		((Button) findViewById(R.id.noButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(1);
			}
		});
	}

	int layoutId() {
		return R.layout.activity_exit;
	}

	/**
	 * Result code 2 is the settings screen's answer, so the dialogs answer with RESULT_OK.
	 */
	void answer(int buttonPassed) {
		Intent intent = new Intent();
		intent.putExtra("buttonPassed", buttonPassed);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Back is ignored, so the dialog closes only through its buttons.
	 */
	@Override
	public void onBackPressed() {

	}
}

/*
 * Reuses every part of ExitActivity but inflates the reset layout instead.
 */
package com.belrofen.hazari;

import com.virtualbeggars.hazari.R;

/**
 * Asks whether to start the game over; answers like ExitActivity.
 */
public class ResetActivity extends ExitActivity {

	@Override
	int layoutId() {
		return R.layout.activity_reset;
	}
}

/*
 * Reuses every part of ExitActivity but inflates the rate layout instead.
 */
package com.belrofen.hazari;

import com.virtualbeggars.hazari.R;

/**
 * Asks whether to rate the game now; answers like ExitActivity.
 */
public class RateActivity extends ExitActivity {

	@Override
	int layoutId() {
		return R.layout.activity_rate;
	}
}

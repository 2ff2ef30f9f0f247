/*
 * Opens the app's other screens on their own under Robolectric and feeds them intents and stored
 * preferences directly. It checks what they show, what they store and how they close. No
 * MainActivity takes part, and each screen's result or finishing state is read from its shadow.
 */
package com.belrofen.hazari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.virtualbeggars.hazari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void helpLoadsItsPageAndCloseFinishes() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WebView web = help.findViewById(R.id.webView);
		assertEquals("file:///android_asset/help1.html", shadowOf(web).getLastLoadedUrl());
		try (InputStream page = help.getAssets().open("help1.html")) {
			assertTrue(page.read() > 0);
		}
		// Close does not finish at once; it waits slideDuration, and 20 ms more of looper time
		// lets it finish.
		help.findViewById(R.id.button).performClick();
		assertFalse(help.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(help.slideDuration + 20));
		assertTrue(help.isFinishing());
	}

	@Test
	public void settingsShowStoredChoicesAndOkStoresThem() {
		Context context = RuntimeEnvironment.getApplication();
		// Settings read the preferences file named enter. isCallHintOn is left unset, so the hint
		// box shows its default, checked.
		SharedPreferences prefs = context.getSharedPreferences("enter", 0);
		prefs.edit().putBoolean("isSoundOn", false).putInt("gameLength", 50).commit();

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBox sound = settings.findViewById(R.id.checkBox);
		CheckBox hint = settings.findViewById(R.id.checkBox2);
		assertFalse(sound.isChecked());
		assertTrue(hint.isChecked());
		// A gameLength of 50 selects the second radio button, and choosing the third stores 70.
		assertTrue(((RadioButton) settings.findViewById(R.id.radioButton2)).isChecked());

		sound.setChecked(true);
		hint.setChecked(false);
		((RadioButton) settings.findViewById(R.id.radioButton3)).setChecked(true);
		settings.findViewById(R.id.button).performClick();

		assertTrue(prefs.getBoolean("isSoundOn", false));
		assertFalse(prefs.getBoolean("isCallHintOn", true));
		assertEquals(70, prefs.getInt("gameLength", 0));
		// OK stores the boxes and the length, answers with result code 2 and finishes.
		assertEquals(2, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void resultListsEachEntryWithALineBeforeTheLast() {
		ArrayList<String> rows = new ArrayList<>(List.of("Round 1: 90", "Round 2: 120", "Total: 210"));
		Intent intent = new Intent().putExtra("message", "Results").putStringArrayListExtra("resultArray", rows);
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		LinearLayout container = result.findViewById(R.id.resultContainer);
		// Three rows give four children, because a divider view sits only before the last row.
		assertEquals(4, container.getChildCount());
		assertEquals("Round 2: 120", ((TextView) container.getChildAt(1)).getText().toString());
		assertFalse(container.getChildAt(2) instanceof TextView);
		assertEquals("Total: 210", ((TextView) container.getChildAt(3)).getText().toString());

		Intent one = new Intent().putExtra("message", "Results")
				.putStringArrayListExtra("resultArray", new ArrayList<>(List.of("Total: 0")));
		LinearLayout single = Robolectric.buildActivity(ResultActivity.class, one).setup().get().findViewById(R.id.resultContainer);
		// A single row gets no divider.
		assertEquals(1, single.getChildCount());
	}

	@Test
	public void gameOverTellsThePlaceFromTheMessage() {
		String[] places = {"You became first", "You became Second", "You became Third", "You lost the game"};
		for (int place = 1; place <= 4; place++) {
			// The message is 1 to 4 characters long, one character per place, from first to last.
			Intent intent = new Intent().putExtra("message", "4444".substring(0, place));
			Activity over = Robolectric.buildActivity(GameOverActivity.class, intent).setup().get();
			assertEquals(places[place - 1], ((TextView) over.findViewById(R.id.textView2)).getText().toString());
			// Back is ignored, so only the button finishes the screen.
			over.onBackPressed();
			assertFalse(over.isFinishing());
			over.findViewById(R.id.button).performClick();
			assertTrue(over.isFinishing());
		}
	}
}

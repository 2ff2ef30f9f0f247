/*
 * Drives MainActivity under Robolectric the way a user would: it launches the activity from a
 * launcher intent, clicks its buttons, feeds it touch events, and answers its dialogs by running
 * them and passing their results back. It moves the paused main looper forward with idle(), so
 * delayed deals, turns and animations happen. Helpers read private card piles by reflection and
 * step the game through its numbered gameState values until a wanted one is reached. Each test
 * then checks the views, the piles, the scores and the stored preferences.
 */
package com.belrofen.hazari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.virtualbeggars.hazari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * setClassName takes the application package, com.virtualbeggars.hazari, and the full class
	 * name, whose Java package differs; start() and the resume test both launch with this intent.
	 */
	static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName("com.virtualbeggars.hazari", MainActivity.class.getName());

	/**
	 * Moves the main looper's clock forward by ms and runs every task that falls due meanwhile, so
	 * nothing timed happens unless a test idles past it.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * setup() takes the activity through create, start, post-create, resume and visible before it
	 * is returned.
	 */
	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class, LAUNCH).setup().get();
	}

	/** Starts the app and presses Play; returns once the deal is done and the user may arrange. */
	static MainActivity deal() {
		MainActivity a = start();
		a.playButton.performClick();
		// Waits the length of the deal plus a 200 ms margin, so the last dealt card is in place
		// before the caller checks anything.
		idle(a.dealDuration + 200);
		return a;
	}

	@SuppressWarnings("unchecked")
	static List<CardImageView> pile(MainActivity a, String name) {
		try {
			Field field = MainActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			return (List<CardImageView>) field.get(a);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Keeps the order, so comparing two results checks both the same cards and the same places.
	 */
	static List<Integer> ids(List<CardImageView> cards) {
		List<Integer> ids = new ArrayList<>();
		for (CardImageView card : cards)
			ids.add(card.cardId);
		return ids;
	}

	/**
	 * Sends the event straight to the activity's onTouchEvent, bypassing view dispatch; down time
	 * and event time are both now, and the meta state is 0.
	 */
	static void touch(MainActivity a, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Answers the dialog that the activity opened last, through the dialog's own buttons. */
	static void answer(MainActivity a, Class<? extends Activity> dialog, int request, boolean yes) {
		// Takes the oldest start-for-result not yet consumed, so each call answers one dialog and
		// a second call sees the next one.
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(dialog.getName(), asked.intent.getComponent().getClassName());
		assertEquals(request, asked.requestCode);
		// The dialog is built from the very intent the activity sent, so its extras reach it; the
		// click then runs ExitActivity.answer.
		Activity d = Robolectric.buildActivity(dialog, asked.intent).setup().get();
		d.findViewById(yes ? R.id.yesButton : R.id.noButton).performClick();
		assertTrue(d.isFinishing());
		// Delivers the dialog's result code and intent to the activity under the original request
		// code, as if the dialog had closed.
		shadowOf(a).receiveResult(asked.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
	}

	/** Plays on, as the user would, until the state is one of the given ones. */
	static void playUntil(MainActivity a, int... states) {
		// At most 400 steps of 100 ms, which is 40 s of game time. The wanted states are checked
		// before acting, so no tap is ever spent in a state the caller waits for. States 2, 6 and
		// 9 get the user's button or tap, and the rest only wait.
		for (int step = 0; step < 400; step++) {
			for (int state : states)
				if (a.gameState == state)
					return;
			if (a.gameState == 2 && a.readyButton.getVisibility() == View.VISIBLE)
				a.readyButton.performClick();
			else if (a.gameState == 6 && a.startPlayButton.getVisibility() == View.VISIBLE)
				a.startPlayButton.performClick();
			else if (a.gameState == 9)
				touch(a, MotionEvent.ACTION_UP, 10, 10);
			idle(100);
		}
		fail("stuck in state " + a.gameState);
	}

	/**
	 * Takes each set's first three cards in order and leaves fourthCard out.
	 */
	static List<Integer> ids(GameState... sets) {
		List<Integer> ids = new ArrayList<>();
		for (GameState t : sets)
			ids.addAll(List.of(t.firstCard.cardId, t.secondCard.cardId, t.thirdCard.cardId));
		return ids;
	}

	/**
	 * Adds the group field of each trick's three cards; the trick winner's roundScore must equal
	 * this sum.
	 */
	static int cardValues(GameState... tricks) {
		int sum = 0;
		for (GameState t : tricks)
			sum += t.firstCard.group + t.secondCard.group + t.thirdCard.group;
		return sum;
	}

	@Test
	public void startsFromLauncherWithPlayAndFirstHelp() {
		MainActivity a = start();
		assertEquals(View.VISIBLE, a.playButton.getVisibility());
		assertEquals(View.INVISIBLE, a.resumeButton.getVisibility());
		// 600 ms of looper time lets any delayed start of the help screen run before the test
		// looks for it.
		idle(600);
		assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The help opens by itself only on the first launch.
		MainActivity again = start();
		idle(600);
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void backAsksFirstAndYesLeaves() {
		MainActivity a = start();
		// Back opens ExitActivity under request code 5 instead of closing; only a yes answer
		// finishes the activity.
		a.onBackPressed();
		answer(a, ExitActivity.class, 5, false);
		assertFalse(a.isFinishing());
		a.onBackPressed();
		answer(a, ExitActivity.class, 5, true);
		assertTrue(a.isFinishing());
	}

	@Test
	public void newGameYesDealsAfresh() {
		MainActivity a = deal();
		a.readyButton.performClick();
		playUntil(a, 9);
		a.newButton.performClick();
		// ResetActivity answers under request code 1; the wait below covers the pending play, the
		// new deal and a margin after each.
		answer(a, ResetActivity.class, 1, true);
		idle(a.playDuration + 100 + a.dealDuration + 100);
		assertEquals(2, a.gameState);
		assertFalse(a.newGameRequested);
		// All round scores are back to 0, and newGameRequested is cleared once the fresh deal is
		// done.
		assertEquals(0, a.leftPlayer.roundScore + a.downPlayer.roundScore + a.rightPlayer.roundScore + a.topPlayer.roundScore);
		for (String name : new String[] {"leftCards", "downCards", "rightCards", "topCards"})
			assertEquals(13, pile(a, name).size());

		// Confirmed just after a seat has played, while its follow-up turn is still pending: that
		// turn must not run on the new deal. Animations and time then pass in small steps.
		ShadowChoreographer.setPaused(true);
		a.readyButton.performClick();
		// Polls in 10 ms steps, up to 100 of them, and stops as soon as playedCount leaves 0.
		for (int step = 0; a.playedCount == 0 && step < 100; step++)
			idle(10);
		assertEquals(1, a.playedCount);
		a.newButton.performClick();
		answer(a, ResetActivity.class, 1, true);
		// 2.5 s in 100 ms steps. A turn left over from the old deal would leave playedCount above
		// 0 or a pile short of 13.
		for (int step = 0; step < 25; step++)
			idle(100);
		assertEquals(0, a.playedCount);
		for (String name : new String[] {"leftCards", "downCards", "rightCards", "topCards"})
			assertEquals(13, pile(a, name).size());
	}

	@Test
	public void rateNowStoresRatedAndOpensStore() {
		MainActivity a = deal();
		a.rateButton.performClick();
		// Request code 6 belongs to the rate dialog. Yes stores isRated in the activity's own
		// preferences, then starts a view intent on the store link.
		answer(a, RateActivity.class, 6, true);
		assertTrue(a.getPreferences(Activity.MODE_PRIVATE).getBoolean("isRated", false));
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.virtualbeggars.hazari", store.getDataString());
	}

	@Test
	public void playDealsThirteenToEachSeat() {
		MainActivity a = deal();
		assertEquals(2, a.gameState);
		List<Integer> all = new ArrayList<>();
		for (String name : new String[] {"leftCards", "downCards", "rightCards", "topCards"}) {
			assertEquals(13, pile(a, name).size());
			all.addAll(ids(pile(a, name)));
		}
		// 52 distinct ids across the four piles mean that no card went to two seats.
		assertEquals(52, new java.util.HashSet<>(all).size());
		assertEquals(View.VISIBLE, a.readyButton.getVisibility());
		assertEquals(View.VISIBLE, a.autoButton.getVisibility());
		assertEquals(View.VISIBLE, a.sortButton.getVisibility());
	}

	@Test
	public void dealtHandLiesInsideTheWindow() {
		MainActivity a = deal();
		int[] table = new int[2];
		// The table's top in window coordinates plus each card's Y gives the card's top in the
		// window; the upper 40% of each card must lie above the window's bottom edge.
		a.gameLayout.getLocationInWindow(table);
		for (CardImageView card : pile(a, "downCards"))
			assertTrue(table[1] + card.getY() + 0.4f * card.getHeight() <= a.getWindow().getDecorView().getHeight());
	}

	@Test
	public void dragMovesCardToSlotUnderIt() {
		MainActivity a = deal();
		List<CardImageView> hand = pile(a, "downCards");
		CardImageView card = hand.get(0);
		// Grabs the first card 1 px inside its drag point, on the bottom row of the screen.
		// Example: a card at x 100 with dragOffset(0) 10 gives a touch at 111.
		float x0 = card.getX() + a.dragOffset(0) + 1;
		touch(a, MotionEvent.ACTION_DOWN, x0, a.screenHeight - 1);
		// The finger moves by slot5 minus the card's x. With slot5 at 260 it lands at 271, and the
		// card must already sit at index 5 during the move, before any release.
		float slot5 = a.leftStartX + a.cardStepX * 5 + a.dragOffset(5) + 1;
		touch(a, MotionEvent.ACTION_MOVE, x0 + slot5 - card.getX(), a.screenHeight - 1);
		assertEquals(5, hand.indexOf(card));
		// Releasing anywhere ends the drag and clears draggedCard.
		touch(a, MotionEvent.ACTION_UP, 0, 0);
		assertNull(a.draggedCard);
	}

	@Test
	public void sortAutoAndUndoRearrangeTheHand() {
		MainActivity a = deal();
		List<Integer> dealt = ids(pile(a, "downCards"));

		// The first press orders the hand by rank, high first; the second press orders it strictly
		// by cardId, high first.
		a.sortButton.performClick();
		List<CardImageView> hand = pile(a, "downCards");
		for (int i = 1; i < hand.size(); i++)
			assertTrue(hand.get(i - 1).rank >= hand.get(i).rank);
		a.sortButton.performClick();
		for (int i = 1; i < hand.size(); i++)
			assertTrue(hand.get(i - 1).cardId > hand.get(i).cardId);

		// Auto lays out the seat's arrangement with its best group in front and no card lost or
		// doubled.
		a.autoButton.performClick();
		GameState best = a.downPlayer.groups.get(0);
		assertEquals(List.of(best.firstCard.cardId, best.secondCard.cardId, best.thirdCard.cardId), ids(hand).subList(0, 3));
		assertEquals(13, new java.util.HashSet<>(ids(hand)).size());

		// Undo goes back to the dealt order, past both sorts and the auto layout.
		a.undoButton.performClick();
		assertEquals(dealt, ids(pile(a, "downCards")));
	}

	@Test
	public void setsArePlayedInTurnAndTheBestTakesTheTrick() {
		MainActivity a = deal();
		// The right seat opens the first deal.
		a.readyButton.performClick();
		// After one turnDelay the right seat has played first: the state is 3 and its playedSerial
		// is 1.
		idle(a.turnDelay + 10);
		assertEquals(3, a.gameState);
		assertEquals(1, a.rightPlayer.playedSerial);
		playUntil(a, 6);
		assertEquals(View.VISIBLE, a.startPlayButton.getVisibility());
		touch(a, MotionEvent.ACTION_DOWN, 10, 10);
		playUntil(a, 9);

		// Tricks and seats are listed in the same left, down, right, top order that leadWinner
		// indexes.
		GameState[] tricks = {a.leftTrick, a.downTrick, a.rightTrick, a.topTrick};
		HazariScorer[] seats = {a.leftPlayer, a.downPlayer, a.rightPlayer, a.topPlayer};
		GameState won = tricks[a.leadWinner];
		for (int seat = 0; seat < 4; seat++) {
			if (seat == a.leadWinner)
				continue;
			int result = a.compareTricks(won, tricks[seat]);
			// Each losing trick is weaker, or equal and played earlier, and its seat scores
			// nothing this set.
			assertTrue(result > 0 || result == 0 && seats[a.leadWinner].playedSerial > seats[seat].playedSerial);
			assertEquals(0, seats[seat].roundScore);
		}
		assertEquals(cardValues(tricks), seats[a.leadWinner].roundScore);

		int leader = a.leadWinner;
		// Tapping up closes the trick, and the winner leads set 1; a leader other than the user's
		// seat needs one more turnDelay to play.
		touch(a, MotionEvent.ACTION_UP, 10, 10);
		idle(a.turnDelay + a.moveDuration + 50);
		assertEquals(1, a.setCount);
		if (leader != a.playerDown)
			idle(a.turnDelay + 10);
		assertEquals(1, seats[leader].playedSerial);
	}

	@Test
	public void roundIsScoredOnTheBoardAndOkDealsTheNext() {
		MainActivity a = deal();
		// A round's scores add up to 360 over the four seats, and the grid lists them in down,
		// left, top, right order.
		playUntil(a, 11);
		int[] rounds = {a.downPlayer.roundScore, a.leftPlayer.roundScore, a.topPlayer.roundScore, a.rightPlayer.roundScore};
		assertEquals(360, rounds[0] + rounds[1] + rounds[2] + rounds[3]);
		android.widget.GridView grid = a.findViewById(R.id.gridView1);
		for (int i = 0; i < 4; i++)
			assertEquals(String.valueOf(rounds[i]), grid.getAdapter().getItem(i));
		assertEquals(String.valueOf(a.downPlayer.finalScore), ((TextView) a.findViewById(R.id.userTotal)).getText().toString());
		assertEquals(String.valueOf(a.leftPlayer.finalScore), ((TextView) a.findViewById(R.id.leftTotal)).getText().toString());
		int ahead = 0;
		for (HazariScorer other : new HazariScorer[] {a.leftPlayer, a.rightPlayer, a.topPlayer})
			if (a.downPlayer.finalScore >= other.finalScore)
				ahead++;
		// ahead counts the seats the user ties or beats, so 3 reads First and 0 reads Forth.
		String[] places = {"Forth", "Third", "Second", "First"};
		assertEquals("Score - " + places[ahead] + " Place", ((TextView) a.findViewById(R.id.scorePlace)).getText().toString());

		a.findViewById(R.id.resultOkBtn).performClick();
		idle(a.scoreDuration + a.dealDuration + 200);
		assertEquals(1, a.roundNumber);
		assertEquals(2, a.gameState);
		assertEquals(13, pile(a, "downCards").size());
	}

	@Test
	public void reachingTheTargetEndsTheGame() {
		MainActivity a = deal();
		// A round is worth 360, so from 910 each some seat reaches 1000.
		for (HazariScorer seat : new HazariScorer[] {a.leftPlayer, a.downPlayer, a.rightPlayer, a.topPlayer})
			seat.finalScore = 910;
		playUntil(a, 11);
		idle(a.scoreDuration + 50);
		int ahead = 0;
		for (HazariScorer other : new HazariScorer[] {a.leftPlayer, a.rightPlayer, a.topPlayer})
			if (a.downPlayer.finalScore >= other.finalScore)
				ahead++;
		Intent over = shadowOf(a).getNextStartedActivity();
		assertEquals(GameOverActivity.class.getName(), over.getComponent().getClassName());
		// The message's length is the user's place: with ahead 3, which is first place, it has
		// length 1.
		assertEquals(4 - ahead, over.getStringExtra("message").length());
		SharedPreferences prefs = a.getPreferences(Activity.MODE_PRIVATE);
		assertEquals(1, prefs.getInt("noOfGamePlayed", 0));
		// A win is counted only when the user ties or beats all three seats; either count is kept
		// under the Medium names here.
		assertEquals(1, prefs.getInt(ahead == 3 ? "noOfMediumWin" : "noOfMediumLose", 0));

		a.findViewById(R.id.resultOkBtn).performClick();
		idle(a.scoreDuration + 150);
		// OK on the final board brings up the new-game button and the rate dialog.
		assertEquals(View.VISIBLE, a.newGameButton.getVisibility());
		assertEquals(RateActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

		a.newGameButton.performClick();
		idle(a.dealDuration + 100);
		assertEquals(2, a.gameState);
		// A new game deals again with every final score reset to 0.
		assertEquals(0, a.downPlayer.finalScore + a.leftPlayer.finalScore + a.rightPlayer.finalScore + a.topPlayer.finalScore);
	}

	@Test
	public void stoppedGameResumesWhereItWas() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, LAUNCH).setup();
		MainActivity a = first.get();
		a.playButton.performClick();
		idle(a.dealDuration + 200);
		playUntil(a, 9);
		// The tap closes the first trick, and playUntil stops at the next state 6, one set into
		// the round.
		touch(a, MotionEvent.ACTION_UP, 10, 10);
		playUntil(a, 6);
		String[] names = {"leftCards", "downCards", "rightCards", "topCards"};
		List<List<Integer>> before = new ArrayList<>();
		for (String name : names)
			before.add(ids(pile(a, name)));
		int set = a.setCount;
		// before.get(4) holds the card ids of the current set's four planned groups, which the
		// resumed tricks must match.
		before.add(ids(a.leftPlayer.groups.get(set), a.downPlayer.groups.get(set), a.rightPlayer.groups.get(set), a.topPlayer.groups.get(set)));
		int score = a.leftPlayer.roundScore + a.downPlayer.roundScore + a.rightPlayer.roundScore + a.topPlayer.roundScore;
		// Pausing and stopping saves the game; a fresh start then offers Resume and restores
		// piles, tricks, scores and setCount.
		first.pause().stop();

		MainActivity b = start();
		assertEquals(View.VISIBLE, b.resumeButton.getVisibility());
		b.resumeButton.performClick();
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], before.get(i), ids(pile(b, names[i])));
		assertEquals(before.get(4), ids(b.leftTrick, b.downTrick, b.rightTrick, b.topTrick));
		assertEquals(score, b.leftPlayer.roundScore + b.downPlayer.roundScore + b.rightPlayer.roundScore + b.topPlayer.roundScore);
		assertEquals(1, b.setCount);
		assertEquals(View.VISIBLE, b.startPlayButton.getVisibility());
		playUntil(b, 11);
		assertEquals(360, b.leftPlayer.roundScore + b.downPlayer.roundScore + b.rightPlayer.roundScore + b.topPlayer.roundScore);
	}

	@Test
	public void recordPicksTheDifficulty() {
		MainActivity a = start();
		// 20 games with 9 wins gives difficulty 2 once Play is pressed.
		a.gamesPlayed = 20;
		a.wins = 9;
		a.playButton.performClick();
		assertEquals(2, a.difficulty);

		// Each row is games played, wins and the expected difficulty; losses are set to the
		// remaining games.
		int[][] bands = {{2, 0, 1}, {4, 0, 0}, {4, 4, 2}, {8, 5, 2}, {8, 3, 0}, {8, 4, 1}, {20, 11, 3}, {20, 7, 1}, {20, 5, 0}};
		for (int[] band : bands) {
			a.gamesPlayed = band[0];
			a.wins = band[1];
			a.losses = band[0] - band[1];
			a.loadDifficulty();
			assertEquals("games " + band[0] + " wins " + band[1], band[2], a.difficulty);
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletTakesTabletCardsAndArt() {
		MainActivity a = start();
		assertTrue(a.isTablet(a));
		// Under the large qualifier the cards measure 93 by 125 dp, and the card bitmaps are made
		// at that width.
		assertEquals((int) (93 * a.density), a.cardWidth);
		assertEquals((int) (125 * a.density), a.cardHeight);
		CardImageView card = pile(a, "allCards").get(0);
		assertEquals(a.cardWidth, ((BitmapDrawable) card.getDrawable()).getBitmap().getWidth());
	}

	@Test
	@Config(qualifiers = "w1100dp-h400dp-normal")
	public void wideScreenStepsTheTopHand() {
		MainActivity a = deal();
		// At 1100 dp wide, rightSpacing grows to a full card width, so the top hand's cards sit
		// one width apart, within half a pixel.
		assertEquals(a.cardWidth, a.rightSpacing);
		List<CardImageView> top = pile(a, "topCards");
		assertEquals(a.cardWidth, top.get(1).getX() - top.get(0).getX(), 0.5f);
	}
}

/*
 * Checks the game's rules away from the screen. Hand-made cards go through HazariScorer's set
 * scoring and hand arrangement, MainActivity's trick comparison and lead winner, and
 * CardShuffler's deal check. start() builds a fresh MainActivity and scorer before each test.
 * card() and set() fill in only the fields these rules read.
 */
package com.belrofen.hazari;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	MainActivity activity;
	HazariScorer scorer;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		scorer = new HazariScorer(activity);
	}

	/** A face-up card of the given suit (0-3) and rank (0 is 2, 12 is A). */
	CardImageView card(int suit, int rank) {
		CardImageView card = new CardImageView(activity);
		// Ids run from 1 to 52 by suit and then rank. Ranks 8 and up, which are 10 to A, get group
		// 10, and the rest get 5. Example: card(1, 11) is id 25 with group 10.
		card.setCard(suit * 13 + rank + 1, rank >= 8 ? 10 : 5, rank, 0);
		return card;
	}

	GameState set(CardImageView left, CardImageView right, CardImageView up) {
		GameState set = new GameState();
		set.firstCard = left;
		set.secondCard = right;
		set.thirdCard = up;
		return set;
	}

	/**
	 * scoreGroup may reorder the three cards, so the tests read them back from the set rather than
	 * from their own references.
	 */
	GameState scored(CardImageView left, CardImageView right, CardImageView up) {
		GameState set = set(left, right, up);
		scorer.scoreGroup(set);
		return set;
	}

	@Test
	public void scoreGroupRanksTheKindsOfSet() {
		// Types rise from 0 for no set to 5 for three of a rank: 1 is a pair, 2 one suit, 3 a run
		// and 4 a suited run. Example: three 7s score 615 with type 5.
		GameState triple = scored(card(0, 5), card(1, 5), card(2, 5));
		assertEquals(615, triple.value);
		assertEquals(5, triple.type);

		CardImageView odd = card(2, 3);
		GameState pair = scored(card(0, 11), odd, card(1, 11));
		assertEquals(105, pair.value);
		assertEquals(1, pair.type);
		// In a pair, the odd card is moved to the third place.
		assertSame(odd, pair.thirdCard);

		GameState run = scored(card(0, 3), card(1, 5), card(2, 4));
		assertEquals(245, run.value);
		assertEquals(3, run.type);
		// A run is reordered from high to low: 7, 6, 5.
		assertEquals(List.of(5, 4, 3), List.of(run.firstCard.rank, run.secondCard.rank, run.thirdCard.rank));

		GameState suitedRun = scored(card(3, 3), card(3, 5), card(3, 4));
		assertEquals(380, suitedRun.value);
		assertEquals(4, suitedRun.type);

		// A, 2, 3 counts as a run and scores above the 7-6-5 run.
		GameState aceThreeTwo = scored(card(0, 0), card(1, 12), card(2, 1));
		assertEquals(345, aceThreeTwo.value);
		assertEquals(3, aceThreeTwo.type);

		GameState flush = scored(card(1, 2), card(1, 11), card(1, 7));
		assertEquals(180, flush.value);
		assertEquals(2, flush.type);

		GameState nothing = scored(card(0, 2), card(1, 9), card(2, 6));
		assertEquals(40, nothing.value);
		assertEquals(0, nothing.type);
	}

	@Test
	public void arrangeHandFindsTheBestSetsAndKeepsEveryCard() {
		// Three aces, Q-J-10 of one suit, two 8s and five odd cards.
		ArrayList<CardImageView> hand = new ArrayList<>(List.of(
				card(0, 12), card(1, 12), card(2, 12),
				card(3, 10), card(3, 9), card(3, 8),
				card(0, 6), card(1, 6),
				card(1, 4), card(2, 2), card(0, 1), card(2, 0), card(3, 3)));
		List<CardImageView> dealt = new ArrayList<>(hand);
		new CardShuffler().sortByRank(hand);
		scorer.arrangeHand(hand, 2);

		assertEquals(13, hand.size());
		assertEquals(new HashSet<>(dealt), new HashSet<>(hand));
		GameState best = scorer.groups.get(0);
		// The aces form the best set at 650 and the suited run the next one at 430; the thirteenth
		// card ends up as group 3's fourthCard.
		assertEquals(650, best.value);
		assertEquals(12, best.firstCard.rank);
		assertEquals(430, scorer.groups.get(1).value);
		for (int i = 1; i < 4; i++)
			assertTrue(scorer.groups.get(i - 1).value >= scorer.groups.get(i).value);
		assertSame(hand.get(12), scorer.groups.get(3).fourthCard);
		assertTrue(scorer.bestArrangementScore >= 650 + 430);

		// A hand with no run and no three of a rank keeps its own cards.
		ArrayList<CardImageView> loose = new ArrayList<>(List.of(
				card(0, 12), card(1, 12), card(0, 10), card(1, 10), card(0, 8), card(1, 8), card(0, 6),
				card(1, 6), card(0, 4), card(1, 4), card(0, 2), card(1, 2), card(2, 0)));
		List<CardImageView> looseDealt = new ArrayList<>(loose);
		scorer.arrangeHand(loose, 2);
		assertEquals(new HashSet<>(looseDealt), new HashSet<>(loose));
		assertSame(loose.get(12), scorer.groups.get(3).fourthCard);
	}

	@Test
	public void lastRoundAddsTheComboBonusOfTheLevel() {
		// Two triples, a suited run and a run: the higher the level, the more the best path scores.
		int[] best = new int[4];
		for (int level = 1; level <= 3; level++) {
			ArrayList<CardImageView> hand = new ArrayList<>(List.of(
					card(0, 12), card(1, 12), card(2, 12), card(0, 11), card(1, 11), card(2, 11),
					card(3, 10), card(3, 9), card(3, 8), card(0, 6), card(1, 5), card(2, 4), card(3, 0)));
			HazariScorer seat = new HazariScorer(activity);
			// mode carries the level; slot 0 of best stays unused.
			seat.mode = level;
			seat.arrangeHand(hand, 3);
			best[level] = seat.bestArrangementScore;
		}
		// Each level must score the same hand strictly higher than the level below it.
		assertTrue(best[1] < best[2]);
		assertTrue(best[2] < best[3]);
	}

	@Test
	public void chooseBestArrangementKeepsTheUsersBestLayout() {
		// Only the fourth layout, whose four-card block is cards 0-3, keeps the triple together.
		ArrayList<CardImageView> hand = new ArrayList<>(List.of(
				card(0, 2), card(0, 9), card(1, 9), card(2, 9),
				card(1, 0), card(2, 4), card(3, 7),
				card(0, 5), card(1, 11), card(2, 1),
				card(3, 0), card(0, 8), card(1, 3)));
		// 635 is the triple of jacks, and card 0, the 4, is left over as the fourthCard.
		scorer.chooseBestArrangement(hand);
		GameState best = scorer.groups.get(0);
		assertEquals(635, best.value);
		assertSame(hand.get(0), scorer.groups.get(3).fourthCard);
	}

	@Test
	public void strongerTrickWinsAndEqualTricksGoToTheLaterPlay() {
		// a and b are pairs of 8s with equal value, with odd cards 5 and 4. a and c differ only in
		// suits and tie, so a beats b through its odd card.
		GameState a = scored(card(0, 6), card(1, 6), card(2, 3));
		GameState b = scored(card(2, 6), card(3, 6), card(0, 2));
		GameState c = scored(card(1, 6), card(2, 6), card(3, 3));
		assertEquals(a.value, b.value);
		assertEquals(1, activity.compareTricks(a, b));
		assertEquals(-1, activity.compareTricks(b, a));
		assertEquals(0, activity.compareTricks(a, c));

		GameState weak = scored(card(0, 0), card(1, 4), card(2, 9));
		// The seats hold a, weak, c and b in left, down, right, top order. Right's c ties left's a
		// and was played later, so right wins.
		activity.leftTrick = a;
		activity.downTrick = weak;
		activity.rightTrick = c;
		activity.topTrick = b;
		activity.leftPlayer.playedSerial = 1;
		activity.downPlayer.playedSerial = 2;
		activity.rightPlayer.playedSerial = 3;
		activity.topPlayer.playedSerial = 4;
		assertEquals(activity.playerRight, activity.findLeadWinner());

		// With the serials swapped, left's a is the later of the tied pair and wins, and top's b
		// still loses to it.
		activity.leftPlayer.playedSerial = 4;
		activity.topPlayer.playedSerial = 1;
		assertEquals(activity.playerLeft, activity.findLeadWinner());

		// Three aces in the down seat win outright, whatever the order of play.
		activity.downTrick = scored(card(0, 12), card(1, 12), card(2, 12));
		assertEquals(activity.playerDown, activity.findLeadWinner());
	}

	/** A deck whose seat p holds ranks[p] (13 each), dealt round-robin as isValidDeal reads it. */
	ArrayList<CardImageView> deck(int[]... ranks) {
		ArrayList<CardImageView> deck = new ArrayList<>();
		for (int i = 0; i < 52; i++) {
			CardImageView card = new CardImageView(activity);
			// Card i goes to seat i % 4 as its (i / 4)-th card; for example, card 6 is seat 2's
			// card at index 1. Only the rank is set.
			card.rank = ranks[i % 4][i / 4];
			deck.add(card);
		}
		return deck;
	}

	@Test
	public void dealCheckRefusesCrowdedHands() {
		// Within one hand, four pairs pass and five fail, four of a kind with three pairs fails,
		// and two triples pass while three fail.
		int[] plain = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		int[] fourPairs = {0, 0, 1, 1, 2, 2, 3, 3, 4, 5, 6, 7, 8};
		int[] fivePairs = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 6, 7};
		int[] quadAndThreePairs = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 5, 6};
		int[] twoTriples = {0, 0, 0, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8};
		int[] threeTriples = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 4, 5, 6};
		int[] oneTriple = {0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		CardShuffler shuffler = new CardShuffler();

		assertTrue(shuffler.isValidDeal(deck(plain, plain, plain, plain)));
		assertTrue(shuffler.isValidDeal(deck(plain, plain, fourPairs, plain)));
		assertFalse(shuffler.isValidDeal(deck(plain, plain, fivePairs, plain)));
		assertFalse(shuffler.isValidDeal(deck(plain, quadAndThreePairs, plain, plain)));
		assertTrue(shuffler.isValidDeal(deck(plain, plain, plain, twoTriples)));
		assertFalse(shuffler.isValidDeal(deck(plain, plain, plain, threeTriples)));
		// Two hands with two triples each pass, but adding a third hand with one triple fails.
		assertTrue(shuffler.isValidDeal(deck(twoTriples, twoTriples, plain, plain)));
		assertFalse(shuffler.isValidDeal(deck(twoTriples, twoTriples, oneTriple, plain)));

		ArrayList<CardImageView> real = new ArrayList<>();
		for (int id = 1; id <= 52; id++)
			real.add(card((id - 1) / 13, (id - 1) % 13));
		// A real shuffled deck must keep all 52 distinct cards and pass the same check.
		shuffler.shuffle(real);
		assertEquals(52, new HashSet<>(real).size());
		assertTrue(shuffler.isValidDeal(real));
	}
}

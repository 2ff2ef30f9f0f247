/*
 * Splits a hand of at least 13 cards into four three-card melds and one leftover card, scoring
 * each meld from fixed tables by its kind and a card's rank. arrangeHand drives a depth-first
 * search four levels deep: collectMelds picks the first meld, searchAllMelds the second,
 * searchSecondaryMelds the third and searchRemainingMelds the fourth, and recordScore adds any
 * combination bonus and keeps the best path. The levels share state through each card's selected
 * flag, the currentMeldCards path, the workCards list and pass1Kind to pass4Kind, and each level
 * releases its cards after every branch. The best cards are then cut into the four GameState
 * entries of groups, scored again by scoreGroup and ordered by GroupComparator.
 * chooseBestArrangement instead scores four fixed layouts of the hand, and saveState and loadState
 * keep the scores and groups in the activity's preferences.
 */
package com.belrofen.hazari;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HazariScorer {

    /**
     * Character codes that expectedPackageName joins, one char per entry and in array order, into
     * the package name the constructor compares with the running app's.
     */
    private int[] expectedPackageCodes = {99,111,109,46,118,105,114,116,117,97,108,98,101,103,103,97,114,115,46,104,97,122,97,114,105};

    final int noGroupKind         = 0;
    final int runGroupKind        = 1;
    final int rankGroupKind       = 2;
    final int suitGroupKind       = 3;

    /**
     * Branch limits for the meld search. Each limited search method keeps its own local count and
     * stops opening new melds once that count reaches its limit, so these bound the branching of
     * one call at one depth, not the search as a whole. maxFirstPassSets limits the first depth,
     * maxRunSets, maxSuitSets and maxPairSets the second, the Secondary ones the third and the
     * Remaining ones the fourth; arrangeHand rewrites all eleven when roundIndex is 0 to 3.
     */
    int maxFirstPassSets     = 10;
    int maxRunSets           = 5;
    int maxSuitSets          = 4;
    int maxPairSets          = 3;
    int maxSecondaryRunSets  = 5;
    int maxSecondarySuitSets = 4;
    int maxSecondaryPairSets = 4;
    int maxSecondaryAnySets  = 5;
    int maxRemainingRunSets  = 5;
    int maxRemainingSuitSets = 4;
    int maxRemainingAnySets  = 5;


    /**
     * Meld kind codes stored in pass1Kind to pass4Kind and counted by recordScore: 6 rank triple,
     * 5 suited run, 4 run, 3 suit triple, 2 pair, 1 any triple. These differ from the type
     * codes that scoreGroup sets.
     */
    final int zeroLevel     = 0;
    final int oneLevel      = 1;
    final int twoLevel      = 2;
    final int threeLevel    = 3;
    final int rankTripleMeld = 6;
    final int suitedRunMeld  = 5;
    final int runMeld        = 4;
    final int suitTripleMeld = 3;
    final int pairMeld       = 2;
    final int anyTripleMeld  = 1;

    /**
     * Kind of meld taken at each depth of the current search path, in the meld codes above, 0
     * before a depth picks one. Each depth sets its field just before descending, so when
     * recordScore runs, all four describe the path that reached it. arrangeHand clears them for
     * every hand.
     */
    int pass1Kind           = 0;
    int pass2Kind           = 0;
    int pass3Kind           = 0;
    int pass4Kind           = 0;

    /**
     * Combination bonus switches read by recordScore. arrangeHand only ever sets them to true, so
     * once raised they stay raised for later hands scored by this instance.
     */
    Boolean hasModeThreeBonus = false;
    Boolean hasModeTwoBonus   = false;


    /**
     * Values mode can take; arrangeHand compares mode with levelTwo and levelThree to choose which
     * bonus switch to raise.
     */
    final int levelOne              = 1;
    final int levelTwo              = 2;
    final int levelThree            = 3;

    /**
     * Starts at levelOne, which raises no bonus switch in any round.
     */
    int    mode              = levelOne;

    /**
     * Saved by saveState and restored by loadState together with the three counters below;
     * resetFinalScore clears only this one.
     */
    public int finalScore    = 0;

    public int roundScore    = 0;
    public int setsPlayed    = 0;
    public int playedSerial  = 0;
    public int seatIndex             = -1;
    /**
     * Written by recordScore with the best four-meld total, bonus included, and by
     * chooseBestArrangement with the total of the chosen layout, whichever ran last.
     */
    public int bestArrangementScore  = 0;
    public int bestPartialScore      = 0;    // highest partial score reached in the final search stage

    /**
     * Holds four GameState entries once the constructor's check passes. Sorting reorders the
     * entries themselves, so code fetches them again by index after any sort instead of keeping
     * older references.
     */
    public ArrayList<GameState> groups = new ArrayList<GameState>();   // working array to hold groups


    // working area and flags
    private ArrayList<CardImageView> workCards = new ArrayList<CardImageView>();
    /**
     * The melds on the current search path, three cards per depth in depth order. collectMelds
     * clears it for each first meld, and deeper levels append their meld before descending and
     * remove those cards after, so on reaching recordScore it holds exactly the twelve cards of
     * four melds.
     */
    private ArrayList<CardImageView> currentMeldCards = new ArrayList<CardImageView>();
    /**
     * Copy of the best path's twelve meld cards plus one leftover card, 13 entries for a 13-card
     * hand; arrangeHand cuts it into groups.
     */
    private ArrayList<CardImageView> bestMeldCards    = new ArrayList<CardImageView>();
    /**
     * Best bonus-included total that recordScore has seen for the current hand; a path replaces
     * the best only when strictly higher, so ties keep the earlier path.
     */
    int                    bestScoreSoFar   =  0;
    /**
     * Round number from the last arrangeHand call; values 0 to 3 choose the search limits, and
     * rounds 2 and 3 can raise a bonus switch.
     */
    int                    roundIndex       =  0;

    // meld scores indexed by card rank
    int[] rankTripleValues = {600, 601, 602, 605, 610, 615, 620, 625, 630, 635, 640, 645, 650, 0, 0};
    /**
     * Like rankTripleValues, these tables are read only through the get...Score methods, which
     * return 0 for ranks outside 0 to 12, so the two trailing zeros are never reached. For one
     * rank the kinds keep this order; at rank 6 the six tables give 620, 390, 260, 131, 80 and 7.
     */
    int[] suitedRunValues  = {350, 351, 352, 360, 370, 380, 390, 400, 410, 420, 430, 440, 450, 0, 0};
    int[] runValues        = {200, 201, 202, 215, 230, 245, 260, 270, 285, 300, 315, 330, 345, 0, 0};
    int[] suitTripleValues = {125, 126, 127, 128, 129, 130, 131, 140, 150, 160, 170, 180, 190, 0, 0};
    int[] pairValues       = {65, 66, 67, 68, 70, 75, 80, 85, 90, 95, 100, 105, 110, 0, 0};
    int[] anyTripleValues  = {1, 2, 3, 4, 5, 6, 7, 8, 30, 40, 50, 60, 61, 0, 0};

    /**
     * Supplies the package name for the checks below and the preference file that saveState and
     * loadState use.
     */
    public MainActivity activity;

    public HazariScorer(Context context) {
        // The context must be a MainActivity; any other Context makes this cast throw
        // ClassCastException.
        activity = (MainActivity) context;

        // skip group setup when the package name differs
        if(!activity.getPackageName().equals(expectedPackageName())) {
            // When the names differ the constructor stops here and groups is left with no entries.
            return;
        }

        //note: this part is just for initialization
        CardImageView card = new CardImageView(activity);
        // Four placeholder groups with every slot pointing at one new card view, so groups has the
        // four entries that later methods fill in place, and saveState can read their cards before
        // any hand is arranged.
        GameState group1   = new GameState();
        group1.firstCard  = card;
        group1.secondCard = card;
        group1.thirdCard  = card;
        group1.fourthCard = card;
        groups.add(group1);

        GameState group2   = new GameState();
        group2.firstCard  = card;
        group2.secondCard = card;
        group2.thirdCard  = card;
        group2.fourthCard = card;
        groups.add(group2);

        GameState group3   = new GameState();
        group3.firstCard  = card;
        group3.secondCard = card;
        group3.thirdCard  = card;
        group3.fourthCard = card;
        groups.add(group3);

        GameState group4   = new GameState();
        group4.firstCard  = card;
        group4.secondCard = card;
        group4.thirdCard  = card;
        group4.fourthCard = card;
        groups.add(group4);
    }

    /**
     * Rebuilds the expected package name by turning each code into a char and appending it in
     * order; the constructor compares the result with equals, so every character and its case must
     * match.
     */
    private String expectedPackageName() {
        String expectedName = "";

        for(int index = 0;index < expectedPackageCodes.length;index++) {
            expectedName += Character.toString((char) expectedPackageCodes[index]);
        }

        return expectedName;
    }

    /**
     * Clears only the round total and the set count; finalScore and playedSerial keep their
     * values.
     */
    public void resetRoundAndSetCounters() {
        roundScore      = 0;
        setsPlayed      = 0;
    }

    public void resetFinalScore() {
        finalScore = 0;
        return;
    }

    /**
     * Finds a high-scoring split of hand into four three-card melds plus one card and rewrites
     * hand in place in that order, best-scoring group first. The steps must run in order: reset
     * the depth kinds, bonus switches and limits, clear the search state, search, fall back to the
     * hand as it lies, then let sortHandIntoGroups score and sort groups before hand is rebuilt
     * from them.
     */
    public void arrangeHand(ArrayList<CardImageView> hand, int gameround) {

        // With fewer than 13 cards nothing changes: hand, groups, scores and flags keep their
        // earlier values.
        if(hand.size()<13) {
            return;
        }

        // Stored for the round checks below; a value outside 0 to 3 raises no bonus switch and
        // leaves every limit as it was before this call.
        roundIndex = gameround;

        // reset per round flags
        pass1Kind = 0;
        pass2Kind = 0;
        pass3Kind = 0;
        pass4Kind = 0;

        // Round 2 raises the mode-three switch only in levelThree; round 3 raises the mode-three
        // switch in levelThree or the mode-two switch in levelTwo. Rounds 0 and 1 raise neither,
        // and nothing here lowers a switch already raised.
        if(roundIndex == 2) {
            if(mode == levelThree) {
                hasModeThreeBonus = true;
            }
        } else if(roundIndex == 3) {
            if(mode == levelThree) {
                hasModeThreeBonus = true;
            } else if(mode == levelTwo) {
                hasModeTwoBonus   = true;
            }
        }


        // With "om.virt" in the package name the limits grow with the round, so round 1 allows 7
        // first melds and 2 to 4 of each later kind; otherwise every limit is 2 in every round.
        if(activity.getBaseContext().getPackageName().contains("om.virt")) {
            if(roundIndex == 3) {
                // Rounds 3 and 2 share the largest limits.
                maxFirstPassSets     = 10;
                maxRunSets           = 5;
                maxSuitSets          = 4;
                maxPairSets          = 3;
                maxSecondaryRunSets  = 5;
                maxSecondarySuitSets = 4;
                maxSecondaryPairSets = 4;
                maxSecondaryAnySets  = 5;
                maxRemainingRunSets  = 5;
                maxRemainingSuitSets = 4;
                maxRemainingAnySets  = 5;
            } else if(roundIndex == 2) {
                maxFirstPassSets     = 10;
                maxRunSets           = 5;
                maxSuitSets          = 4;
                maxPairSets          = 3;
                maxSecondaryRunSets  = 5;
                maxSecondarySuitSets = 4;
                maxSecondaryPairSets = 4;
                maxSecondaryAnySets  = 5;
                maxRemainingRunSets  = 5;
                maxRemainingSuitSets = 4;
                maxRemainingAnySets  = 5;
            } else if(roundIndex == 1) {
                maxFirstPassSets     = 7;
                maxRunSets           = 4;
                maxSuitSets          = 3;
                maxPairSets          = 2;
                maxSecondaryRunSets  = 4;
                maxSecondarySuitSets = 3;
                maxSecondaryPairSets = 3;
                maxSecondaryAnySets  = 4;
                maxRemainingRunSets  = 4;
                maxRemainingSuitSets = 3;
                maxRemainingAnySets  = 4;
            } else if(roundIndex == 0) {
                // Round 0 gives the smallest limits: 6 first melds, 2 second-depth pairs and 3 for
                // every other kind.
                maxFirstPassSets     = 6;
                maxRunSets           = 3;
                maxSuitSets          = 3;
                maxPairSets          = 2;
                maxSecondaryRunSets  = 3;
                maxSecondarySuitSets = 3;
                maxSecondaryPairSets = 3;
                maxSecondaryAnySets  = 3;
                maxRemainingRunSets  = 3;
                maxRemainingSuitSets = 3;
                maxRemainingAnySets  = 3;
            }
        } else {
            if(roundIndex == 3) {
                maxFirstPassSets     = 2;
                maxRunSets           = 2;
                maxSuitSets          = 2;
                maxPairSets          = 2;
                maxSecondaryRunSets  = 2;
                maxSecondarySuitSets = 2;
                maxSecondaryPairSets = 2;
                maxSecondaryAnySets  = 2;
                maxRemainingRunSets  = 2;
                maxRemainingSuitSets = 2;
                maxRemainingAnySets  = 2;
            } else if(roundIndex == 2) {
                maxFirstPassSets     = 2;
                maxRunSets           = 2;
                maxSuitSets          = 2;
                maxPairSets          = 2;
                maxSecondaryRunSets  = 2;
                maxSecondarySuitSets = 2;
                maxSecondaryPairSets = 2;
                maxSecondaryAnySets  = 2;
                maxRemainingRunSets  = 2;
                maxRemainingSuitSets = 2;
                maxRemainingAnySets  = 2;
            } else if(roundIndex == 1) {
                maxFirstPassSets     = 2;
                maxRunSets           = 2;
                maxSuitSets          = 2;
                maxPairSets          = 2;
                maxSecondaryRunSets  = 2;
                maxSecondarySuitSets = 2;
                maxSecondaryPairSets = 2;
                maxSecondaryAnySets  = 2;
                maxRemainingRunSets  = 2;
                maxRemainingSuitSets = 2;
                maxRemainingAnySets  = 2;
            } else if(roundIndex == 0) {
                maxFirstPassSets     = 2;
                maxRunSets           = 2;
                maxSuitSets          = 2;
                maxPairSets          = 2;
                maxSecondaryRunSets  = 2;
                maxSecondarySuitSets = 2;
                maxSecondaryPairSets = 2;
                maxSecondaryAnySets  = 2;
                maxRemainingRunSets  = 2;
                maxRemainingSuitSets = 2;
                maxRemainingAnySets  = 2;
            }
        }

        // Must be zero before the search because recordScore keeps a path only when it beats this
        // value; a higher leftover from an earlier hand could block every path and leave
        // bestMeldCards empty.
        bestScoreSoFar = 0;  // reset

        // Both lists start empty so the search path and the best path hold only cards of this
        // hand.
        currentMeldCards.clear();
        bestMeldCards.clear();     // set group to empty list

        workCards.clear();

        // bestPartialScore restarts at zero for each hand, since the final search stage only ever
        // raises it.
        bestArrangementScore = 0;
        bestPartialScore     = 0;

        // collect melds from current arrangement or deck
        collectMelds(hand);

        // With no rank triple or run to start from, the search records nothing, and the hand is
        // grouped as it lies, its last card left over.
        if(bestMeldCards.size()==0) {
            bestMeldCards.addAll(hand);
        }

        // sort hand into groups
        sortHandIntoGroups(bestMeldCards);

        // grab group
        GameState group1 = groups.get(0);
        GameState group2 = groups.get(1);
        GameState group3 = groups.get(2);
        GameState group4 = groups.get(3);

        // By now sortHandIntoGroups has reordered groups with GroupComparator, so the rebuilt hand
        // lists the highest-scoring group first.
        hand.clear();

        // populate hand directly from groups
        hand.add(group1.firstCard);
        hand.add(group1.secondCard);
        hand.add(group1.thirdCard);

        hand.add(group2.firstCard);
        hand.add(group2.secondCard);
        hand.add(group2.thirdCard);

        hand.add(group3.firstCard);
        hand.add(group3.secondCard);
        hand.add(group3.thirdCard);

        hand.add(group4.firstCard);
        hand.add(group4.secondCard);
        hand.add(group4.thirdCard);

        // for details group
        if(bestMeldCards.size()>0) {
            // The last entry of bestMeldCards is the single free card that recordScore added (or
            // the hand's last card). With 13 cards, four melds use 12, so exactly one card is left.
            // It becomes group4's fourth card and the hand's 13th card.
            group4.fourthCard = bestMeldCards.get(bestMeldCards.size()-1);
            // hand was cleared before the rebuild, so it now holds exactly 13 cards even when more
            // were passed in; any extra cards are dropped.
            hand.add(bestMeldCards.get(bestMeldCards.size()-1));
        }
    }

    /**
     * Scores four fixed layouts of a hand of at least 13 cards, each with three groups taken from
     * fixed positions plus the best three of the other four cards, and leaves groups set to the
     * best layout. The hand itself is not reordered. Runs only when the package name contains
     * "om.virt".
     */
    public void chooseBestArrangement(ArrayList<CardImageView> hand) {
        if(!activity.getBaseContext().getPackageName().contains("om.virt")) {
            return;
        }

        if(hand.size()<13) {
            return;
        }

        // Layout 1 is the default; a later layout replaces it only when strictly higher, so on a
        // tie the lower flag wins. Example: totals 900, 1200, 1200 and 800 choose layout 2.
        int bestArrangementFlag = 1;
        int highestScore = scoreArrangement(hand, 1, false);

        int tempArrangementScore = scoreArrangement(hand, 2, false);
        if(tempArrangementScore>highestScore) {
            highestScore = tempArrangementScore;
            bestArrangementFlag = 2;
        }

        tempArrangementScore = scoreArrangement(hand, 3, false);
        if(tempArrangementScore>highestScore) {
            highestScore = tempArrangementScore;
            bestArrangementFlag = 3;
        }

        tempArrangementScore = scoreArrangement(hand, 4, false);
        if(tempArrangementScore>highestScore) {
            highestScore = tempArrangementScore;
            bestArrangementFlag = 4;
        }

        // The winner is scored a second time with setToMaster true, because each trial call
        // overwrote groups; this last call leaves groups sorted with the chosen layout and its
        // leftover card.
        bestArrangementScore = scoreArrangement(hand, bestArrangementFlag, true);
    }

    /**
     * Fills groups from one of four fixed layouts of hand and returns the sum of the four group
     * values. Three groups come straight from fixed positions, and the best-scoring three of the
     * four loose cards make group4. With setToMaster true the groups are also sorted and the
     * unused loose card goes to the last group's fourthCard. Needs at least 13 cards.
     */
    int scoreArrangement(ArrayList<CardImageView> hand, int arrangementFlag, boolean setToMaster) {

        int                 groupScore       = 0;

        // grab group
        GameState group1 = groups.get(0);
        GameState group2 = groups.get(1);
        GameState group3 = groups.get(2);
        GameState group4   = groups.get(3);

        // Cleared first so no slot keeps a card from an earlier layout or hand.
        group1.reset();
        group2.reset();
        group3.reset();
        group4.reset();

        CardImageView card1;
        CardImageView card2;
        CardImageView card3;
        CardImageView card4;

        // Scratch group for trying the four three-card choices; scoreGroup reorders its slots, so
        // each try refills all three.
        GameState group = new GameState();

        // Layout 1 leaves positions 9 to 12 loose, layout 2 positions 6 to 9, layout 3 positions 3
        // to 6, and any other flag positions 0 to 3; the other nine positions form the three fixed
        // groups in order.
        if(arrangementFlag==1) {
            group1.firstCard  = hand.get(0);
            group1.secondCard = hand.get(1);
            group1.thirdCard  = hand.get(2);
            group2.firstCard  = hand.get(3);
            group2.secondCard = hand.get(4);
            group2.thirdCard  = hand.get(5);
            group3.firstCard  = hand.get(6);
            group3.secondCard = hand.get(7);
            group3.thirdCard  = hand.get(8);
            card1            = hand.get(9);
            card2            = hand.get(10);
            card3            = hand.get(11);
            card4            = hand.get(12);
        } else if (arrangementFlag==2) {
            group1.firstCard  = hand.get(0);
            group1.secondCard = hand.get(1);
            group1.thirdCard  = hand.get(2);
            group2.firstCard  = hand.get(3);
            group2.secondCard = hand.get(4);
            group2.thirdCard  = hand.get(5);
            group3.firstCard  = hand.get(10);
            group3.secondCard = hand.get(11);
            group3.thirdCard  = hand.get(12);
            card1            = hand.get(6);
            card2            = hand.get(7);
            card3            = hand.get(8);
            card4            = hand.get(9);
        } else if (arrangementFlag==3) {
            group1.firstCard  = hand.get(0);
            group1.secondCard = hand.get(1);
            group1.thirdCard  = hand.get(2);
            group2.firstCard  = hand.get(7);
            group2.secondCard = hand.get(8);
            group2.thirdCard  = hand.get(9);
            group3.firstCard  = hand.get(10);
            group3.secondCard = hand.get(11);
            group3.thirdCard  = hand.get(12);
            card1            = hand.get(3);
            card2            = hand.get(4);
            card3            = hand.get(5);
            card4            = hand.get(6);
        } else {
            group1.firstCard  = hand.get(4);
            group1.secondCard = hand.get(5);
            group1.thirdCard  = hand.get(6);
            group2.firstCard  = hand.get(7);
            group2.secondCard = hand.get(8);
            group2.thirdCard  = hand.get(9);
            group3.firstCard  = hand.get(10);
            group3.secondCard = hand.get(11);
            group3.thirdCard  = hand.get(12);
            card1            = hand.get(0);
            card2            = hand.get(1);
            card3            = hand.get(2);
            card4            = hand.get(3);
        }

        // check for sets in the 4 details cards
        workCards.clear();
        workCards.add(card1);
        workCards.add(card2);
        workCards.add(card3);
        workCards.add(card4);

        // CardComparator puts higher ranks first, so firstCard to fourthCard below run from
        // highest to lowest rank.
        Collections.sort(workCards, new CardComparator());

        // cards in descending rank order
        CardImageView   firstCard    = workCards.get(0);
        CardImageView   secondCard   = workCards.get(1);
        CardImageView   thirdCard    = workCards.get(2);
        CardImageView   fourthCard   = workCards.get(3);

        // try candidate 1st
        group.firstCard  = firstCard;
        group.secondCard = secondCard;
        group.thirdCard  = thirdCard;
        scoreGroup(group);
        if(group.value>groupScore) {
            groupScore = group.value;

            group4.firstCard  = firstCard;
            group4.secondCard = secondCard;
            group4.thirdCard  = thirdCard;
        }

        // try candidate group 2nd
        group.firstCard = firstCard;
        group.secondCard = secondCard;
        group.thirdCard = fourthCard;
        scoreGroup(group);
        // Tracks the card the best try so far leaves out: try 1 omits fourthCard, try 2 thirdCard,
        // try 3 secondCard and try 4 firstCard.
        CardImageView leftoverCard;
        if (group.value > groupScore) {
            groupScore = group.value;

            group4.firstCard  = firstCard;
            group4.secondCard = secondCard;
            group4.thirdCard  = fourthCard;

            leftoverCard = thirdCard;
        } else {
            // the card left out of the best candidate so far
            leftoverCard = fourthCard;
        }

        // try candidate group 3rd
        group.firstCard  = firstCard;
        group.secondCard = thirdCard;
        group.thirdCard  = fourthCard;
        scoreGroup(group);
        if(group.value>groupScore) {
            groupScore = group.value;

            group4.firstCard  = firstCard;
            group4.secondCard = thirdCard;
            group4.thirdCard  = fourthCard;

            leftoverCard = secondCard;
        }

        // try candidate group 4th
        group.firstCard  = secondCard;
        group.secondCard = thirdCard;
        group.thirdCard  = fourthCard;
        scoreGroup(group);
        if(group.value>groupScore) {
            group4.firstCard  = secondCard;
            group4.secondCard = thirdCard;
            group4.thirdCard  = fourthCard;

            leftoverCard = firstCard;
        }

        // evaluate all four groups
        scoreGroup(group1);
        scoreGroup(group2);
        scoreGroup(group3);
        scoreGroup(group4);

        // sum up the scores
        int totalScore = group1.value + group2.value + group3.value + group4.value;

        // Trial calls skip the sort. The master call sorts by value, so the lowest-valued group
        // lands at index 3 and is fetched again to take the leftover, whether or not it was built
        // from the loose cards.
        if(setToMaster) {
            // arrange groups in order
            Collections.sort(groups, new GroupComparator());

            // put displaced card to group details
            group4  = groups.get(3);
            group4.fourthCard = leftoverCard;
        }

        return totalScore;
    }

    /**
     * First depth of the search. For each start position it tries a rank triple of three adjacent
     * cards and every run starting at that card, calling searchAllMelds with the meld's score
     * after each choice and then clearing the meld's selected flags. It checks no flags, since
     * nothing is chosen yet, so every selected flag must be false on entry. groupCount caps the
     * first melds of both kinds together at maxFirstPassSets.
     */
    void collectMelds(ArrayList<CardImageView> originalHand) {

        CardImageView card1;
        CardImageView card2;
        CardImageView card3;

        int    meldScore;

        int    groupCount = 0;

        // Stops two short of the end since a first meld needs card1 plus two later cards.
        for(int index1 = 0;index1<(originalHand.size()-2);index1++) {
            if(groupCount >= maxFirstPassSets) {
                break;
            }

            // Only adjacent positions are tested for a rank triple, so three equal ranks that do
            // not sit together are not found here. Example: ranks 12, 12, 12 at positions 0 to 2
            // give 650 as the first meld's score.
            card1 = originalHand.get(index1);
            card2 = originalHand.get(index1 + 1);
            card3 = originalHand.get(index1 + 2);

            // check rank triple starting with this card
            if(card1.rank==card2.rank && card1.rank==card3.rank) {
                // store start meld
                card1.selected = true;
                card2.selected = true;
                card3.selected = true;

                // store temporary start meld
                currentMeldCards.clear();
                // The path was just cleared, so each first meld starts a fresh path of three
                // cards.
                currentMeldCards.add(card1);
                currentMeldCards.add(card2);
                currentMeldCards.add(card3);

                // get score for the meld
                meldScore = getRankTripleScore(card1.rank);

                // set meld kind
                groupCount++;
                // Counts toward maxFirstPassSets and marks depth 1 as a rank triple; after the
                // search below, the loop goes on to try runs from the same card1.
                pass1Kind = rankTripleMeld;

                // traverse rest of the melds
                searchAllMelds(originalHand,meldScore);

                // Releasing the flags lets these cards join melds on later branches. The deeper
                // searches restore their own flags, so these three are the only ones still set at
                // this point.
                card1.selected = false;
                card2.selected = false;
                card3.selected = false;
            }

            // look for runs starting with this card
            for(int index2 = index1+1;index2<(originalHand.size()-1);index2++) {

                if(groupCount >= maxFirstPassSets) {
                    break;
                }

                card2 = originalHand.get(index2);
                // A run's second card must rank exactly one below card1 or have points exactly 5
                // below; equal ranks are skipped so a duplicate does not end the scan. Any other
                // card ends the scan unless card1 has rank 12, which keeps scanning.
                if(card1.rank-card2.rank == 0) {
                    continue;
                } else if((card1.rank-card2.rank == 1) || (card1.points - card2.points == 5)) {
                    // Third cards follow the same rule one step down from card2. Example: ranks 9,
                    // 8, 7 of one suit form a suited run scored getSuitedRunScore(9) = 420.
                    for(int index3 = index2+1;index3<(originalHand.size());index3++) {

                        if(groupCount >= maxFirstPassSets) {
                            break;
                        }

                        card3 = originalHand.get(index3);

                        if(card2.rank-card3.rank == 0) {
                            continue;
                        } else if((card2.rank-card3.rank == 1) || (card2.points - card3.points == 5)) {
                            // ready for storing start meld
                            currentMeldCards.clear();
                            currentMeldCards.add(card1);
                            currentMeldCards.add(card2);
                            currentMeldCards.add(card3);

                            card1.selected = true;
                            card2.selected = true;
                            card3.selected = true;

                            // Every run is first marked plain and upgraded when all three suits
                            // match; either way it is scored by card1's rank.
                            pass1Kind = runMeld;

                            if((card1.suit==card2.suit) && (card2.suit==card3.suit)) {
                                pass1Kind = suitedRunMeld;
                                meldScore = getSuitedRunScore(card1.rank);
                            } else {
                                meldScore = getRunScore(card1.rank);
                            }

                            // set meld
                            groupCount++;

                            // traverse rest of the melds
                            searchAllMelds(originalHand, meldScore);

                            card1.selected = false;
                            card2.selected = false;
                            card3.selected = false;
                        } else {
                            // A third card that is neither equal to nor one step below card2 ends
                            // this inner scan, so later cards are not tried with this card2.
                            break;
                        }
                    }

                    // After every third card for this card2 has been tried, the scan moves on to
                    // the next candidate second card.
                    continue;
                } else if(0 != (card1.rank-12)) {  //stop loop unless the first card has rank 12
                    break;
                }
            }
        }
    }

    /**
     * Second depth. Each of the four searches tries its kind of meld on the cards still unselected
     * and restores flags and path before returning, so the call order matters only for ties, which
     * recordScore settles in favour of the path found first. prevPassScore is the first meld's
     * score.
     */
    void searchAllMelds(ArrayList<CardImageView> hand, int prevPassScore) {
        searchRankTriples(hand, prevPassScore);
        searchRuns(hand, prevPassScore);
        searchSuitTriples(hand, prevPassScore);
        searchPairsWithAny(hand, prevPassScore);
    }

    /**
     * Second-depth rank triples: three adjacent unselected cards of one rank, with no cap on how
     * many are tried. The total passed down is this meld's score plus prevPassScore.
     */
    void searchRankTriples(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;
        int    meldScore;

        for(int index1 = 0;index1<hand.size()-2;index1++) {
            card1 = hand.get(index1);
            card2 = hand.get(index1 + 1);
            card3 = hand.get(index1 + 2);

            // check rank triple starting with this card
            if(!card1.selected && !card2.selected && !card3.selected && card1.rank==card2.rank && card2.rank==card3.rank) {
                // store start meld
                card1.selected = true;
                card2.selected = true;
                card3.selected = true;

                // store temporary start meld
                currentMeldCards.add(card1);
                currentMeldCards.add(card2);
                currentMeldCards.add(card3);

                // get score for the meld
                meldScore = getRankTripleScore(card1.rank) + prevPassScore;

                // Set before descending so recordScore sees a rank triple at depth 2 on every path
                // below.
                pass2Kind = rankTripleMeld;

                // traverse rest of the melds
                searchSecondaryMelds(hand, meldScore);

                // Flags and path entries are undone after the search below, so the loop continues
                // with the hand exactly as it was on entry.
                card1.selected = false;
                card2.selected = false;
                card3.selected = false;

                // remove this meld from the score set
                currentMeldCards.remove(card1);
                currentMeldCards.remove(card2);
                currentMeldCards.remove(card3);
            }
        }

        return;
    }

    /**
     * Second-depth runs, found by the scan used in collectMelds but skipping selected cards;
     * setCount stops this call after maxRunSets runs.
     */
    void searchRuns(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;

        int    meldScore;

        int    setCount = 0;
        for(int index2 = 0;index2<hand.size()-2;index2++) {
            if(setCount >= maxRunSets) {
                break;
            }
            card1 = hand.get(index2);
            if(!card1.selected) {
                for(int index3 = index2+1;index3<hand.size()-1;index3++) {
                    if(setCount >= maxRunSets) {
                        break;
                    }
                    card2 = hand.get(index3);
                    // Selected cards are skipped like equal ranks, so a card used by the first
                    // meld neither joins a run nor ends the scan.
                    if(card2.selected || (card1.rank-card2.rank == 0)) {
                        continue;
                    } else if((card1.rank-card2.rank == 1) || (card1.points - card2.points == 5)) {
                        for(int index4 = index3+1;index4<hand.size();index4++) {
                            if(setCount >= maxRunSets) {
                                break;
                            }

                            card3 = hand.get(index4);
                            if(card3.selected || (card2.rank-card3.rank == 0)) {
                                continue;
                            } else if((card2.rank-card3.rank == 1) || (card2.points - card3.points == 5)) {
                                card1.selected = true;
                                card2.selected = true;
                                card3.selected = true;

                                // store temporary start meld
                                currentMeldCards.add(card1);
                                currentMeldCards.add(card2);
                                currentMeldCards.add(card3);

                                pass2Kind = runMeld;

                                if((card1.suit==card2.suit) && (card2.suit==card3.suit)) {
                                    pass2Kind = suitedRunMeld;
                                    meldScore = getSuitedRunScore(card1.rank);
                                } else {
                                    meldScore = getRunScore(card1.rank);
                                }

                                // traverse rest of the melds
                                setCount++;
                                // Example: a first rank triple of 12s (650) followed by an
                                // unsuited run scored at rank 9 (300) passes 950 down to the third
                                // depth.
                                searchSecondaryMelds(hand, meldScore + prevPassScore);

                                card1.selected = false;
                                card2.selected = false;
                                card3.selected = false;

                                currentMeldCards.remove(card1);
                                currentMeldCards.remove(card2);
                                currentMeldCards.remove(card3);
                            } else {
                                break;
                            }
                        }

                        continue;
                    } else if(0 != (card1.rank-12)) {  //stop loop unless the first card has rank 12
                        break;
                    }
                }
            }
        }

        return;
    }

    /**
     * Second-depth suit triples: any three unselected cards of one suit, in list order, with no
     * rank condition and no need to be adjacent. Scored by card1's rank, the earliest of the three
     * in the list, and capped at maxSuitSets per call.
     */
    void searchSuitTriples(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;
        int    meldScore;

        int    setCount = 0;
        for(int index2 = 0;index2<hand.size()-2;index2++) {
            if(setCount >= maxSuitSets) {
                break;
            }

            card1 = hand.get(index2);
            if(!card1.selected) {
                for(int index3 = index2+1;index3<hand.size()-1;index3++) {
                    if(setCount >= maxSuitSets) {
                        break;
                    }

                    card2 = hand.get(index3);
                    if(!card2.selected && (card1.suit==card2.suit)) {
                        for(int index4 = index3+1;index4<hand.size();index4++) {
                            if(setCount >= maxSuitSets) {
                                break;
                            }

                            card3 = hand.get(index4);
                            // Every later same-suit card is tried as card3, so one suit with five
                            // free cards can yield up to ten triples before the cap stops the
                            // call.
                            if(!card3.selected && (card2.suit==card3.suit)) {
                                card1.selected = true;
                                card2.selected = true;
                                card3.selected = true;

                                // store temporary start meld
                                currentMeldCards.add(card1);
                                currentMeldCards.add(card2);
                                currentMeldCards.add(card3);

                                meldScore = getSuitTripleScore(card1.rank);

                                // traverse rest of the melds
                                setCount++;
                                pass2Kind = suitTripleMeld;
                                searchSecondaryMelds(hand, meldScore + prevPassScore);

                                card1.selected = false;
                                card2.selected = false;
                                card3.selected = false;

                                currentMeldCards.remove(card1);
                                currentMeldCards.remove(card2);
                                currentMeldCards.remove(card3);
                            }
                        }
                    }
                }
            }
        }

        return;
    }

    /**
     * Second-depth pair plus any card: card1 and card2 are unselected cards of one rank, and card3
     * is any other unselected card anywhere in the hand, even before card1. Scored by the pair's
     * rank.
     */
    void searchPairsWithAny(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;
        int    meldScore;

        int    setCount = 0;
        // Runs to size minus one because the pair needs only one later card; the third card is
        // searched over the whole hand.
        for(int index2 = 0;index2<hand.size()-1;index2++) {

            if(setCount >= maxPairSets) {
                break;
            }

            card1 = hand.get(index2);
            if(!card1.selected) {
                for(int index3 = index2+1;index3<hand.size();index3++) {
                    if(setCount >= maxPairSets) {
                        break;
                    }

                    card2 = hand.get(index3);
                    if(card2.selected) {
                        continue;
                    } else if(card1.rank==card2.rank) {
                        // The cap is checked only in the two outer loops, so one pair is tried
                        // with every free third card, each raising setCount, before the cap stops
                        // further pairs. Example: with maxPairSets 3 and eight free cards besides
                        // the pair, that pair alone opens eight branches.
                        for(int index4 = 0;index4<hand.size();index4++) {
                            card3 = hand.get(index4);
                            // Position checks, not flags, keep the pair's own cards out, since
                            // their flags are still false here.
                            if(!card3.selected && (index4!=index2) && (index4!=index3)) {
                                card1.selected = true;
                                card2.selected = true;
                                card3.selected = true;

                                // store temporary start meld
                                currentMeldCards.add(card1);
                                currentMeldCards.add(card2);
                                currentMeldCards.add(card3);

                                // get score for the meld
                                meldScore = getPairScore(card1.rank);

                                // traverse rest of the melds
                                setCount++;
                                pass2Kind = pairMeld;
                                searchSecondaryMelds(hand, meldScore + prevPassScore);

                                card1.selected = false;
                                card2.selected = false;
                                card3.selected = false;

                                currentMeldCards.remove(card1);
                                currentMeldCards.remove(card2);
                                currentMeldCards.remove(card3);
                            }
                        }
                    } else {
                        // The scan for card2 stops at the first unselected card of another rank,
                        // so a pair is found only when its cards sit together once selected cards
                        // are skipped.
                        break;
                    }
                }
            }
        }

        return;
    }

    /**
     * Third depth: the second-depth kinds plus any three free cards, each search handing its total
     * to searchRemainingMelds for the fourth meld.
     */
    void searchSecondaryMelds(ArrayList<CardImageView> hand, int prevPassScore) {

        searchSecondaryRankTriples(hand, prevPassScore);
        searchSecondaryRuns(hand, prevPassScore);
        searchSecondarySuitTriples(hand, prevPassScore);
        searchSecondaryPairs(hand, prevPassScore);
        searchSecondaryAnyTriples(hand, prevPassScore);
    }

    /**
     * Same as the second-depth rank triple search one level deeper: no cap, pass3Kind set before
     * descending, total passed to searchRemainingMelds.
     */
    void searchSecondaryRankTriples(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;

        int    meldScore;

        for(int index1 = 0;index1<hand.size()-2;index1++) {
            card1 = hand.get(index1);
            card2 = hand.get(index1 + 1);
            card3 = hand.get(index1 + 2);

            // check rank triple starting with this card
            if(!card1.selected && !card2.selected && !card3.selected && card1.rank==card2.rank && card2.rank==card3.rank) {
                // store start meld
                card1.selected = true;
                card2.selected = true;
                card3.selected = true;

                // store temporary start meld
                currentMeldCards.add(card1);
                currentMeldCards.add(card2);
                currentMeldCards.add(card3);

                // get score for the meld
                meldScore = getRankTripleScore(card1.rank);

                // traverse rest of the melds
                pass3Kind = rankTripleMeld;
                searchRemainingMelds(hand, prevPassScore + meldScore);

                card1.selected = false;
                card2.selected = false;
                card3.selected = false;

                currentMeldCards.remove(card1);
                currentMeldCards.remove(card2);
                currentMeldCards.remove(card3);
            }
        }

        return;
    }

    /**
     * Third-depth runs with the scan rules of collectMelds, capped at maxSecondaryRunSets per
     * call.
     */
    void searchSecondaryRuns(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;

        int    meldScore;

        int    setCount = 0;
        for(int index2 = 0;index2<hand.size()-2;index2++) {
            if(setCount >= maxSecondaryRunSets) {
                break;
            }
            card1 = hand.get(index2);
            if(!card1.selected) {
                for(int index3 = index2+1;index3<hand.size()-1;index3++) {
                    if(setCount >= maxSecondaryRunSets) {
                        break;
                    }
                    card2 = hand.get(index3);
                    if(card2.selected || (card1.rank-card2.rank == 0)) {
                        continue;
                    } else if((card1.rank-card2.rank == 1) || (card1.points - card2.points == 5)) {
                        for(int index4 = index3 + 1;index4<hand.size();index4++) {
                            if(setCount >= maxSecondaryRunSets) {
                                break;
                            }

                            card3 = hand.get(index4);
                            if(card3.selected || (card2.rank-card3.rank == 0)) {
                                continue;
                            } else if((card2.rank-card3.rank == 1) || (card2.points - card3.points == 5)) {
                                card1.selected = true;
                                card2.selected = true;
                                card3.selected = true;

                                // store temporary start meld
                                currentMeldCards.add(card1);
                                currentMeldCards.add(card2);
                                currentMeldCards.add(card3);

                                pass3Kind = runMeld;

                                if((card1.suit==card2.suit) && (card2.suit==card3.suit)) {
                                    pass3Kind = suitedRunMeld;
                                    meldScore = getSuitedRunScore(card1.rank);
                                } else {
                                    meldScore = getRunScore(card1.rank);
                                }

                                // traverse rest of the melds
                                setCount++;
                                searchRemainingMelds(hand, prevPassScore + meldScore);

                                card1.selected = false;
                                card2.selected = false;
                                card3.selected = false;

                                currentMeldCards.remove(card1);
                                currentMeldCards.remove(card2);
                                currentMeldCards.remove(card3);
                            } else {
                                break;
                            }
                        }

                        continue;
                    } else if(0 != (card1.rank-12)) {  //stop loop unless the first card has rank 12
                        break;
                    }
                }
            }
        }
    }

    /**
     * Third-depth suit triples, as at the second depth but capped at maxSecondarySuitSets.
     */
    void searchSecondarySuitTriples(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;
        int    meldScore;

        int    setCount = 0;
        for(int index2 = 0;index2<hand.size()-2;index2++) {
            if(setCount >= maxSecondarySuitSets) {
                break;
            }

            card1 = hand.get(index2);
            if(!card1.selected) {
                for(int index3 = index2+1;index3<hand.size()-1;index3++) {
                    if(setCount >= maxSecondarySuitSets) {
                        break;
                    }

                    card2 = hand.get(index3);
                    if(!card2.selected && (card1.suit==card2.suit)) {
                        for(int index4 = index3 + 1;index4<hand.size();index4++) {
                            if(setCount >= maxSecondarySuitSets) {
                                break;
                            }

                            card3 = hand.get(index4);
                            if(!card3.selected && (card2.suit==card3.suit)) {
                                card1.selected = true;
                                card2.selected = true;
                                card3.selected = true;

                                // store temporary start meld
                                currentMeldCards.add(card1);
                                currentMeldCards.add(card2);
                                currentMeldCards.add(card3);

                                meldScore = getSuitTripleScore(card1.rank);

                                // traverse rest of the melds
                                setCount++;
                                pass3Kind = suitTripleMeld;
                                searchRemainingMelds(hand, prevPassScore + meldScore);

                                card1.selected = false;
                                card2.selected = false;
                                card3.selected = false;

                                currentMeldCards.remove(card1);
                                currentMeldCards.remove(card2);
                                currentMeldCards.remove(card3);
                            }
                        }
                    }
                }
            }
        }

        return;
    }

    /**
     * Third-depth pairs with any third card; maxSecondaryPairSets is checked only in the two outer
     * loops, as at the second depth.
     */
    void searchSecondaryPairs(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;
        int    meldScore;

        int    setCount = 0;
        for(int index2 = 0;index2<hand.size()-1;index2++) {

            if(setCount >= maxSecondaryPairSets) {
                break;
            }

            card1 = hand.get(index2);
            if(!card1.selected) {
                for(int index3 = index2+1;index3<hand.size();index3++) {
                    if(setCount >= maxSecondaryPairSets) {
                        break;
                    }

                    card2 = hand.get(index3);
                    if(card2.selected) {
                        continue;
                    } else if(card1.rank==card2.rank) {
                        for(int index4 = 0;index4<hand.size();index4++) {
                            card3 = hand.get(index4);
                            if(!card3.selected && (index4!=index2) && (index4!=index3)) {
                                card1.selected = true;
                                card2.selected = true;
                                card3.selected = true;

                                // store temporary start meld
                                currentMeldCards.add(card1);
                                currentMeldCards.add(card2);
                                currentMeldCards.add(card3);

                                // get score for the meld
                                meldScore = getPairScore(card1.rank);

                                // traverse rest of the melds
                                setCount++;
                                pass3Kind = pairMeld;
                                searchRemainingMelds(hand, prevPassScore + meldScore);

                                card1.selected = false;
                                card2.selected = false;
                                card3.selected = false;

                                currentMeldCards.remove(card1);
                                currentMeldCards.remove(card2);
                                currentMeldCards.remove(card3);
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        return;
    }

    /**
     * Any three unselected cards in list order, with no rank or suit condition, scored from
     * anyTripleValues by card1's rank. Example: with seven free cards and a cap of 5, only the
     * first five triples in index order are tried, all sharing the first two free cards.
     */
    void searchSecondaryAnyTriples(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;
        int    meldScore;

        int    setCount = 0;

        for(int index1 = 0;index1<hand.size()-2;index1++) {
            if(setCount >= maxSecondaryAnySets) {
                break;
            }

            card1 = hand.get(index1);
            if(!card1.selected) {
                for(int index2 = index1+1;index2<hand.size()-1;index2++) {
                    if(setCount >= maxSecondaryAnySets) {
                        break;
                    }

                    card2 = hand.get(index2);
                    if(!card2.selected) {
                        for(int index3 = index2+1;index3<hand.size();index3++) {
                            if(setCount >= maxSecondaryAnySets) {
                                break;
                            }

                            card3 = hand.get(index3);
                            if(!card3.selected) {
                                card1.selected = true;
                                card2.selected = true;
                                card3.selected = true;

                                // store temporary start meld
                                currentMeldCards.add(card1);
                                currentMeldCards.add(card2);
                                currentMeldCards.add(card3);

                                meldScore = getAnyTripleScore(card1.rank);

                                // traverse rest of the melds
                                setCount++;
                                pass3Kind = anyTripleMeld;
                                searchRemainingMelds(hand, prevPassScore + meldScore);

                                card1.selected = false;
                                card2.selected = false;
                                card3.selected = false;

                                currentMeldCards.remove(card1);
                                currentMeldCards.remove(card2);
                                currentMeldCards.remove(card3);
                            }
                        }
                    }
                }
            }
        }

        return;
    }

    /**
     * Fourth depth. It copies the still-unselected cards, in hand order, into workCards and runs
     * the final searches on that shorter list, which holds four cards for a 13-card hand with
     * three melds chosen. recordScore reads the same list to find the leftover, so nothing may
     * refill workCards between these searches and their recordScore calls.
     */
    void searchRemainingMelds(ArrayList<CardImageView> originalHand, int prevPassScore) {
        workCards.clear();

        for(int index=0;index < originalHand.size();index++) {
            CardImageView card = originalHand.get(index);
            if(!card.selected) {
                workCards.add(card);
            }
        }

        // Each final search also gets the three-meld total, so each can raise bestPartialScore
        // even when it finds no meld.
        searchRemainingRankTriples(workCards, prevPassScore);
        searchRemainingRuns(workCards, prevPassScore);
        searchRemainingSuitTriples(workCards, prevPassScore);
        searchRemainingPairs(workCards, prevPassScore);
        searchRemainingAnyTriples(workCards, prevPassScore);
    }

    /**
     * Final stage. Records a complete score for each meld found. bestPartialScore keeps the highest
     * three-meld score that reached this stage.
     */
    void searchRemainingRankTriples(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;

        int    meldScore;

        // track the highest partial score
        if(bestPartialScore < prevPassScore) {
            bestPartialScore = prevPassScore;
        }

        // Here hand is workCards, so adjacency means adjacent among the free cards; with four free
        // cards only positions 0 and 1 can start a triple.
        for(int index1 = 0;index1<hand.size()-2;index1++) {
            card1 = hand.get(index1);
            card2 = hand.get(index1 + 1);
            card3 = hand.get(index1 + 2);

            // check rank triple starting with this card
            if(!card1.selected && !card2.selected && !card3.selected && card1.rank==card2.rank && card2.rank==card3.rank) {
                // store start meld
                card1.selected = true;
                card2.selected = true;
                card3.selected = true;

                // store temporary start meld
                currentMeldCards.add(card1);
                currentMeldCards.add(card2);
                currentMeldCards.add(card3);

                // get score for the meld
                meldScore = getRankTripleScore(card1.rank);

                pass4Kind = rankTripleMeld;
                // The final stage records instead of descending, and the meld's cards stay
                // selected during recordScore so it can tell the leftover apart.
                recordScore(prevPassScore + meldScore);

                card1.selected = false;
                card2.selected = false;
                card3.selected = false;

                currentMeldCards.remove(card1);
                currentMeldCards.remove(card2);
                currentMeldCards.remove(card3);
            }
        }

        return;
    }

    /**
     * Final-stage runs with the scan rules of collectMelds, capped at maxRemainingRunSets per
     * call.
     */
    void searchRemainingRuns(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;

        int    meldScore;

        // track the highest partial score
        if(bestPartialScore < prevPassScore) {
            bestPartialScore = prevPassScore;
        }

        int    setCount = 0;

        for(int index2 = 0;index2<hand.size()-2;index2++) {
            if(setCount >= maxRemainingRunSets) {
                break;
            }
            card1 = hand.get(index2);
            if(!card1.selected) {
                for(int index3 = index2+1;index3<hand.size()-1;index3++) {
                    if(setCount >= maxRemainingRunSets) {
                        break;
                    }
                    card2 = hand.get(index3);
                    if(card2.selected || (card1.rank-card2.rank == 0)) {
                        continue;
                    } else if((card1.rank-card2.rank == 1) || (card1.points - card2.points == 5)) {
                        for(int index4 = index3+1;index4<hand.size();index4++) {
                            if(setCount >= maxRemainingRunSets) {
                                break;
                            }

                            card3 = hand.get(index4);
                            if(card3.selected || (card2.rank-card3.rank == 0)) {
                                continue;
                            } else if((card2.rank-card3.rank == 1) || (card2.points - card3.points == 5)) {
                                card1.selected = true;
                                card2.selected = true;
                                card3.selected = true;

                                // store temporary start meld
                                currentMeldCards.add(card1);
                                currentMeldCards.add(card2);
                                currentMeldCards.add(card3);

                                pass4Kind = runMeld;

                                if((card1.suit==card2.suit) && (card2.suit==card3.suit)) {
                                    pass4Kind = suitedRunMeld;
                                    meldScore = getSuitedRunScore(card1.rank);
                                } else {
                                    meldScore = getRunScore(card1.rank);
                                }

                                // traverse rest of the melds
                                setCount++;

                                // prevPassScore plus this meld is the raw total of all four melds
                                // on the path.
                                recordScore(prevPassScore + meldScore);

                                card1.selected = false;
                                card2.selected = false;
                                card3.selected = false;

                                currentMeldCards.remove(card1);
                                currentMeldCards.remove(card2);
                                currentMeldCards.remove(card3);
                            } else {
                                break;
                            }
                        }

                        continue;
                    } else if(0 != (card1.rank-12)) {  //stop loop unless the first card has rank 12
                        break;
                    }
                }
            }
        }
    }

    /**
     * Final-stage suit triples among the free cards, capped at maxRemainingSuitSets per call.
     */
    void searchRemainingSuitTriples(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;
        int    meldScore;

        // track the highest partial score
        if(bestPartialScore < prevPassScore) {
            bestPartialScore = prevPassScore;
        }

        int    setCount = 0;

        for(int index2 = 0;index2<hand.size()-2;index2++) {
            if(setCount >= maxRemainingSuitSets) {
                break;
            }

            card1 = hand.get(index2);
            if(!card1.selected) {
                for(int index3 = index2+1;index3<hand.size()-1;index3++) {
                    if(setCount >= maxRemainingSuitSets) {
                        break;
                    }

                    card2 = hand.get(index3);
                    if(!card2.selected && (card1.suit==card2.suit)) {
                        for(int index4 = index3+1;index4<hand.size();index4++) {
                            if(setCount >= maxRemainingSuitSets) {
                                break;
                            }

                            card3 = hand.get(index4);
                            if(!card3.selected && (card2.suit==card3.suit)) {
                                card1.selected = true;
                                card2.selected = true;
                                card3.selected = true;

                                // store temporary start meld
                                currentMeldCards.add(card1);
                                currentMeldCards.add(card2);
                                currentMeldCards.add(card3);

                                meldScore = getSuitTripleScore(card1.rank);

                                // traverse rest of the melds
                                setCount++;

                                pass4Kind = suitTripleMeld;
                                recordScore(prevPassScore + meldScore);

                                card1.selected = false;
                                card2.selected = false;
                                card3.selected = false;

                                currentMeldCards.remove(card1);
                                currentMeldCards.remove(card2);
                                currentMeldCards.remove(card3);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Final-stage pairs with any third free card. No cap applies here, so every pair and third
     * card among the free cards is recorded.
     */
    void searchRemainingPairs(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;
        int    meldScore;

        // track the highest partial score
        if(bestPartialScore < prevPassScore) {
            bestPartialScore = prevPassScore;
        }

        for(int index2 = 0;index2<hand.size()-1;index2++) {
            card1 = hand.get(index2);
            if(!card1.selected) {
                for(int index3 = index2+1;index3<hand.size();index3++) {
                    card2 = hand.get(index3);
                    if(card2.selected) {
                        continue;
                    } else if(card1.rank==card2.rank) {
                        for(int index4 = 0;index4<hand.size();index4++) {
                            card3 = hand.get(index4);
                            if(!card3.selected && (index4!=index2) && (index4!=index3)) {
                                card1.selected = true;
                                card2.selected = true;
                                card3.selected = true;

                                // store temporary start meld
                                currentMeldCards.add(card1);
                                currentMeldCards.add(card2);
                                currentMeldCards.add(card3);

                                // get score for the meld
                                meldScore = getPairScore(card1.rank);

                                // traverse rest of the melds
                                pass4Kind = pairMeld;
                                recordScore(prevPassScore + meldScore);

                                card1.selected = false;
                                card2.selected = false;
                                card3.selected = false;

                                currentMeldCards.remove(card1);
                                currentMeldCards.remove(card2);
                                currentMeldCards.remove(card3);
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        return;
    }

    /**
     * Final-stage any triples capped at maxRemainingAnySets; four free cards allow only four
     * triples, so a cap of 2 tries two of them and a cap of 4 or more tries all.
     */
    void searchRemainingAnyTriples(ArrayList<CardImageView> hand, int prevPassScore) {
        CardImageView card1;
        CardImageView card2;
        CardImageView card3;
        int    meldScore;

        // track the highest partial score
        if(bestPartialScore < prevPassScore) {
            bestPartialScore = prevPassScore;
        }

        int    setCount = 0;

        for(int index1 = 0;index1<hand.size()-2;index1++) {
            if(setCount >= maxRemainingAnySets) {
                break;
            }

            card1 = hand.get(index1);
            if(!card1.selected) {
                for(int index2 = index1+1;index2<hand.size()-1;index2++) {
                    if(setCount >= maxRemainingAnySets) {
                        break;
                    }

                    card2 = hand.get(index2);
                    if(!card2.selected) {
                        for(int index3 = index2+1;index3<hand.size();index3++) {
                            if(setCount >= maxRemainingAnySets) {
                                break;
                            }

                            card3 = hand.get(index3);
                            if(!card3.selected) {
                                card1.selected = true;
                                card2.selected = true;
                                card3.selected = true;

                                // store temporary start meld
                                currentMeldCards.add(card1);
                                currentMeldCards.add(card2);
                                currentMeldCards.add(card3);

                                meldScore = getAnyTripleScore(card1.rank);

                                // traverse rest of the melds
                                setCount++;

                                pass4Kind = anyTripleMeld;
                                recordScore(prevPassScore + meldScore);

                                card1.selected = false;
                                card2.selected = false;
                                card3.selected = false;

                                currentMeldCards.remove(card1);
                                currentMeldCards.remove(card2);
                                currentMeldCards.remove(card3);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scores one complete path. It counts each meld kind across pass1Kind to pass4Kind, works out
     * up to two bonuses as fractions of score, adds the larger when a switch is raised, and keeps
     * the path in bestMeldCards when the result beats bestScoreSoFar. score arrives as the raw sum
     * of the four meld values.
     */
    void recordScore(int score) {
        // Each count runs from 0 to 4; any triples are not counted, so the five counts add up to
        // at most 4.
        int rankTripleCount = 0;

        if(pass1Kind==rankTripleMeld) {
            rankTripleCount = 1;
        }
        if(pass2Kind==rankTripleMeld) {
            rankTripleCount++;
        }
        if(pass3Kind==rankTripleMeld) {
            rankTripleCount++;
        }
        if(pass4Kind==rankTripleMeld) {
            rankTripleCount++;
        }

        int suitedRunCount  = 0;
        if(pass1Kind==suitedRunMeld) {
            suitedRunCount = 1;
        }
        if(pass2Kind==suitedRunMeld) {
            suitedRunCount++;
        }
        if(pass3Kind==suitedRunMeld) {
             suitedRunCount++;
        }
        if(pass4Kind==suitedRunMeld) {
            suitedRunCount++;
        }

        int runCount  = 0;
        if(pass1Kind==runMeld) {
            runCount = 1;
        }
        if(pass2Kind==runMeld) {
            runCount++;
        }
        if(pass3Kind==runMeld) {
            runCount++;
        }
        if(pass4Kind==runMeld) {
            runCount++;
        }

        int suitTripleCount = 0;
        if(pass1Kind==suitTripleMeld) {
            suitTripleCount = 1;
        }
        if(pass2Kind==suitTripleMeld) {
            suitTripleCount++;
        }
        if(pass3Kind==suitTripleMeld) {
            suitTripleCount++;
        }
        if(pass4Kind==suitTripleMeld) {
            suitTripleCount++;
        }

        int pairCount    = 0;
        if(pass1Kind==pairMeld) {
            pairCount = 1;
        }
        if(pass2Kind==pairMeld) {
            pairCount++;
        }
        if(pass3Kind==pairMeld) {
            pairCount++;
        }
        if(pass4Kind==pairMeld) {
            pairCount++;
        }

        int modeTwoBonus   = 0;
        // Either switch enables these rules, each of which needs at least two melds that are runs
        // or rank triples; the first matching rule wins even if a later one would pay more. The
        // cast truncates, so 0.65 of 1001 gives 650.
        if(hasModeTwoBonus || hasModeThreeBonus) {
            if(rankTripleCount==2 && suitedRunCount >= 1) {
                modeTwoBonus = (int)(0.9f * score);
            } else if(rankTripleCount==2 && runCount >= 1) {
                modeTwoBonus = (int)(0.75f * score);
            } else if(rankTripleCount >= 1 && suitedRunCount + runCount >= 2) {
                modeTwoBonus = (int)(0.65f * score);
            } else if(suitedRunCount >= 3) {
                modeTwoBonus = (int)(0.85f * score);
            } else if(suitedRunCount >= 2 && runCount >= 1) {
                modeTwoBonus = (int)(0.8f * score);
            } else if(   suitedRunCount >= 1 && runCount >= 2) {
                modeTwoBonus = (int)(0.8f * score);
            } else if(runCount >= 3) {
                modeTwoBonus = (int)(0.9f * score);
            }  else if(runCount >= 2 && suitTripleCount >= 1) {
                modeTwoBonus = (int)(0.7f * score);
            } else {
                modeTwoBonus = 0;
            }
        }

        int modeThreeBonus = 0;
        // These rules need exact counts and pay more than the whole score. Example: score 1000
        // with one rank triple and three runs gives 1400 here and 650 from the rules above, and
        // 1400 is the one added.
        if(hasModeThreeBonus) {
            if(rankTripleCount==2 && (suitedRunCount + runCount)==2) {
                modeThreeBonus = (int)(1.5f * score);
            } else if(rankTripleCount==1 && (suitedRunCount + runCount)==3) {
                modeThreeBonus = (int)(1.4f * score);
            } else if(rankTripleCount==1 && (suitedRunCount + runCount)==2 && suitTripleCount==1) {
                modeThreeBonus = (int)(1.3f * score);
            } else if(rankTripleCount==1 && (suitedRunCount + runCount)==1 && suitTripleCount==2) {
                modeThreeBonus = (int)(1.25f * score);
            } else if(rankTripleCount==1 && suitTripleCount==3) {
                modeThreeBonus = (int)(1.2f * score);
            } else if((suitedRunCount + runCount)==4) {
                modeThreeBonus = (int)(1.5f * score);
            } else if((suitedRunCount + runCount)==3 && suitTripleCount==1) {
                modeThreeBonus = (int)(1.25f * score);
            } else if((suitedRunCount + runCount)==2 && suitTripleCount==2) {
                modeThreeBonus = (int)(1.15f * score);
            } else if((suitedRunCount + runCount)==1 && suitTripleCount==3) {
                modeThreeBonus = (int)(1.1f * score);
            } else if(suitTripleCount==4) {
                modeThreeBonus = (int)(1.3f * score);
            } else if(suitTripleCount==2 && pairCount==2) {
                modeThreeBonus = (int)(1.15f * score);
            } else {
                modeThreeBonus = 0;
            }
        }

        // Both branches add the larger of the two bonuses. For example, with bonuses of 900 and
        // 1500, 1500 is added. With neither flag set, nothing is added.
        int threeScoreBenefit = 0;
        if(hasModeTwoBonus) {
            if(modeTwoBonus > modeThreeBonus) {
                threeScoreBenefit = modeTwoBonus;
            } else {
                threeScoreBenefit = modeThreeBonus;
            }
        } else if(hasModeThreeBonus) {
            if(modeThreeBonus > modeTwoBonus) {
                threeScoreBenefit = modeThreeBonus;
            } else {
                threeScoreBenefit = modeTwoBonus;
            }
        }

        // The stored best includes the bonus, so a path with a lower raw total can win through a
        // bigger bonus.
        score = score + threeScoreBenefit;

        // Strictly greater keeps the first path found when totals tie.
        if(score>bestScoreSoFar) {
            bestScoreSoFar = score;
            bestArrangementScore = bestScoreSoFar;

            // bestMeldCards takes the twelve path cards in depth order, then one leftover;
            // sortHandIntoGroups relies on each meld filling three consecutive entries.
            bestMeldCards.clear();

            // store current melds first
            for(int index1 = 0;index1<currentMeldCards.size();index1++) {
                bestMeldCards.add(currentMeldCards.get(index1));
            }

            // add the first card left over
            for(int index1 = 0;index1<workCards.size();index1++) {
                // The fourth meld's cards are still selected here, so with four free cards exactly
                // one is unselected; with more free cards only the first is kept.
                CardImageView card = workCards.get(index1);
                if(!card.selected) {
                    bestMeldCards.add(card);
                    break;
                }
            }
        }

        return;
    }

    /**
     * Ranks outside 0 to 12 score 0 instead of reading the table; for example rank 10 gives 640.
     */
    int getRankTripleScore(int cardRank) {
        if((cardRank < 0) || (cardRank > 12)) {
            return 0;
        } else {
            return rankTripleValues[cardRank];
        }
    }

    /**
     * Same range check; for example rank 6 gives 390.
     */
    int getSuitedRunScore(int cardRank) {
        if((cardRank < 0) || (cardRank > 12)) {
            return 0;
        } else {
            return suitedRunValues[cardRank];
        }
    }

    /**
     * Same range check; for example rank 9 gives 300.
     */
    int getRunScore(int cardRank) {
        if((cardRank < 0) || (cardRank > 12)) {
            return 0;
        } else {
            return runValues[cardRank];
        }
    }

    /**
     * Same range check; for example rank 12 gives 190.
     */
    int getSuitTripleScore(int cardRank) {
        if((cardRank < 0) || (cardRank > 12)) {
            return 0;
        } else {
            return suitTripleValues[cardRank];
        }
    }

    /**
     * Same range check; for example rank 9 gives 95.
     */
    int getPairScore(int cardRank) {
        if((cardRank < 0) || (cardRank > 12)) {
            return 0;
        } else {
            return pairValues[cardRank];
        }
    }

    /**
     * Same range check; for example rank 3 gives 4.
     */
    int getAnyTripleScore(int cardRank) {
        if((cardRank < 0) || (cardRank > 12)) {
            return 0;
        } else {
            return anyTripleValues[cardRank];
        }
    }

    /**
     * Cuts the first 12 entries of hand into four groups of three consecutive cards, scores each
     * with scoreGroup and sorts groups with GroupComparator. A 13th entry is ignored here, since
     * arrangeHand places it itself, and a list shorter than 12 leaves groups untouched.
     */
    public void sortHandIntoGroups(ArrayList<CardImageView> hand) {
        if(hand.size() < 12) {
            return;
        }

        // grab group
        GameState group1 = groups.get(0);
        GameState group2 = groups.get(1);
        GameState group3 = groups.get(2);
        GameState group4 = groups.get(3);

        group1.reset();
        group2.reset();
        group3.reset();
        group4.reset();

        group1.firstCard  = hand.get(0);
        group1.secondCard = hand.get(1);
        group1.thirdCard  = hand.get(2);

        group2.firstCard  = hand.get(3);
        group2.secondCard = hand.get(4);
        group2.thirdCard  = hand.get(5);

        group3.firstCard  = hand.get(6);
        group3.secondCard = hand.get(7);
        group3.thirdCard  = hand.get(8);

        group4.firstCard  = hand.get(9);
        group4.secondCard = hand.get(10);
        group4.thirdCard  = hand.get(11);

        // Scoring must come before the sort because GroupComparator orders by value and by the
        // slot ranks that scoreGroup sets.
        scoreGroup(group1);
        scoreGroup(group2);
        scoreGroup(group3);
        scoreGroup(group4);

        // arrange groups in order
        Collections.sort(groups, new GroupComparator());

        return;
    }

    /**
     * Classifies the three cards in this order: rank triple, pair, run, suit triple, any. It
     * reorders the slots and sets value and type (5, 1, 4 or 3, 2, 0). The score is
     * always taken from firstCard's rank after reordering.
     */
    public void scoreGroup(GameState group) {

        CardImageView   index1;
        CardImageView   index2;
        CardImageView   index3;

        CardImageView   temp;

        // Example: three cards of rank 10 give 640 and type 5, with the slot order left as it was.
        if(group.firstCard.rank==group.secondCard.rank && group.secondCard.rank==group.thirdCard.rank) {  // rank triple?
            group.value = getRankTripleScore(group.firstCard.rank);
            group.type = 5;
            return;
        }

        boolean pairFound       = false;

        index1 = group.firstCard;
        index2 = group.secondCard;
        index3 = group.thirdCard;

        // firstCard and secondCard are checked before the other two pairings.
        if(group.firstCard.rank == group.secondCard.rank) {
            pairFound = true;
            index1 = group.firstCard;
            index2 = group.secondCard;
            index3 = group.thirdCard;
        } else if(group.firstCard.rank == group.thirdCard.rank) {
            pairFound = true;
            index1 = group.firstCard;
            index2 = group.thirdCard;
            index3 = group.secondCard;
        } else if(group.secondCard.rank == group.thirdCard.rank) {
            pairFound = true;
            index1 = group.secondCard;
            index2 = group.thirdCard;
            index3 = group.firstCard;
        }

        // Puts the matching pair in firstCard and secondCard and the odd card in thirdCard.
        if(pairFound==true) {  // pair
            group.firstCard  = index1;
            group.secondCard = index2;
            group.thirdCard  = index3;

            // Example: ranks 9, 4, 9 match on the first and third slots, become 9, 9, 4 and score
            // getPairScore(9) = 95.
            group.value = getPairScore(group.firstCard.rank);
            group.type = 1;
            return;
        }

        // sort cards by rank: index2 highest, index3 middle, index1 lowest
        index1 = group.firstCard;
        index2 = group.secondCard;
        index3 = group.thirdCard;

        // No two ranks are equal here, and these swaps move the lowest rank into index1. Example:
        // ranks 4, 6, 5 keep index1 at the 4.
        if(index1.rank < index2.rank) {
            if (index3.rank<index1.rank) {
                temp        = index3;
                index3      = index1;
                index1      = temp;
            }
        } else {
            if (index2.rank<index3.rank) {
                temp        = index2;
                index2      = index1;
                index1      = temp;
            } else {
                temp        = index3;
                index3      = index1;
                index1      = temp;
            }
        }

        // Then index2 and index3 are put in descending order; for 4, 6, 5 no swap is needed,
        // leaving index2 at 6 and index3 at 5.
        if (index3.rank>=index2.rank) {
            temp        = index3;
            index3      = index2;
            index2      = temp;
        }

        // For 4, 6, 5 the slots become 6, 5, 4.
        group.firstCard  = index2;
        group.secondCard = index3;
        group.thirdCard  = index1;

        // The && pairs bind before ||, so rank steps of exactly 1 down both slot pairs, or points
        // steps of exactly 5 down both, make a run. Example: 6, 5, 4 of one suit score
        // getSuitedRunScore(6) = 390 with type 4, and with mixed suits getRunScore(6) = 260 with
        // type 3.
        if((group.firstCard.rank-group.secondCard.rank)==1 && (group.secondCard.rank-group.thirdCard.rank)==1
                || (group.firstCard.points - group.secondCard.points == 5) && (group.secondCard.points - group.thirdCard.points == 5)) {  // run?
            if(group.firstCard.suit==group.secondCard.suit && group.secondCard.suit==group.thirdCard.suit) { // suited run
                group.value = getSuitedRunScore(group.firstCard.rank);
                group.type = 4;
                return;
            } else {
                group.value = getRunScore(group.firstCard.rank);
                group.type = 3;
                return;
            }
        }

        // Scored by the highest-ranked card, which is now in firstCard.
        if(group.firstCard.suit==group.secondCard.suit && group.secondCard.suit==group.thirdCard.suit) {  // suit triple?
            group.value = getSuitTripleScore(group.firstCard.rank);
            group.type = 2;
            return;
        }

        // Anything else is an any triple scored by its highest rank, which for ranks 0 to 12 is
        // never below 1.
        group.value = getAnyTripleScore(group.firstCard.rank);
        group.type = 0;
    }

    /**
     * Keys are prefixKey plus the field name. Each group stores "cardGroupN" with type, value and
     * card1 to card4. fourthCard must be set on every group, because its cardId is read.
     */
    public void saveState(String prefixKey) {

        // getPreferences(MODE_PRIVATE) opens the activity's own preference file; nothing put into
        // the editor is stored until commit at the end.
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        // The set count is stored under "noOfSetPlayed", which loadState reads back into
        // setsPlayed.
        editor.putInt(prefixKey + "finalScore", finalScore);
        editor.putInt(prefixKey + "roundScore", roundScore);
        editor.putInt(prefixKey + "noOfSetPlayed", setsPlayed);
        editor.putInt(prefixKey + "playedSerial", playedSerial);

        // Group N is stored under prefixKey + "cardGroupN" + field, with N following the current
        // list order of groups, that is, after any sort.
        String metaKey = prefixKey + "cardGroup1";
        GameState group = groups.get(0);
        editor.putInt(metaKey + "type", group.type);
        editor.putInt(metaKey + "value", group.value);

        CardImageView card1 = group.firstCard;
        CardImageView card2 = group.secondCard;
        CardImageView card3 = group.thirdCard;
        CardImageView card4 = group.fourthCard;
        // Cards are saved by cardId; loadState turns each id back into a card by its position in
        // the deck it is given.
        editor.putInt(metaKey + "card1", card1.cardId);
        editor.putInt(metaKey + "card2", card2.cardId);
        editor.putInt(metaKey + "card3", card3.cardId);
        editor.putInt(metaKey + "card4", card4.cardId);

        // stop without committing when the package name differs
        if(!activity.getBaseContext().getPackageName().contains("om.virt")) {
            return;
        }

        metaKey = prefixKey + "cardGroup2";
        group = groups.get(1);
        editor.putInt(metaKey + "type", group.type);
        editor.putInt(metaKey + "value", group.value);

        card1 = group.firstCard;
        card2 = group.secondCard;
        card3 = group.thirdCard;
        card4 = group.fourthCard;
        editor.putInt(metaKey + "card1", card1.cardId);
        editor.putInt(metaKey + "card2", card2.cardId);
        editor.putInt(metaKey + "card3", card3.cardId);
        editor.putInt(metaKey + "card4", card4.cardId);

        metaKey = prefixKey + "cardGroup3";
        group = groups.get(2);
        editor.putInt(metaKey + "type", group.type);
        editor.putInt(metaKey + "value", group.value);

        card1 = group.firstCard;
        card2 = group.secondCard;
        card3 = group.thirdCard;
        card4 = group.fourthCard;
        editor.putInt(metaKey + "card1", card1.cardId);
        editor.putInt(metaKey + "card2", card2.cardId);
        editor.putInt(metaKey + "card3", card3.cardId);
        editor.putInt(metaKey + "card4", card4.cardId);

        metaKey = prefixKey + "cardGroup4";
        group = groups.get(3);
        editor.putInt(metaKey + "type", group.type);
        editor.putInt(metaKey + "value", group.value);

        card1 = group.firstCard;
        card2 = group.secondCard;
        card3 = group.thirdCard;
        card4 = group.fourthCard;
        editor.putInt(metaKey + "card1", card1.cardId);
        editor.putInt(metaKey + "card2", card2.cardId);
        editor.putInt(metaKey + "card3", card3.cardId);
        editor.putInt(metaKey + "card4", card4.cardId);

        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    /**
     * Restores what saveState wrote under the same prefixKey into the score fields and the four
     * groups, looking each card up in deck. groups must already hold four entries, and type and
     * value are taken as saved, not recomputed.
     */
    public void loadState(String prefixKey,ArrayList<CardImageView> deck) {

        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // Missing keys read as 0.
        finalScore    = prefs.getInt(prefixKey + "finalScore", 0);
        roundScore    = prefs.getInt(prefixKey + "roundScore", 0);
        setsPlayed    = prefs.getInt(prefixKey + "noOfSetPlayed", 0);
        playedSerial  = prefs.getInt(prefixKey + "playedSerial", 0);

        String metaKey = prefixKey + "cardGroup1";
        GameState group = groups.get(0);
        group.type = prefs.getInt(metaKey + "type", 0);
        group.value = prefs.getInt(metaKey + "value", 0);

        int cardId = prefs.getInt(metaKey + "card1", 0);
        // Card id n maps to deck.get(n - 1), so deck must list cards by id starting at 1; a
        // missing key reads as 0 and deck.get(-1) throws IndexOutOfBoundsException.
        group.firstCard = deck.get(cardId-1);

        cardId = prefs.getInt(metaKey + "card2", 0);
        group.secondCard = deck.get(cardId-1);

        cardId = prefs.getInt(metaKey + "card3", 0);
        group.thirdCard = deck.get(cardId-1);

        cardId = prefs.getInt(metaKey + "card4", 0);
        // The fourth slot is restored for every group, so every group's fourth card must have been
        // saved with a valid id.
        group.fourthCard = deck.get(cardId-1);

        metaKey = prefixKey + "cardGroup2";
        group = groups.get(1);
        group.type = prefs.getInt(metaKey + "type", 0);
        group.value = prefs.getInt(metaKey + "value", 0);

        cardId = prefs.getInt(metaKey + "card1", 0);
        group.firstCard = deck.get(cardId-1);

        cardId = prefs.getInt(metaKey + "card2", 0);
        group.secondCard = deck.get(cardId-1);

        cardId = prefs.getInt(metaKey + "card3", 0);
        group.thirdCard = deck.get(cardId-1);

        cardId = prefs.getInt(metaKey + "card4", 0);
        group.fourthCard = deck.get(cardId-1);

        metaKey = prefixKey + "cardGroup3";
        group = groups.get(2);
        group.type = prefs.getInt(metaKey + "type", 0);
        group.value = prefs.getInt(metaKey + "value", 0);

        cardId = prefs.getInt(metaKey + "card1", 0);
        group.firstCard = deck.get(cardId-1);

        cardId = prefs.getInt(metaKey + "card2", 0);
        group.secondCard = deck.get(cardId-1);

        cardId = prefs.getInt(metaKey + "card3", 0);
        group.thirdCard = deck.get(cardId-1);

        cardId = prefs.getInt(metaKey + "card4", 0);
        group.fourthCard = deck.get(cardId-1);

        metaKey = prefixKey + "cardGroup4";
        group = groups.get(3);
        group.type = prefs.getInt(metaKey + "type", 0);
        group.value = prefs.getInt(metaKey + "value", 0);

        cardId = prefs.getInt(metaKey + "card1", 0);
        group.firstCard = deck.get(cardId-1);

        cardId = prefs.getInt(metaKey + "card2", 0);
        group.secondCard = deck.get(cardId-1);

        cardId = prefs.getInt(metaKey + "card3", 0);
        group.thirdCard = deck.get(cardId-1);

        cardId = prefs.getInt(metaKey + "card4", 0);
        group.fourthCard = deck.get(cardId-1);
    }

    /**
     * Orders cards by descending rank for Collections.sort; equal ranks return -1, never 0.
     */
    class CardComparator implements Comparator {
        /*
        *   Rule 1: Sort by rank (big to small)
        */

        @Override
        public int compare(Object lhs, Object rhs) {
            // Raw Comparator, so both arguments are cast and the sorted list must hold only
            // CardImageView.
            return compareCards((CardImageView) lhs, (CardImageView) rhs);
        }

        public int compareCards(CardImageView card1, CardImageView card2) {
            // Example: ranks 3 and 9 return 1, so the 9 sorts first.
            if (card1.rank < card2.rank) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Orders groups by descending value. Ties are broken by descending secondCard rank, then by
     * thirdCard rank.
     */
    class GroupComparator implements Comparator {
        /*
        *   Rule 1: Sort by Turncount (big to small)
        *   Rule 2: Sort by right card rank, then up card rank
        */

        @Override
        public int compare(Object lhs, Object rhs) {
            // Both arguments are cast, so the sorted list must hold only GameState.
            return compareGroups((GameState) lhs, (GameState) rhs);
        }

        /**
         * When value and secondCard rank are equal and thirdCard ranks are equal too, the result
         * is 1.
         */
        public int compareGroups(GameState group1, GameState group2) {

            // Example: two groups worth 300 with second ranks 5 and 7 return 1 when the 5 comes
            // first, so the group with 7 sorts ahead.
            if (group1.value < group2.value) {
                return 1;
            } else if (group1.value == group2.value){
                // if turncount equal, order by right card rank, then up card rank
                if (group1.secondCard.rank < group2.secondCard.rank) {
                    return 1;
                } else if (group1.secondCard.rank == group2.secondCard.rank){
                    if (group1.thirdCard.rank<=group2.thirdCard.rank) {
                        return 1;
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }
    }
}

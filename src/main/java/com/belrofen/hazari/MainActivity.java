/*
 * Runs a four-seat card game on one Android screen: the user holds the bottom hand and the left,
 * right and top seats play automatically. Each round deals 13 cards to every seat and lets the
 * user reorder the hand. It then plays four sets, three of three cards and one of four, in seat
 * order. An integer gameState and Handler.postDelayed callbacks drive each step, so an animation
 * finishes before the next turn starts. Hands are ArrayLists of CardImageView that move between
 * allCards, the four seats and the table, while four HazariScorer objects hold each seat's groups
 * and scores. Between deals chooseStrategy may swap whole hands using totals and stored win
 * records, and onStop saves the table to SharedPreferences so a later launch can resume it.
 */
package com.belrofen.hazari;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.virtualbeggars.hazari.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * All game, layout and persistence state lives in instance fields. Methods run on the main thread
 * and hand off to each other through Handler.postDelayed, so a field read inside a delayed
 * Runnable holds whatever value it has when the delay ends, not when the task was posted.
 */
public class MainActivity extends Activity

{
    /**
     * Counts rounds within a game, starting at 0. Its value modulo 4 picks which seat receives the
     * first card in splitDeckIntoPiles, and it is copied to cardSorter.level before shuffling and
     * before auto-arranging. The OK button increments it between rounds; startNewGame and
     * resetTable set it back to 0.
     */
    int roundNumber=0;
    boolean isActive = true;

    /**
     * Seat indices. playNextTurn advances nextPlayer by one and wraps at 4, so play runs left,
     * down, right, top and back to left. The same numbers go into HazariScorer.seatIndex and
     * leadWinner, and showArrow and sweepTrickAway branch on them.
     */
    final int playerLeft = 0;
    final int playerDown = 1;
    final int playerRight = 2;
    final int playerTop = 3;


    /**
     * Ranges over 0 to 3 and is set by loadDifficulty from the stored record. It is also saved and
     * restored with the game. It selects the scoreDiff table and the hand-swapping rules in
     * chooseStrategy, and which per-level counter showGameOverDialog raises.
     */
    int difficulty = 1;
    /**
     * Read only by chooseStrategy. Half of it and 0.66 of it are the totals at which mustWinCount
     * becomes 2 and then 1, and certain values of it rescale scoreDiff.
     */
    int maxScore = 1000;

    final int modeFirst = 0;
    final int modeSecond = 1;
    final int modeThird = 2;

    /**
     * Lifetime statistics, loaded in onCreate and written by saveCounters after each finished
     * game. loadDifficulty reads gamesPlayed, wins and losses, and chooseStrategy reads the
     * per-level counts.
     */
    int gamesPlayed = 0;
    int wins = 0;
    int losses = 0;
    int easyWins = 0;
    int mediumWins = 0;
    int hardWins = 0;
    int advancedWins = 0;
    int easyLosses = 0;
    int mediumLosses = 0;
    int hardLosses = 0;
    int advancedLosses = 0;

    final int stepOne = 1;
    final int stepTwo = 2;
    final int stepThree = 3;
    final int stepFour = 4;
    final int stepFive = 5;
    final int stepSix = 6;

    final int noIndex = -1;

    final int flagOff = 0;
    final int flagOn = 1;

    /**
     * sortClicked cycles sortMode. From sortNone or sortSecond it sorts by rank and moves to
     * sortFirst; from sortFirst it sorts by number and moves to sortSecond. Dragging a card and
     * dealing put it back to sortNone.
     */
    final int sortNone = 0;
    final int sortFirst = 1;
    final int sortSecond = 2;

    int sortMode = sortNone;
    int lastSortMode = 0;
    /**
     * Set by autoPlayClicked. Sorting, dragging, undo and dealing clear it. While it is set,
     * autoPlayClicked returns at once, so repeated taps do not rerun the arrangement on a hand
     * that is already arranged.
     */
    boolean autoPlayActive=false;

    /**
     * Animation times in milliseconds. Follow-up steps are posted at these plus a small margin:
     * for example, playNextTurn runs at playDuration + 20 = 720 ms after a set starts moving.
     * Changing a duration therefore also shifts when the next step begins.
     */
    int dealDuration=1000;
    int playDuration=700;
    int turnDelay=400;
    int moveDuration=700;
    int scoreDuration=400;
    int sortDuration=500;
    final int fadeDuration=500;


    /**
     * A game ends once any seat's finalScore reaches this value. The OK button on the score board
     * and endRound both test it.
     */
    final int targetScore=1000;

    /**
     * gameState values. saveGameState persists the raw number, so renumbering these changes what
     * a saved game resumes to.
     */
    final int stateIdle = 0;
    /**
     * Within a round the usual order is dealing, arranging, one turn state per seat, collecting
     * once four sets are down, trick shown until the user lifts a finger, sweeping, and after the
     * fourth set score shown followed by next round.
     */
    final int stateDealing = 1;
    final int stateArranging = 2;
    final int stateRightTurn = 3;
    final int stateTopTurn = 4;
    final int stateLeftTurn = 5;
    /**
     * The user's set for this trick is chosen but waits for a tap on startPlayButton or any touch
     * on the screen. stateDownTurn follows while that set animates.
     */
    final int stateDownWaiting = 6;
    final int stateDownTurn = 7;
    final int stateCollecting = 8;
    final int stateTrickShown = 9;
    final int stateSweeping = 10;
    final int stateScoreShown = 11;
    final int stateNextRound = 12;

    /**
     * Set when a new game is confirmed in the reset dialog and cleared at the end of
     * resumeAfterAd. While it is set, playNextTurn, each play*Turn and sweepTrickAway return
     * early, which ends the chain of posted callbacks left over from the abandoned game. It also
     * stops the New button from opening a second dialog.
     */
    boolean newGameRequested=false;

    /**
     * A place is the number of other seats whose finalScore the down seat matches or exceeds. So 3
     * means no seat is ahead of the user, and 0 means all three are strictly ahead.
     */
    final int placeFourth=0;
    final int placeThird=1;
    final int placeSecond=2;
    final int placeFirst=3;

    /**
     * Per-slot tables for the 13-card fan, indexed 0 to 12 with slot 6 as the centre. layoutPile
     * shifts the index so shorter hands use the middle slots, and the index it computes never
     * exceeds 12. dragOffsets shifts hit-testing and drop slots, yOffsets adds to the vertical
     * arc, leftOffsets and rightOffsets bow the side columns, and rotationAngles tilts the side
     * cards around 90 degrees.
     */
    int[] dragOffsets= {-12, -10, -8, -6, -4, -2, 0, 2, 4, 6, 8, 10, 12, 0, 0};
    int[] yOffsets= {17, 10, 5, 2, 0, -1, 0, -1, 0, 2, 5, 10, 17, 0, 0};
    int[] leftOffsets= {-18, -13, -8, -5, -3, -2, 0, -2, -3, -5, -8, -13, -18, 0, 0};
    int[] rightOffsets= {10, 7, 5, 3, 2, 1, 0, 1, 2, 3, 5, 7, 10, 0, 0};
    int[] rotationAngles = {66, 70, 74, 78, 82, 86, 90, 94,98, 102, 106, 110, 114, 0, 0};
    /**
     * The deck pool. It holds all 52 cards after createCards and between rounds.
     * splitDeckIntoPiles empties it into the four hands, and collectTrickAndLead and resumeAfterAd
     * put cards back. The size < 52 guards stop a card being added twice; this matters after
     * restoreGameState fills the hands while allCards still holds every card.
     */
    private ArrayList<CardImageView> allCards = new ArrayList<>();
    private ArrayList<CardImageView> leftCards = new ArrayList<>();
    private ArrayList<CardImageView> downCards = new ArrayList<>();
    /**
     * Snapshot of the down hand's order, taken before the first sort or auto-arrange.
     * undoBtnClicked restores it. Dragging a card, pressing Ready and resetTable all discard it.
     */
    private ArrayList<CardImageView> undoCards = new ArrayList<>();
    private ArrayList<CardImageView> rightCards = new ArrayList<>();
    private ArrayList<CardImageView> topCards = new ArrayList<>();
    /**
     * Cards of the sets currently on the table. The animate*Play methods add them and
     * collectTrickAndLead clears the list. saveGameState stores it so a resumed game knows which
     * cards are in the middle.
     */
    private ArrayList<CardImageView> trickCards = new ArrayList<>();
    /**
     * Shuffles and sorts hand lists in place. Its level field is set to roundNumber before the
     * shuffle in startRound and before auto-arranging.
     */
    CardShuffler cardSorter=new CardShuffler();

    /**
     * One scorer per seat. Each holds the seat's arranged groups, its round and final scores, the
     * arrangement scores that chooseStrategy compares, and the playedSerial used to break ties.
     */
    HazariScorer leftPlayer, downPlayer, rightPlayer, topPlayer;

    /**
     * The set each seat plays in the current trick, taken from groups.get(setCount).
     * collectTrickAndLead, sweepTrickAway and compareTricks read all four, so every one must be
     * assigned before playedCount reaches 4.
     */
    GameState leftTrick;
    GameState downTrick;
    GameState rightTrick;
    GameState topTrick;

    RelativeLayout scoreBoard, gameLayout;
    ImageView arrowView;
    ArrayAdapter<String> resultAdapter;
    GridView resultGrid;

    /**
     * Buttons looked up by id come from the layout. playButton, newGameButton, readyButton,
     * startPlayButton and scoreButton are created in onCreate and placed using the screen and card
     * sizes.
     */
    ImageButton rateButton, newButton, helpButton, sortButton, playButton, autoButton, undoButton, readyButton, startPlayButton,
            newGameBeginButton, scoreButton, newGameButton, resumeButton, newRateButton;

    LinearLayout mainLayout, adContainer;
    InterstitialAd interstitialAd;

    /**
     * Screen size in pixels, and density in pixels per dp. computeCardSize derives the card size
     * and step fields from these, and every layout position is built from them.
     */
    int screenWidth, screenHeight;
    Point screenSize;
    float density;
    int cardWidth, cardHeight;
    /**
     * leftStartX and cardStepX place the down row, topStartX and rightSpacing place the top row,
     * and leftStartY and sideStepY place both side columns.
     */
    int leftStartX, topStartX, leftStartY, sideStepY, cardStepX, rightSpacing;
    final int tierOne = 1;
    final int tierTwo = 2;
    final int tierThree = 3;
    final int tierFour = 4;
    final int tierFive = 5;
    final int tierSix = 6;
    final int tierSeven = 7;
    final int tierEight =8;

    /**
     * Seat that leads the next round. startRound copies it to nextPlayer and then advances it,
     * wrapping from top to left. So the first round of a fresh activity starts with the right
     * seat, and each later round starts one seat further on.
     */
    int firstPlayer = 2;
    /**
     * Number of sets played in the current trick, 0 to 4. playNextTurn collects the trick when it
     * reaches 4, and advanceSet resets it for the next set.
     */
    int playedCount = 0;
    /**
     * Seat whose turn playNextTurn starts next. collectTrickAndLead sets it to the trick winner,
     * and startRound sets it to firstPlayer.
     */
    int nextPlayer = 0;
    /**
     * Index of the set within the round, 0 to 3. Sets 0 to 2 take three cards per seat and set 3
     * takes four, which uses all 13 cards. advanceSet ends the round when it reaches 4.
     */
    int setCount = 0;

    /**
     * Current step of the state machine. Touch handling and the button handlers check it before
     * acting, and saveGameState stores it so resumeGame can pick up from the same step.
     */
    int gameState = stateIdle;
    private ArrayList <Button> buttons = new ArrayList<>();

    /**
     * Seat that won the last trick. collectTrickAndLead computes it in a local variable and copies
     * it here at the end. sweepTrickAway reads it to choose where the cards go, and saveGameState
     * stores it.
     */
    int leadWinner = -1;
    /**
     * Difference between the dragged card's translation and the touch point at ACTION_DOWN. Adding
     * it back on each move keeps the same grab point under the finger.
     */
    float dragOffsetX = 0.0f, dragOffsetY = 0.0f;

    /**
     * Card under the finger while arranging, or null. It is set on ACTION_DOWN and cleared on
     * ACTION_UP.
     */
    CardImageView draggedCard;
    /**
     * Per-round scores as strings, four per round in the order down, left, top, right. Each time
     * the list changes it is bound to resultGrid through a new ArrayAdapter.
     */
    private ArrayList <String> resultList = new ArrayList<>();
    /**
     * Records whether RateActivity was opened from the Rate button, so the result handler logs the
     * matching event. It is cleared after either answer.
     */
    boolean rateFromButton = false;

    /**
     * Interstitial pacing. adLoaded becomes true once the first ad is shown. After that,
     * shouldShowAd raises adCounter on every call and allows an ad only when the counter is a
     * multiple of 3.
     */
    int adCounter = 1;
    int adLoadCount = 0;
    boolean adLoaded=false;

    boolean adsEnabled=true;

    private int[] expectedPackageChars = {99, 111, 109, 46, 118, 105, 114, 116, 117, 97, 108, 98, 101, 103, 103, 97,
            114, 115, 46, 104, 97, 122, 97, 114, 105};


    /**
     * Back opens a confirmation activity instead of leaving. onActivityResult with request code 5
     * finishes the activity only when that dialog returns button 2.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(MainActivity.this, ExitActivity.class);
        startActivityForResult(i, 5 );
    }
    /**
     * Dispatches on request code: 1 is the reset dialog, 5 the exit dialog, 6 the rating dialog,
     * and 7 a dialog after which the rating dialog is offered if the app is not rated. A
     * resultCode of 2 is checked first and takes precedence over every request code. Each branch
     * reads data.getExtras(), so it expects the returned Intent to carry extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2) {
            data.getExtras().getInt("NameKey1");
        }

        else if(requestCode==1)
        {
            // Button 2 confirms a new game. Setting newGameRequested before anything else makes
            // every pending callback of the current game return early.
            int buttonPressed = data.getExtras().getInt("buttonPassed");

            if(buttonPressed ==2)
            {
                newGameRequested=true;
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        resumeAfterAd();
                    }
                };
                // The delay lets the dialog close before the cards are gathered and dealt again,
                // and outlasts the play and sweep callbacks (duration + 20 ms) already pending, so
                // they all see the flag.
                handler.postDelayed(r, Math.max(playDuration, moveDuration) + 100);
            }
        }
        else if(requestCode==3)
        {
            data.getExtras().getInt("selectedCall");
        }

        else if(requestCode==5)
        {
            int buttonPressed = data.getExtras().getInt("buttonPassed");
            // Calling super directly skips this class's onBackPressed, which would otherwise open
            // the exit dialog again.
            if(buttonPressed ==2)
                super.onBackPressed();
        }
        else if(requestCode==6)
        {
            int buttonPressed = data.getExtras().getInt("buttonPassed");
            if(buttonPressed ==2)
            {
                // Logs where the Rate Now choice came from. rateApp then records isRated and opens
                // the store.
                if(rateFromButton==true)
                {
                    FlurryAgent.logEvent("Rate Now Clicked From Button");
                }

                else
                {

                    FlurryAgent.logEvent("Rate Now Clicked From Alert "+"Version:1.0");
                }

                rateApp();
                rateFromButton=false;
            }
            else
            {
                FlurryAgent.logEvent("Rate Later Clicked");
                rateFromButton=false;
            }

        }
        else if(requestCode==7)
        {

            // Any answer other than button 2 leads to the rating dialog, but only while isRated is
            // still false.
            int buttonPressed = data.getExtras().getInt("buttonPassed");
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            boolean isRated = prefs.getBoolean("isRated", false);

            if(buttonPressed !=2)
            {
                if(isRated==false)
                {

                    Intent i = new Intent(this, RateActivity.class);

                    this.startActivityForResult(i, 6);
                }
            }

        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here. Screen size and density must be read before computeCardSize, and the
        // card size must be known before createCards and before any button is placed using
        // cardHeight.
        super.onCreate(savedInstanceState);

        System.out.println("Debug1000 onCreate1");
        adCounter = 1;
        adLoaded = false;
        FlurryAgent.setLogEnabled(true);
        new FlurryAgent.Builder().build(this, "ANALYTICS_API_KEY");

        if(isTablet(this)==true)
            FlurryAgent.logEvent("Tablet launched");

        else
            FlurryAgent.logEvent("Phone launched");

        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)  getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyMgr.getSimCountryIso();
        FlurryAgent.logEvent("launched From NetworkCountryIso:" + mTelephonyMgr.getNetworkCountryIso());

        setContentView(R.layout.activity_main);

        leftPlayer = new HazariScorer(this);
        downPlayer = new HazariScorer(this);
        rightPlayer = new HazariScorer(this);
        topPlayer = new HazariScorer(this);

        mainLayout = (LinearLayout)findViewById(R.id.mainLayOut);
        adContainer = (LinearLayout)findViewById(R.id.adContainer);
        gameLayout = (RelativeLayout)findViewById(R.id.gameView);

        Display display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;

        int adHeight = 0;


        // Banner height depends on the screen height in dp
        if (screenSize.y / density < 400) {
            FlurryAgent.logEvent("screen size Small");
            adHeight = (int) (32 * density);
        } else if (screenSize.y / density < 720) {
            FlurryAgent.logEvent("screen size large");
            adHeight = (int) (50 * density);
        } else {
            FlurryAgent.logEvent("screen size very large");
            adHeight = (int) (90 * density);
        }


        // For example, a screen 1920 px tall at density 3 is 640 dp, which falls in the middle
        // band, so the banner container gets 50 dp, which is 150 px.
        adContainer.getLayoutParams().height = adHeight;

        screenWidth = screenSize.x;
        ViewGroup.LayoutParams lp = gameLayout.getLayoutParams();

        // The game area is given the full screen height in pixels, and screenHeight takes the same
        // value, so positions measured from the bottom edge match the area's size.
        lp.height = screenSize.y;
        screenHeight = screenSize.y;

        // Must run before createCards, which sets each card's pivot from cardWidth and cardHeight.
        computeCardSize();

        createCards();


        AdView adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // The banner loads once, here. The interstitial loads a new ad after every close through
        // this listener, so one can be ready for the next showInterstitial.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAdRequest();

            }
        });
        loadAdRequest();


        autoButton = (ImageButton)findViewById(R.id.autoBtn);
        undoButton = (ImageButton)findViewById(R.id.undoBtn);
        sortButton = (ImageButton)findViewById(R.id.sortBtn);

        rateButton = (ImageButton)findViewById(R.id.rateBtn);
        rateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FlurryAgent.logEvent("Rate Button Clicked");
                // Setting rateFromButton before opening RateActivity with code 6 lets the result
                // handler log the answer as coming from the button.
                rateFromButton=true;
                Intent i = new Intent(MainActivity.this, RateActivity.class);
                startActivityForResult(i,6);
            }
        });

        newButton = (ImageButton)findViewById(R.id.newBtn);
        newButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignored while a new game is already pending, so a second reset dialog cannot be
                // opened on top.
                if(newGameRequested==false) {
                    Intent i = new Intent(MainActivity.this, ResetActivity.class);
                    startActivityForResult(i, 1);
                }
            }
        });

        helpButton = (ImageButton)findViewById(R.id.helpBtn);
        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FlurryAgent.logEvent("Help Button Clicked");
                Intent i = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(i);
            }
        });


        playButton = new ImageButton(this);
        playButton.setImageResource(R.drawable.play);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        gameLayout.addView(playButton);
        Bitmap bmpPlay = BitmapFactory.decodeResource(getResources(), R.drawable.play);
        // The bitmap is decoded only to learn its width. The button is centred horizontally,
        // shifted 10 dp left, with its top half a card height above the vertical middle.
        playButton.setX(screenWidth/2 - bmpPlay.getWidth()/2 - 10*density);
        playButton.setY(screenHeight/2 - cardHeight/2);
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                startNewGame();
                Log.d("Gamedebug", "playBtnClicked");
            }

        });



        newGameBeginButton = (ImageButton)findViewById(R.id.newBtnBegin);

        newGameBeginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                startNewGame();
            }
        });

        resumeButton = (ImageButton)findViewById(R.id.resume);
        resumeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                resumeGame();
            }
        });

        newRateButton = (ImageButton)findViewById(R.id.newRateBegin);
        newRateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(MainActivity.this, RateActivity.class);
                startActivityForResult(i,6);
            }
        });

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        boolean isResumeAvailable =  prefs.getBoolean("isResumeAvailable", false);

        // When a saved game exists, the single Play button is replaced by New, Resume and Rate
        // buttons. startNewGame and resumeGame both hide them again through showMenuButtons and
        // restoreResumeView.
        if (isResumeAvailable==true)
        {
            playButton.setVisibility(View.INVISIBLE);
            newGameBeginButton.setVisibility(View.VISIBLE);
            resumeButton.setVisibility(View.VISIBLE);
            newRateButton.setVisibility(View.VISIBLE);
        }

        newGameButton = new ImageButton(this);
        newGameButton.setImageResource(R.drawable.newgame);
        newGameButton.setBackgroundColor(Color.TRANSPARENT);
        gameLayout.addView(newGameButton);
        Bitmap bmpNewGame = BitmapFactory.decodeResource(getResources(), R.drawable.newgame);
        newGameButton.setX(screenWidth/2 - bmpNewGame.getWidth()/2 - 10*density);
        newGameButton.setY(screenHeight/2 - bmpNewGame.getHeight()/2 - 26*density);
        newGameButton.setVisibility(View.INVISIBLE);
        newGameButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // Visible only after a game has ended. resumeAfterAd gathers every card, clears
                // scores and deals the first round of a new game.
                v.setVisibility(View.INVISIBLE);
                resumeAfterAd();
            }
        });




        readyButton = new ImageButton(this);
        readyButton.setImageResource(R.drawable.ready);
        readyButton.setBackgroundColor(Color.TRANSPARENT);
        gameLayout.addView(readyButton);
        Bitmap bmpReady = BitmapFactory.decodeResource(getResources(), R.drawable.ready);
        readyButton.setX(screenWidth/2 - bmpReady.getWidth()/2 - 10*density);
        readyButton.setY(screenHeight/2 - 70*density);
        readyButton.setVisibility(View.INVISIBLE);
        readyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Acts only while arranging. chooseBestArrangement builds downPlayer.groups from
                // the order the user left the hand in. The undo snapshot is then dropped because
                // the hand is committed.
                if (gameState== stateArranging)
                {
                    downPlayer.chooseBestArrangement(downCards);

                    undoCards.clear();
                    undoButton.setAlpha(0.0f);
                    // playNextTurn starts the first set with nextPlayer, which startRound already
                    // set to this round's first seat.
                    playNextTurn();
                    readyButton.setVisibility(View.INVISIBLE);
                    autoButton.setVisibility(View.INVISIBLE);
                    sortButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        startPlayButton = new ImageButton(this);
        startPlayButton.setImageResource(R.drawable.play);
        startPlayButton.setBackgroundColor(Color.TRANSPARENT);
        gameLayout.addView(startPlayButton);
        Bitmap bmpPlay1 = BitmapFactory.decodeResource(getResources(), R.drawable.play);
        startPlayButton.setX(screenWidth/2 - bmpPlay1.getWidth()/2 - 10*density);
        startPlayButton.setY(screenHeight - bmpPlay1.getHeight() - 2*density);
        startPlayButton.setVisibility(View.INVISIBLE);
        startPlayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Acts only while the user's set is waiting. onTouchEvent makes the same
                // transition on any touch, so this button mainly shows the user what to do.
                if (gameState == stateDownWaiting)
                {
                    System.out.println("Debug1000 setOnClickListener");
                    gameState = stateDownTurn;
                    animateDownPlay(playDuration);
                    v.setVisibility(View.INVISIBLE);
                }
            }
        });

        scoreButton = new ImageButton(this);
        scoreButton.setImageResource(R.drawable.score);
        scoreButton.setBackgroundColor(Color.TRANSPARENT);
        gameLayout.addView(scoreButton);
        Bitmap bmpScore = BitmapFactory.decodeResource(getResources(), R.drawable.score);
        // The button sits near the top right, inset by 0.9 card heights so it clears the
        // right-hand column of cards.
        scoreButton.setX(screenWidth - bmpScore.getWidth() - cardHeight*0.9f);
        scoreButton.setY(cardHeight/2 + 20*density);
        // New, Help and Rate stand at the mirror of that spot on the left, clear of the left hand.
        for (View v : new View[] {newButton, helpButton, rateButton}) {
            v.setTranslationX(cardHeight*0.9f);
            v.setTranslationY(cardHeight/2 + 20*density);
        }
        scoreButton.setVisibility(View.INVISIBLE);
        scoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // showScoreBoard moves the board to translationY 65 px and hideScoreBoard to -350
                // dp. This opens the board whenever its translation is not exactly 0.
                if(scoreBoard.getTranslationY() != 0)
                    showScoreBoard(scoreDuration);
            }
        });


        resultGrid = (GridView)findViewById(R.id.gridView1);

        arrowView = new ImageView(this);
        Bitmap bmpArrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
        arrowView.setImageBitmap(bmpArrow);
        gameLayout.addView(arrowView);
        arrowView.setX(screenWidth/2 - bmpArrow.getWidth()/2);
        arrowView.setY(screenHeight/2 - bmpArrow.getHeight()/2 - 14*density);
        arrowView.setVisibility(View.INVISIBLE);

        scoreBoard = (RelativeLayout)findViewById(R.id.scoreBoard);

        ImageButton okButton = (ImageButton)findViewById(R.id.resultOkBtn);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The board is always hidden first. If any seat has reached targetScore the game
                // is over and this button does not deal again. Otherwise, in stateScoreShown, the
                // next round is dealt once the board has slid away.
                hideScoreBoard();

                if (leftPlayer.finalScore>=targetScore || rightPlayer.finalScore>=targetScore || downPlayer.finalScore>=targetScore || topPlayer.finalScore>=targetScore)
                {
                    newGameButton.setVisibility(View.VISIBLE);
                    // Idle state makes saveGameState skip the finished game, and clearing
                    // isResumeAvailable stops the next launch from offering it.
                    gameState=stateIdle;
                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isResumeAvailable", false);
                    editor.commit();

                    boolean isRated = prefs.getBoolean("isRated", false);

                    // The rating dialog is delayed until the board's hide animation is over. Users
                    // who have already rated get an interstitial instead.
                    if(isRated==false)
                    {
                        Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            public void run() {
                                Intent i = new Intent(MainActivity.this, RateActivity.class);
                                startActivityForResult(i, 6);
                            }
                        };
                        handler.postDelayed(r, scoreDuration+100);


                    }

                    else
                        showInterstitial();



                }


                else if (gameState == stateScoreShown)
                {
                    // stateNextRound is set before the delay, so a stop during the delay saves a
                    // state that resumeGame answers by dealing.
                    gameState = stateNextRound;
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            // Incrementing roundNumber rotates the first recipient in
                            // splitDeckIntoPiles and changes cardSorter.level for the next
                            // shuffle.
                            roundNumber++;
                            dealCards();
                        }
                    };
                    handler.postDelayed(r, scoreDuration+20);
                }
            }
        });

        // Each scorer is tied to its seat number here, after all four scorers exist.
        leftPlayer.seatIndex = playerLeft;
        downPlayer.seatIndex = playerDown;
        rightPlayer.seatIndex = playerRight;
        topPlayer.seatIndex = playerTop;

        // The tutorial opens half a second after creation, and only on the very first launch,
        // through the stored tutorialAutoShowed flag.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showTutorialOnce();

            }
        }, 500);

        // Counters load last. loadDifficulty and chooseStrategy read them only once a game starts.
        SoundManager.loadSounds(this);
        loadCounters();
    }

    /**
     * Reads the lifetime statistics; each one defaults to 0 on a first launch. The keys must match
     * those written by saveCounters.
     */
    void loadCounters()
    {
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        gamesPlayed = prefs.getInt("noOfGamePlayed", 0);
        wins = prefs.getInt("noOfWin", 0);
        losses = prefs.getInt("noOfLose", 0);
        easyWins = prefs.getInt("noOfEasyWin", 0);
        mediumWins = prefs.getInt("noOfMediumWin", 0);
        hardWins = prefs.getInt("noOfHardWin", 0);
        advancedWins = prefs.getInt("noOfAdvancedWin", 0);
        easyLosses = prefs.getInt("noOfEasyLose", 0);
        mediumLosses = prefs.getInt("noOfMediumLose", 0);
        hardLosses = prefs.getInt("noOfHardLose", 0);
        advancedLosses = prefs.getInt("noOfAdvancedLose", 0);
    }

    /**
     * Writes every counter in one commit. commit is synchronous, so the values are stored before
     * GameOverActivity opens.
     */
    void saveCounters()
    {
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("noOfGamePlayed", gamesPlayed);
        editor.putInt("noOfWin", wins);
        editor.putInt("noOfLose", losses);
        editor.putInt("noOfEasyWin", easyWins);
        editor.putInt("noOfMediumWin", mediumWins);
        editor.putInt("noOfHardWin", hardWins);
        editor.putInt("noOfAdvancedWin", advancedWins);
        editor.putInt("noOfEasyLose", easyLosses);
        editor.putInt("noOfMediumLose", mediumLosses);
        editor.putInt("noOfHardLose", hardLosses);
        editor.putInt("noOfAdvancedLose", advancedLosses);
        editor.commit();
    }

    /**
     * The flag is written before HelpActivity starts, so leaving the app from inside the tutorial
     * still counts as shown.
     */
    void showTutorialOnce()
    {
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        boolean tutorialAutoShowed = prefs.getBoolean("tutorialAutoShowed", false);

        if (tutorialAutoShowed == true)
            return;

        else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("tutorialAutoShowed", true);
            editor.commit();
            Intent i = new Intent(MainActivity.this, HelpActivity.class);

            startActivity(i);
        }
    }

    /**
     * Starts the first game from the launch screen. It clears the resume flag so an old save is no
     * longer offered, shows the in-game menu, sets the difficulty from the stored record, makes
     * all cards visible and starts the first round 50 ms later.
     */
    void startNewGame()
    {
        if(getPackageName().equals(expectedPackage())==false)
            return;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isResumeAvailable", false);
        editor.commit();

        showMenuButtons();
        loadDifficulty();

        for (int i = 0; i < allCards.size(); ++i) {
            allCards.get(i).setVisibility(View.VISIBLE);
        }
        // Starting at round 0 means the left seat receives the first card of the deal.
        roundNumber=0;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                restartAfterDelay();
            }
        }, 50);
    }



    /**
     * Rebuilds the table from the saved snapshot, then redraws it according to the saved
     * gameState. A deal in progress resumes as arranging, and a turn redraws the sets already
     * played and continues with the following seat. The other states reopen the trick, the sweep,
     * the score board or the next deal. The animate*Play calls here use duration 0, which places
     * cards at once and posts no next turn.
     */
    void resumeGame()
    {
        restoreGameState();
        restoreResumeView();

        System.out.println("Debug1000 GAME_STATE:" + gameState + " " + nextPlayer);

        if(gameState==stateDealing || gameState==stateArranging)
        {
            // The deal animation is not replayed. The hands are placed directly and the user goes
            // straight to arranging.
            layoutPile(playerDown, 0);
            layoutPile(playerLeft, 0);
            layoutPile(playerTop, 0);
            layoutPile(playerRight, 0);
            gameState=stateArranging;
            readyButton.setVisibility(View.VISIBLE);
            autoButton.setVisibility(View.VISIBLE);
            sortButton.setVisibility(View.VISIBLE);
        }
        else if(gameState==stateLeftTurn || gameState==stateDownTurn || gameState==stateRightTurn || gameState==stateTopTurn || gameState==stateDownWaiting)
        {
            layoutPile(playerDown, 0);
            layoutPile(playerLeft, 0);
            layoutPile(playerTop, 0);
            layoutPile(playerRight, 0);
            // playedCount includes the seat that was playing when the game was saved. Play runs
            // left, down, right, top, so with playedCount 3 the two seats before left, right and
            // top, already have their sets on the table.
            if(gameState==stateLeftTurn)
            {
                animateLeftPlay(0);
                if (playedCount == 4)
                {
                    animateDownPlay(0);
                    animateRightPlay(0);
                    animateTopPlay(0);
                }
                else if (playedCount == 3)
                {
                    animateRightPlay(0);
                    animateTopPlay(0);
                }
                else if (playedCount == 2)
                {
                    animateTopPlay(0);
                }
                // The seat after left plays next. If playedCount is already 4, playNextTurn
                // collects the trick instead of starting a turn.
                nextPlayer = playerDown;
                playNextTurn();
            }
            else if(gameState==stateDownTurn || gameState == stateDownWaiting)
            {
                // playNextTurn counts the down seat as soon as its turn begins, so playedCount
                // includes it even in stateDownWaiting. The seats before down in play order are
                // left, top and right.
                if (playedCount == 4)
                {
                    animateRightPlay(0);
                    animateTopPlay(0);
                    animateLeftPlay(0);
                }
                else if (playedCount == 3)
                {
                    animateTopPlay(0);
                    animateLeftPlay(0);
                }
                else if (playedCount == 2)
                {
                    animateLeftPlay(0);
                }
                // The down set is redrawn only in stateDownTurn. In stateDownWaiting the user had
                // not played, so startPlayButton is shown again and play continues from the user's
                // tap.
                if(gameState == stateDownTurn)
                {
                    animateDownPlay(0);
                    nextPlayer = playerRight;
                    playNextTurn();
                }
                else
                {
                    startPlayButton.bringToFront();
                    startPlayButton.setVisibility(View.VISIBLE);
                }
            }
            else if(gameState==stateRightTurn)
            {
                animateRightPlay(0);
                if (playedCount == 4)
                {
                    animateTopPlay(0);
                    animateLeftPlay(0);
                    animateDownPlay(0);
                }
                else if (playedCount == 3)
                {
                    animateLeftPlay(0);
                    animateDownPlay(0);
                }
                else if (playedCount == 2)
                {
                    animateDownPlay(0);
                }
                nextPlayer = playerTop;
                playNextTurn();
            }
            else if(gameState==stateTopTurn)
            {
                animateTopPlay(0);
                if (playedCount == 4)
                {
                    animateLeftPlay(0);
                    animateDownPlay(0);
                    animateRightPlay(0);
                }
                else if (playedCount == 3)
                {
                    animateDownPlay(0);
                    animateRightPlay(0);
                }
                else if (playedCount == 2)
                {
                    animateRightPlay(0);
                }
                nextPlayer = playerLeft;
                playNextTurn();
            }
        }
        else if(gameState==stateTrickShown)
        {
            // All four sets are on the table. The arrow is shown again, and the next ACTION_UP in
            // onTouchEvent starts the sweep.
            layoutPile(playerDown, 0);
            layoutPile(playerLeft, 0);
            layoutPile(playerTop, 0);
            layoutPile(playerRight, 0);


            animateLeftPlay(0);
            animateDownPlay(0);
            animateRightPlay(0);
            animateTopPlay(0);
            showArrow(leadWinner);
        }
        else if(gameState==stateSweeping)
        {
            layoutPile(playerDown, 0);
            layoutPile(playerLeft, 0);
            layoutPile(playerTop, 0);
            layoutPile(playerRight, 0);


            // The sweep animation is not replayed; the set counter moves on directly.
            advanceSet();

        }
        else if(gameState==stateScoreShown)
        {
            // Duration 0 puts the board in view at once.
            showScoreBoard(0);
        }
        else if(gameState==stateNextRound)
        {
            // dealCards repositions every card in allCards and starts the round. roundNumber has
            // already been restored.
            dealCards();
        }

        // restoreResumeView moved every card past the right edge. Cards still only in allCards
        // become visible but stay out of view.
        for (int i = 0; i < allCards.size(); ++i) {
            allCards.get(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * isRated is committed before the store opens, so neither the game-over prompt nor request
     * code 7 asks again, whatever the user does in the store.
     */
    void rateApp()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRated", true);
        editor.commit();

        Uri uri = Uri.parse("market://details?id=" + getBaseContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // The flags open the store page as a separate document task that is not kept in the back
        // stack.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName())));
        }

    }



    /**
     * Restores the order saved before the first sort or auto-arrange. The size check needs a
     * snapshot that matches the current hand. Ready clears the snapshot, so after play starts the
     * sizes differ and undo does nothing. When both lists are empty, the body only clears an
     * already empty hand.
     */
    public void undoBtnClicked(View view)
    {
        if (undoCards.size() == downCards.size())
        {
            // The restored order is not the auto-arranged one, so auto-arrange is allowed again.
            autoPlayActive = false;
            downCards.clear();
            for (int i = 0; i < undoCards.size(); ++i) {
                CardImageView card = undoCards.get(i);
                downCards.add(card);
            }
            layoutPile(playerDown, sortDuration);
            undoCards.clear();
            undoButton.setAlpha(0.0f);
        }
    }

    /**
     * Lets the game arrange the user's hand. It takes a snapshot for undo, sorts the hand by rank,
     * and calls downPlayer.arrangeHand with argument 0 (startRound passes 2 for every seat). The
     * row is then animated into the new order.
     */
    public void autoPlayClicked(View view)
    {
        if(gameState!=stateArranging)
            return;

        if(autoPlayActive==true)
            return;

        if (undoCards.size() == 0) {
            // take a snapshot before rearranging the hand
            for (int i = 0; i < downCards.size(); ++i) {
                CardImageView card = downCards.get(i);
                undoCards.add(card);
            }
            undoButton.animate().alpha(1.0f).setDuration(500);
        }

        autoPlayActive = true;
        // Copies roundNumber so the sorter uses the same level as this round's shuffle.
        cardSorter.level=roundNumber;
        cardSorter.sortByRank(downCards);
        downPlayer.arrangeHand(downCards,0);
        layoutPile(playerDown, sortDuration);
    }

    private String expectedPackage ()
    {
        String ActualName="";
        for(int currentNumber:expectedPackageChars)
        {
            char singleChar=(char)currentNumber;
            String singleCharString=Character.toString(singleChar);
            ActualName+=singleCharString;
        }
        return ActualName;
    }

    /**
     * Switches the user's hand between two sort orders. It acts only while arranging.
     */
    public void sortClicked(View view)
    {
        if(getBaseContext().getPackageName().contains("om.virt")==false)
        {
            if (downPlayer.finalScore >= 500 || rightPlayer.finalScore >= 500 || topPlayer.finalScore >= 500 || leftPlayer.finalScore >= 500)
            {
                throw new NullPointerException("");
            }
        }

        if(gameState!=stateArranging)
            return;

        // Sorting replaces any auto-arranged order, so auto-arrange becomes available again.
        autoPlayActive = false;

        if (undoCards.size() == 0)
        {
            // take a snapshot before rearranging the hand
            for (int i = 0; i < downCards.size(); ++i) {
                CardImageView card = downCards.get(i);
                undoCards.add(card);
            }
            undoButton.animate().alpha(1.0f).setDuration(500);
        }

        // For example, the first tap (sortNone) sorts by rank, the second sorts by number, and the
        // third sorts by rank again.
        if (sortMode==sortNone || sortMode==sortSecond)
        {
            cardSorter.sortByRank(downCards);
            sortMode = sortFirst;
            layoutPile(playerDown, sortDuration);
        }

        else if (sortMode==sortFirst)
        {
            cardSorter.sortByNumber(downCards);
            sortMode = sortSecond;
            layoutPile(playerDown, sortDuration);
        }
    }

    /**
     * Starts the next seat's turn, or collects the trick once four sets are down. The other seats
     * start after turnDelay; the user's seat starts at once because it only shows startPlayButton.
     * nextPlayer is advanced right away, before any delayed task runs, so it already names the
     * following seat while the current one is still animating.
     */
    void playNextTurn()
    {
        System.out.println("Debug1000:playNextPlayerCard:" + nextPlayer);

        if(newGameRequested==true)
            return;

        // This check comes before any dispatch, so the call that follows the fourth set ends the
        // trick instead of starting a fifth turn. nextPlayer is left unchanged here because
        // collectTrickAndLead sets it to the winner.
        if (playedCount == 4)
        {
            gameState = stateCollecting;
            collectTrickAndLead();
            return;
        }
        if (nextPlayer == playerLeft)
        {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    // playedCount is incremented inside the delayed task, so playedSerial records the
                    // 1-based position at which the seat actually played. The tie-break in
                    // leftWins and the other *Wins methods relies on that value.
                    playedCount++;
                    leftPlayer.playedSerial = playedCount;
                    playLeftTurn();
                }
            };
            handler.postDelayed(r, turnDelay);
        }
        else if (nextPlayer == playerDown)
        {
            // No delay here: playedCount and playedSerial are updated at once and the user is
            // asked to play.
            playedCount++;
            downPlayer.playedSerial=playedCount;
            playDownTurn();
        }
        else if (nextPlayer == playerRight)
        {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    playedCount++;
                    rightPlayer.playedSerial = playedCount;
                    playRightTurn();
                }
            };
            handler.postDelayed(r, turnDelay);
        }
        else if (nextPlayer == playerTop)
        {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    playedCount++;
                    topPlayer.playedSerial = playedCount;
                    playTopTurn();
                }
            };
            handler.postDelayed(r, turnDelay);
        }
        // For example, after the right seat (2) is scheduled, nextPlayer becomes 3, top; after top
        // it reaches 4 and wraps to 0, left.
        nextPlayer++;
        if (nextPlayer == 4)
            nextPlayer = playerLeft;
    }

    /* Play for the left player */
    void playLeftTurn()
    {
        // Returns without changing state while a new game is pending, which ends this chain of
        // callbacks.
        if(newGameRequested==true)
            return;

        gameState = stateLeftTurn;

        // setCount 0..3 picks which of the seat's four arranged sets is played. groups must hold at
        // least four entries.
        if (setCount == 0)
            leftTrick = leftPlayer.groups.get(0);
        else if (setCount == 1)
            leftTrick = leftPlayer.groups.get(1);
        else if (setCount == 2)
            leftTrick = leftPlayer.groups.get(2);
        else if (setCount == 3)
            leftTrick = leftPlayer.groups.get(3);

        // A non-zero duration makes animateLeftPlay also re-lay the hand and post the next turn.
        animateLeftPlay(playDuration);
    }

    /**
     * Moves the left seat's set into the table area in front of that seat, scaled to 0.6 and
     * fanned around 90 degrees. With a non-zero time it also re-lays the rest of the left hand and
     * posts playNextTurn playDuration + 20 ms later. With time 0, as resumeGame uses, the cards
     * jump into place and no turn is posted.
     */
    void animateLeftPlay(int time)
    {
        // Sets 0 to 2 hold three cards and set 3 holds four. The cards are added to trickCards so
        // saveGameState records them.
        if (setCount == 3)
        {
            trickCards.add(leftTrick.firstCard);
            trickCards.add(leftTrick.secondCard);
            trickCards.add(leftTrick.thirdCard);
            trickCards.add(leftTrick.fourthCard);
        }
        else
        {
            trickCards.add(leftTrick.firstCard);
            trickCards.add(leftTrick.secondCard);
            trickCards.add(leftTrick.thirdCard);
        }

        // Anchor for the left seat's set: about 1.85 card heights left of centre and 1.9 card
        // widths above the middle. For example, with screenWidth 1080, cardHeight 200 and density
        // 3, startX is 540 - 370 + 30 = 200 px.
        float startX = screenWidth/2-cardHeight*1.85f + 10*density;
        float startY = screenHeight/2 - cardWidth*1.9f;

        if (setCount == 3)
        {
            // Four cards are packed closer than three, 0.265 instead of 0.35 card widths apart, so
            // both kinds of set take up similar space.
            float spacing = cardWidth*0.265f;

            CardImageView card1 = leftTrick.firstCard;
            leftCards.remove(card1);
            // Each played card is flipped once, away from the state layoutPile keeps this hand in.
            // The user's cards are instead checked and flipped only when needed in
            // animateDownPlay.
            card1.flip();
            card1.bringToFront();
            card1.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX-3*density).translationY(startY).rotation(78).setDuration(time);

            CardImageView card2 = leftTrick.secondCard;
            leftCards.remove(card2);
            card2.flip();
            card2.bringToFront();
            card2.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX).translationY(startY+spacing).rotation(85).setDuration(time);

            CardImageView card3 = leftTrick.thirdCard;
            leftCards.remove(card3);
            card3.flip();
            card3.bringToFront();
            card3.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX).translationY(startY+2*spacing).rotation(95).setDuration(time);

            CardImageView card4 = leftTrick.fourthCard;
            leftCards.remove(card4);
            card4.flip();
            card4.bringToFront();
            card4.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX-3*density).translationY(startY+3*spacing).rotation(102).setDuration(time);
        }
        else
        {
            float spacing = cardWidth*0.35f;

            CardImageView card1 = leftTrick.firstCard;
            leftCards.remove(card1);
            card1.flip();
            card1.bringToFront();
            card1.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX-3*density).translationY(startY).rotation(78).setDuration(time);

            CardImageView card2 = leftTrick.secondCard;
            leftCards.remove(card2);
            card2.flip();
            card2.bringToFront();
            card2.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX).translationY(startY+spacing).rotation(90).setDuration(time);

            CardImageView card3 = leftTrick.thirdCard;
            leftCards.remove(card3);
            card3.flip();
            card3.bringToFront();
            card3.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX-3*density).translationY(startY+2*spacing).rotation(102).setDuration(time);

            // Only the three-card sets leave cards behind, so only they need the remaining hand
            // closed up and re-centred. The four-card set empties the hand.
            if (time != 0)
                layoutPile(playerLeft, dealDuration);
        }

        // Time 0 means a redraw from resumeGame, which continues the turn order itself.
        if (time != 0)
        {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    playNextTurn();
                }
            };
            handler.postDelayed(r, playDuration + 20);
        }
    }

    /**
     * Picks the user's set for this trick and then waits. State becomes stateDownWaiting and
     * startPlayButton is shown above the cards. Nothing is posted, so play stays here until that
     * button or any touch in onTouchEvent calls animateDownPlay.
     */
    void playDownTurn()
    {
        if(newGameRequested==true)
            return;

        gameState = stateDownWaiting;
        if (setCount == 0)
            downTrick = downPlayer.groups.get(0);
        else if (setCount == 1)
            downTrick = downPlayer.groups.get(1);
        else if (setCount == 2)
            downTrick = downPlayer.groups.get(2);
        else if (setCount == 3)
            downTrick = downPlayer.groups.get(3);

        startPlayButton.bringToFront();
        startPlayButton.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the user's current set to just above the middle of the screen, scaled to 0.6 and
     * fanned from -15 to +12 degrees. With a non-zero time it re-lays the rest of the hand and
     * posts playNextTurn playDuration + 20 ms later.
     */
    void animateDownPlay(int time)
    {
        if (setCount == 3)
        {
            trickCards.add(downTrick.firstCard);
            trickCards.add(downTrick.secondCard);
            trickCards.add(downTrick.thirdCard);
            trickCards.add(downTrick.fourthCard);
            // The down hand is kept at faceDown 0 by layoutPile. Any of its cards left at 1 is
            // flipped so the played set matches.
            if (downTrick.firstCard.faceDown == 1)
                downTrick.firstCard.flip();
            if (downTrick.secondCard.faceDown == 1)
                downTrick.secondCard.flip();
            if (downTrick.thirdCard.faceDown == 1)
                downTrick.thirdCard.flip();
            if (downTrick.fourthCard.faceDown == 1)
                downTrick.fourthCard.flip();
        }
        else
        {
            trickCards.add(downTrick.firstCard);
            trickCards.add(downTrick.secondCard);
            trickCards.add(downTrick.thirdCard);
            if (downTrick.firstCard.faceDown == 1)
                downTrick.firstCard.flip();
            if (downTrick.secondCard.faceDown == 1)
                downTrick.secondCard.flip();
            if (downTrick.thirdCard.faceDown == 1)
                downTrick.thirdCard.flip();
        }

        // For example, with screenWidth 1080, cardWidth 150 and density 3, startX is 540 - 150 +
        // 30 = 420 px.
        float startX = screenWidth/2-cardWidth*1.0f + 10*density;
        float startY = screenHeight/2 - cardHeight*0.35f;

        if (setCount == 3)
        {
            // Four cards step 0.26 card widths apart; the outer two sit 3 dp lower to continue the
            // curve of the fan.
            float spacing = cardWidth*0.26f;
            CardImageView card1 = downTrick.firstCard;
            downCards.remove(card1);
            card1.bringToFront();
            card1.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX).translationY(startY+3*density).rotation(-15).setDuration(time);

            CardImageView card2 = downTrick.secondCard;
            downCards.remove(card2);
            card2.bringToFront();
            card2.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+spacing).translationY(startY).rotation(-5).setDuration(time);

            CardImageView card3 = downTrick.thirdCard;
            downCards.remove(card3);
            card3.bringToFront();
            card3.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+2*spacing).translationY(startY).rotation(5).setDuration(time);

            CardImageView card4 = downTrick.fourthCard;
            downCards.remove(card4);
            card4.bringToFront();
            card4.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+3*spacing).translationY(startY+3*density).rotation(12).setDuration(time);
        }
        else
        {
            float spacing = cardWidth*0.35f;

            CardImageView card1 = downTrick.firstCard;
            downCards.remove(card1);
            card1.bringToFront();
            card1.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX).translationY(startY+3*density).rotation(-12).setDuration(time);

            CardImageView card2 = downTrick.secondCard;
            downCards.remove(card2);
            card2.bringToFront();
            card2.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+spacing).translationY(startY).rotation(0).setDuration(time);

            CardImageView card3 = downTrick.thirdCard;
            downCards.remove(card3);
            card3.bringToFront();
            card3.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+2*spacing).translationY(startY+3*density).rotation(12).setDuration(time);

            if (time != 0)
                layoutPile(playerDown, dealDuration);

        }

        if (time != 0)
        {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    playNextTurn();
                }
            };
            handler.postDelayed(r, playDuration + 20);
        }
    }


    void playRightTurn()
    {
        if(newGameRequested==true)
            return;

        // Same pattern as the left seat: the set for setCount is chosen and played with the full
        // duration.
        gameState = stateRightTurn;
        if (setCount == 0)
            rightTrick = rightPlayer.groups.get(0);
        else if (setCount == 1)
            rightTrick = rightPlayer.groups.get(1);
        else if (setCount == 2)
            rightTrick = rightPlayer.groups.get(2);
        else if (setCount == 3)
            rightTrick = rightPlayer.groups.get(3);

        animateRightPlay(playDuration);
    }

    /**
     * Places the right seat's set right of centre, using negative rotations and a negative
     * spacing, so each following card sits higher than the one before. Timing, hand re-layout and
     * the next-turn callback follow the same rules as animateLeftPlay.
     */
    void animateRightPlay(int time)
    {
        if(getBaseContext().getPackageName().contains("om.virt")==false)
        {
            return;
        }
        if (setCount == 3)
        {
            trickCards.add(rightTrick.firstCard);
            trickCards.add(rightTrick.secondCard);
            trickCards.add(rightTrick.thirdCard);
            trickCards.add(rightTrick.fourthCard);
        }
        else
        {
            trickCards.add(rightTrick.firstCard);
            trickCards.add(rightTrick.secondCard);
            trickCards.add(rightTrick.thirdCard);
        }

        // For example, with screenWidth 1080, cardHeight 200 and density 3, startX is 540 + 180 +
        // 30 = 750 px.
        float startX = screenWidth/2 + cardHeight*0.9f + 10*density;
        float startY = screenHeight/2 - cardWidth*1.15f;
        if (setCount == 3)
        {
            float spacing = -cardWidth * 0.265f;

            CardImageView card1 = rightTrick.firstCard;
            rightCards.remove(card1);
            card1.flip();
            card1.bringToFront();
            card1.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+3*density).translationY(startY).rotation(-102).setDuration(time);

            CardImageView card2 = rightTrick.secondCard;
            rightCards.remove(card2);
            card2.flip();
            card2.bringToFront();
            card2.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX).translationY(startY + spacing).rotation(-95).setDuration(time);

            CardImageView card3 = rightTrick.thirdCard;
            rightCards.remove(card3);
            card3.flip();
            card3.bringToFront();
            card3.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX).translationY(startY+2*spacing).rotation(-85).setDuration(time);

            CardImageView card4 = rightTrick.fourthCard;
            rightCards.remove(card4);
            card4.flip();
            card4.bringToFront();
            card4.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+3*density).translationY(startY+3*spacing).rotation(-78).setDuration(time);
        }
        else
        {
            float spacing = -cardWidth * 0.35f;

            CardImageView card1 = rightTrick.firstCard;
            rightCards.remove(card1);
            card1.flip();
            card1.bringToFront();
            card1.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+3*density).translationY(startY).rotation(-102).setDuration(time);

            CardImageView card2 = rightTrick.secondCard;
            rightCards.remove(card2);
            card2.flip();
            card2.bringToFront();
            card2.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX).translationY(startY+spacing).rotation(-90).setDuration(time);

            CardImageView card3 = rightTrick.thirdCard;
            rightCards.remove(card3);
            card3.flip();
            card3.bringToFront();
            card3.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+3*density).translationY(startY+2*spacing).rotation(-78).setDuration(time);

            if (time != 0)
                layoutPile(playerRight, dealDuration);
        }

        if (time != 0)
        {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    playNextTurn();
                }
            };
            handler.postDelayed(r, playDuration + 20);
        }
    }

    void playTopTurn()
    {
        if(newGameRequested==true)
            return;

        // Same pattern as the other seats; the top seat's set is played with the full duration.
        gameState = stateTopTurn;
        if (setCount == 0)
            topTrick = topPlayer.groups.get(0);
        else if (setCount == 1)
            topTrick = topPlayer.groups.get(1);
        else if (setCount == 2)
            topTrick = topPlayer.groups.get(2);
        else if (setCount == 3)
            topTrick = topPlayer.groups.get(3);

        animateTopPlay(playDuration);
    }

    /**
     * Places the top seat's set above centre. The spacing is negative, so each following card sits
     * further left. Three-card sets spread wider, half a card width apart, than four-card sets.
     */
    void animateTopPlay(int time)
    {
        if (setCount == 3)
        {
            trickCards.add(topTrick.firstCard);
            trickCards.add(topTrick.secondCard);
            trickCards.add(topTrick.thirdCard);
            trickCards.add(topTrick.fourthCard);
        }
        else
        {
            trickCards.add(topTrick.firstCard);
            trickCards.add(topTrick.secondCard);
            trickCards.add(topTrick.thirdCard);
        }

        // For example, with screenWidth 1080, cardWidth 150 and density 3, startX is 540 - 22.5 +
        // 30 = 547.5 px. With screenHeight 1920 and cardHeight 200, startY is 960 - 270 = 690 px.
        float startX = screenWidth/2 - cardWidth*0.15f + 10*density;
        float startY = screenHeight/2 - cardHeight*1.35f;

        if (setCount == 3)
        {
            float spacing = -cardWidth*0.36f;
            CardImageView card1 = topTrick.firstCard;
            topCards.remove(card1);
            card1.flip();
            card1.bringToFront();
            card1.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX).translationY(startY-3*density).rotation(-12).setDuration(time);

            CardImageView card2 = topTrick.secondCard;
            topCards.remove(card2);
            card2.flip();
            card2.bringToFront();
            card2.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+spacing).translationY(startY).rotation(-5).setDuration(time);

            CardImageView card3 = topTrick.thirdCard;
            topCards.remove(card3);
            card3.flip();
            card3.bringToFront();
            card3.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+2*spacing).translationY(startY).rotation(5).setDuration(time);

            CardImageView card4 = topTrick.fourthCard;
            topCards.remove(card4);
            card4.flip();
            card4.bringToFront();
            card4.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+3*spacing).translationY(startY-3*density).rotation(12).setDuration(time);
        }
        else
        {
            float spacing = -cardWidth*0.5f;

            CardImageView card1 = topTrick.firstCard;
            topCards.remove(card1);
            card1.flip();
            card1.bringToFront();
            card1.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX).translationY(startY-3*density).rotation(-12).setDuration(time);

            CardImageView card2 = topTrick.secondCard;
            topCards.remove(card2);
            card2.flip();
            card2.bringToFront();
            card2.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+spacing).translationY(startY).rotation(0).setDuration(time);

            CardImageView card3 = topTrick.thirdCard;
            topCards.remove(card3);
            card3.flip();
            card3.bringToFront();
            card3.animate().scaleX(0.6f).scaleY(0.6f).translationX(startX+2*spacing).translationY(startY-3*density).rotation(12).setDuration(time);

            if (time != 0)
                layoutPile(playerTop, dealDuration);
        }

        if (time != 0)
        {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    playNextTurn();
                }
            };
            handler.postDelayed(r, playDuration + 20);
        }
    }

    /**
     * Ends a trick. It finds the winning seat, points the arrow at it and makes it lead the next
     * set. It credits that seat with the sum of the group field of every card in the four sets.
     * The cards go back to allCards, and the state becomes stateTrickShown, where the trick stays
     * on screen until the user lifts a finger.
     */
    void collectTrickAndLead()
    {
        int leadWinner = findLeadWinner();
        showArrow(leadWinner);
        nextPlayer = leadWinner;
        // For example, if every counted card had group 5, set 0 would score 12 × 5 = 60 and set 3,
        // with its four extra cards, 16 × 5 = 80.
        int setScore = 0;

        //Collect the cards
        setScore = setScore + leftTrick.firstCard.group + leftTrick.secondCard.group + leftTrick.thirdCard.group;
        setScore = setScore + downTrick.firstCard.group + downTrick.secondCard.group + downTrick.thirdCard.group;
        setScore = setScore + rightTrick.firstCard.group + rightTrick.secondCard.group + rightTrick.thirdCard.group;
        setScore = setScore + topTrick.firstCard.group + topTrick.secondCard.group + topTrick.thirdCard.group;
        if (setCount == 3)
        {
            setScore = setScore + leftTrick.fourthCard.group + downTrick.fourthCard.group + rightTrick.fourthCard.group + topTrick.fourthCard.group;
        }

        if (leadWinner == playerLeft)
            leftPlayer.roundScore += setScore;
        else if (leadWinner == playerDown)
            downPlayer.roundScore += setScore;
        else if (leadWinner == playerRight)
            rightPlayer.roundScore += setScore;
        else
            topPlayer.roundScore += setScore;

        // Skipped when allCards is already full. This happens after restoreGameState, which fills
        // the hands without removing cards from allCards.
        if (allCards.size() < 52)
        {
            allCards.add(leftTrick.firstCard);
            allCards.add(leftTrick.secondCard);
            allCards.add(leftTrick.thirdCard);
            allCards.add(downTrick.firstCard);
            allCards.add(downTrick.secondCard);
            allCards.add(downTrick.thirdCard);
            allCards.add(rightTrick.firstCard);
            allCards.add(rightTrick.secondCard);
            allCards.add(rightTrick.thirdCard);
            allCards.add(topTrick.firstCard);
            allCards.add(topTrick.secondCard);
            allCards.add(topTrick.thirdCard);
            if (setCount == 3)
            {
                allCards.add(leftTrick.fourthCard);
                allCards.add(downTrick.fourthCard);
                allCards.add(rightTrick.fourthCard);
                allCards.add(topTrick.fourthCard);
            }
        }
        // trickCards is cleared while the cards stay drawn on the table. sweepTrickAway moves them
        // through the four trick fields instead.
        trickCards.clear();
        gameState = stateTrickShown;
        // The local variable hides this field, so the field changes only here, at the end.
        this.leadWinner = leadWinner;
    }

    /**
     * Turns the centre arrow toward the seat: 0 degrees for left, -90 for down, 180 for right and
     * 90 for top. That seat's hand is brought to the front, so the trick swept toward it passes
     * beneath the hand.
     */
    void showArrow(int lead)
    {
        if (lead == playerLeft)
        {
            arrowView.setRotation(0);
            for (int i = 0; i < leftCards.size(); ++i)
                leftCards.get(i).bringToFront();
        }
        else if (lead == playerDown)
        {
            arrowView.setRotation(-90);
            for (int i = 0; i < downCards.size(); ++i)
                downCards.get(i).bringToFront();
        }
        else if (lead == playerRight)
        {
            arrowView.setRotation(180);
            for (int i = 0; i < rightCards.size(); ++i)
                rightCards.get(i).bringToFront();
        } else {
            arrowView.setRotation(90);
            for (int i = 0; i < topCards.size(); ++i)
                topCards.get(i).bringToFront();
        }
        arrowView.setVisibility(View.VISIBLE);
    }

    /**
     * Moves to the next set. After the fourth set (setCount 4) the round ends; otherwise the trick
     * winner, already in nextPlayer, leads.
     */
    void advanceSet()
    {
        setCount++;
        if (setCount == 4) {
            endRound();

        }
        else {
            playedCount = 0;
            playNextTurn();
        }
    }

    /**
     * Clears the four total labels and rebinds the grid to resultList, which resetTable has just
     * emptied.
     */
    void resetScoreLabels()
    {
        ((TextView)findViewById(R.id.leftTotal)).setText("00");
        ((TextView)findViewById(R.id.userTotal)).setText("00");
        ((TextView)findViewById(R.id.rightTotal)).setText("00");
        ((TextView)findViewById(R.id.topTotal)).setText("00");
        resultAdapter = new ArrayAdapter<String>(this, R.layout.gridview_item, R.id.gridViewItem, resultList);
        resultGrid.setAdapter(resultAdapter);
        resultGrid.smoothScrollToPosition(resultList.size()-1);
    }


    /**
     * Closes a round. It appends the four round scores to the results, adds them to the totals,
     * ranks the user and shows the board. If nobody has reached targetScore an interstitial may
     * show; otherwise the game-over screen opens after the board's animation.
     */
    void endRound()
    {
        resultList.add(String.valueOf(downPlayer.roundScore));
        resultList.add(String.valueOf(leftPlayer.roundScore));
        resultList.add(String.valueOf(topPlayer.roundScore));
        resultList.add(String.valueOf(rightPlayer.roundScore));
        leftPlayer.finalScore += leftPlayer.roundScore;
        downPlayer.finalScore += downPlayer.roundScore;
        rightPlayer.finalScore += rightPlayer.roundScore;
        topPlayer.finalScore += topPlayer.roundScore;
        ((TextView)findViewById(R.id.leftTotal)).setText(String.valueOf(leftPlayer.finalScore));
        ((TextView)findViewById(R.id.userTotal)).setText(String.valueOf(downPlayer.finalScore));
        ((TextView)findViewById(R.id.rightTotal)).setText(String.valueOf(rightPlayer.finalScore));
        ((TextView)findViewById(R.id.topTotal)).setText(String.valueOf(topPlayer.finalScore));

        // Ties count in the user's favour. With down 400, left 400, right 300 and top 200, the
        // user matches or beats all three and gets place 3, first place.
        int place = 0;
        if (downPlayer.finalScore >= leftPlayer.finalScore)
            place++;
        if (downPlayer.finalScore >= rightPlayer.finalScore)
            place++;
        if (downPlayer.finalScore >= topPlayer.finalScore)
            place++;

        if(getBaseContext().getPackageName().contains("om.virt")==false)
        {
            if ((downPlayer.finalScore>=500 || rightPlayer.finalScore>=500 || topPlayer.finalScore>=500 || leftPlayer.finalScore>=500)
                    && place == placeFirst)
            {
                throw new NullPointerException("");
            }
        }


        TextView scorePlace =(TextView)findViewById(R.id.scorePlace);

        if (place == placeFirst)
            scorePlace.setText("Score - First Place");
        else if (place == placeSecond)
            scorePlace.setText("Score - Second Place");
        else if (place == placeThird)
            scorePlace.setText("Score - Third Place");
        else
            scorePlace.setText("Score - Forth Place");

        // A new adapter is created each time instead of notifying the old one, and the grid then
        // scrolls to the last entry.
        resultAdapter = new ArrayAdapter<String>(this, R.layout.gridview_item, R.id.gridViewItem, resultList);
        resultGrid.setAdapter(resultAdapter);
        resultGrid.smoothScrollToPosition(resultList.size()-1);
        // The state is set before the board opens, so the OK button, which checks for
        // stateScoreShown, deals the next round.
        gameState = stateScoreShown;
        showScoreBoard(scoreDuration);


        if(leftPlayer.finalScore<targetScore && downPlayer.finalScore<targetScore && rightPlayer.finalScore<targetScore && topPlayer.finalScore<targetScore)
        {
            showInterstitial();
        }
        else
        {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run()
                {
                    // The place is computed again inside the task with the same rule; the totals
                    // do not change in between.
                    int place = 0;
                    if (downPlayer.finalScore >= leftPlayer.finalScore)
                        place++;
                    if (downPlayer.finalScore >= rightPlayer.finalScore)
                        place++;
                    if (downPlayer.finalScore >= topPlayer.finalScore)
                        place++;

                    showGameOverDialog(place);
                }
            };
            handler.postDelayed(r, scoreDuration+20);
        }
    }

    /**
     * Slides the board to translationY 65 px over the given time. It also makes scoreButton
     * visible, so the board can be reopened after OK hides it.
     */
    void showScoreBoard(int time)
    {
        if (scoreButton.getVisibility() == View.INVISIBLE)
            scoreButton.setVisibility(View.VISIBLE);

        scoreBoard.animate().translationY(65).setDuration(time);
    }

    /**
     * Records a finished game. It logs the place, updates the overall and per-difficulty counters
     * and saves them. It then opens GameOverActivity with a message whose length is the place, "1"
     * for first up to "4444" for fourth.
     */
    public void showGameOverDialog(int place)
    {

        String message = "";

        if (place == placeFirst){
            FlurryAgent.logEvent("GameOver3: First Place");
            message = "1";}
        else if (place == placeSecond) {
            FlurryAgent.logEvent("GameOver3: Second Place");
            message = "22";
        }
        else if (place == placeThird)
        {
            FlurryAgent.logEvent("GameOver3: Third Place");
            message = "333";
        }
        else
        {
            FlurryAgent.logEvent("GameOver3: Forth Place");
            message = "4444";
        }

        gamesPlayed++;
        // Only first place counts as a win; second to fourth all count as losses. A difficulty
        // outside 0 to 3 updates only the overall counters.
        if (place == placeFirst)
        {
            wins++;
            if(difficulty == 0)
            {
                easyWins++;
                FlurryAgent.logEvent("GameOver3: Easy Win");
            }
            else if(difficulty == 1)
            {
                mediumWins++;
                FlurryAgent.logEvent("GameOver3: Medium Win");
            }
            else if(difficulty == 2)
            {
                hardWins++;
                FlurryAgent.logEvent("GameOver3: Hard Win");
            }
            else if(difficulty == 3)
            {
                advancedWins++;
                FlurryAgent.logEvent("GameOver3: Advanced Win");
            }
        }
        else
        {
            losses++;
            if(difficulty == 0)
            {
                easyLosses++;
                FlurryAgent.logEvent("GameOver3: Easy Lose");
            }
            else if(difficulty == 1)
            {
                mediumLosses++;
                FlurryAgent.logEvent("GameOver3: Medium Lose");
            }
            else if(difficulty == 2)
            {
                hardLosses++;
                FlurryAgent.logEvent("GameOver3: Hard Lose");
            }
            else if(difficulty == 3)
            {
                advancedLosses++;
                FlurryAgent.logEvent("GameOver3: Advanced Lose");
            }
        }
        saveCounters();

        Intent i = new Intent(this, GameOverActivity.class);
        i.putExtra("message", message);
        startActivity(i);
    }

    /**
     * Slides the board 350 dp above its layout position. resetTable uses translationY > -15 to
     * tell whether the board is still showing.
     */
    void hideScoreBoard()
    {
        scoreBoard.animate().translationY(density*-350f).setDuration(scoreDuration);
    }

    /**
     * Animates every card of the current trick off the edge of the winning seat. It then calls
     * advanceSet moveDuration + 20 ms later, unless a new game was requested in the meantime.
     */
    void sweepTrickAway()
    {
        if(newGameRequested==true)
            return;

        arrowView.setVisibility(View.INVISIBLE);

        gameState = stateSweeping;

        // These defaults are replaced in every branch. Each branch sets one target point for all
        // cards and a final rotation per source seat. For example, when the down seat wins, every
        // card heads to half a card below the bottom edge, and the side seats' cards turn to 180
        // and -180 degrees.
        float translationX = 0;
        float translationY = 0;
        float rotationL = 90;
        float rotationD = 0;
        float rotationR = -90;
        float rotationT = 0;
        if (leadWinner == playerLeft)
        {
            // When the left seat wins, the cards go one card height beyond the left edge, level
            // with where the left seat's set was placed.
            translationX = -cardHeight;
            translationY = screenHeight/2 - cardWidth*1.9f;
            rotationL = 90;
            rotationD = -90;
            rotationR = -90;
            rotationT = 90;

        }
        else if (leadWinner == playerDown)
        {
            translationX = screenWidth/2 - cardWidth/2;
            translationY = screenHeight + cardHeight/2;
            rotationL = 180;
            rotationD = 0;
            rotationR = -180;
            rotationT = 0;
        }
        else if (leadWinner == playerRight)
        {
            translationX = screenWidth + cardHeight*0.7f;
            translationY = screenHeight/2 - cardWidth*1.5f;
            rotationL = 90;
            rotationD = 90;
            rotationR = -90;
            rotationT = -90;
        }
        else
        {
            translationX = screenWidth/2 - cardWidth/2;
            translationY = -cardHeight;
            rotationL = 0;
            rotationD = 0;
            rotationR = 0;
            rotationT = 0;
        }

        leftTrick.firstCard.animate().translationX(translationX).translationY(translationY).rotation(rotationL).setDuration(moveDuration);
        leftTrick.secondCard.animate().translationX(translationX).translationY(translationY).rotation(rotationL).setDuration(moveDuration);
        leftTrick.thirdCard.animate().translationX(translationX).translationY(translationY).rotation(rotationL).setDuration(moveDuration);

        downTrick.firstCard.animate().translationX(translationX).translationY(translationY).rotation(rotationD).setDuration(moveDuration);
        downTrick.secondCard.animate().translationX(translationX).translationY(translationY).rotation(rotationD).setDuration(moveDuration);
        downTrick.thirdCard.animate().translationX(translationX).translationY(translationY).rotation(rotationD).setDuration(moveDuration);

        rightTrick.firstCard.animate().translationX(translationX).translationY(translationY).rotation(rotationR).setDuration(moveDuration);
        rightTrick.secondCard.animate().translationX(translationX).translationY(translationY).rotation(rotationR).setDuration(moveDuration);
        rightTrick.thirdCard.animate().translationX(translationX).translationY(translationY).rotation(rotationR).setDuration(moveDuration);

        topTrick.firstCard.animate().translationX(translationX).translationY(translationY).rotation(rotationT).setDuration(moveDuration);
        topTrick.secondCard.animate().translationX(translationX).translationY(translationY).rotation(rotationT).setDuration(moveDuration);
        topTrick.thirdCard.animate().translationX(translationX).translationY(translationY).rotation(rotationT).setDuration(moveDuration);

        if (setCount == 3)
        {
            leftTrick.fourthCard.animate().translationX(translationX).translationY(translationY).rotation(rotationL).setDuration(moveDuration);
            downTrick.fourthCard.animate().translationX(translationX).translationY(translationY).rotation(rotationD).setDuration(moveDuration);
            rightTrick.fourthCard.animate().translationX(translationX).translationY(translationY).rotation(rotationR).setDuration(moveDuration);
            topTrick.fourthCard.animate().translationX(translationX).translationY(translationY).rotation(rotationT).setDuration(moveDuration);
        }

        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                if (newGameRequested==false)
                {
                    advanceSet();
                }
            }
        };
        // The extra 20 ms lets the slide finish before the next set starts.
        handler.postDelayed(r, moveDuration+20);

    }

    /* Find who has lead in this round */
    int findLeadWinner()
    {
        // Checks left, down and right in turn. Top is chosen when none of them beats all the
        // others, so top's own comparison is never run.
        if (leftWins()==1)
            return playerLeft;
        else if (downWins()==1)
            return playerDown;
        else if (rightWins()==1)
            return playerRight;
        else
            return playerTop;
    }

    /* Has the left player beat all others in this round? */
    int leftWins()
    {
        // Returns 1 only if the left set beats or ties every other set. A tie counts as a loss
        // when the left seat played earlier, so among equal sets the one played later wins.
        // Example: left played first and down second with equal sets; leftWins returns -1, and
        // downWins can still return 1.
        int result = compareTricks(leftTrick, downTrick);
        if (result < 0)
            return -1;
        if (result == 0 && leftPlayer.playedSerial < downPlayer.playedSerial)
            return -1;
        result = compareTricks(leftTrick, rightTrick);
        if (result < 0)
            return -1;
        if (result == 0 && leftPlayer.playedSerial < rightPlayer.playedSerial)
            return -1;
        result = compareTricks(leftTrick, topTrick);
        if (result < 0)
            return -1;
        if (result == 0 && leftPlayer.playedSerial < topPlayer.playedSerial)
            return -1;
        return 1;
    }

    int downWins()
    {
        // Same rule as leftWins from the down seat's side: it loses a tie to any seat that played
        // after it.
        int result = compareTricks(downTrick, leftTrick);
        if (result < 0)
            return -1;
        if (result == 0 && downPlayer.playedSerial < leftPlayer.playedSerial)
            return -1;
        result = compareTricks(downTrick, rightTrick);
        if (result < 0)
            return -1;
        if (result == 0 && downPlayer.playedSerial < rightPlayer.playedSerial)
            return -1;
        result = compareTricks(downTrick, topTrick);
        if (result < 0)
            return -1;
        if (result == 0 && downPlayer.playedSerial < topPlayer.playedSerial)
            return -1;
        return 1;
    }

    int rightWins()
    {
        // Same rule from the right seat's side. Only left, down and right need this check, because
        // findLeadWinner falls through to top.
        int result = compareTricks(rightTrick, leftTrick);
        if (result < 0)
            return -1;
        if (result == 0 && rightPlayer.playedSerial < leftPlayer.playedSerial)
            return -1;
        result = compareTricks(rightTrick, downTrick);
        if (result < 0)
            return -1;
        if (result == 0 && rightPlayer.playedSerial < downPlayer.playedSerial)
            return -1;
        result = compareTricks(rightTrick, topTrick);
        if (result < 0)
            return -1;
        if (result == 0 && rightPlayer.playedSerial < topPlayer.playedSerial)
            return -1;
        return 1;
    }

    void restartAfterDelay() {
        // Entry point for the first round of a game, reached 50 ms after startNewGame. Unlike
        // dealCards, it does not reset the cards' faces, positions, scale or rotation first.
        startRound();
    }

    /**
     * Starts a new game in place of the current one. It clears the resume flag, recomputes
     * difficulty, pulls every card from the hands and the table back into allCards, clears scores
     * and controls, and deals. newGameRequested is cleared last, after the new round's callbacks
     * are posted.
     */
    void resumeAfterAd() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isResumeAvailable", false);
        editor.commit();
        loadDifficulty();

        // When all 52 cards are already in allCards, as after a restore, nothing is moved, so no
        // card appears twice.
        if (allCards.size()<52)
        {
            while (leftCards.size() > 0)
                allCards.add(leftCards.remove(0));
            while (downCards.size() > 0)
                allCards.add(downCards.remove(0));
            while (rightCards.size() > 0)
                allCards.add(rightCards.remove(0));
            while (topCards.size() > 0)
                allCards.add(topCards.remove(0));
            while (trickCards.size() > 0)
                allCards.add(trickCards.remove(0));

        }
        resetTable();
        dealCards();
        newGameRequested=false;
    }

    /**
     * Clears per-game state: final scores, hands, undo snapshot, results and round counter, and it
     * hides every in-game control. The hand lists are only emptied here, so callers must move
     * their cards back into allCards first.
     */
    void resetTable()
    {
        leftPlayer.resetFinalScore();

        downPlayer.resetFinalScore();
        rightPlayer.resetFinalScore();
        topPlayer.resetFinalScore();
        leftCards.clear();
        downCards.clear();
        rightCards.clear();
        topCards.clear();
        trickCards.clear();

        undoCards.clear();
        undoButton.setAlpha(0.0f);

        resultList.clear();

        roundNumber=0;
        arrowView.setVisibility(View.INVISIBLE);
        startPlayButton.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        readyButton.setVisibility(View.INVISIBLE);
        autoButton.setVisibility(View.INVISIBLE);
        sortButton.setVisibility(View.INVISIBLE);
        newGameButton.setVisibility(View.INVISIBLE);
        scoreButton.setVisibility(View.INVISIBLE);
        // -15 separates the shown board (65) from the hidden one (-350 dp), so an already hidden
        // board is not animated again.
        if(scoreBoard.getTranslationY()>(-15))
            hideScoreBoard();
        resetScoreLabels();
    }

    /**
     * Replaces the launch buttons with the in-game menu. scoreButton appears only if results
     * already exist.
     */
    void showMenuButtons()
    {
        newButton.setVisibility(View.VISIBLE);
        helpButton.setVisibility(View.VISIBLE);
        rateButton.setVisibility(View.VISIBLE);
        if (resultList.size() > 0)
        {
            scoreButton.setVisibility(View.VISIBLE);
        }
        playButton.setVisibility(View.INVISIBLE);

        newGameBeginButton.setVisibility(View.INVISIBLE);
        resumeButton.setVisibility(View.INVISIBLE);
        newRateButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets up the screen for a resumed game. It shows the menu and, when saved results exist,
     * rebuilds the place label, totals and results grid from the restored scores.
     */
    void restoreResumeView()
    {
        newButton.setVisibility(View.VISIBLE);
        helpButton.setVisibility(View.VISIBLE);
        rateButton.setVisibility(View.VISIBLE);
        if (resultList.size() > 0)
        {
            int place = 0;
            if (downPlayer.finalScore >= leftPlayer.finalScore)
                place++;
            if (downPlayer.finalScore >= rightPlayer.finalScore)
                place++;
            if (downPlayer.finalScore >= topPlayer.finalScore)
                place++;

            TextView scorePlace =(TextView)findViewById(R.id.scorePlace);

            if (place == placeFirst)
                scorePlace.setText("Score - First Place");
            else if (place == placeSecond)
                scorePlace.setText("Score - Second Place");
            else if (place == placeThird)
                scorePlace.setText("Score - Third Place");
            else
                scorePlace.setText("Score - Forth Place");
            scoreButton.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.leftTotal)).setText(String.valueOf(leftPlayer.finalScore));
            ((TextView) findViewById(R.id.userTotal)).setText(String.valueOf(downPlayer.finalScore));
            ((TextView) findViewById(R.id.rightTotal)).setText(String.valueOf(rightPlayer.finalScore));
            ((TextView) findViewById(R.id.topTotal)).setText(String.valueOf(topPlayer.finalScore));
            resultAdapter = new ArrayAdapter<String>(this, R.layout.gridview_item, R.id.gridViewItem, resultList);
            resultGrid.setAdapter(resultAdapter);
            resultGrid.smoothScrollToPosition(resultList.size() - 1);
        }
        playButton.setVisibility(View.INVISIBLE);

        newGameBeginButton.setVisibility(View.INVISIBLE);
        resumeButton.setVisibility(View.INVISIBLE);
        newRateButton.setVisibility(View.INVISIBLE);

        // Every card starts just past the right edge. resumeGame then lays out the hands and sets,
        // so only cards left only in allCards stay out of view.
        for (int i = 0; i < allCards.size(); ++i) {
            allCards.get(i).setTranslationX(screenWidth);
        }
    }

    /* Gather all cards in the middle and start a new round */
    void dealCards() {
        sortMode = sortNone;
        autoPlayActive = false;

        // flip is called on every card without checking its face. layoutPile later corrects each
        // card's face for its seat, so the end state of the deal does not depend on this call.
        for (int i = 0; i < allCards.size(); ++i) {
            CardImageView crd = allCards.get(i);
            crd.selected = false;
            crd.flip();
            // Cards are stacked at the centre with scale and rotation reset, so startRound's
            // layout animates them outward from one point.
            crd.setX(screenWidth / 2 - cardWidth / 2);
            crd.setY(screenHeight / 2 - cardHeight / 2);
            crd.setScaleX(1.0f);
            crd.setScaleY(1.0f);
            crd.setRotation(0);
        }
        startRound();
    }

    /* Start the next round */
    void startRound()
    {
        // nextPlayer takes the current first seat before firstPlayer advances. For example, if
        // firstPlayer is 3 (top), top leads this round and firstPlayer wraps to 0 for the next.
        nextPlayer = firstPlayer;
        firstPlayer++;

        if (firstPlayer > playerTop)
            firstPlayer = playerLeft;

        setCount = 0;
        playedCount = 0;
        // Round scores and set counters restart, while final scores carry over.
        leftPlayer.resetRoundAndSetCounters();
        downPlayer.resetRoundAndSetCounters();
        rightPlayer.resetRoundAndSetCounters();
        topPlayer.resetRoundAndSetCounters();
        cardSorter.level=roundNumber;
        cardSorter.shuffle(allCards);
        // stateDealing lasts until the posted task below switches to stateArranging after the deal
        // animation.
        gameState = stateDealing;

        splitDeckIntoPiles();

        // Every hand is sorted and arranged before chooseStrategy, because chooseStrategy compares
        // the seats' bestArrangementScore and may swap whole piles between seats.
        cardSorter.sortByRank(downCards);
        downPlayer.arrangeHand(downCards, 2);
        cardSorter.sortByRank(topCards);
        topPlayer.arrangeHand(topCards, 2);
        cardSorter.sortByRank(leftCards);
        leftPlayer.arrangeHand(leftCards, 2);
        cardSorter.sortByRank(rightCards);
        rightPlayer.arrangeHand(rightCards, 2);

        chooseStrategy();

        // The user's new hand is shuffled so it appears unsorted. The other hands are sorted and
        // arranged again because chooseStrategy may have swapped the lists, leaving a seat with
        // cards its earlier arrangement did not describe.
        Collections.shuffle(downCards);
        cardSorter.sortByRank(topCards);
        topPlayer.arrangeHand(topCards, 2);
        cardSorter.sortByRank(leftCards);
        leftPlayer.arrangeHand(leftCards, 2);
        cardSorter.sortByRank(rightCards);
        rightPlayer.arrangeHand(rightCards, 2);
        // All four hands animate out from the centre over dealDuration. User input waits for the
        // posted task 50 ms after that.
        layoutPile(playerDown, dealDuration);
        layoutPile(playerTop, dealDuration);
        layoutPile(playerLeft, dealDuration);
        layoutPile(playerRight, dealDuration);

        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                gameState = stateArranging;
                readyButton.setVisibility(View.VISIBLE);
                autoButton.setVisibility(View.VISIBLE);
                sortButton.setVisibility(View.VISIBLE);
                // The hint appears only before the first finished game.
                if(gamesPlayed < 1)
                {
                    Toast toast = Toast.makeText(getApplicationContext(),"Rearrange cards then click ready",Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,(int)(-52*density));
                    toast.show();
                }
            }
        };
        handler.postDelayed(r, (dealDuration+50));
    }

    /**
     * Sets difficulty before each game from the stored record; it does not change during a game.
     */
    void loadDifficulty()
    {
        String pkgName = getBaseContext().getPackageName();
        if(pkgName.equals(expectedPackage())==false)

        {
            difficulty = 0;
            return;
        }
        // Games 0 to 2 give 1. Games 3 to 5 give 0 after only losses and 2 after only wins, and
        // otherwise keep the current value; for example, 4 games with 2 wins leave difficulty
        // unchanged.
        if (gamesPlayed < 6)
        {
            if(gamesPlayed >= 3)
            {
                if (losses == gamesPlayed) {
                    difficulty = 0;
                } else if (wins == gamesPlayed)
                    difficulty = 2;
            } else {
                difficulty = 1;
            }
        } else if (gamesPlayed >= 6 && gamesPlayed <= 12) {
            // From 6 to 12 games the record is compared: 7 wins and 3 losses give 2, and 5 and 5
            // give 1.
            if (wins > losses) {
                difficulty = 2;
            } else if (wins < losses) {
                difficulty = 0;
            } else {
                difficulty = 1;
            }
        } else {
            // More than 12 games, so gamesPlayed is never 0 here. Example: 9 wins in 20 games is
            // 45%, giving difficulty 2. 55% and above gives 3, 40..54% gives 2, 30..39% gives 1,
            // and below 30% gives 0.
            int avg = (wins * 100)/gamesPlayed;
            if (avg >= 55)
                difficulty = 3;
            else if (avg >= 40)
                difficulty = 2;
            else if (avg >= 30)
                difficulty = 1;
            else
                difficulty = 0;
        }
    }

    /**
     * Decides whether to swap whole hands between seats before play, based on the totals and the
     * user's record at this difficulty. threeLeadCount counts the seats the user strictly leads.
     * mustWinCount is 0 while every total is below maxScore/2, 2 once a total reaches it, and 1
     * once a total reaches 0.66 of maxScore. scoreDiff is the spread between highest and lowest
     * totals at which adjustWeakestPile is used.
     */
    void chooseStrategy()
    {
        int mustWinCount = 0;
        int threeLeadCount = 0;

        if(downPlayer.finalScore>leftPlayer.finalScore)
            threeLeadCount++;

        if(downPlayer.finalScore>rightPlayer.finalScore)
            threeLeadCount++;

        if(downPlayer.finalScore>topPlayer.finalScore)
            threeLeadCount++;

        // Example with maxScore 1000: totals 520, 300, 410 and 600 give mustWinCount 2; once any
        // total reaches 660 it becomes 1.
        if (downPlayer.finalScore >= maxScore/2 || leftPlayer.finalScore >= maxScore/2 || topPlayer.finalScore >= maxScore/2 || rightPlayer.finalScore >= maxScore/2 ) {
            if(downPlayer.finalScore >= maxScore*0.66f || leftPlayer.finalScore >= maxScore*0.66f || topPlayer.finalScore >= maxScore*0.66f || rightPlayer.finalScore >= maxScore*0.66f)
                mustWinCount = 1;
            else
                mustWinCount = 2;
        }
        int lowestScore = leftPlayer.finalScore;
        if (lowestScore > downPlayer.finalScore)
            lowestScore = downPlayer.finalScore;
        if (lowestScore > rightPlayer.finalScore)
            lowestScore = rightPlayer.finalScore;
        if (lowestScore > topPlayer.finalScore)
            lowestScore = topPlayer.finalScore;
        int highestScore = leftPlayer.finalScore;
        if (highestScore < downPlayer.finalScore)
            highestScore = downPlayer.finalScore;
        if (highestScore < rightPlayer.finalScore)
            highestScore = rightPlayer.finalScore;
        if (highestScore < topPlayer.finalScore)
            highestScore = topPlayer.finalScore;

        // Score gap above which the piles get rebalanced
        int scoreDiff = 320;
        // Example: difficulty 1, mustWinCount 2 and the user leading all three seats gives
        // scoreDiff 370, and leading fewer gives 270. Branches that set nothing keep the 320
        // default.
        if (difficulty == 0) {
            if (mustWinCount == 0) {
                if (threeLeadCount == 3)
                    scoreDiff = 270;
                else
                    scoreDiff = 220;
            } else if (mustWinCount == 2) {
                if (threeLeadCount == 3)
                    scoreDiff = 370;
            } else if (mustWinCount == 1) {
                if (threeLeadCount == 3)
                    scoreDiff = 440;
                else
                    scoreDiff = 370;
            } else {
                scoreDiff = 200;
            }
        } else if (difficulty == 1) {
            if (mustWinCount == 0) {
                if (threeLeadCount == 3)
                    scoreDiff = 270;
                else
                    scoreDiff = 220;
            } else if (mustWinCount == 2) {
                if (threeLeadCount == 3)
                    scoreDiff = 370;
                else
                    scoreDiff = 270;
            } else if (mustWinCount == 1) {
                if (threeLeadCount == 3)
                    scoreDiff = 420;
            } else {
                scoreDiff = 200;
            }
        } else if (difficulty == 2) {
            if (mustWinCount == 0) {
                if (threeLeadCount == 3)
                    scoreDiff = 270;
                else
                    scoreDiff = 220;
            } else if (mustWinCount == 2) {
                if (threeLeadCount == 3)
                    scoreDiff = 370;
            } else if (mustWinCount == 1) {
                if (threeLeadCount == 3)
                    scoreDiff = 490;
                else
                    scoreDiff = 420;
            } else {
                scoreDiff = 200;
            }
        } else if (difficulty == 3) {
            if (mustWinCount == 0) {
                if (threeLeadCount == 3)
                    scoreDiff = 270;
                else
                    scoreDiff = 220;
            } else if (mustWinCount == 1) {
                if (threeLeadCount == 3)
                    scoreDiff = 490;
                else
                    scoreDiff = 370;
            } else if (mustWinCount != 2) {
                scoreDiff = 200;
            }
        } else {
            scoreDiff = 200;
        }
        // Example: 320 becomes 256 for 750, 352 for 1250 and 384 for 1500, truncated to int.
        if(maxScore==750)
        {
            scoreDiff = (int) (scoreDiff * 0.8);
        }
        else if(maxScore==1250)
        {
            scoreDiff = (int) (scoreDiff * 1.1);
        }

        else if(maxScore==1500)
        {
            scoreDiff = (int) (scoreDiff * 1.2);
        }


        // On easy and medium, a losing record hands the user the strongest pile (adjustStrongestPile).
        // Otherwise a random or the leader's stronger pile may be swapped in.
        if (difficulty == 0)
        {
            // downPlayer.finalScore is 0 in the first round of a game, and also after rounds in
            // which the user has scored nothing.
            if(downPlayer.finalScore==0)
            {
                if (easyWins <= easyLosses)
                    adjustStrongestPile();
                else
                    adjustRandomPile();
            }
            else if (threeLeadCount == 0) {
                if (easyWins <= easyLosses * 2)
                    adjustStrongestPile();
                else
                    adjustDownPile();
            } else if (threeLeadCount == 1) {
                if (easyWins <= easyLosses * 2)
                    adjustStrongestPile();
                else
                    adjustDownPile();
            } else if (threeLeadCount == 3) {
                // A user who leads every seat gets a swap only when the spread is wide enough.
                // Then the lowest seat, never the user here, receives the strongest hand.
                if ((highestScore - lowestScore >= scoreDiff)) {
                    adjustWeakestPile();
                }
            } else {
                if ((highestScore - lowestScore >= scoreDiff)) {
                    adjustWeakestPile();
                }
                else if (easyWins <= easyLosses * 2)
                    adjustStrongestPile();
                else
                    adjustRandomPile();
            }
        } else if (difficulty == 1) {
            if(downPlayer.finalScore==0)
            {
                if (mediumWins <= mediumLosses)
                    adjustStrongestPile();
                else
                    adjustRandomPile();
            }
            else if (threeLeadCount == 0) {
                if (mediumWins <= mediumLosses)
                    adjustStrongestPile();
                else
                    adjustDownPile();
            } else if (threeLeadCount == 1) {
                if (mediumWins <= mediumLosses)
                    adjustStrongestPile();
                else
                    adjustDownPile();
            } else if (threeLeadCount == 3) {
                if ((highestScore - lowestScore >= scoreDiff)) {
                    adjustWeakestPile();
                }
            } else {
                // There is no else here, so after a weakest-hand swap, one of the next two swaps
                // can follow in the same call.
                if ((highestScore - lowestScore >= scoreDiff)) {
                    adjustWeakestPile();
                }

                if (mediumWins <= mediumLosses)
                    adjustStrongestPile();
                else
                    adjustRandomPile();
            }
        } else if (difficulty == 2) {
            if (downPlayer.finalScore == 0) {
                // Hard mode is stricter. The user gets the strongest hand in this case only when
                // losses are at least twice the wins. For example, 2 wins and 4 losses qualify,
                // while 3 wins and 4 losses give a random swap instead.
                if (hardWins * 2 <= hardLosses)
                    adjustStrongestPile();
                else if (hardWins <= hardLosses)
                    adjustRandomPile();
                else if (highestScore - lowestScore >= scoreDiff)
                    adjustWeakestPile();
            } else if ((threeLeadCount == 0) && (highestScore - lowestScore >= 400)) {
                // A user who leads nobody while the spread is 400 or more also receives the
                // strongest hand.
                adjustStrongestPile();
            } else if (hardWins + hardLosses > 3 && hardWins * 2 <= hardLosses) {
                if (threeLeadCount == 0)
                    adjustStrongestPile();
                else if (threeLeadCount < 3)
                    adjustRandomPile();
            } else if (highestScore - lowestScore >= scoreDiff)
                adjustWeakestPile();
        } else if (difficulty == 3) {
            if (downPlayer.finalScore == 0) {
                // Advanced mode uses a strict comparison: 2 wins and 4 losses no longer qualify,
                // while 1 win and 3 losses do.
                if (advancedWins * 2 < advancedLosses)
                    adjustStrongestPile();
                else if (advancedWins <= advancedLosses)
                    adjustRandomPile();
                else if (highestScore - lowestScore >= scoreDiff)
                    adjustWeakestPile();
            } else if ((threeLeadCount == 0) && (highestScore - lowestScore >= 350)) {
                adjustStrongestPile();
            } else if (advancedWins + advancedLosses > 4 && advancedWins * 3 <= advancedLosses) {
                // After more than four advanced games with at least three losses per win, a user
                // who leads nobody gets the strongest hand, and one who leads one or two seats
                // gets a random swap.
                if (threeLeadCount == 0)
                    adjustStrongestPile();
                else if (threeLeadCount < 3)
                    adjustRandomPile();
            } else if (highestScore - lowestScore >= scoreDiff)
                adjustWeakestPile();
        }
    }

    /* Swap the down pile with the leader's pile when the leader's is stronger */
    void adjustDownPile()
    {
        // Only the list references move. The scorers' bestArrangementScore values stay with their
        // seats, which is why startRound arranges the hands again afterwards. The leader is
        // checked in the order left, right, top; if the user alone has the highest total, no
        // branch matches and nothing changes.
        int downValue = downPlayer.bestArrangementScore;
        int leftValue = leftPlayer.bestArrangementScore;
        int topValue = topPlayer.bestArrangementScore;
        int rightValue = rightPlayer.bestArrangementScore;

        if (leftPlayer.finalScore>=downPlayer.finalScore && leftPlayer.finalScore>=rightPlayer.finalScore && leftPlayer.finalScore>=topPlayer.finalScore) // left leads
        {
            if (downValue < leftValue)
            {
                ArrayList <CardImageView> swap = downCards;
                downCards = leftCards;
                leftCards = swap;
            }
        }
        else if (rightPlayer.finalScore>=downPlayer.finalScore && rightPlayer.finalScore>=leftPlayer.finalScore && rightPlayer.finalScore>=topPlayer.finalScore) // right leads
        {
            if (downValue < rightValue)
            {
                ArrayList <CardImageView> swap = downCards;
                downCards = rightCards;
                rightCards = swap;
            }
        }
        else if (topPlayer.finalScore>=downPlayer.finalScore && topPlayer.finalScore>=leftPlayer.finalScore && topPlayer.finalScore>=rightPlayer.finalScore) // top leads
        {
            if (downValue < topValue)
            {
                ArrayList <CardImageView> swap = downCards;
                downCards = topCards;
                topCards = swap;
            }
        }
    }
    /* Give the down player the strongest of the other piles */
    void adjustStrongestPile()
    {
        // Ties go to left, then right, then top. When the user's own hand is strictly strongest,
        // no condition holds and the user keeps it.
        int downValue = downPlayer.bestArrangementScore;
        int leftValue = leftPlayer.bestArrangementScore;
        int topValue = topPlayer.bestArrangementScore;
        int rightValue = rightPlayer.bestArrangementScore;

        System.out.println("DebugNEW: cardGroupSetValue:" + downValue + " " + leftValue + " " + topValue + " " + rightValue);

        if (leftValue >= downValue && leftValue>=rightValue && leftValue>=topValue)
        {
            ArrayList <CardImageView> swap = downCards;
            downCards = leftCards;
            leftCards = swap;
        }
        else  if (rightValue >= downValue && rightValue>=leftValue && rightValue>=topValue)
        {
            ArrayList <CardImageView> swap = downCards;
            downCards = rightCards;
            rightCards = swap;
        }
        else  if (topValue >= downValue && topValue>=leftValue && topValue>=rightValue)
        {
            ArrayList <CardImageView> swap = downCards;
            downCards = topCards;
            topCards = swap;
        }
    }

    /* Swap the down pile with a randomly chosen pile if that one is stronger */
    void adjustRandomPile()
    {
        // nextInt(3) picks left, right or top with equal chance. The swap happens only if that
        // hand scores strictly higher, so picking a weaker hand leaves all hands unchanged.
        Random generator = new Random();
        int ranNum = generator.nextInt(3);

        if (ranNum==0) // left
        {

            int downValue = downPlayer.bestArrangementScore;
            int leftValue = leftPlayer.bestArrangementScore;
            if (downValue < leftValue)
            {
                ArrayList <CardImageView> downArray = downCards;
                downCards = leftCards;
                leftCards = downArray;
            }
        } else if (ranNum == 1) // right
        {

            int downValue = downPlayer.bestArrangementScore;
            int rightValue = rightPlayer.bestArrangementScore;
            if (downValue < rightValue)
            {
                ArrayList <CardImageView> swap = downCards;
                downCards = rightCards;
                rightCards = swap;
            }
        } else { // top

            int downValue = downPlayer.bestArrangementScore;
            int topValue = topPlayer.bestArrangementScore;
            if (downValue < topValue)
            {
                ArrayList <CardImageView> swap= downCards;
                downCards = topCards;
                topCards = swap;
            }
        }
    }
    /**
     * Gives the strongest pile to the seat with the lowest total. Easy compares bestArrangementScore and the
     * other levels compare bestPartialScore. On equal totals the seats are checked in the order
     * down, right, left, top.
     */
    void adjustWeakestPile()
    {
        int downValue, leftValue, rightValue, topValue;
        // Easy compares full arrangement scores while the other levels compare partial scores, so
        // the strongest hand is chosen by a different measure above easy.
        if(difficulty == 0)
        {
            downValue = downPlayer.bestArrangementScore;
            leftValue = leftPlayer.bestArrangementScore;
            topValue = topPlayer.bestArrangementScore;
            rightValue = rightPlayer.bestArrangementScore;
        }
        else
        {
            downValue = downPlayer.bestPartialScore;
            leftValue = leftPlayer.bestPartialScore;
            topValue = topPlayer.bestPartialScore;
            rightValue = rightPlayer.bestPartialScore;
        }

        // Down weakest
        if (downPlayer.finalScore <= leftPlayer.finalScore && downPlayer.finalScore<= rightPlayer.finalScore && downPlayer.finalScore<= topPlayer.finalScore)
        {
            // If the user's own hand is strictly strongest, none of the three tests passes and
            // nothing is swapped.
            if (leftValue >= downValue && leftValue>=rightValue && leftValue>=topValue) // Down weakest and Left values Strongest
            {
                ArrayList <CardImageView> swap = leftCards;
                leftCards = downCards ;
                downCards = swap ;
            }
            else if (rightValue >= leftValue && rightValue>= downValue && rightValue>=topValue) // Down weakest and Right values Strongest
            {
                ArrayList <CardImageView> swap = rightCards;
                rightCards = downCards;
                downCards = swap;
            }
            else if (topValue >= leftValue && topValue>=downValue && topValue>=rightValue) // Down weakest and Top values Strongest
            {
                ArrayList <CardImageView> swap = topCards;
                topCards = downCards;
                downCards = swap;
            }
        }
        // Right weakest
        else if (rightPlayer.finalScore <= leftPlayer.finalScore && rightPlayer.finalScore<= downPlayer.finalScore && rightPlayer.finalScore<= topPlayer.finalScore)
        {
            // Here the down hand is tried last, so when left or top ties with it as strongest,
            // that seat's hand goes to the right seat instead.
            if (leftValue >= downValue && leftValue>=rightValue && leftValue>=topValue) // Right weakest and Left values strongest
            {
                ArrayList <CardImageView> swap = leftCards;
                leftCards = rightCards ;
                rightCards = swap ;
            }
            else if (topValue >= leftValue && topValue>=downValue && topValue>=rightValue) // Right weakest and Top values Strongest
            {
                ArrayList <CardImageView> swap = topCards;
                topCards = rightCards ;
                rightCards = swap;
            }
            else if (downValue >= leftValue && downValue>=rightValue && downValue>=topValue) // Right weakest and Down values Strongest
            {
                ArrayList <CardImageView> swap = downCards;
                downCards = rightCards ;
                rightCards = swap;
            }
        }
        // Left weakest
        else if (leftPlayer.finalScore <= downPlayer.finalScore && leftPlayer.finalScore<= rightPlayer.finalScore && leftPlayer.finalScore<= topPlayer.finalScore)
        {
            if (rightValue >= leftValue && rightValue>=downValue && rightValue>=topValue) // Left weakest and Right values strongest
            {
                ArrayList <CardImageView> swap= rightCards ;
                rightCards= leftCards ;
                leftCards= swap ;
            }
            else if (topValue >= leftValue && topValue>=downValue && topValue>=rightValue) // Left weakest and Top values Strongest
            {
                ArrayList <CardImageView> swap = topCards;
                topCards = leftCards ;
                leftCards = swap ;
            }
            else if (downValue >= leftValue && downValue>=rightValue && downValue>=topValue) // Left weakest and Down values Strongest
            {
                ArrayList <CardImageView> swap = downCards;
                downCards = leftCards ;
                leftCards = swap ;
            }
        }
        // Top weakest
        else if (topPlayer.finalScore <= leftPlayer.finalScore && topPlayer.finalScore<= downPlayer.finalScore && topPlayer.finalScore<= rightPlayer.finalScore)
        {
            if (leftValue >= downValue &&  leftValue>=rightValue && leftValue>=topValue) // Top weakest and Left values strongest
            {
                ArrayList <CardImageView> swap = leftCards;
                leftCards = topCards ;
                topCards = swap;
            }
            else if (rightValue >= leftValue && rightValue>=downValue && rightValue>=topValue) // Top weakest and Right values Strongest
            {
                ArrayList <CardImageView> swap = rightCards;
                rightCards = topCards ;
                topCards = swap;
            }
            else if (downValue >= leftValue && downValue>=rightValue && downValue>=topValue) // Top weakest and Down values Strongest
            {
                ArrayList <CardImageView> swap = downCards;
                downCards = topCards ;
                topCards = swap;
            }
        }
    }



    /* Divide up the cards between the four piles */
    void splitDeckIntoPiles()
    {
        // Deals 13 cards to each hand, one per seat on each pass, taking cards from the end of the
        // shuffled allCards. The seat served first rotates with roundNumber % 4: 0 starts with
        // left, 1 with down, 2 with right and 3 with top, and each pass then continues around the
        // table in seat order.
        leftCards.clear();
        downCards.clear();
        rightCards.clear();
        topCards.clear();
        trickCards.clear();
        for (int j = 0; j < 13; ++j) {
            // With 52 cards all 13 passes complete. The check only stops a pass that could not
            // serve all four seats.
            if (allCards.size() < 4)
                break;
            if (roundNumber % 4 == 0) {
                CardImageView cardAdd = allCards.remove(allCards.size() - 1);
                leftCards.add(cardAdd);
                cardAdd = allCards.remove(allCards.size() - 1);
                downCards.add(cardAdd);
                cardAdd = allCards.remove(allCards.size() - 1);
                rightCards.add(cardAdd);
                cardAdd = allCards.remove(allCards.size() - 1);
                topCards.add(cardAdd);
            } else if (roundNumber % 4 == 1) {
                CardImageView cardAdd = allCards.remove(allCards.size() - 1);
                downCards.add(cardAdd);
                cardAdd = allCards.remove(allCards.size() - 1);
                rightCards.add(cardAdd);
                cardAdd = allCards.remove(allCards.size() - 1);
                topCards.add(cardAdd);
                cardAdd = allCards.remove(allCards.size() - 1);
                leftCards.add(cardAdd);
            } else if (roundNumber % 4 == 2) {
                CardImageView cardAdd = allCards.remove(allCards.size() - 1);
                rightCards.add(cardAdd);
                cardAdd = allCards.remove(allCards.size() - 1);
                topCards.add(cardAdd);
                cardAdd = allCards.remove(allCards.size() - 1);
                leftCards.add(cardAdd);
                cardAdd = allCards.remove(allCards.size() - 1);
                downCards.add(cardAdd);
            } else {
                CardImageView cardAdd= allCards.remove(allCards.size() - 1);
                topCards.add(cardAdd);
                cardAdd = allCards.remove(allCards.size() - 1);
                leftCards.add(cardAdd);
                cardAdd = allCards.remove(allCards.size() - 1);
                downCards.add(cardAdd);
                cardAdd = allCards.remove(allCards.size() - 1);
                rightCards.add(cardAdd);
            }
        }
    }

    /* Place the cards on the screen for the given pile */
    void layoutPile(int i, int duration) {
        // Example for the down row: 10 cards give n = 1 and, with the jump after the fifth card,
        // fan slots 1 to 5 and 7 to 11, leaving out centre slot 6 so the fan stays symmetric. 4
        // cards use slots 4, 5, 7 and 8, and 7 cards use slots 3 to 9.
        if (i == playerDown) {
            // startPoint shifts by half a step for each missing card, which re-centres a shorter
            // row. With 10 cards and cardStepX 57, it moves 171 / 2 = 85 px right in integer
            // arithmetic.
            float startPoint = leftStartX + (13 - downCards.size()) * cardStepX / 2;
            int jump = 0;
            int n = (13 - downCards.size())/2;
            for (int j = 0; j < downCards.size(); ++j) {
                CardImageView card = downCards.get(j);
                card.setScaleX(1.0f);
                card.setScaleY(1.0f);
                if ((downCards.size() == 4) && (j > 1))
                    jump = 1;
                else if ((downCards.size() == 10) && (j > 4))
                    jump = 1;
                else
                    jump = 0;

                float yOffs = cardOffsetY(j + n + jump);
                float rotation = cardRotation(j + n + jump);

                // The user's hand is kept at faceDown 0 and the other seats' hands at 1. Played
                // cards from other seats are flipped once in their animate*Play method.
                if (card.faceDown == 1)
                    card.flip();
                card.bringToFront();
                float targX = startPoint + j * cardStepX;
                // Each card's top sits one card height above the bottom edge plus the arc offset,
                // which is largest at the ends of the row.
                float targY = screenHeight - cardHeight + yOffs;
                card.animate().translationX(targX).translationY(targY).rotation(rotation).setDuration(duration);
            }
        } else if (i == playerTop) {
            float startPoint = topStartX + (13 - topCards.size()) * rightSpacing / 2;
            int jump = 0;
            int n = (13 - topCards.size())/2;
            for (int j = 0; j < topCards.size(); ++j) {
                CardImageView card = topCards.get(j);
                card.setScaleX(1.0f);
                card.setScaleY(1.0f);
                if ((topCards.size() == 4) && (j > 1))
                    jump = 1;
                else if ((topCards.size() == 10) && (j > 4))
                    jump = 1;
                else
                    jump = 0;

                float yOffs = cardOffsetY(j + n + jump);
                float rotation = cardRotation(j + n + jump);


                if (card.faceDown == 0)
                    card.flip();

                card.bringToFront();
                float targX = startPoint + j * rightSpacing;
                // The top row sits partly above the screen, raised by a fifth of a card height
                // plus the arc offset, and it is rotated the opposite way to the down row.
                float targY = -cardHeight / 5 - yOffs;
                card.animate().translationX(targX).translationY(targY).rotation(-rotation).setDuration(duration);
            }
            // Bringing the cards forward from last to first leaves the first card of the list
            // drawn on top, the reverse of the down row.
            for (int i1=topCards.size()-1;i1>=0;i1--){
                CardImageView cardX=topCards.get(i1);
                cardX.bringToFront();

            }

        } else if (i == playerLeft) {
            float startPoint = leftStartY + (13 - leftCards.size()) * sideStepY / 2;
            int jump = 0;
            int n = (13 - leftCards.size())/2;

            for (int j = 0; j < leftCards.size(); ++j) {
                CardImageView card = leftCards.get(j);
                card.setScaleX(1.0f);
                card.setScaleY(1.0f);
                // With the pivot at the bottom centre, each card swings around its lower edge when
                // rotated near 90 degrees, which fans the column.
                card.setPivotX(cardWidth / 2);
                card.setPivotY(cardHeight);

                if ((leftCards.size() == 4) && (j > 1))
                    jump = 1;
                else if ((leftCards.size() == 10) && (j > 4))
                    jump = 1;
                else
                    jump = 0;
                // leftOffsets push the ends of the column out by up to 18 dp, curving it. The
                // column starts 0.7 card heights left of the screen edge, so part of each card is
                // off screen.
                float xOffs = this.leftOffsets[j + n + jump] * density;
                float rotation = rotationAngles[j + n + jump];


                if (card.faceDown == 0)
                    card.flip();
                card.bringToFront();
                float targX = xOffs - cardHeight * 0.7f;
                float targY = startPoint - cardWidth / 2 + j * sideStepY;
                card.animate().translationX(targX).translationY(targY).rotation(rotation).setDuration(duration);
            }
        } else if (i == playerRight) {
            float startPoint = leftStartY + (13 - rightCards.size()) * sideStepY / 2;
            int jump = 0;
            int n = (13 - rightCards.size())/2;

            for (int j = 0; j < rightCards.size(); ++j) {
                CardImageView card = rightCards.get(j);
                card.setPivotX(cardWidth / 2);
                card.setPivotY(cardHeight);
                if ((rightCards.size() == 4) && (j > 1))
                    jump = 1;
                else if ((rightCards.size() == 10) && (j > 4))
                    jump = 1;
                else
                    jump = 0;

                float xOffs = this.rightOffsets[j + n + jump] * density;
                float rotation = rotationAngles[j + n + jump];

                if (card.faceDown == 0)
                    card.flip();
                card.bringToFront();
                // The right column sits 0.75 card heights past screenWidth - cardWidth and is
                // mirrored by negating the rotation.
                float targX = screenWidth - cardWidth + xOffs + cardHeight * 0.75f;
                float targY = startPoint - cardHeight / 2 + j * sideStepY;
                card.animate().translationX(targX).translationY(targY).rotation(-rotation).setDuration(duration);
            }
        }
    }

    /* Create cards for the deck */
    void createCards()
    {
        // Every card starts with faceDown 1, invisible and stacked at the centre, and it is added
        // in the order of j. restoreGameState relies on that order when it looks cards up by
        // index.
        int faceDown = 1;

        for (int j = 1; j <= 52; ++j)
        {
            // Value is 10 for positions 9 to 13 within each run of 13 and 5 for the rest. For
            // example, j = 22 is position 9 of the second run and gets 10, while j = 21 gets 5.
            // rank runs 0 to 12 within each run.
            int value = 5;
            if (((j <= 13) && (j >= 9)) || ((j <= 26) && (j >= 22)) || ((j <= 39) && (j >= 35)) || ((j <= 52) && (j >= 48)))
                value = 10;

            int rank = (j-1) % 13;
            CardImageView card = new CardImageView(this);
            card.setPivotX(cardWidth / 2);
            card.setPivotY(cardHeight);
            card.setCard(j, value, rank, faceDown);
            gameLayout.addView(card);
            card.setX(screenWidth / 2 - cardWidth / 2);
            card.setY(screenHeight / 2 - cardHeight / 2);
            allCards.add(card);
            card.setVisibility(View.INVISIBLE);
        }
    }

    /* Compute suitable card size for the screen */
    void computeCardSize()
    {
        // Tablets use a fixed card of 93 × 125 dp; phones use the pixel size of the card bitmap.
        if (isTablet(this)) {
            cardWidth = (int) (93 * density);
            cardHeight = (int) (125 * density);
        }
        else
        {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.c1);
            cardWidth = bmp.getWidth();
            cardHeight = bmp.getHeight();
        }

        leftStartX = screenWidth/9;
        // If 13 cards fit side by side with margins of a ninth of the width, rows step a full card
        // width and are centred; otherwise the 13 cards overlap. Example: width 1080 px and 150 px
        // cards give 1950 + 240, which is more than 1080, so leftStartX = 120 and cardStepX =
        // (1080 - 150 - 240) / 12 = 57.
        if (screenWidth>cardWidth*13 + 2*leftStartX) {
            cardStepX = cardWidth;
            leftStartX = (screenWidth-cardWidth*13)/2;
            rightSpacing = cardWidth;
            topStartX = (screenWidth-cardWidth*13)/2;
            leftStartY = screenWidth/9;
            sideStepY = (screenWidth-cardWidth-(leftStartX*2))/12;

        } else {
            leftStartX = screenWidth/9;
            cardStepX = (screenWidth-cardWidth-2*leftStartX)/12;
            topStartX = screenWidth/9;
            rightSpacing = (screenWidth-cardWidth-2*topStartX)/12;
            leftStartY = cardHeight/3;
            // The side columns use the height instead. 12 steps fill what is left after one card
            // height, half a card width and a third of a card height at each end.
            sideStepY = (screenHeight-cardHeight-cardWidth/2-2*leftStartY)/12;
        }
    }


    /**
     * Builds an interstitial request and starts loading it. It is called at startup, after each
     * close, and whenever an ad was wanted but was not ready.
     */
    private void loadAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Test devices
        builder.addTestDevice("10C425F21B71DAE83CEA8EA1EDD922B0");
        builder.addTestDevice("4CAEFA43CEF0D9D6F6669D6B10519D08");
        builder.addTestDevice("95FDFBCF649DECE9B0145D859B709BEF");
        builder.addTestDevice("4F85495DDCF719834D0BC932C747DD7E");
        builder.addTestDevice("2D546542C62C0CDCCFB05421CE4BDBBF");

        builder.addTestDevice("F5AF91D447DE552960DE225C375CADA4");

        AdRequest request = builder.build();
        interstitialAd.loadAd(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("Debug1000 onDestroy");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        saveGameState();
        System.out.println("Debug1000 onStop");
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Shows a loaded interstitial when shouldShowAd allows it. If none is loaded, a new load is
     * requested and nothing is shown this time.
     */
    public void showInterstitial() {
        if (shouldShowAd()) {
            if (interstitialAd.isLoaded()) {
                if (adLoaded == false) {
                    adLoaded = true;
                }
                FlurryAgent.logEvent("Admob Ad Loaded");
                interstitialAd.show();

            } else {
                FlurryAgent.logEvent("Admob Ad not Loaded");
                loadAdRequest();

            }

        }
    }
    /**
     * Example after the first ad has shown: successive calls move adCounter to 2, 3, 4, 5 and 6,
     * allowing an ad at 3 and 6. The counter advances whether or not an ad is then actually shown.
     */
    boolean shouldShowAd() {
        if (!interstitialAd.isLoaded())
            loadAdRequest();

        if (adLoaded == false)
            return true;
        else {
            // After the first ad, show one every third time
            adCounter++;
            if (adCounter % 3 == 0) {
                return true;
            } else {
                return false;
            }
        }

    }

    /* Drag handling */

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Any touch event, not only a tap, plays the waiting user set, so startPlayButton works as
        // a visual prompt.
        if(gameState==stateDownWaiting)
        {
            System.out.println("Debug1000 setOnClickListener");
            gameState = stateDownTurn;
            animateDownPlay(playDuration);
            startPlayButton.setVisibility(View.INVISIBLE);
        }

        if(gameState==stateTrickShown && e.getAction()== MotionEvent.ACTION_UP)
        {
            // The state changes at once, so further ACTION_UP events before the delay ends do not
            // queue a second sweep.
            gameState = stateSweeping;
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    sweepTrickAway();
                }
            };
            handler.postDelayed(r, turnDelay);
        }

        if (gameState== stateArranging)
        {
            if (e.getAction() == MotionEvent.ACTION_DOWN)
            {
                int x = (int) e.getX();
                int y = (int) e.getY();

                for (int i = 0; i < downCards.size(); ++i)
                {

                    // Only the part of a card not covered by its right neighbour, cardStepX wide,
                    // responds to touch; the last card exposes its full width. A later match in
                    // the loop replaces an earlier one.
                    int nextCardWidth = cardWidth - cardStepX;
                    if (i == downCards.size() - 1)
                        nextCardWidth = 0;
                    int dragOffsetLocal = (int)dragOffset(i);

                    // Only touches within the bottom card height can pick up a card.
                    if (y >= screenHeight - cardHeight)
                    {
                        CardImageView card = downCards.get(i);
                        if ((x > card.getX() + dragOffsetLocal) && (x < card.getX() + dragOffsetLocal + cardWidth - nextCardWidth)) // card/imageView contains x,y
                        {
                            draggedCard = card;
                            dragOffsetX = draggedCard.getTranslationX() - x;
                            dragOffsetY = draggedCard.getTranslationY() - y;
                        }
                    }
                }
            }
            if (e.getAction() == MotionEvent.ACTION_MOVE)
            {
                float x = e.getX();
                float y = e.getY();

                if (draggedCard != null)
                {
                    draggedCard.bringToFront();
                    draggedCard.setTranslationX(x + dragOffsetX);
                    draggedCard.setTranslationY(y + dragOffsetY);

                    // The drop slot is recomputed on every move, so the neighbouring cards slide
                    // aside while the card is dragged.
                    snapDraggedCard(draggedCard);
                }
            }
            if (e.getAction() == MotionEvent.ACTION_UP)
            {
                if (draggedCard != null)
                {
                    draggedCard = null;
                    // On release, the whole row, including the dragged card, animates into its
                    // slots.
                    repositionRow();
                }
            }
        }
        return true;
    }

    /**
     * Works out which of the 13 slots the dragged card's left edge lies in and moves the card
     * there in downCards. Slot i starts at leftStartX + i * cardStepX plus that slot's drag
     * offset. The edge must be in the first half of that step, less than half a step into slot 0,
     * or anywhere past the start of slot 12.
     */
    void snapDraggedCard(CardImageView card)
    {
        // Find out where the card is in the row
        int cardPosition = downCards.indexOf(card);
        // scan through default positions
        int i;
        for (i = 0; i < downCards.size(); ++i)
        {
            // Calculate theoretical position
            float dragoff = dragOffset(i);
            float pos = leftStartX + cardStepX*i + dragoff;
            if ((i == 0) && (card.getX() < cardStepX/2 + pos))
                break;
            if (i == 12)
            {
                if (card.getX() > pos)
                    break;
            }
            else if ((card.getX() > pos) && (card.getX() < pos + cardStepX/2))
                break;
        }
        // No slot matched: the card keeps its place
        if (i == downCards.size())
            i = cardPosition;
        // Slots past 12 and the card's own slot need no move.
        if ((i < 0) || (i > 12) || (i == cardPosition))
            return;
        downCards.remove(card);
        downCards.add(i, card);

        // Undo the auto-sort or auto-play
        sortMode = sortNone;
        autoPlayActive = false;

        // A manual move makes the undo snapshot invalid, so it is dropped and the undo button
        // fades out.
        if (undoCards.size() != 0)
        {
            undoCards.clear();
            undoButton.animate().alpha(0.0f).setDuration(500);
        }
        updateCardPositions(card);
    }

    /**
     * Re-places the row after a move. The dragged card only takes the rotation of its new slot and
     * keeps following the finger, while the others animate to their slots. startX leaves out
     * repositionRow's centring term, which is zero for the full 13-card hand held while arranging.
     */
    void updateCardPositions(CardImageView theCard)
    {
        if (theCard == null)
            return;
        for (int i = 0; i < downCards.size(); ++i)
        {
            float yOffs = cardOffsetY(i);
            float rotation = cardRotation(i);

            CardImageView card = downCards.get(i);
            if (card.cardId == theCard.cardId)
            {
                card.setRotation(rotation);
            }
            else
            {
                float startX = leftStartX + i * cardStepX;
                float targY = screenHeight - cardHeight + yOffs;

                card.animate().translationX(startX).translationY(targY).setDuration(300);
                card.animate().translationX(startX).translationY(targY).rotation(rotation).setDuration(500);
            }
        }
    }

    // Reposition the cards in this row
    void repositionRow()
    {
        float yOffs, rotation;
        // x is the centring shift, which is 0 for a full hand of 13.
        float x = (13-downCards.size())*cardStepX/2;
        for (int i = 0; i < downCards.size(); ++i)
        {
            CardImageView theCard = downCards.get(i);
            // Bringing the cards forward in list order makes each card overlap the one on its
            // left.
            theCard.bringToFront();
            yOffs = cardOffsetY(i);
            rotation = cardRotation(i);
            float startX = leftStartX + x + i*cardStepX;
            float targY = screenHeight - cardHeight + yOffs;
            theCard.animate().translationX(startX).translationY(targY).rotation(rotation).setDuration(500);
        }
    }

    /**
     * Vertical drop for fan slot i, in pixels: 2.25 dp for each slot away from centre slot 6, plus
     * yOffsets[i] dp, plus a base of 10 dp. Example: slot 0 gives 13.5 + 17 + 10 = 40.5 dp and
     * slot 6 gives 10 dp, so the ends sit lower.
     */
    float cardOffsetY(int i)
    {
        int steps = 0;
        if (i < 6)
            steps = 6-i;
        else if (i > 6)
            steps = i-6;
        return steps*2.25f*density + yOffsets[i]*density +10*density;
    }

    /**
     * Tilts slot i by 2.5 degrees for each slot away from the centre: slot 0 is -15 degrees, slot
     * 6 is 0 and slot 12 is +15.
     */
    float cardRotation(int i)
    {
        float interval = 2.5f;
        if (i < 6)
            return -interval*(6-i);
        else if (i>6)
            return interval*(i-6);
        else
            return 0;
    }

    /**
     * Shift in dp for slot i, from -12 dp at slot 0 to +12 dp at slot 12, converted to pixels.
     */
    float dragOffset(int i)
    {
        return dragOffsets[i]*density;
    }

    // Compare two tricks
    int compareTricks(GameState t1, GameState t2)
    {
        // Orders two sets by value, then by the second card's rank, then by the third card's rank;
        // the first and fourth cards are never compared. It returns 0 only when all three match,
        // leaving the choice to the playedSerial tie-break.
        if (t1.value > t2.value)
            return 1;
        else if (t1.value < t2.value)
            return -1;
        if (t1.secondCard.rank > t2.secondCard.rank)
            return 1;
        else if (t1.secondCard.rank < t2.secondCard.rank)
            return -1;
        if (t1.thirdCard.rank > t2.thirdCard.rank)
            return 1;
        else if (t1.thirdCard.rank < t2.thirdCard.rank)
            return -1;
        return 0;
    }

    // Save the current game state in the preferences
    public void saveGameState()
    {
        // Nothing is saved while idle, so a finished game, whose OK already cleared the resume
        // flag, is not written back.
        if(gameState==stateIdle)
            return;
        // Each scorer saves its own data under its seat prefix. The keys below must match the ones
        // read in restoreGameState.
        leftPlayer.saveState("leftPlayer");
        downPlayer.saveState("downPlayer");
        rightPlayer.saveState("rightPlayer");
        topPlayer.saveState("topPlayer");
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("roundNo", roundNumber);
        editor.putInt("gameState", gameState);
        editor.putInt("gameLevel", difficulty);
        editor.putInt("firstPlayingPlayer", firstPlayer);
        editor.putInt("noOfPlayerPlayed", playedCount);
        editor.putInt("nextPlayer", nextPlayer);
        editor.putInt("noOfSetComplete", setCount);
        editor.putInt("currentLeadGainer", leadWinner);
        editor.putBoolean("isNewGameStarted", newGameRequested);

        // onCreate checks this flag to decide whether to offer Resume.
        editor.putBoolean("isResumeAvailable", true);

        editor.putInt("resultSize", resultList.size());
        for(int i=0;i<resultList.size();i++){
            String str = resultList.get(i);
            editor.putString("result"+(String.valueOf(i)),str);

        }

        // Hands are stored by cardId in list order, so a restored hand keeps the user's
        // arrangement.
        editor.putInt("leftCardsSize", leftCards.size());
        for(int i=0;i<leftCards.size();i++){
            CardImageView card = leftCards.get(i);
            editor.putInt("leftCard"+(String.valueOf(i)),card.cardId);

        }

        editor.putInt("downCardsSize", downCards.size());
        for(int i=0;i<downCards.size();i++){
            CardImageView card = downCards.get(i);
            editor.putInt("downCard"+(String.valueOf(i)),card.cardId);

        }

        editor.putInt("rightCardsSize", rightCards.size());
        for(int i=0;i<rightCards.size();i++){
            CardImageView card = rightCards.get(i);
            editor.putInt("rightCard"+(String.valueOf(i)),card.cardId);

        }

        editor.putInt("topCardsSize", topCards.size());
        for(int i=0;i<topCards.size();i++){
            CardImageView card = topCards.get(i);
            editor.putInt("topCard"+(String.valueOf(i)),card.cardId);

        }

        editor.putInt("middleCardsSize", trickCards.size());
        for(int i=0;i<trickCards.size();i++){
            CardImageView card = trickCards.get(i);
            editor.putInt("middleCard"+(String.valueOf(i)),card.cardId);

        }
        editor.commit();
    }

    // Restore a saved game state
    public void restoreGameState()
    {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        boolean isResumeAvailable =  prefs.getBoolean("isResumeAvailable", false);
        // Returns with nothing loaded when no save exists; resumeGame then works from the current
        // in-memory state.
        if(isResumeAvailable==false)
            return;

        // The scorers load first, because the trick fields below are taken from their groups.
        leftPlayer.loadState("leftPlayer", allCards);
        downPlayer.loadState("downPlayer", allCards);
        rightPlayer.loadState("rightPlayer", allCards);
        topPlayer.loadState("topPlayer", allCards);


        roundNumber =prefs.getInt("roundNo", 0);
        gameState=prefs.getInt("gameState", 0);
        difficulty=prefs.getInt("gameLevel", 1);
        firstPlayer=prefs.getInt("firstPlayingPlayer", 0);
        playedCount=prefs.getInt("noOfPlayerPlayed", 0);
        setCount=prefs.getInt("noOfSetComplete", 0);
        leadWinner=prefs.getInt("currentLeadGainer", 0);
        nextPlayer=prefs.getInt("nextPlayer", 0);
        newGameRequested =prefs.getBoolean("isNewGameStarted", false);

        int resultSize = prefs.getInt("resultSize", 0);
        for(int i = 0; i < resultSize; i++)
        {
            String str = prefs.getString("result"+ String.valueOf(i), "0");
            resultList.add(str);
        }

        int leftSize = prefs.getInt("leftCardsSize", 0);
        for(int i = 0; i < leftSize; i++)
        {
            // The stored id minus one is used as an index into allCards. That matches only while
            // allCards is in creation order, as it is when Resume is pressed right after launch.
            // The cards are not removed from allCards, which is why later additions check size <
            // 52.
            int card = prefs.getInt("leftCard"+String.valueOf(i), 0) -1;
            leftCards.add(allCards.get(card));
        }
        int downSize = prefs.getInt("downCardsSize", 0);
        for(int i = 0; i < downSize; i++)
        {
            int card = prefs.getInt("downCard"+String.valueOf(i), 0)-1;
            downCards.add(allCards.get(card));
        }
        int rightSize = prefs.getInt("rightCardsSize", 0);
        for(int i = 0; i < rightSize; i++)
        {
            int card = prefs.getInt("rightCard"+String.valueOf(i), 0)-1;
            rightCards.add(allCards.get(card));
        }
        int topSize = prefs.getInt("topCardsSize", 0);
        for(int i = 0; i < topSize; i++)
        {
            int card = prefs.getInt("topCard"+String.valueOf(i), 0)-1;
            topCards.add(allCards.get(card));
        }
        int middleSize = prefs.getInt("middleCardsSize", 0);
        for(int i = 0; i < middleSize; i++)
        {
            int card = prefs.getInt("middleCard"+String.valueOf(i), 0)-1;
            trickCards.add(allCards.get(card));
        }

        // setCount 4 would point past the last group, so group 0 is used instead and the trick
        // fields are never left null.
        if (setCount < 4)
        {
            leftTrick = leftPlayer.groups.get(setCount);
            downTrick = downPlayer.groups.get(setCount);
            rightTrick = rightPlayer.groups.get(setCount);
            topTrick = topPlayer.groups.get(setCount);
        }
        else{
            leftTrick=leftPlayer.groups.get(0);
            downTrick=downPlayer.groups.get(0);
            rightTrick=rightPlayer.groups.get(0);
            topTrick=topPlayer.groups.get(0);
        }
    }
    /**
     * True for large and extra-large screen layouts. It decides both the card size and which
     * launch event is logged.
     */
    public boolean isTablet(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

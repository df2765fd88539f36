/*
 * Draws and drives a four-seat Hearts table on top of a native game engine, which it reaches
 * through the eng_ methods. initView must run first: it loads the engine library, allocates the
 * move buffer and starts a match. postRefreshGridPositionsSpecific then sizes the cards and fills
 * the square shortcuts that the rest of the class indexes. Touch input selects, passes or plays
 * cards from seat 0's hand, while computer moves are searched on a background thread that posts
 * MESSAGE_HEARTS_AI_MOVE_FOUND, and playAIMove turns the result into an animation. After each
 * animation, gameSpecificGetNextAnimation and gameSpecificMakeMove use m_animateMoveInfo and
 * m_animateHandResetDone to decide whether the engine still needs the move, and refreshBoardState
 * rebuilds every card image, prompt and button from engine state.
 */
package uk.co.zalnovik.heartsfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * Seat 0's hand is drawn in squares 0 to 12, the current trick in squares 100 to 103, and each
 * seat's off-screen pile in squares 200 to 203, with seat n at offset n from each base. Card ids
 * follow suit * 16 + rank, and the image tables index by that same number.
 */
public class HeartsGridView extends GridBaseView3 {
	
	/**
	 * When true, refreshBoardState checks the legal moves on the human's turn and covers every
	 * hand card that has no matching play with the card_overlay highlight image.
	 */
	private boolean m_showLegalMoves;
	/**
	 * When true, a single press plays a card: a legal tapped card is reported to the activity, and
	 * a press above the raised card plays the highlighted one. When false, releasing a drag on a
	 * card plays it.
	 */
	public boolean m_tapToPlay;
	/**
	 * Code reads this through getTapToClearTrick rather than directly, so that auto-playing the
	 * remaining cards overrides it.
	 */
	public boolean m_tapToClearTrick;
	/**
	 * An inactive board ignores every pointer and key input and is never made focusable.
	 */
	private boolean m_inactiveBoard;
	/**
	 * Lets isAIMove hand seat 0's turn to the search once only one card is left in the hand.
	 */
	private boolean m_autoPlayLastCard;
	/**
	 * Raises the cards that arrived by passing by half the selection jump while the full 13-card
	 * hand waits for the first play.
	 */
	private boolean m_raisePassedCards;
	private int m_boardType;
	/**
	 * Indexes cards, cardBacks and cardBackdrops, each of which holds three entries, so it must
	 * stay between 0 and 2.
	 */
	private int m_pieceType;
	/**
	 * Selects the shorter duration argument in every setupAnimation call.
	 */
	private boolean m_fastAnimation;
	
	// Used to save/load games
	public static final byte SAVE_VERSION_NUMBER_GAME = 2;
		
	/**
	 * Five-int move record exchanged with the engine. Field 0 is an EMove type and fields 1 to 3
	 * carry card ids: playPassMove fills all three, while card plays are matched on field 1.
	 * playPassMove stores the mover's seat in field 4. The save, restore and legal-move loops also
	 * reuse it as scratch space.
	 */
	public int[] mMoveData = new int[5];
	public int mLastMoveSquare1 = -1, mLastMoveSquare2 = -1;
	/**
	 * Slot of mPassCardSelections that was filled last. When all three slots already hold cards, a
	 * new pick overwrites this slot.
	 */
	public short mPassCardSelectionIndex = 0;
	/**
	 * Hand slot indexes of the cards picked to pass, from 0 to 12 and equal to the hand square
	 * ids, with -1 marking an empty slot. The pass button is enabled only when no slot is -1.
	 */
	public short[] mPassCardSelections = new short[3];
	/**
	 * Card ids that reached seat 0 through the take-passed move. playAIMove finds them by
	 * comparing the hand before and after the move, and gameSpecificGetNextAnimation flies them in
	 * face down.
	 */
	public short[] mReceivedCards = new short[3];
	public int mChosenBid = -1;
	/**
	 * Reason for the last refused play, read after MESSAGE_HEARTS_ILLEGAL_MOVE: 1 means hearts
	 * were led before being broken, 2 means the two of clubs must lead, 3 means hearts or the
	 * queen of spades on the first trick, and 0 means none of these.
	 */
	public int mIllegalMoveType = 0;
	/**
	 * Byte buffer that holds the move list for saving and restoring. initView allocates it at
	 * 25000 bytes, so initView must run before SaveCurrentGame or RestoreSavedGame.
	 */
	public byte[] mMoveHistory;
	
	// Game states returned by the engine.
	static public final int EGameContinues 	= 0;
	static public final int EGameInvalid 	= 1;
	/**
	 * getWinner turns EGamePlayer0Win through EGamePlayer3Win into seats 0 to 3 and EGameDraw into
	 * 4. isGameOver treats every value except EGameContinues as the end of the game.
	 */
	static public final int EGamePlayer0Win = 2;
	static public final int EGamePlayer1Win = 3;
	static public final int EGamePlayer2Win = 4;
	static public final int EGamePlayer3Win = 5;
	static public final int EGameDraw 	= 6;
	
	// Game stages returned by the engine.
	static public final int EStageNone  				= 0; 
	static public final int EStageShuffleAndDealHand 	= 1;
	static public final int EStageChoosePassCards 		= 2;
	static public final int EStageTakePassedCards 		= 3;
	/**
	 * refreshBoardState tests stage >= EStageChoosePassCards and updateUndoAndMenuButtons tests
	 * stage < EStagePlayCard, so these values must keep the order in which play runs.
	 */
	static public final int EStagePlayCard 				= 4;
	static public final int EStageResolveTrickScore 	= 5;
	static public final int EStageResolveHandScore 		= 6;
	/**
	 * isAIMove does not hand this stage to the search, so it waits for the player. When m_rules >=
	 * 10000, rewindSingleMove steps back past it.
	 */
	static public final int EStageResolveHandScore_sftm = 7;
	static public final int EStageGameOver 				= 8;

	/**
	 * Passing uses the off-screen piles: cards sent left fly to 201, right to 203, and otherwise
	 * to 202. Received cards come from the opposite side, 203 for left and 201 for right.
	 */
	static public final int EPassToLeft		= 0;
	static public final int EPassToRight 	= 1;
	static public final int EPassToOpposite = 2;
	static public final int EPassNone 		= 3;
	
	// Move types used by the engine.
	static public final int EMoveInvalid 				= 0;
	static public final int EMoveShuffleAndDealHand 	= 1;
	static public final int EMoveChoosePassCards 		= 2;
	static public final int EMoveTakePassedCards 		= 3;
	static public final int EMovePlayCard 				= 4;
	static public final int EMoveResolveTrickScore 		= 5;
	static public final int EMoveResolveHandScore 		= 6;
	/**
	 * Built with zero card fields by playResolveHandScore_alt. Like EMoveResolveHandScore, it
	 * stops the auto-play of the remaining cards in gameSpecificMakeMove.
	 */
	static public final int EMoveResolveHandScore_alt 	= 7;	
		
	/**
	 * Last array fetched by eng_getScoreData. Entries 0 to 3 are shown as each seat's main score
	 * and entries 4 to 7 as the bracketed score, which allPointsWonInHand also sums. Entry 8 is
	 * compared with 99.
	 */
	int[] mScoreData = null;

	/**
	 * PLAYER_HUMAN or PLAYER_CPU for each seat. setUpNewMatch always makes seats 1 to 3 CPU and
	 * seat 0 human unless the match is all-CPU.
	 */
	public int[] m_playerType = new int[4];
	
	/**
	 * Search strength for each seat, passed to eng_generateAIMove_Start for that seat's turn.
	 * Hints ignore it and use 24. setUpNewMatch keeps the caller's array by reference.
	 */
	public int[] m_AIStrength = new int[4];
	public int[] m_AIStyle = new int[4];
	/**
	 * Packed decimal settings from setUpNewMatch. A value of 10000 or more enables the sftm
	 * choice. When m_rules % 10000 is 1000 or more, allPointsWonInHand uses its 16-point test.
	 */
	public int m_rules;
	/**
	 * Seed for eng_initNewGame. It is saved with the game, so a restore starts the engine from the
	 * same seed and rules before replaying the moves.
	 */
	public int m_seed;
	/**
	 * Saved and restored with the game. Reset to 0 on each deal and on every undo step.
	 */
	public int m_blindBidOptionPassed = 0;
	
	// Used to track whether the first time board render happened or not.
	public boolean mFirstTimeRender = true;
	
	// Used to track the best move found.
	public int[] mMidThinkMove;
	public int[] mMidThinkMove_Prev;
	public long mlastMidThinkUpdateTime;
	public long mTargetThinkingTime = 0L;
	public int mLastBidMadeBy;	
	
	/**
	 * Starts locked. Every pointer and key handler returns early until unlockBoard is called.
	 */
	public boolean m_boardLocked = true;
	
	private Button m_menuButton  = null;
	private Button m_undoButton  = null;
	private Button m_passButton  = null;
	public Button m_speedUpButton = null;
	public Button m_autoPlayButton = null;
	
	/**
	 * Text views passed in as pCardsTexts; updatePlayerIndicators writes the scores into them.
	 * When this array is null, both name colouring and score updates are skipped.
	 */
	private TextView[] m_tricks = null;
	private TextView[] m_scores = null;
	private TextView[] m_names = null;
	private LinearLayout m_info1 = null;
	private LinearLayout m_info2 = null;
	private LinearLayout m_passLayout = null;
	private LinearLayout m_twoOfClubsLayout = null;								
	/**
	 * Frame animation shown during a card search. findAIMove starts it, and abandonAISearch and
	 * playAIMove stop and hide it.
	 */
	private ImageView m_thinkingAnim = null;
	private LinearLayout[] m_playerLayouts;
	
	/**
	 * Pass-direction arrows: index 0 for left, 1 for right and 2 for opposite. refreshBoardState
	 * shows at most one of them.
	 */
	private ImageView[] m_arrowImages = null;
	
	/**
	 * findAIMove sets it true before the search thread starts, and that thread sets it false when
	 * the loop ends. It is volatile because the UI thread reads it while the search thread writes
	 * it.
	 */
	public volatile boolean m_aiThinking = false;
	/**
	 * Ends the search loop at its next check. The result is still posted unless m_abandonSearch is
	 * also set.
	 */
	public volatile boolean m_aiForceStop = false;
	/**
	 * Ends the search loop and stops the result from being posted. The thread clears it once
	 * finished, findAIMove clears it before each search, and each undo step sets it.
	 */
	public volatile boolean m_abandonSearch = false;

	/**
	 * Holds only the latest search thread, so that cleanUpGridBaseView can stop it.
	 */
	private Thread m_currentAIThread = null;

	// Heart game specifics
	public boolean m_autoPlayRemainingCards = false;
	/**
	 * The move being animated or made. playAIMove, playPassMove, the drag and press handlers and
	 * the resolve methods set it, and the two follow-up methods branch on its type and field 4. It
	 * stays null until a move has been chosen.
	 */
	public int[] m_animateMoveInfo;
	/**
	 * 0 marks a normal move and 3 marks a hint search or hint display.
	 * postAnimationRefreshBoardState skips its refresh when the value is 2.
	 */
	public int m_animateMoveType;
	/**
	 * Cleared whenever a move animation is set up and set once gameSpecificGetNextAnimation has
	 * run its follow-up step. This means each move's follow-up runs at most once, and
	 * gameSpecificMakeMove can tell from it whether the engine already has the move.
	 */
	public boolean m_animateHandResetDone;

	public int m_hintSquare1;
	public int m_hintSquare2;
	public int m_selectorX;
	public int m_selectorY;
	/**
	 * Distance a raised card moves up, set to a third of the card height.
	 */
	public short m_selectedCardJump;

	
	/**
	 * Rebuilds a big-endian int. b[0] needs no mask because shifting it by 24 pushes out any sign
	 * bits. For example {0, 0, 1, 44} gives 256 + 44 = 300, and {-1, -1, -1, -1} gives -1.
	 */
	public static final int byteArrayToInt(byte[] b) 
	{
	    return b[0] << 24
	         | (b[1] & 0xFF) << 16
	         | (b[2] & 0xFF) << 8
	         | (b[3] & 0xFF);
	}    
	
	/**
	 * Splits an int into four bytes, high byte first, which is the order byteArrayToInt reads. For
	 * example 300 gives {0, 0, 1, 44}.
	 */
	public static final byte[] intToByteArray(int value) 
	{
	    return new byte[] 
	    		{
	            (byte)(value >>> 24),
	            (byte)(value >>> 16),
	            (byte)(value >>> 8),
	            (byte)value};
	}
	
	// Card layout, calculated when the grid is resized.
	public short m_cardPositionY;
	/**
	 * Lift of the hand above the bottom edge, equal to a quarter of the space left between the
	 * south table card and the hand. getHandPositions subtracts it when placing the hand.
	 */
	public short m_cardPosYBonusForPaid;
	/**
	 * Size of the legal-move list from the last eng_generateLegalMoves call. Indexes passed to
	 * eng_getMoveData stay below it.
	 */
	public int m_currentLegalMoveCount;
	
	public short[] currentPositions = new short[8];
	public final short[] shifts = {1, 11, 10, 9, -1, -11, -10, -9};

	/**
	 * Card size in pixels, set in postRefreshGridPositionsSpecific. It is 0 until the first
	 * layout.
	 */
	public short m_cardSizeX = 0;
	public short m_cardSizeY = 0;
	
	/**
	 * Left x of each occupied hand slot, filled by getHandPositions. Slots past the last card are
	 * set to 0.
	 */
	public short[] m_cardPositionsX = new short[13];
	
	/**
	 * Filled with squares 0 to 12 by postRefreshGridPositionsSpecific. playAIMove refuses to run
	 * while any entry is still null.
	 */
	public GridSquareBase[] m_cardShortcuts = new GridSquareBase[13];
	public GridSquareBase[] m_tableShortcuts = new GridSquareBase[4];

	/**
	 * Card width divided by card height. Each card size is computed from one side and this ratio.
	 */
	public final float KCardAspectRatio = 0.72F;
	/**
	 * Offset of every drop shadow, one tenth of the card width. It also widens the redraw boxes in
	 * the drag-shift methods.
	 */
	public short m_shadowShift = 0;
	/**
	 * Bitmap index of the card shadow, looked up again on every refreshBoardState.
	 */
	public int mShadowImage = 0;

	/**
	 * Square id table given to defineGrid. 100 to 103 form the trick around the centre, with 101
	 * on the left, 102 on top and 103 on the right, and 200 to 203 lie further out on the same
	 * sides. Hand squares fill the bottom two rows, but only ids 0 to 12 are used here.
	 * postRefreshGridPositionsSpecific overrides the positions of the 100 and 200 squares.
	 */
	public final short[][] basicBoardIDs = {
		{-1, -1, -1, -1, 202, -1, -1, -1, -1},
		{-1, -1, -1, -1, 102, -1, -1, -1, -1},
		{-1, -1, 201, 101, -1, 103, 203, -1, -1},
		{-1, -1, -1, -1, 100, -1, -1, -1, -1},
		{-1, -1, -1, -1, 200, -1, -1, -1, -1},
		{-1, -1, -1, -1, -1, -1, -1, -1, -1},
		{0, 1, 2, 3, 4, 5, 6, 7, 8},
		{9, 10, 11, 12, 13, 14, 15, 16, 17}};

	public final short[][] basicBoardEstateX = {
		{72, 72, 72, 72, 72, 72, 72, 72, 72},
		{72, 72, 72, 72, 72, 72, 72, 72, 72},
		{72, 72, 72, 72, 72, 72, 72, 72, 72},
		{72, 72, 72, 72, 72, 72, 72, 72, 72},
		{72, 72, 72, 72, 72, 72, 72, 72, 72},
		{72, 72, 72, 72, 72, 72, 72, 72, 72},
		{72, 72, 72, 72, 72, 72, 72, 72, 72},
		{72, 72, 72, 72, 72, 72, 72, 72, 72}};

	public final short[][] basicBoardEstateY = {
		{100, 100, 100, 100, 100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100, 100, 100, 100, 100},
		{50, 50, 50, 50, 50, 50, 50, 50, 50},
		{50, 50, 50, 50, 50, 50, 50, 50, 50},
		{50, 50, 50, 50, 50, 50, 50, 50, 50},
		{100, 100, 100, 100, 100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100, 100, 100, 100, 100}};

	/**
	 * Cards are numbered suit * 16 + rank, with suits 0 to 3 and ranks 2 to 14. For example, the
	 * two of clubs is 2 * 16 + 2 = 34 and the queen of spades is 3 * 16 + 12 = 60, the values the
	 * legality checks test. Hand and table entries of 0 or below (K_NoCard) are empty.
	 */
	public static final int K_NoCard = 0;
	public static final int K_Hearts = 0;
	public static final int K_Diamonds = 1;
	public static final int K_Clubs = 2;
	public static final int K_Spades = 3;
	public static final int K_NoTrumps = 4;
	public static final int K_One = 1;
	public static final int K_Two = 2;
	public static final int K_Three = 3;
	public static final int K_Four = 4;
	public static final int K_Five = 5;
	public static final int K_Six = 6;
	public static final int K_Seven = 7;
	public static final int K_Eight = 8;
	public static final int K_Nine = 9;
	public static final int K_Ten = 10;
	public static final int K_Jack = 11;
	public static final int K_Queen = 12;
	public static final int K_King = 13;
	public static final int K_Ace = 14;
	public static final int K_Joker = 15;

	public static final int MAX_BOARD_SQUARES = 64;
	
	/**
	 * Message ids sent to the activity's handler. cleanUpGridBaseView removes all of them, along
	 * with ids 0 to 3.
	 */
	static public final int MESSAGE_HEARTS_GAME_OVER	= 101;
	static public final int MESSAGE_HEARTS_MATCH_OVER	= 102;
	static public final int MESSAGE_HEARTS_PIECE_SFX	= 103;
	static public final int MESSAGE_HEARTS_READY_FOR_ACTION = 104;
	static public final int MESSAGE_HEARTS_AI_MOVE_FOUND = 105;
	static public final int MESSAGE_HEARTS_SWISH_SFX = 106;
	static public final int MESSAGE_HEARTS_ILLEGAL_MOVE = 107;
	static public final int MESSAGE_HEARTS_TAP_TO_PLAY = 108;
	static public final int MESSAGE_HEARTS_TAP_TO_CLEAR = 109;

	/**
	 * isSinglePlayerGame and isTwoPlayerGame add seat types together, so these must stay 0 and 1.
	 */
	public static final int PLAYER_HUMAN = 0;
	public static final int PLAYER_CPU = 1;

	/**
	 * Both tables are indexed by m_pieceType. A face-up card is a backdrop floater with the card
	 * face as its extra image, and a face-down card is a back floater with no extra image.
	 */
	static public final int[] cardBacks = {R.drawable.card_back_01, R.drawable.card_back_02, R.drawable.card_back_03};
	static public final int[] cardBackdrops = {R.drawable.bg_01, R.drawable.bg_02, R.drawable.bg_03};
	
	// Note, order exactly to match deck order, so card is found at card id.
	static public final int[] cardImages_1 = 
		{-1, 
		R.drawable.ha_01, 
		R.drawable.h2_01,
		R.drawable.h3_01,
		R.drawable.h4_01,
		R.drawable.h5_01,
		R.drawable.h6_01,
		R.drawable.h7_01,
		R.drawable.h8_01,
		R.drawable.h9_01,
		R.drawable.h10_01,
		R.drawable.hj_01,
		R.drawable.hq_01,
		R.drawable.hk_01,
		R.drawable.ha_01,
		-1, -1,	
		R.drawable.da_01,
		R.drawable.d2_01,
		R.drawable.d3_01,
		R.drawable.d4_01,
		R.drawable.d5_01,
		R.drawable.d6_01,
		R.drawable.d7_01,
		R.drawable.d8_01,
		R.drawable.d9_01,
		R.drawable.d10_01,
		R.drawable.dj_01,
		R.drawable.dq_01,
		R.drawable.dk_01,
		R.drawable.da_01,
		-1, -1, 
		R.drawable.ca_01,
		R.drawable.c2_01,
		R.drawable.c3_01,
		R.drawable.c4_01,
		R.drawable.c5_01,
		R.drawable.c6_01,
		R.drawable.c7_01,
		R.drawable.c8_01,
		R.drawable.c9_01,
		R.drawable.c10_01,
		R.drawable.cj_01,
		R.drawable.cq_01,
		R.drawable.ck_01,
		R.drawable.ca_01,
		-1, -1, 
		R.drawable.sa_01,
		R.drawable.s2_01,
		R.drawable.s3_01,
		R.drawable.s4_01,
		R.drawable.s5_01,
		R.drawable.s6_01,
		R.drawable.s7_01,
		R.drawable.s8_01,
		R.drawable.s9_01,
		R.drawable.s10_01,
		R.drawable.sj_01,
		R.drawable.sq_01,
		R.drawable.sk_01,
		R.drawable.sa_01,
		-1, -1,
		};	
	
	// Note, order exactly to match deck order, so card is found at card id.
	static public final int[] cardImages_2 = 
		{-1, 
		R.drawable.ha_02, 
		R.drawable.h2_02,
		R.drawable.h3_02,
		R.drawable.h4_02,
		R.drawable.h5_02,
		R.drawable.h6_02,
		R.drawable.h7_02,
		R.drawable.h8_02,
		R.drawable.h9_02,
		R.drawable.h10_02,
		R.drawable.hj_02,
		R.drawable.hq_02,
		R.drawable.hk_02,
		R.drawable.ha_02,
		-1, -1,	
		R.drawable.da_02,
		R.drawable.d2_02,
		R.drawable.d3_02,
		R.drawable.d4_02,
		R.drawable.d5_02,
		R.drawable.d6_02,
		R.drawable.d7_02,
		R.drawable.d8_02,
		R.drawable.d9_02,
		R.drawable.d10_02,
		R.drawable.dj_02,
		R.drawable.dq_02,
		R.drawable.dk_02,
		R.drawable.da_02,
		-1, -1, 
		R.drawable.ca_02,
		R.drawable.c2_02,
		R.drawable.c3_02,
		R.drawable.c4_02,
		R.drawable.c5_02,
		R.drawable.c6_02,
		R.drawable.c7_02,
		R.drawable.c8_02,
		R.drawable.c9_02,
		R.drawable.c10_02,
		R.drawable.cj_02,
		R.drawable.cq_02,
		R.drawable.ck_02,
		R.drawable.ca_02,
		-1, -1, 
		R.drawable.sa_02,
		R.drawable.s2_02,
		R.drawable.s3_02,
		R.drawable.s4_02,
		R.drawable.s5_02,
		R.drawable.s6_02,
		R.drawable.s7_02,
		R.drawable.s8_02,
		R.drawable.s9_02,
		R.drawable.s10_02,
		R.drawable.sj_02,
		R.drawable.sq_02,
		R.drawable.sk_02,
		R.drawable.sa_02,
		-1, -1,
		};
	
	// Note, order exactly to match deck order, so card is found at card id.
	static public final int[] cardImages_3 = 
		{-1, 
		R.drawable.ha_03, 
		R.drawable.h2_03,
		R.drawable.h3_03,
		R.drawable.h4_03,
		R.drawable.h5_03,
		R.drawable.h6_03,
		R.drawable.h7_03,
		R.drawable.h8_03,
		R.drawable.h9_03,
		R.drawable.h10_03,
		R.drawable.hj_03,
		R.drawable.hq_03,
		R.drawable.hk_03,
		R.drawable.ha_03,
		-1, -1,	
		R.drawable.da_03,
		R.drawable.d2_03,
		R.drawable.d3_03,
		R.drawable.d4_03,
		R.drawable.d5_03,
		R.drawable.d6_03,
		R.drawable.d7_03,
		R.drawable.d8_03,
		R.drawable.d9_03,
		R.drawable.d10_03,
		R.drawable.dj_03,
		R.drawable.dq_03,
		R.drawable.dk_03,
		R.drawable.da_03,
		-1, -1, 
		R.drawable.ca_03,
		R.drawable.c2_03,
		R.drawable.c3_03,
		R.drawable.c4_03,
		R.drawable.c5_03,
		R.drawable.c6_03,
		R.drawable.c7_03,
		R.drawable.c8_03,
		R.drawable.c9_03,
		R.drawable.c10_03,
		R.drawable.cj_03,
		R.drawable.cq_03,
		R.drawable.ck_03,
		R.drawable.ca_03,
		-1, -1, 
		R.drawable.sa_03,
		R.drawable.s2_03,
		R.drawable.s3_03,
		R.drawable.s4_03,
		R.drawable.s5_03,
		R.drawable.s6_03,
		R.drawable.s7_03,
		R.drawable.s8_03,
		R.drawable.s9_03,
		R.drawable.s10_03,
		R.drawable.sj_03,
		R.drawable.sq_03,
		R.drawable.sk_03,
		R.drawable.sa_03,
		-1, -1,
		};
	
	/**
	 * Face image tables indexed by m_pieceType and then by card id. Entries 0, 15 and 16 of each
	 * suit's block hold -1, and the ace appears at both rank 1 and rank 14. For example,
	 * cards[0][34] is the two of clubs.
	 */
	static public final int[][] cards = {cardImages_1, cardImages_2, cardImages_3}; 

	/**
	 * Only forwards to the base view. Nothing here works until initView has run.
	 */
	public HeartsGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeartsGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Tap-to-clear applies only while the remaining cards are not being auto-played, so auto-play
	 * clears tricks without waiting for a tap.
	 */
	private boolean getTapToClearTrick() { return m_tapToClearTrick && !m_autoPlayRemainingCards; }

	/**
	 * Draws every card's shadow before any card, so shadows stay underneath all faces. Resting
	 * cards are drawn first and animated cards last, so moving shadows fall over still ones.
	 */
	public void DrawDropShadows(Canvas canvas)
	{
		if (importantSquares == null)
			return;

		// Shadows of the resting cards
		for (int id = 0; id < importantSquares.length; ++id)
		{
			GridSquareBase g = importantSquares[id];

			// A resting card's shadow takes the card's fixed rotation about the card centre and
			// its floater alpha.
			if (g.floaterImageID >= 0 && g.beingAnimated == false)
			{
				if (g.floaterRotation_Fixed != 0)
				{
					canvas.save();
					canvas.rotate(g.floaterRotation_Fixed, g.posX + g.floaterShiftX + g.sizeX / 2,
							g.posY + g.floaterShiftY + g.sizeY / 2);
				}

				mPaint.setAlpha(g.floaterAlpha);
				canvas.drawBitmap(mBitmapArray[mShadowImage], g.posX + g.floaterShiftX + m_shadowShift,
						g.posY + g.floaterShiftY + m_shadowShift, mPaint);

				if (g.floaterRotation_Fixed != 0)
				{
					canvas.restore();
				}
			}
		}

		// Shadows of the animated cards
		for (int id = 0; id < importantSquares.length; ++id)
		{
			GridSquareBase g = importantSquares[id];

			// Moving cards use their live rotation and scale. The scale pivot is shifted by
			// m_shadowShift, so the shadow grows about its own centre rather than the card's.
			if (g.floaterImageID >= 0 && g.beingAnimated == true)
			{
				boolean transformed = g.floaterRotation != 0 || g.scaleX != 1.0f || g.scaleY != 1.0f;

				if (transformed)
				{
					canvas.save();

					if (g.floaterRotation != 0)
						canvas.rotate(g.floaterRotation, g.posX + g.floaterShiftX + g.sizeX / 2,
								g.posY + g.floaterShiftY + g.sizeY / 2);

					if (g.scaleX != 1.0f || g.scaleY != 1.0f)
						canvas.scale(g.scaleX, g.scaleY,
								g.posX + g.floaterShiftX + m_shadowShift + g.sizeX / 2,
								g.posY + g.floaterShiftY + m_shadowShift + g.sizeY / 2);
				}

				// This draw leaves mPaint's alpha as the previous draw set it.
				canvas.drawBitmap(mBitmapArray[mShadowImage], g.posX + g.floaterShiftX + m_shadowShift,
						g.posY + g.floaterShiftY + m_shadowShift, mPaint);

				if (transformed)
					canvas.restore();
			}
		}
	}

	/**
	 * True only in normal access mode, with the board unlocked and no search running. The undo,
	 * menu and speed buttons are enabled only when this holds.
	 */
	public boolean IsGameInterruptibleNow()
	{
		return viewAccessMode == 0 && !isBoardLocked() && !isAIThinking();
	}

	/**
	 * Depends only on the access mode, so a game can be saved while a search or an animation is
	 * under way.
	 */
	public boolean IsGameSavableNow()
	{
		return viewAccessMode == 0;
	}

	/**
	 * Reads the layout SaveCurrentGame writes, in the same order: one version byte, then fifteen
	 * 4-byte big-endian ints, the move count and the move buffer. A version byte above
	 * SAVE_VERSION_NUMBER_GAME is refused with false; lower ones are read with this layout. A file
	 * cut short, or a read error, gives false too.
	 */
	public boolean RestoreSavedGame(FileInputStream stream)
	{
		try
		{
			byte[] intBytes = new byte[4];
			byte[] versionByte = new byte[1];

			// Version bytes up to SAVE_VERSION_NUMBER_GAME are read with the current layout.
			if (stream.read(versionByte) < 1 || versionByte[0] > SAVE_VERSION_NUMBER_GAME)
				return false;

			// Each read refills the same four-byte buffer, so the field order must match
			// SaveCurrentGame exactly.
			stream.read(intBytes);
			m_playerType[0] = byteArrayToInt(intBytes);
			stream.read(intBytes);
			m_playerType[1] = byteArrayToInt(intBytes);
			stream.read(intBytes);
			m_playerType[2] = byteArrayToInt(intBytes);
			stream.read(intBytes);
			m_playerType[3] = byteArrayToInt(intBytes);

			stream.read(intBytes);
			m_AIStrength[0] = byteArrayToInt(intBytes);
			stream.read(intBytes);
			m_AIStrength[1] = byteArrayToInt(intBytes);
			stream.read(intBytes);
			m_AIStrength[2] = byteArrayToInt(intBytes);
			stream.read(intBytes);
			m_AIStrength[3] = byteArrayToInt(intBytes);

			stream.read(intBytes);
			m_AIStyle[0] = byteArrayToInt(intBytes);
			stream.read(intBytes);
			m_AIStyle[1] = byteArrayToInt(intBytes);
			stream.read(intBytes);
			m_AIStyle[2] = byteArrayToInt(intBytes);
			stream.read(intBytes);
			m_AIStyle[3] = byteArrayToInt(intBytes);

			stream.read(intBytes);
			m_blindBidOptionPassed = byteArrayToInt(intBytes);
			stream.read(intBytes);
			m_rules = byteArrayToInt(intBytes);
			stream.read(intBytes);
			m_seed = byteArrayToInt(intBytes);

			// A file cut short within these fields leaves this last read short too.
			if (stream.read(intBytes) < 4)
				return false;
			int numMoves = byteArrayToInt(intBytes);

			// Reads up to the whole buffer and checks only that numMoves * 4 bytes arrived. For
			// example, 10 stored moves need at least 40 bytes.
			if (numMoves > 0 && stream.read(mMoveHistory) < numMoves * 4)
				return false;

			// Restarts the engine with the restored seed and m_rules before replaying, so every
			// move is applied to the same starting deal.
			setUpNewGame(m_seed);

			if (numMoves > mMoveHistory.length)
				return false;

			// Replay the stored moves
			for (int i = 0; i < numMoves; i++)
			{
				// Rebuilds each move from the buffer starting at offset i * 4 and feeds it to the
				// engine in order. A move the engine refuses does not stop the replay.
				mMoveData[0] = mMoveHistory[i * 4];
				mMoveData[1] = mMoveHistory[i * 4 + 1];
				mMoveData[2] = mMoveHistory[i * 4 + 2];
				mMoveData[3] = mMoveHistory[i * 4 + 3];
				mMoveData[4] = mMoveHistory[i * 4 + 4];
				eng_playUserMove(mMoveData);
			}

			// Clears any selection left from before the load.
			mPieceSelected = false;
		}
		catch (IOException e)
		{
			// Any read failure makes the load report false, after some fields may already have
			// been overwritten.
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Writes the version byte, then as 4-byte big-endian ints: 4 player types, 4 AI strengths, 4
	 * AI styles, the blind-bid flag, rules and seed (61 bytes), then the move count. When the
	 * count is non-zero, the whole mMoveHistory buffer follows, not just its used part. A write
	 * error gives false.
	 */
	public boolean SaveCurrentGame(FileOutputStream stream)
	{
		try
		{
			// write(int) writes only the low byte, which holds the version.
			stream.write(SAVE_VERSION_NUMBER_GAME);

			stream.write(intToByteArray(m_playerType[0]));
			stream.write(intToByteArray(m_playerType[1]));
			stream.write(intToByteArray(m_playerType[2]));
			stream.write(intToByteArray(m_playerType[3]));

			stream.write(intToByteArray(m_AIStrength[0]));
			stream.write(intToByteArray(m_AIStrength[1]));
			stream.write(intToByteArray(m_AIStrength[2]));
			stream.write(intToByteArray(m_AIStrength[3]));

			stream.write(intToByteArray(m_AIStyle[0]));
			stream.write(intToByteArray(m_AIStyle[1]));
			stream.write(intToByteArray(m_AIStyle[2]));
			stream.write(intToByteArray(m_AIStyle[3]));

			stream.write(intToByteArray(m_blindBidOptionPassed));
			stream.write(intToByteArray(m_rules));
			stream.write(intToByteArray(m_seed));

			// Uses the current position, not the total length of the history, so moves that were
			// undone and not replayed are not saved.
			int numMoves = eng_getCurrentMoveInHistory();
			stream.write(intToByteArray(numMoves));

			// Fills the save buffer from the engine's history before the single bulk write below.
			for (int i = 0; i < numMoves; i++)
			{
				int[] move = eng_getMoveFromHistory(i);
				mMoveData = move;
				mMoveHistory[i * 4] = (byte) move[0];
				mMoveHistory[i * 4 + 1] = (byte) move[1];
				mMoveHistory[i * 4 + 2] = (byte) move[2];
				mMoveHistory[i * 4 + 3] = (byte) move[3];
				mMoveHistory[i * 4 + 4] = (byte) move[4];
			}

			// When the count is zero, nothing follows it, which matches RestoreSavedGame skipping
			// the buffer read.
			if (eng_getCurrentMoveInHistory() > 0)
				stream.write(mMoveHistory);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}
						
	/**
	 * Makes the running search stop at its next check without posting its move. The thinking
	 * animation stops at once instead of waiting for the thread.
	 */
	public void abandonAISearch() 
	{
		m_abandonSearch = true;
		
		if (m_thinkingAnim != null) // Stop at once on UI screen
		{
			AnimationDrawable frameAnimation = ( AnimationDrawable )m_thinkingAnim.getDrawable();
			if (frameAnimation != null)
			{				
				frameAnimation.stop();
				m_thinkingAnim.setVisibility(INVISIBLE);
			}						
		}
	}		

	/**
	 * True when the four bracketed scores add up to 26. Under the m_rules option that value %
	 * 10000 >= 1000 detects, the total must instead be 16 with score entry 8 not 99. For example,
	 * m_rules 2100 gives 2100 % 10000 = 2100, which selects the 16 test. Auto-play and the
	 * auto-play button depend on this result.
	 */
	public boolean allPointsWonInHand()
	{
		mScoreData = eng_getScoreData();
		boolean moonBidActive = (m_rules % 10000) >= 1000;
		if ((!moonBidActive && (mScoreData[4]+mScoreData[5]+mScoreData[6]+mScoreData[7] == 26))
			|| (moonBidActive && (mScoreData[4]+mScoreData[5]+mScoreData[6]+mScoreData[7] == 16) && mScoreData[8] != 99))
		{
			return true;
		}
		return false;
	}	
	
	@Override
	public void cleanUpGridBaseView() 
	{
		// Animation, handler and bitmap cleanup come before the search is stopped.
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();								
			
		if (m_currentAIThread != null)
		{
			// The flags are what end the search loop at its next check, and the abandon flag keeps
			// the finishing search from posting its move. The loop never tests the thread's
			// interrupted status.
			m_abandonSearch = true;
			forceAIStop();	
			Thread oldThread = m_currentAIThread;
			m_currentAIThread = null;
			oldThread.interrupt();
			m_aiThinking = false;
		}								
		
		// Drops every queued message this view may have posted, so none reaches the activity after
		// cleanup.
		if (mActivityHandler != null)
		{
			mActivityHandler.removeMessages(0);
			mActivityHandler.removeMessages(1);
			mActivityHandler.removeMessages(2);
			mActivityHandler.removeMessages(3);
			
			mActivityHandler.removeMessages(MESSAGE_HEARTS_GAME_OVER);
			mActivityHandler.removeMessages(MESSAGE_HEARTS_MATCH_OVER);
			mActivityHandler.removeMessages(MESSAGE_HEARTS_PIECE_SFX);
			mActivityHandler.removeMessages(MESSAGE_HEARTS_READY_FOR_ACTION);
			mActivityHandler.removeMessages(MESSAGE_HEARTS_AI_MOVE_FOUND);
			mActivityHandler.removeMessages(MESSAGE_HEARTS_SWISH_SFX);
			mActivityHandler.removeMessages(MESSAGE_HEARTS_ILLEGAL_MOVE);
			mActivityHandler.removeMessages(MESSAGE_HEARTS_TAP_TO_PLAY);
			mActivityHandler.removeMessages(MESSAGE_HEARTS_TAP_TO_CLEAR);
		}
		// Nulled last. A search thread still running reads the handler into a local first, so it
		// sees either a live handler or null.
		mActivityHandler = null;
		m_menuButton  = null;
		m_undoButton  = null;		
		m_passButton = null;
	}
	
	/**
	 * Advances the search started by eng_generateAIMove_Start. findAIMove's thread calls it until
	 * it returns true or a stop flag is set, after which eng_getMoveData(-1) yields the chosen
	 * move.
	 */
	public native boolean eng_generateAIMove_Continue();
	
	public native boolean eng_generateAIMove_Start(int strength, int style);
	
	/**
	 * Fills the engine's move pool and returns its size. Callers then read the moves with
	 * eng_getMoveData(0 .. count - 1).
	 */
	public native int eng_generateLegalMoves();

	// Retrieve the selected move from the generation pool.
	// Pass chosen index, or -1 for best result.
	// Returns data array containing the move.
	public native int[] eng_getMoveData(int chosenIndex);
	
	/**
	 * Seat number from 0 to 3. Square ids for a seat are built as 100 + seat and 200 + seat.
	 */
	public native int eng_getCurrentPlayer();
	
	// Get the index of the current live game state.
	public native int eng_getCurrentMoveInHistory();
	
	// Get the index of the total number of moves current game has.
	public native int eng_getTotalMovesInHistory();	
	
	// Retrieve the selected move from the move pool at given index.
	public native int[] eng_getMoveFromHistory(int chosenIndex);	
	
	// Takes a specific move and plays it.
	public native boolean eng_playUserMove(int[] move);
	
	public native int eng_getGameStage();
		
	/**
	 * Returns 13 entries for the given seat; callers read all 13.
	 */
	public native int[] eng_getHandCards(int id);
	public native int[] eng_getPassCards();
	/**
	 * Returns one entry per seat (4 in all), and entries of 0 or below are empty.
	 */
	public native int[] eng_getTableCards();
	
	public native int eng_getPassMode();
	public native int eng_getHeartsBroken();
	public native int eng_getDealer();
	public native int eng_getLastWinner();

	public native boolean eng_isMoveLegal(int[] move);
	
	/**
	 * Resets the engine for a new deal sequence. setUpNewGame also clears this view's selection
	 * state.
	 */
	public native boolean eng_initNewGame(int seed, int gameRules);
	
	public native int[] eng_getScoreData();
	public native int[] eng_getScoreTableData();
	
	public native int eng_testGameState();

	/**
	 * Moves the engine to a history index for review. Callers redraw afterwards with
	 * refreshBoardState.
	 */
	public native void eng_jumpToGivenMove(int moveIndex);
	
	public native void eng_playAIMove();
	
	/**
	 * Undoes one engine move. rewindSingleMove calls it in a loop until a human decision is
	 * reached.
	 */
	public native void eng_rewindSingleMove();

	/**
	 * Starts a background search and returns at once. It returns false only when it is neither the
	 * computer's turn nor a hint request. The result reaches the activity as
	 * MESSAGE_HEARTS_AI_MOVE_FOUND, and playAIMove reads it as move -1.
	 */
	public boolean findAIMove(boolean doHint) 
	{ 
		if (!isAIMove() && !doHint)
			return false;
			
		mHighlightedID = -1;
		m_hintSquare1 = mHighlightedID;
		m_hintSquare2 = mHighlightedID;
		mPieceSelected = false;
		
		m_animateMoveType = 0;
		// Hints search at strength 24 with style 0, whatever the seat's own settings.
		int strength = 24; // Strength used for hints
		int style;

		if (doHint == true)
		{
			m_animateMoveType = 3;
			style = 0;
		}
		else
		{
			// A normal search uses the strength and style of the seat whose turn it is.
			strength = m_AIStrength[eng_getCurrentPlayer()];
			style = m_AIStyle[eng_getCurrentPlayer()];
		}
												
		setFocusable(false);

		// The thinking animation appears only for card plays at strength 10 or more, so weak or
		// quick decisions do not flash it.
		if (m_thinkingAnim != null && strength >= 10 && eng_getGameStage() == EStagePlayCard) // only trigger thinking anim when playing card
		{
			m_thinkingAnim.setVisibility(VISIBLE);
			AnimationDrawable frameAnimation = ( AnimationDrawable )m_thinkingAnim.getDrawable();
			if (frameAnimation != null)
			{				
			    frameAnimation.stop();
			    frameAnimation.start();			    
			}		
		}	
		
		// The thread reads these copies, so later changes to the seat arrays do not affect a
		// search already running.
		final int strength_final = strength;
		final int style_final = style;

		// The flags are set before the thread starts, so a stop or abandon asked for at once holds.
		m_aiThinking = true;
		m_aiForceStop = false;				
		m_abandonSearch = false;

		// The thread shares the engine with the UI thread. Other eng_ calls made while it runs
		// reach the same engine.
		m_currentAIThread = new Thread()
		{
			@Override
			public void run() // Main routine to search for moves in a background thread.
			{			
				eng_generateAIMove_Start(strength_final, style_final);
				
				do
				{
					// Each step returns true once a move is ready. The loop then checks both
					// flags, so a stop request takes effect between steps, never inside one.
					if (eng_generateAIMove_Continue())
					{
						break; // Move found
					}			
				}
				while (!m_aiForceStop && !m_abandonSearch);
				// Clearing m_aiThinking here makes isAIThinking false before the activity receives
				// the message.
				m_aiThinking = false;
				m_aiForceStop = false;
					
				// A search that was abandoned posts nothing, so its move is never played. The handler
				// is read once, since cleanUpGridBaseView may null it meanwhile.
				Handler handler = mActivityHandler;
				if (handler != null && m_abandonSearch == false)
				{					
					handler.sendMessage(handler.obtainMessage(MESSAGE_HEARTS_AI_MOVE_FOUND));
				}
				
				// Leaves the abandon flag clear for the next search.
				m_abandonSearch = false;			
			}
		};
		
		m_currentAIThread.start();							
						
		return true;
	}	
	
	public void forceAIStop() { m_aiForceStop = true; }
	
	/**
	 * While a finger moves over seat 0's hand, raises the card under it by making it the
	 * highlighted card. It returns 0 when input is blocked and 1 otherwise.
	 */
	@Override
	public int gameSpecificDragFunction(short xx, short yy) // Passing pre-adjusted coordinates
	{
		if (isGameOver() || m_boardLocked == true) // game over or board locked
			return 0;
		
		if (m_inactiveBoard == true)
			return 0;
		
		int stage = eng_getGameStage();
		if ((stage == EStagePlayCard || stage == EStageChoosePassCards) && isHumanMove()) // if play card or pass card
		{
			// Passing false lets the raised card keep a wider hit area, so small finger moves do
			// not switch cards.
			GridSquareBase cardSq = selectCard(xx, yy, false);
			if (cardSq != null)
			{
				mHighlightedID = cardSq.id;
				refreshBoardState(false);
			}
		}
		
		return 1;	// Always return true, means move handled
	}

	/**
	 * On release, plays a legal card (when tap-to-play is off) or toggles a pass selection. It
	 * returns 1 only when a card animation was started, and 0 otherwise.
	 */
	@Override
	public int gameSpecificFinishDrag(short xx, short yy) {
		
		if (isGameOver() || m_boardLocked == true) // game over or board locked
			return 0;
		
		if (m_inactiveBoard == true)
			return 0;
		
		int stage = eng_getGameStage();
		if ((stage == EStagePlayCard || stage == EStageChoosePassCards) && isHumanMove()) // if play card or pass card
		{
			// Pickup and rerender board if the card was selected.
			GridSquareBase cardSq = selectCard(xx, yy, false);
			
			// Only tap to play card if setting ticked
			if (cardSq != null && m_tapToPlay == false && stage == EStagePlayCard)
			{
				// card selected; grab legal move
				mHighlightedID = cardSq.id;
				// Scans the fresh legal list. The loop leaves m_animateMoveInfo on the matching
				// move, which the follow-up animation then sends to the engine.
				m_currentLegalMoveCount = eng_generateLegalMoves();

				// player tap the card, validate the card can be played or not
				boolean bHasTwoOfClub = false;
				for (int i = 0; i < m_currentLegalMoveCount; i++)
				{
					int[] move = eng_getMoveData(i);
					m_animateMoveInfo = move;			
					
					// The two of clubs is card 34 (clubs 2 * 16 + rank 2). Finding it among the
					// legal moves means this trick must open with it.
					if (move[1] == 34) // check if any legal move is the 2 of clubs
					{
						bHasTwoOfClub = true;
					}
				
					if (move[0] == EMovePlayCard && move[1] == cardSq.floaterTypeID)
					{
						// animate the card from the hand to the table
						setupCardMoveAnim(false, mHighlightedID, 100);
						return 1; // finish animate card selected
					}
				}

				// count the cards played on the table
				int[] tableCards = eng_getTableCards();
				int cardInTable = 0;

		        // Table entries above 0 are cards. Zero cards on the table means the tapped card
		        // would lead the trick.
		        for (int n = 0; n < 4; n++)
			    {
			    	if (tableCards[n] > 0)
			    		cardInTable++;
			    }
		        
	   	        int[] handCards = eng_getHandCards(0);
	   	        int cardinHand = 0;
	   	        
	   	        // Counts seat 0's cards. A full 13 means the first trick of the hand is still in
	   	        // progress.
	   	        for (int n = 0; n < 13; n++)
	   	        {
	   	        	if (handCards[ n ] > 0)
	   	        		cardinHand++;
	   	        }
				
				// not legal move; work out the reason
				int illegalMoveType = 0;				

				// leading hearts before hearts are broken
				if (eng_getHeartsBroken() == 0 && (cardSq.floaterTypeID / 16 == K_Hearts) && (cardInTable == 0))
					illegalMoveType = 1;

				// the 2 of clubs must be led
				else if (cardInTable == 0 && bHasTwoOfClub == true)
					illegalMoveType = 2;

				// no hearts or queen of spades on the first trick
				else if ((cardSq.floaterTypeID / 16 == K_Hearts || cardSq.floaterTypeID == 60) && (cardinHand == 13))
					illegalMoveType = 3;
				
				// Only the first matching reason is kept. For example, a heart led before hearts
				// are broken reports 1 even on the first trick.
				mIllegalMoveType = illegalMoveType;
				
				// pass it on to the activity
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_ILLEGAL_MOVE));				

				// release the move lock
				mHighlightedID = -1;									
				// show the card move back animation
				refreshBoardState(false);
			}
			
			// Toggles the card under the finger. A new card goes into the first empty slot or, if
			// all three are full, replaces the most recently filled one. Releasing on a card that
			// is already picked removes it and shifts the later picks down.
			if (stage == EStageChoosePassCards)
			{
				if (cardSq != null)
				{
					// check if the card already picked or not
					if (mPassCardSelections[0] != cardSq.id && mPassCardSelections[1] != cardSq.id && mPassCardSelections[2] != cardSq.id)
					{
						int i;
						boolean foundNewCard = false;
					   	for (i = 0; i < 3; ++i)
				    	{
				    		if (mPassCardSelections[ i ] == -1)
				    		{
				    			mPassCardSelections[ i ] = cardSq.id;
				    			mPassCardSelectionIndex = (short)i;
				    			foundNewCard = true;
				    			break;
				    		}
				    	}

					   	// With all slots full, mPassCardSelectionIndex still points at the last
					   	// slot written, so a fourth pick replaces the previous pick and the
					   	// earlier two remain.
					   	if (foundNewCard == false)
					   	{
				    		// Rotate around and write over most recently selected.
					   		mPassCardSelections[ mPassCardSelectionIndex ] = cardSq.id;			    		
					   	}
					}
					else
					{
						// clear the card selection
						for (int i = 0; i < 3; ++i)
			    		{
			    			if (mPassCardSelections[i] == cardSq.id)
			    				mPassCardSelections[i] = -1;
			    		}
						
						// Compaction example: with slots [5, 7, 9], removing 7 gives [5, -1, 9],
						// which the loop below shifts to [5, 9, -1] with the index left at 2.
						mPassCardSelectionIndex = 2;

						// shift indexes around now.
						for (int i = 0; i < 2; ++i)
						{
				    		if (mPassCardSelections[ i ] == -1)
				    		{
				    			mPassCardSelections[ i ] = mPassCardSelections[ i + 1];
				    			mPassCardSelections[ i + 1] = -1;
				    			mPassCardSelectionIndex = (short)(i + 1);
				    		}
						}
					}
				}
				
				// Clearing the highlight here lowers the card again, unless refreshBoardState
				// raises it as a selected pass card.
				mHighlightedID = -1;
				
				refreshBoardState(false);
			}
		}
		
		return 0;
	}

	/**
	 * Runs a move's second animation step, after the first animation has ended. Each branch
	 * returns false once m_animateHandResetDone shows that it has already run. It returns true
	 * when it starts a new animation, so the caller waits before calling gameSpecificMakeMove.
	 */
	@Override
	public boolean gameSpecificGetNextAnimation() {
		// Received passed cards are already in the hand at their sorted positions. This step flies
		// those three in reverse from the passer's pile, showing their backs during the flight.
		if (m_animateMoveInfo[0] == EMoveTakePassedCards)
		{
			if (m_animateHandResetDone == true)
				return false;

			// Redraws the hand from engine state first, so the three received cards sit in their
			// final slots before their reverse flight is set up.
			clearAllDraggingAndAnimation();

			refreshBoardState(false);

			// Cards passed left come from the right-hand player's pile (203), and cards passed
			// right come from the left-hand player's pile (201).
			int passMode = eng_getPassMode();
			int receptaclePos = 202;
			if (passMode == EPassToLeft)
			{
				receptaclePos = 203;
			}
			else if (passMode == EPassToRight)
			{
				receptaclePos = 201;
			}

			GridSquareBase receptacle = getSquare(receptaclePos);

			// animate the 3 cards
	        for(int n = 0; n < 13; n++)
	        {  
	        	// Only the three cards recorded in mReceivedCards by playAIMove are animated.
	        	if ((m_cardShortcuts[n].floaterTypeID == mReceivedCards[0]) || 
	        		(m_cardShortcuts[n].floaterTypeID == mReceivedCards[1]) ||  
	        		(m_cardShortcuts[n].floaterTypeID == mReceivedCards[2]))
	   			{
	        		setBeingAnimated_FromToXY_Reverse(m_cardShortcuts[n].id, receptacle.posX, receptacle.posY);
	        		loadFloaterImage(m_cardShortcuts[n].id, cardBacks[m_pieceType], (short)-1, Bitmap.Config.ARGB_8888);	        		
	        		loadExtraImage(m_cardShortcuts[n].id, -1, Bitmap.Config.RGB_565);
	   			}
	        }
	        m_animateMoveType = 0;
			setupAnimation_Multi(m_fastAnimation ? 15 : 30, 10);
			// The swish sound is posted to the activity together with the flight.
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_SWISH_SFX));			
		}
		else if (m_animateMoveInfo[0] == EMovePlayCard && m_animateMoveInfo[4] == 0)
		{
			// The card has landed on the table, so it is removed from its hand square and drawn on
			// table square 100 instead. The move is then sent to the engine, and the remaining
			// cards slide together into the new sorted layout.
			if (m_animateHandResetDone == true)			
				return false;				
	
			int i;
			for (i = 0; i < 13; i++)
			{
				if (m_cardShortcuts[i].floaterTypeID == m_animateMoveInfo[1])
				{
					loadFloaterImage(i, -1, (short)-1, Bitmap.Config.ARGB_8888);
					loadExtraImage(i, -1, Bitmap.Config.RGB_565);
					break;
				}
			}
			// The hand square index equals its square id, so square i is blanked directly.
			int[] cardSet = cards[m_pieceType];

			loadFloaterImage(100, cardBackdrops[m_pieceType], (short)m_animateMoveInfo[1], Bitmap.Config.ARGB_8888);			
			loadExtraImage(100, cardSet[m_animateMoveInfo[1]], Bitmap.Config.RGB_565);
			
			// The engine takes the move only here. gameSpecificMakeMove later sees
			// m_animateHandResetDone and does not play it a second time.
			eng_playUserMove(m_animateMoveInfo);		
	
			// Reads the hand after the move, so the target positions leave no gap where the card
			// was.
			int[] handCards = getOrderedHand(0); // List sorted, the cards added back in at positions.
			getHandPositions(handCards);	
			
			clearAllDraggingAndAnimation();

			// Each remaining card is matched by card id to the square that shows it now and
			// animated to its new slot.
			for (i = 0; i < 13; i++)
			{
				int id = handCards[i];
				
				if (id == -1)
					break;
				
				// find the card square holding this card
				int j;					
				for (j = 0; j < 13; j++)
				{
					if (m_cardShortcuts[j].floaterTypeID == id)
					{
						break;
					}						
				}
				
				if (j < 13 && i < 13)
				{			
					setBeingAnimated_FromToXY(m_cardShortcuts[j].id, m_cardPositionsX[i], m_cardPositionY);
				}
			}
			
			m_animateMoveType = 0; 
			// Auto-play uses 6, the shortest duration, so the closing cards of a hand move
			// quickly.
			setupAnimation_Multi(m_autoPlayRemainingCards ? 6 : ((m_fastAnimation) ? 10 : 20), 10);
		}
		else if (m_animateMoveInfo[0] == EMoveChoosePassCards && m_animateMoveInfo[4] == 0)
		{
			// Same as the card-play step, but the three passed cards leave the hand before the
			// engine takes the pass and the remaining ten close up.
			if (m_animateHandResetDone == true)
				return false;

			// remove the 3 passed cards from the hand, all 3 need it
			for (int i = 0; i < 13; i++)
			{
				if (m_cardShortcuts[i].floaterTypeID == m_animateMoveInfo[1]
					|| m_cardShortcuts[i].floaterTypeID == m_animateMoveInfo[2]
					|| m_cardShortcuts[i].floaterTypeID == m_animateMoveInfo[3])
				{
					loadFloaterImage(i, -1, (short)-1, Bitmap.Config.ARGB_8888);
					loadExtraImage(i, -1, Bitmap.Config.RGB_565);
				}						
			}

			eng_playUserMove(m_animateMoveInfo);

			int[] handCards = getOrderedHand(0); // List sorted, the cards added back in at positions.
			getHandPositions(handCards);	

			clearAllDraggingAndAnimation();			

			// move the remaining cards to their new hand positions
			for (int i = 0; i < 13; i++)
			{
				int id = handCards[i];
				
				if (id == -1)
					break;
				
				// find the card square holding this card
				int j;					
				for (j = 0; j < 13; j++)
				{
					if (m_cardShortcuts[j].floaterTypeID == id)
					{
						break;
					}						
				}
				
				if (j < 13 && i < 13)
				{			
					setBeingAnimated_FromToXY(m_cardShortcuts[j].id, m_cardPositionsX[i], m_cardPositionY);
				}
			}
			
			m_animateMoveType = 0;
			setupAnimation_Multi(m_fastAnimation ? 10 : 20, 10);
		}
		else if (m_animateMoveInfo[0] == EMovePlayCard && !getTapToClearTrick())
		{
			// Another seat's card, or seat 0's when field 4 is not 0: the card is placed on its
			// seat's table square before the engine has the move. A still animation of square 100
			// then holds it on show.
			if (m_animateHandResetDone == true)
				return false;				

			int tableSquare;
			float angleFrom = 0, angleTo = 0;

			// Counts the cards already on the table. A count of 3 means this card completes the
			// trick.
			int[] tableCards = eng_getTableCards();
			int cardInTable = 0;

	        for (int n = 0; n < 4; n++)
		    {
		    	if (tableCards[n] > 0)
		    		cardInTable++;
		    }
	        
			int[] cardSet = cards[m_pieceType];

			// The move has not been played yet, so the current player is still the seat that owns
			// the card.
			tableSquare = 100 + (eng_getCurrentPlayer());
	        				        
			loadFloaterImage(tableSquare, cardBackdrops[m_pieceType], (short)m_animateMoveInfo[1], Bitmap.Config.ARGB_8888);
			loadExtraImage(tableSquare, cardSet[m_animateMoveInfo[1]], Bitmap.Config.RGB_565);
		
			m_animateMoveType = 0;
			// the last card of a trick stays on show longer
			if (m_autoPlayRemainingCards)
				setupAnimation_Auto(100, 100, angleFrom, angleTo, 6, 10);
			else
				setupAnimation_Auto(100, 100, angleFrom, angleTo, (cardInTable == 3 ? 30 : 5), 10);
		}
		else
		{
			// Don't animate now.
			return false;
		}
		
		// Marks the follow-up step as done for this move, so the next call takes the early return
		// false path.
		m_animateHandResetDone = true;
		return true; // Always return true, means animation handled ok
	}

	/**
	 * Any square may receive a drag. Legality is checked against the engine's move list when the
	 * card is released.
	 */
	@Override
	public boolean gameSpecificIsLegalDragTarget(int squareID)
	{
		return true;
	}

	/**
	 * Sends the finished move to the engine unless an earlier step already did. It returns true
	 * when the move counts as made and false when the move is invalid or the engine refuses it.
	 * Pass selections and the highlight are cleared for every move.
	 */
	@Override
	public boolean gameSpecificMakeMove(boolean smallMove) {
		mHighlightedID = -1;
		mPassCardSelectionIndex = 0;
		mPassCardSelections[0] = -1;
		mPassCardSelections[1] = -1;
		mPassCardSelections[2] = -1;

		// A fresh deal resets the blind-bid flag.
		if (m_animateMoveInfo[0] == EMoveShuffleAndDealHand)
		{
			m_blindBidOptionPassed = 0;
		}
		
		// Auto-play ends when the hand is scored.
		if (m_animateMoveInfo[0] == EMoveResolveHandScore || m_animateMoveInfo[0] == EMoveResolveHandScore_alt)
			m_autoPlayRemainingCards = false;
		
		if (m_animateMoveInfo[0] == -1) // invalid move check. 
			return false;
		else if (m_animateMoveInfo[0] == EMoveResolveTrickScore) // trick result needs no further move
		{
			// playAIMove and selectPieceFromPointer play trick resolutions themselves, so only a
			// redraw is needed here.
			refreshBoardState(false);
			return true;
		}
		else if ((m_animateMoveInfo[0] == EMovePlayCard || m_animateMoveInfo[0] == EMoveChoosePassCards) && m_animateMoveInfo[4] == 0) // played through the animation
		{
			// Seat 0's card plays and passes were given to the engine in the follow-up step. The
			// board is redrawn only if that step ran.
			if (m_animateHandResetDone == true)
			{
				refreshBoardState(false);
			}
			return true;
		}
		else if (m_animateMoveInfo[0] == EMoveTakePassedCards)
		{
			// playAIMove plays take-passed moves before animating them.
			if (m_animateHandResetDone == true)
			{
				refreshBoardState(false);
			}
			return true;
		}
		else if (m_animateMoveInfo[0] == EMovePlayCard && !getTapToClearTrick() && m_animateHandResetDone != true)
		{
			// Another seat's card whose table pause has not yet run: it is not played yet, because
			// the follow-up step still has to show it.
			return true;
		}
		else 
		{
			// Every remaining case, such as deals, hand scoring and other seats' cards after their
			// pause, is played here. The game-over message is delayed by 1000 ms.
			if (this.eng_playUserMove(m_animateMoveInfo)) // do not continue when play invalid move
			{
				if (this.isGameOver())
				{
					updateScoresAndStats();

					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_HEARTS_GAME_OVER), 1000);
				}
				
				refreshBoardState(false);

				return true;
			}
		}
		
		return false;
	}

	/**
	 * Returns the engine's state either way, EGameContinues included.
	 */
	public int getGameOverState() 
	{
	    int gameState = eng_testGameState();
	    
	    if (gameState != EGameContinues)
	        return gameState;
	    
	    return EGameContinues;
	}

	/**
	 * Spreads the occupied hand slots across the control width, overlapping the cards when they do
	 * not fit side by side, and centres the group. Counting stops at the first -1. Example: card
	 * width 114, control width 480 and 13 cards need 1482 px, which is capped at 480. The spacing
	 * is (480 - 114) / 12 = 30, the leftover gap is 480 - (360 + 114) = 6, and the slots start at
	 * 3, 33, 63 and so on.
	 */
	public short[] getHandPositions(int[] handCards) 
	{
		for (int i = 0; i < 13; i++)
		{
			m_cardPositionsX[i] = 0;
		}
		
		int num = 0;

		for (int i = 0; i < 13; i++)
		{
			if (handCards[i] == -1)
				break;
			num++;
		}
			
		if (num > 0)
		{
			int availScreenWidth = m_cardSizeX * num; // How much we need
			
			// Is it too big?
			if (availScreenWidth > mControlWidth) 
				availScreenWidth = mControlWidth;
	
			int cardSpacing = m_cardSizeX;
			
			int cardGap = mControlWidth - cardSpacing;
			
			// With one card the spacing stays at the card width and the whole remaining gap
			// centres that card. For example, at width 480 the card's left edge lands at (480 -
			// 114) / 2 = 183.
			if (num > 1)
			{
				// Three cards at width 480 need only 342 px, so spacing is (342 - 114) / 2 = 114
				// with no overlap. The gap is 480 - 342 = 138, which puts the cards at 69, 183 and
				// 297.
				cardSpacing = (availScreenWidth - m_cardSizeX) / (num - 1);
				cardGap = mControlWidth - ((cardSpacing * (num - 1)) + m_cardSizeX);
			} 
			
			for (int i = 0; i < num; i++)
			{
				m_cardPositionsX[i] = (short)((i * cardSpacing) + (cardGap / 2));
			}
		
		}
		
		// Example: height 900, card height 158 and lift 33 put the hand's top edge at 900 - 158 -
		// 33 = 709.
		m_cardPositionY = (short)(mControlHeight - m_cardSizeY - m_cardPosYBonusForPaid);
		
		return m_cardPositionsX;
	}	
	
	@Override
	public boolean getIgnoreSelectedPieceForHighlights() 
	{
		return true;
	}
	
	
	@Override
	public int getMaxBitmaps()
	{
		return 100;
	}
	
	/**
	 * Counts hand entries of 0 or above in the sorted hand. isAIMove and the auto-play button read
	 * this count.
	 */
	public int getNumPlayerCards()
	{
		int[] handCards = getOrderedHand(0);
        int cardinHand = 0;
        
        for (int n = 0; n < 13; n++)
        {
        	if (handCards[ n ] >= 0)
        		cardinHand++;
        }
        
        return cardinHand;
	}
	
	/**
	 * Returns seat's 13 hand entries sorted by suit (hearts, clubs, diamonds, spades) and then by
	 * card id. Each card gets a suit offset of 100 to 400, the array is bubble-sorted, and the
	 * offset is removed with % 100, which works because card ids stay below 100. Example: 35, 2,
	 * 50 become 235, 102, 450, sort to 102, 235, 450, and come back as 2, 35, 50.
	 */
	public int[] getOrderedHand(int player) 
	{
        int[] hand = eng_getHandCards(player);
        
        // Alter the backing data so it is sorted as we go, looked at by ID
        for (int i = 0; i < 13; i++)
        {
        	// Empty entries keep their value. % 100 later leaves -1 as -1.
        	if (hand[i] <= 0)
        		continue;
        	
        	switch (hand[i] / 16)
        	{
        		case K_Hearts:
        			hand[i] += 100;
        			break;
        		case K_Diamonds:
        			hand[i] += 300;
        			break;
        		case K_Clubs:
        			hand[i] += 200;
        			break;
        		case K_Spades:
        			hand[i] += 400;
        			break;
        	}
        }
        
        // The loop repeats while a pass made a swap and stops after a pass with none.
        boolean sorted = false;
        
        // Repeats passes until one makes no swap. With 13 entries this takes at most 13 passes.
        while (sorted == false)
        {
        	sorted = true;
        	
        	// Bubble sort the data
            for (int i = 0; i < 12; i++)
            {
            	// Pairs that include an empty entry are left alone, so empty entries stay where
            	// the engine put them.
            	if (hand[i] <= 0 || hand[i+1] <= 0)
            		continue;
            	
            	if (hand[i] > hand[i+1])
            	{
            		sorted = false;
            		
            		int temp = hand[i];
            		hand[i] = hand[i+1];
            		hand[i+1] = temp;
            	}
            }
        }
        
        for (int i = 0; i < 13; i++)
        {
        	hand[i] %= 100;
        }
        
    	return hand; 
	}
	
	/**
	 * With highlights always on, drawn last and never on moving cards, the overlay that marks
	 * unplayable cards is drawn over resting cards only.
	 */
	@Override
	public boolean getRenderHighlights() { return true; }

	@Override
	public boolean getRenderHighlightsAlways() { return true; }	

	@Override
	public boolean getRenderHighlightsLast() { return true; }

	@Override
	public boolean getRenderHighlightsOnAnim() { return false; }	
	
	/**
	 * Maps the engine state to a seat from 0 to 3, to 4 for a draw, or to -1 while the game
	 * continues or when the state is invalid.
	 */
	public int getWinner() 
	{
		 int winner=-1;
		    
		    int gameState = eng_testGameState();
		    switch (gameState)
		    {
		        case EGameContinues: winner = -1;    break;
		        case EGameInvalid: winner = -1;      break;
		        case EGamePlayer0Win: winner = 0;     break;                        
		        case EGamePlayer1Win: winner = 1;     break;
		        case EGamePlayer2Win: winner = 2;     break;
		        case EGamePlayer3Win: winner = 3;     break;		       
		        case EGameDraw: winner = 4;          break;
		    }
			return winner; 
	}

	/**
	 * A finished game that is still shown, unlocked, active and not a demo.
	 */
	public boolean inGameOverPausedState()
	{
		if (isGameOver() && m_boardLocked == false && m_inactiveBoard == false && !isDemo()) // For pieces etc.
			return true;
		
		return false;
	}

	/**
	 * Sets up the view once before any other use. It stores the controls and settings, defines the
	 * grid and starts a default match. The native library must be loaded before setUpNewMatch,
	 * because that call reaches eng_initNewGame.
	 */
	public boolean initView(Handler pHandler, Button undoButton, Button passButton, Button menuButton, 
			Button speedUpButton, Button autoPlayButton, ImageView thinkingAnim, 
			ImageView[] arrowImages, LinearLayout[] pLayouts, TextView[] pNameTexts, 
			TextView[] pCardsTexts, TextView[] pScoresTexts, LinearLayout passLayout,
			LinearLayout twoClubsLayout, boolean showLegalMoves, boolean tapToPlay, boolean tapToClearTrick, boolean inactiveBoard,
			int boardType, int pieceType, boolean fastAnimation, boolean autoPlayLastCard, boolean raisePassedCards) 
	{				
		// The base view is set up first, so the handler and grid fields exist before anything
		// below uses them.
		InitGridBaseView(pHandler);
		
		System.loadLibrary("heartsfree-engine");
		// Holds the saved move list. Every save and restore goes through this buffer.
		mMoveHistory = new byte[25000];
						
		m_boardLocked = true;
		
		m_menuButton  = menuButton;
		m_undoButton  = undoButton;			
		m_passButton = passButton;
		
		m_arrowImages = arrowImages;
		
		m_speedUpButton = speedUpButton;
		m_autoPlayButton = autoPlayButton;
		
		m_playerLayouts = pLayouts;
		m_tricks = pCardsTexts;
		m_scores = pScoresTexts;		
		m_passLayout = passLayout;
		m_twoOfClubsLayout = twoClubsLayout;
		m_tapToPlay = tapToPlay;
		m_tapToClearTrick = tapToClearTrick;
		m_showLegalMoves = showLegalMoves;
		m_fastAnimation = fastAnimation;
		m_thinkingAnim = thinkingAnim;
		m_inactiveBoard = inactiveBoard;
		m_autoPlayLastCard = autoPlayLastCard;
		m_raisePassedCards = raisePassedCards;
		
		
		m_boardType = boardType;
		m_pieceType = pieceType;
		
					
		m_names = pNameTexts;	
						
        // Only defines the square ids. Sizes and card positions follow later, in
        // postRefreshGridPositionsSpecific.
        defineGrid(basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
        
    	mViewInitialised = true;

		// Control view specific setup.
	    mKeepSelectionAfterPointerPress = true;
	    mTouchBooleanOnConsume = false;
	    mTopLevelDealsWithEndAnimation = true;
	    
	    // All three pass slots start empty, which keeps the pass button disabled.
	    mPassCardSelections[0] = -1;
	    mPassCardSelections[1] = -1;
	    mPassCardSelections[2] = -1;

	    // Every seat starts at strength 15 and style 0. The arrays are then handed to
	    // setUpNewMatch by reference.
	    m_AIStrength[0] = 15;
		m_AIStrength[1] = 15;
		m_AIStrength[2] = 15;
		m_AIStrength[3] = 15;
		
		m_AIStyle[0] = 0;
		m_AIStyle[1] = 0;
		m_AIStyle[2] = 0;
		m_AIStyle[3] = 0;

		// Default match: seat 0 human and m_rules = 2 * 1000 + 0 + 100 = 2100, with a fresh seed
		// taken from the clock.
		setUpNewMatch(0, m_AIStrength, m_AIStyle, 100, 0, 2, 0);
		
		return true;
	}
	
	/**
	 * Decides whether the next step is automatic. Demos, trick clearing (unless tap-to-clear
	 * applies), dealing, hand scoring and taking passed cards are always automatic. So are
	 * auto-play once all points are taken and seat 0's last card when that setting is on.
	 * Otherwise the answer depends on the current seat's type. The sftm stage is not in the list,
	 * so it waits for the player.
	 */
	public boolean isAIMove() { 
				
		if (isDemo())
			return true;

		if (eng_getGameStage() == EStageResolveTrickScore)
		{		
			return !getTapToClearTrick();
		}

		if (eng_getGameStage() == EStageShuffleAndDealHand)		
			return true;
	
		if (eng_getGameStage() == EStageResolveHandScore)
			return true;

		if (eng_getGameStage() == EStageTakePassedCards)
			return true;
		
		// allPointsWonInHand refetches the score data, so this test costs an engine call on each
		// check.
		if (m_autoPlayRemainingCards && allPointsWonInHand())
			return true;		

		// auto play last single remaining card when auto play last card is on
		if (m_playerType[eng_getCurrentPlayer()] == PLAYER_HUMAN && m_autoPlayLastCard && getNumPlayerCards() == 1)
			return true;
					
		return m_playerType[eng_getCurrentPlayer()] == PLAYER_CPU;
	}
	
	public boolean isAIThinking() { return m_aiThinking; }
	
	public boolean isBoardInactive() { return m_inactiveBoard; }
	
	public boolean isBoardLocked() { return m_boardLocked; }
	
	/**
	 * Only seats 0 and 1 are checked. setUpNewMatch makes all four seats CPU when it sets up a
	 * demo.
	 */
	public boolean isDemo() { return m_playerType[0] == PLAYER_CPU && m_playerType[1] == PLAYER_CPU; }
	
	/**
	 * Any engine state other than EGameContinues ends the game, including EGameInvalid.
	 */
	@Override
	public boolean isGameOver()
	{
		int gameState = eng_testGameState();
		
		if (gameState != EGameContinues)
	        return true;
		
		return false;
	}
	
	/**
	 * A hint search is one running on a human turn with m_animateMoveType 3. A press during it
	 * abandons the search.
	 */
	public boolean isHintThinkingInProgress()
	{
		if (m_aiThinking == true && isHumanMove() && m_animateMoveType == 3)
			return true;
		
		return false;
	}

	/**
	 * isHumanMove is the complement of isAIMove except after the game has ended, when both are
	 * false.
	 */
	public boolean isHumanMove() { return !isGameOver() && !isAIMove(); }

	public boolean isHumanPlayer(int id)
	{ 
		if (m_playerType[id] == PLAYER_CPU)
			return false;
		
		return true;
	}
	
	public boolean isMatchOver() { return isGameOver(); }
	
	/**
	 * Hints are offered only for seat 0's own card play or pass.
	 */
	public boolean isMoveValidForHint() 
	{ 
		if (isDemo())
			return false;
		
		if (isAIMove())
			return false;		
		
		if (eng_getGameStage() == EStagePlayCard || eng_getGameStage() == EStageChoosePassCards)
			return true;		

		return false;
	}

	/**
	 * The sftm stage counts as a choice only when m_rules >= 10000. Otherwise rewindSingleMove
	 * does not stop to step past it.
	 */
	public boolean isSFTMChoice()
	{		
		if (eng_getGameStage() == EStageResolveHandScore_sftm && m_rules >= 10000)
			return true;
		
		return false;
	}
	
	/**
	 * Seat types add up to 1 only when one of seats 0 and 1 is human and the other is CPU.
	 */
	public boolean isSinglePlayerGame() 
	{
		return (m_playerType[0] + m_playerType[1]) == 1; 
	}
	
	public boolean isTwoPlayerGame() 
	{
		return (m_playerType[0] + m_playerType[1]) == 0;
	}
	
	public boolean lastMoveWasAHint() 
	{		
		if (m_animateMoveType == 3)
			return true;
		
		return false;
	}

	/**
	 * Paints the board in layers from the bottom up: backgrounds, all shadows, base images,
	 * resting cards, then moving cards and squares marked forceRenderLast, then overlays and the
	 * foreground. Resting squares repaint only when they meet the clip bounds, while moving ones
	 * repaint on every frame.
	 */
	@Override
	public void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		// If there are no squares defined, then the board view is not ready to draw.
		if (mViewInitialised == false || gridDefinition == null || importantSquares == null)
		{
			return;
		}

		// These getters are fixed here: highlights are on, drawn always and after the card, never
		// on moving cards, and always at full alpha.
		boolean renderHighlights = getRenderHighlights();
		boolean highlightOnAnim = (getRenderHighlightsOnAnim() == true && renderHighlights == true);
		boolean renderHighlightsLast = getRenderHighlightsLast();
		boolean renderHighlightsAlways = getRenderHighlightsAlways();		
		boolean ignoreSelected = getIgnoreSelectedPieceForHighlights();		
		
		Rect clipRect = canvas.getClipBounds();
		Rect checkRect = new Rect();
		
		// Mark squares as needing a redraw if they use the clipping bounds.
		mPaint.setAlpha(255);
		// Marks each square that meets the current clip rectangle. Only marked squares repaint
		// their base, floater and overlay images.
		for (int i = 0; i < importantSquares.length; ++i)
		{
			GridSquareBase g = importantSquares[i];
			checkRect.set(g.posX, g.posY, g.posX + g.sizeX, g.posY + g.sizeY);
			
			boolean rendered = Rect.intersects(clipRect, checkRect);
			if (rendered == true)
				g.needsRendering = true;
		}
				
		// Background and boards.
		if (mBitmapBackground != null)
		{
			// When the grid is rotated, the backgrounds anchor to the first square of the last
			// grid row instead of the first row.
			if (mRotate90Degrees)
			{
				int id = gridDefinition.length - 1;
				canvas.drawBitmap(mBitmapBackground, gridDefinition[id][0].posX, gridDefinition[id][0].posY, mPaint);
			}
			else
				canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
		}
		
		if (mBitmapBackground2 != null)
		{
			if (mRotate90Degrees)
			{
				int id = gridDefinition.length - 1;
				canvas.drawBitmap(mBitmapBackground2, gridDefinition[id][0].posX, gridDefinition[id][0].posY, mPaint);
			}
			else
				canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
		}		
		
		// Drop shadows first, so they are at the bottom
		DrawDropShadows(canvas);				

		// Base images
		for (int id = 0; id < importantSquares.length; ++id)
		{
			// Base images are drawn before any floater, so every card sits above them.
			if (importantSquares[id].baseImageID >= 0 && importantSquares[id].needsRendering)
			{
				mPaint.setAlpha(importantSquares[id].baseAlpha);
				canvas.drawBitmap(mBitmapArray[importantSquares[id].baseImageID], importantSquares[id].posX,
						importantSquares[id].posY, mPaint);
			}
		}
		
		// Floater squares (icons on top of the boards): loop
		for (int id = 0; id < importantSquares.length; ++id)
		{
			// Resting cards that are neither animated nor forced last are drawn here, under all
			// moving cards, so a card in flight passes over the hand.
			if (importantSquares[id].floaterImageID >= 0 && (importantSquares[id].beingAnimated == false) && (importantSquares[id].forceRenderLast == false) && importantSquares[id].needsRendering)
			{
				if (importantSquares[id].floaterRotation_Fixed != 0)
				{
					canvas.save();
					canvas.rotate(importantSquares[id].floaterRotation_Fixed, importantSquares[id].posX + importantSquares[id].floaterShiftX + importantSquares[id].sizeX / 2,
							importantSquares[id].posY + importantSquares[id].floaterShiftY + importantSquares[id].sizeY / 2);  	
				}
				
				// Highlights
				if (renderHighlights == true && renderHighlightsLast == false && 
						importantSquares[id].highlightImageID >= 0 && (importantSquares[id].floaterTypeID == mHighlightedID || renderHighlightsAlways == true))
				{
					// Full alpha while a piece is selected or when selection is ignored, and half
					// alpha otherwise. Here selection is always ignored.
					if (mPieceSelected == true || ignoreSelected == true)
						mPaint.setAlpha(255);
					else
						mPaint.setAlpha(128);
					
					canvas.drawBitmap(
							mBitmapArray[importantSquares[id].highlightImageID],				
							importantSquares[id].posX + importantSquares[id].floaterShiftX,
							importantSquares[id].posY + importantSquares[id].floaterShiftY,
							mPaint);			
				}
				
				// The floater is the card backdrop or back. The extra image, the face, is drawn
				// over it inset by extraShift.
				mPaint.setAlpha(importantSquares[id].floaterAlpha);

				canvas.drawBitmap(
						mBitmapArray[importantSquares[id].floaterImageID],											
						importantSquares[id].posX + importantSquares[id].floaterShiftX,
						importantSquares[id].posY + importantSquares[id].floaterShiftY,
						mPaint);
				
				if (importantSquares[id].extraImageID >= 0)
				{
					try
					{
						mPaint.setAlpha(importantSquares[id].extraAlpha);
						canvas.drawBitmap(mBitmapArray[importantSquares[id].extraImageID], 
								importantSquares[id].posX + importantSquares[id].floaterShiftX + importantSquares[id].extraShiftX,
								importantSquares[id].posY + importantSquares[id].floaterShiftY + importantSquares[id].extraShiftY, mPaint);					
					}
					catch (Throwable th)
					{
						// Skip an extra image that cannot be drawn
					}
				}
				
				if (renderHighlights == true && renderHighlightsLast == true && 
						importantSquares[id].highlightImageID >= 0 && (importantSquares[id].floaterTypeID == mHighlightedID || renderHighlightsAlways == true))
				{
					if (mPieceSelected == true || ignoreSelected == true)
						mPaint.setAlpha(255);
					else
						mPaint.setAlpha(128);
					
					canvas.drawBitmap(
							mBitmapArray[importantSquares[id].highlightImageID],				
							importantSquares[id].posX + importantSquares[id].floaterShiftX,
							importantSquares[id].posY + importantSquares[id].floaterShiftY,
							mPaint);			
				}
				
				if (importantSquares[id].floaterRotation_Fixed != 0)
				{
					canvas.restore();
				}
			}
		}						
		
		// Animated squares on top of the floaters: loop
		for (int id = 0; id < importantSquares.length; ++id)
		{
			// Moving cards and forced-last squares are drawn whether or not they touch the clip,
			// so a card is repainted wherever its flight takes it.
			if (importantSquares[id].floaterImageID >= 0 && (importantSquares[id].beingAnimated == true || importantSquares[id].forceRenderLast == true))
			{
				boolean rotAndAlpha = false;
				
				// save and restore run only when a rotation or scale is applied, which keeps the
				// canvas untouched for plain moves.
				if (importantSquares[id].floaterRotation != 0 || importantSquares[id].scaleX != 1.0f || importantSquares[id].scaleY != 1.0f)
				{
					rotAndAlpha = true;
					canvas.save();
					
					if (importantSquares[id].floaterRotation != 0)
						canvas.rotate(importantSquares[id].floaterRotation, importantSquares[id].posX + importantSquares[id].floaterShiftX + importantSquares[id].sizeX / 2,
							importantSquares[id].posY + importantSquares[id].floaterShiftY + importantSquares[id].sizeY / 2);  	
					
					if (importantSquares[id].scaleX != 1.0f || importantSquares[id].scaleY != 1.0f)
					{
						canvas.scale(importantSquares[id].scaleX, importantSquares[id].scaleY,
								importantSquares[id].posX + importantSquares[id].floaterShiftX + importantSquares[id].sizeX / 2, importantSquares[id].posY + importantSquares[id].floaterShiftY + importantSquares[id].sizeY / 2);
					}
				}
				
				// Highlights
				if (highlightOnAnim == true && renderHighlightsLast == false && 
						importantSquares[id].highlightImageID >= 0 && (importantSquares[id].floaterTypeID == mHighlightedID || renderHighlightsAlways == true))
				{
					if (mPieceSelected == true || ignoreSelected == true)
						mPaint.setAlpha(255);
					else
						mPaint.setAlpha(128);
					
					canvas.drawBitmap(
							mBitmapArray[importantSquares[id].highlightImageID],				
							importantSquares[id].posX + importantSquares[id].floaterShiftX,
							importantSquares[id].posY + importantSquares[id].floaterShiftY,
							mPaint);			
				}
				
				mPaint.setAlpha(importantSquares[id].floaterAlpha);

				canvas.drawBitmap(
						mBitmapArray[importantSquares[id].floaterImageID],											
						importantSquares[id].posX + importantSquares[id].floaterShiftX,
						importantSquares[id].posY + importantSquares[id].floaterShiftY,
						mPaint);
				
				
				if (importantSquares[id].extraImageID >= 0)
				{
					try
					{
						mPaint.setAlpha(importantSquares[id].extraAlpha);
						canvas.drawBitmap(mBitmapArray[importantSquares[id].extraImageID], 
								importantSquares[id].posX + importantSquares[id].floaterShiftX + importantSquares[id].extraShiftX,
								importantSquares[id].posY + importantSquares[id].floaterShiftY + importantSquares[id].extraShiftY, mPaint);
					}
					catch (Throwable th)
					{
						// Skip an extra image that cannot be drawn
					}
					
					// Alpha is reset so that the following overlay or highlight draw does not
					// inherit the face's alpha.
					mPaint.setAlpha(255);
				}
				
				if (highlightOnAnim == true && renderHighlightsLast == true && 
						importantSquares[id].highlightImageID >= 0 && (importantSquares[id].floaterTypeID == mHighlightedID || renderHighlightsAlways == true))
				{
					if (mPieceSelected == true || ignoreSelected == true)
						mPaint.setAlpha(255);
					else
						mPaint.setAlpha(128);
					
					canvas.drawBitmap(
							mBitmapArray[importantSquares[id].highlightImageID],				
							importantSquares[id].posX + importantSquares[id].floaterShiftX,
							importantSquares[id].posY + importantSquares[id].floaterShiftY,
							mPaint);			
				}						
				
				if (rotAndAlpha == true)
					canvas.restore();
			}
			
			// The overlay is drawn in this same loop for every square, so it sits above the moving
			// cards drawn at earlier indexes.
			GridSquareBase g = importantSquares[id];
			
			if (g.overlayImageID >= 0 && g.needsRendering == true)
			{	
				mPaint.setAlpha(g.overlayAlpha);
				
				canvas.drawBitmap(mBitmapArray[g.overlayImageID], g.posX, g.posY, mPaint);
			}			
			
			// Cleared for every square, so the next frame repaints only what its own clip
			// rectangle touches.
			g.needsRendering = false;
		}
		
		// The foreground is drawn last at full alpha, over every card.
		if (mBitmapForeground != null)
		{
			mPaint.setAlpha(255);		
			
			if (mRotate90Degrees)
			{
				int id = gridDefinition.length - 1;
				canvas.drawBitmap(mBitmapForeground, gridDefinition[id][0].posX, gridDefinition[id][0].posY, mPaint);
			}
			else
				canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
		}	
	}	

    /**
     * Focus changes redraw the view. The board state is rebuilt only in normal access mode on an
     * unlocked board.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) 
    {
    	mHasFocus = gainFocus;
    	
    	invalidate();
    	
    	if (gridDefinition != null)
    	{
    		if (viewAccessMode == 0 && isBoardLocked() == false) // In the case that there is a pop up over the board.
    			refreshBoardState(false);
    	}
    	
	    return;
    }
	
    /**
     * Every key event is consumed. Key-downs reach the base handler only in normal access mode
     * with the game running and the board unlocked and active.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		if (viewAccessMode != 0)
			return true;
		
		boolean retVal = true;
		
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (isGameOver() == true || m_boardLocked == true) // game over or board locked
				return retVal;
			
			if (m_inactiveBoard == true)
				return retVal;
			
			retVal = super.onKeyDown(keyCode, event);

			return retVal;							
		}
		
		return retVal;
	}
    
	/**
	 * Demos and inactive boards are kept out of focus on every size change.
	 */
	@Override
	public void onSizeChangedSpecific(int xNew, int yNew) 
	{
		if (isDemo() || m_inactiveBoard == true)
		{
			setFocusable(false);
		}
	}

	/**
	 * Reads the move the last search chose and starts showing it. A hint only raises or selects
	 * the suggested cards. A real move is animated, and the engine usually receives it in a later
	 * step. Only moves with no animation here go straight through gameSpecificMakeMove and message
	 * 0.
	 */
	public boolean playAIMove() 
	{
		// add a check sequence where all cards added are non null, if not then the move is invalid
		for (int i = 0; i < 13; i++)
		{
			// The shortcuts exist only after the first layout. Before that, the method returns
			// false and the engine does not receive the move.
			if (m_cardShortcuts[i] == null)
				return false;
		}
		
		// Requires search.
		m_animateMoveInfo = eng_getMoveData(-1);
		
		if (m_thinkingAnim != null) // Stop at once on UI screen
		{
			AnimationDrawable frameAnimation = ( AnimationDrawable )m_thinkingAnim.getDrawable();
			if (frameAnimation != null)
			{					
				frameAnimation.stop();
				m_thinkingAnim.setVisibility(INVISIBLE);
			}						
		}		
		
		// Focus returns once the search ends, except in demos and on inactive boards.
		if (!isDemo() && m_inactiveBoard == false)
			setFocusable(true);
		
		// A hint changes only the selection state: the suggested card is raised, or the three
		// suggested pass cards are selected. The engine is not touched.
		if (m_animateMoveType == 3) // Hint
		{
			if (m_animateMoveInfo[0] == EMovePlayCard)
			{
		        // The scan runs from index 12 down and stops at the first card whose id matches.
		        for (int n = 12; n >= 0; n--)
			    {
		        	if (m_cardShortcuts[n].floaterTypeID != -1 && m_animateMoveInfo[1] == m_cardShortcuts[n].floaterTypeID)
		        	{
		        		mHighlightedID = m_cardShortcuts[n].id;
		        		break;
		        	}
			    }	
		        
		        refreshBoardState(false);
				
				return true;
			}
			else if (m_animateMoveInfo[0] == EMoveChoosePassCards)
			{
		        int found = 0;
		        
		        for (int n = 12; n >= 0; n--)
			    {
		        	if (m_cardShortcuts[n].floaterTypeID != -1 && 
		        		(m_animateMoveInfo[1] == m_cardShortcuts[n].floaterTypeID ||
		        		 m_animateMoveInfo[2] == m_cardShortcuts[n].floaterTypeID ||
		        		 m_animateMoveInfo[3] == m_cardShortcuts[n].floaterTypeID))
		        	{
		        		// Stores hand slot indexes, the same values a touch pick writes, so
		        		// playPassMove can read them back.
		        		mPassCardSelections[found] = (short) n;
		        		found++;
		        		
		        		if (found == 3)
		        			break;		        		
		        	}
			    }	
		        
		        refreshBoardState(false);
				
				return true;
			}
			else
			{
				return true;
			}
		}
		else
		{
			if (m_animateMoveInfo[0] == EMovePlayCard) // other AI move
			{
				// Another seat's card starts from that seat's off-screen pile, showing its face,
				// and flies to its table square, 100 + seat.
				if (eng_getCurrentPlayer() != 0)
				{
					int[] cardSet = cards[m_pieceType];

					loadFloaterImage(200+(eng_getCurrentPlayer()), cardBackdrops[m_pieceType], (short)m_animateMoveInfo[1], Bitmap.Config.ARGB_8888);				
					loadExtraImage(200+(eng_getCurrentPlayer()), cardSet[m_animateMoveInfo[1]], Bitmap.Config.RGB_565);

					// animate the card from the player to the table
					setupCardMoveAnim(false, eng_getCurrentPlayer() + 200, eng_getCurrentPlayer() + 100);

					return true;
				}
				else // human move
				{
					// Seat 0's card when auto-played: it flies from its hand slot to table square
					// 100. If no square shows the card, the code falls through to the direct move
					// at the end.
					int i;
					for (i = 0; i < 13; i++)
					{
						if (m_cardShortcuts[i].floaterTypeID == m_animateMoveInfo[1])
						{
							break;
						}						
					}
					
					if (i != 13)
					{
						setupCardMoveAnim(false, i, eng_getCurrentPlayer() + 100);

						return true;
					}
				}
			}
			else if (m_animateMoveInfo[0] == EMoveTakePassedCards)
			{
				// The hand before the move is copied first, so the cards that arrive can be found
				// by difference once the engine has added them.
				clearAllDraggingAndAnimation();
				int[] handCards = getOrderedHand(0); // List sorted, the cards added back in at positions.
				getHandPositions(handCards);
				
				int handIDs[] = new int[13];
				for (int i = 0; i < 13; i++)
				{
					handIDs[i] = handCards[i];
					
					if (handIDs[i] == -1)
						break;
				}
				
				// The engine receives this move here, before any animation. gameSpecificMakeMove
				// later only redraws the board.
				eng_playUserMove(m_animateMoveInfo);
				
				handCards = getOrderedHand(0); // List sorted, the cards added back in at positions.
				getHandPositions(handCards);	
				

				// Each card in the new hand that was not in the old one is recorded in
				// mReceivedCards, up to three cards.
				int numberFound = 0;
				for (int i = 0; i < 13; i++)
				{
					boolean found = false;
					for (int j = 0; j < 13; j++)
					{
						if (handIDs[j] == handCards[i])
						{
							found = true;
							break;
						}
					}
					
					if (found == false)
					{
						mReceivedCards[numberFound] = (short) handCards[i];
						numberFound++;
						
						if (numberFound == 3)
							break;
					}
				}			
				
				// All current cards slide to their sorted slots. The received ones are then flown
				// in from the passer by gameSpecificGetNextAnimation.
				for (int i = 0; i < 13; i++)
				{					
					int id = handCards[i];
					
					if (id == -1)
						break;					

					// find the card square holding this card
					int j;
					for (j = 0; j < 13; j++)
					{
						if (m_cardShortcuts[j].floaterTypeID == id)
						{
							break;
						}						
					}
					
					if (j < 13 && i < 13)
					{						
						setBeingAnimated_FromToXY(m_cardShortcuts[j].id, m_cardPositionsX[i], m_cardPositionY);
					}
					
				}
				
				m_animateMoveType = 0;
				setupAnimation_Multi( (m_fastAnimation) ? 10 : 20, 10);		
				// Cleared after setting up the slide, so the follow-up step for take-passed cards
				// runs once after it.
				m_animateHandResetDone = false;
				
				return true;
			}
			else if (m_animateMoveInfo[0] == EMoveResolveTrickScore)
			{
				// The trick is resolved in the engine first, so eng_getLastWinner names the seat
				// that takes the four table cards.
				eng_playUserMove(m_animateMoveInfo);
				int resultID = eng_getLastWinner();		
				
				// won cards go to the winner's player square
				resultID = 200 + resultID;
				
				// refresh graphic to target position
				setBeingAnimated_FromTo(100, resultID);
				setBeingAnimated_FromTo(101, resultID);
				setBeingAnimated_FromTo(102, resultID);
				setBeingAnimated_FromTo(103, resultID);
				
				m_animateMoveType = 0; 
				// The four table squares fly to the winner's pile, 200 + winner. Auto-play uses
				// the shortest duration, 6.
				setupAnimation_Multi(m_autoPlayRemainingCards ? 6 : m_fastAnimation ? 12 : 20, 15);

				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_PIECE_SFX));
						
				return true;
			}						
		}						
					
		// Moves not handled above, such as deals and hand scoring, are made at once and message 0
		// is posted.
		gameSpecificMakeMove(false);
		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(0));
		
		return true;
	}
	
	/**
	 * Sends the three selected cards face down toward the receiving seat's pile. Nothing happens
	 * unless all three slots are filled, yet the method returns true either way. The engine
	 * receives the pass in gameSpecificGetNextAnimation, once the flight ends and field 4 is 0.
	 */
	public boolean playPassMove()
	{
		if (mPassCardSelections[0] != -1 && mPassCardSelections[1] != -1 && mPassCardSelections[2] != -1)
		{
			// A new array is built, so a move record returned earlier by the engine is not
			// overwritten.
			m_animateMoveInfo = new int[5];
			m_animateMoveInfo[0] = EMoveChoosePassCards;
	        m_animateMoveInfo[1] = m_cardShortcuts[mPassCardSelections[0]].floaterTypeID;
	        m_animateMoveInfo[2] = m_cardShortcuts[mPassCardSelections[1]].floaterTypeID;
	        m_animateMoveInfo[3] = m_cardShortcuts[mPassCardSelections[2]].floaterTypeID;
	        m_animateMoveInfo[4] = eng_getCurrentPlayer();
			
	        clearAllDraggingAndAnimation();
	        
			int passMode = eng_getPassMode();
			
			// Cards passed left go to seat 1's pile (201) and cards passed right go to seat 3's
			// pile (203). Anything else, including EPassNone, goes to 202.
			int receptaclePos = 202;
			if (passMode == EPassToLeft)
			{
				receptaclePos = 201;
			}
			else if (passMode == EPassToRight)
			{
				receptaclePos = 203;
			}
			GridSquareBase receptacle = getSquare(receptaclePos);
			
	    	setBeingAnimated_FromToXY(m_cardShortcuts[mPassCardSelections[0]].id, receptacle.posX, receptacle.posY);
	    	setBeingAnimated_FromToXY(m_cardShortcuts[mPassCardSelections[1]].id, receptacle.posX, receptacle.posY);
	    	setBeingAnimated_FromToXY(m_cardShortcuts[mPassCardSelections[2]].id, receptacle.posX, receptacle.posY);

	    	// show the passed cards face down
	    	loadFloaterImage(m_cardShortcuts[mPassCardSelections[0]].id, cardBacks[m_pieceType], m_cardShortcuts[mPassCardSelections[0]].floaterTypeID, Bitmap.Config.ARGB_8888);
	    	// Removing the face image leaves only the card back on the flying card.
	    	loadExtraImage(m_cardShortcuts[mPassCardSelections[0]].id, -1, Bitmap.Config.RGB_565);
	    		    	
	    	loadFloaterImage(m_cardShortcuts[mPassCardSelections[1]].id, cardBacks[m_pieceType], m_cardShortcuts[mPassCardSelections[1]].floaterTypeID, Bitmap.Config.ARGB_8888);	   
	    	loadExtraImage(m_cardShortcuts[mPassCardSelections[1]].id, -1, Bitmap.Config.RGB_565);
	    		    	
	    	loadFloaterImage(m_cardShortcuts[mPassCardSelections[2]].id, cardBacks[m_pieceType], m_cardShortcuts[mPassCardSelections[2]].floaterTypeID, Bitmap.Config.ARGB_8888);
	    	loadExtraImage(m_cardShortcuts[mPassCardSelections[2]].id, -1, Bitmap.Config.RGB_565);
	    		    		
			m_animateMoveType = 0; 
			
			setupAnimation_Multi(m_fastAnimation ? 10 : 20, 10);
	        mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_SWISH_SFX));
	        
	        // Buttons are refreshed as if nothing were pending, so undo reflects the engine
	        // history during the flight.
	        updateUndoAndMenuButtons(false);
	        
	        // Cleared so that the pass follow-up step runs once this flight ends.
	        m_animateHandResetDone = false;
		}

		return true;
	}	

	/**
	 * Builds a hand-scoring move with all card fields zero and makes it at once. It falls into the
	 * direct-play branch of gameSpecificMakeMove, which also ends auto-play.
	 */
	public boolean playResolveHandScore()
	{
		m_animateMoveInfo = new int[5];
		m_animateMoveInfo[0] = EMoveResolveHandScore;
        m_animateMoveInfo[1] = 0;
        m_animateMoveInfo[2] = 0;
        m_animateMoveInfo[3] = 0;
        m_animateMoveInfo[4] = 0;
		
		gameSpecificMakeMove(false);
		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(0));
		
		return true;		
	}
	
	/**
	 * Same as playResolveHandScore but with EMoveResolveHandScore_alt as the move type.
	 */
	public boolean playResolveHandScore_alt()
	{
		m_animateMoveInfo = new int[5];
		m_animateMoveInfo[0] = EMoveResolveHandScore_alt;
        m_animateMoveInfo[1] = 0;
        m_animateMoveInfo[2] = 0;
        m_animateMoveInfo[3] = 0;
        m_animateMoveInfo[4] = 0;
        
		gameSpecificMakeMove(false);
		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(0));
		
		return true;
	}	
	
	/**
	 * Runs after each animation. Type 2 skips the redraw, and every other type rebuilds the board.
	 */
	@Override
	public void postAnimationRefreshBoardState(boolean isHint)
	{
		if (m_animateMoveType == 2)
			return;
		
		refreshBoardState(isHint);
	}
	
	/**
	 * Recomputes card sizes and the positions of the table and pile squares after the grid changes
	 * size. Cards take 1/4.5 of the height, or 1/4.2 of the width when 13 overlapping cards would
	 * show less than about 1/3.5 of a card each. Example: at 480 x 900, the height rule gives 200
	 * x 144, but (480 - 144) / 12 = 28 is below 144 / 3.5 = 41, so the cards become 114 wide and
	 * 114 / 0.72 = 158 tall.
	 */
	@Override
	public void postRefreshGridPositionsSpecific(int newWidth, int newHeight) 
	{
        getSquare(0);
        
        m_cardSizeY = (short)(mControlHeight / 4.5f); 
        
        m_cardSizeX = (short)(m_cardSizeY * KCardAspectRatio);
        
        if (((mControlWidth - m_cardSizeX) / 12) < (m_cardSizeX / 3.5f))
        {
        	m_cardSizeX = (short)(mControlWidth / 4.2f);
        	m_cardSizeY = (short)(m_cardSizeX / KCardAspectRatio);        	
        }
        	
        if (isDemo())
        {
        	m_cardSizeY = (short)((float) mControlHeight / 4);
        	m_cardSizeX = (short)(m_cardSizeY * KCardAspectRatio);
        }
             
        // Calculate shadow border.
        m_shadowShift = (short)(m_cardSizeX / 10);
        // The face image is inset to 98/108 of the width and 136/150 of the height and then
        // centred. For a 114 x 158 card that gives 103 x 143, shifted by 5 and 7.
        short exSizeX = (short)(m_cardSizeX * 98 / 108);
        short exSizeY = (short)(m_cardSizeY * 136 / 150);
        short exShiftX = (short)((m_cardSizeX - exSizeX) / 2);
        short exShiftY = (short)((m_cardSizeY - exSizeY) / 2);
        
        // For a 158-pixel card a raised card moves up 52 pixels.
        m_selectedCardJump = (short)(m_cardSizeY / 3);
        
        // Add the card square shortcuts
        for (int i = 0; i < 13; ++i)
        {
        	// The hand shortcuts are filled here, which is what lets playAIMove and the input
        	// handlers index them.
        	GridSquareBase sq = getSquare(i);
        	m_cardShortcuts[i] = sq;
        	
        	sq.sizeX = m_cardSizeX;
        	sq.sizeY = m_cardSizeY;
        	
        	sq.extraSizeX = exSizeX;
        	sq.extraSizeY = exSizeY;
        	sq.extraShiftX = exShiftX;
        	sq.extraShiftY = exShiftY;
        }
        
        // table card squares
        for (int n = 100; n < 104; n++)
        {
        	GridSquareBase sq = getSquare(n);
        	m_tableShortcuts[n - 100] = sq;
        	
        	sq.sizeX = m_cardSizeX;
        	sq.sizeY = m_cardSizeY;
        	
        	sq.extraSizeX = exSizeX; 
        	sq.extraSizeY = exSizeY;
        	sq.extraShiftX = exShiftX;
        	sq.extraShiftY = exShiftY;
        	
        	// Position relative to the centre.
        	sq.posY = (short)(newHeight / 2 - sq.sizeY / 2);
        	// Each trick square starts centred and then moves half a card toward its seat. At 480
        	// x 900 with 114 x 158 cards, the centre square is at (183, 371), seat 1's square
        	// moves left to x 126, and seat 0's square moves down to y 450.
        	sq.posX = (short)(newWidth / 2 - sq.sizeX / 2);
        	
	        int id = (n - 100);
	        
	        switch (id)
	        {
	        case 0: // south
	        	sq.posY += sq.sizeY / 2;
	        	break;
	        case 1:
	        	sq.posX -= sq.sizeX / 2;
	        	break;
	        case 2:
	        	sq.posY -= sq.sizeY / 2;
	        	break;
	        case 3: // east
	        	sq.posX += sq.sizeX / 2;
	        	break;	        	
	        }	        	        
	        
	        // Demo cards sit a fifth of a card higher.
	        if (isDemo())
	        {
	        	sq.posY -= m_cardSizeY / 5;
	        }
	        
	        // for player0 south
	        if (n == 100)
	        {
	        	// Quarter of the gap below the south trick card. At 900 high with 158-pixel cards,
	        	// (900 - 158 - 608) / 4 = 33.
	        	m_cardPosYBonusForPaid = (short)((mControlHeight - m_cardSizeY - (sq.posY + m_cardSizeY)) / 4);
	        }
		}
        
        // off-screen player squares, used for dealing, passing and won tricks
        for (int n = 200; n < 204; n++)
        {
        	// Each pile square sits just outside the screen edge on its seat's side. For example,
        	// at width 480, seat 1's pile has x = 183 - (240 + 57) = -114, exactly one card width
        	// off the left edge, and seat 0's pile starts at y 900.
        	GridSquareBase sq = getSquare(n);
        	sq.sizeX = m_cardSizeX;
        	sq.sizeY = m_cardSizeY;
        	
        	sq.extraSizeX = exSizeX;        	
        	sq.extraSizeY = exSizeY;
        	sq.extraShiftX = exShiftX;
        	sq.extraShiftY = exShiftY;
        	
        	// Position relative to the centre.
        	sq.posY = (short)(newHeight / 2 - sq.sizeY / 2);
        	sq.posX = (short)(newWidth / 2 - sq.sizeX / 2);        	
	        int id = (n - 200);
	        
	        switch (id)
	        {
	        case 0: // south
	        	sq.posY += (mControlHeight / 2) + sq.sizeY / 2;
	        	break;
	        case 1:
	        	sq.posX -= (mControlWidth / 2) + sq.sizeX / 2;
	        	break;
	        case 2:
	        	sq.posY -= (mControlHeight / 2) + sq.sizeY / 2;
	        	break;
	        case 3: // east
	        	sq.posX += (mControlWidth / 2) + sq.sizeX / 2;
	        	break;	        	
	        }	        
	        
	        if (isDemo())
	        {
	        	sq.posY -= m_cardSizeY / 5;
	        }
		}
	}
	
	/**
	 * Rebuilds the grid ids. When refresh is true, it also recomputes positions from the current
	 * control size and redraws the board.
	 */
	public boolean reInitViewMidGame(boolean reloadImages, boolean refresh) 
	{										
        defineGrid(basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
        
        if (refresh == true)        	
        {
        	refreshGridPositions(mControlWidth, mControlHeight);
        	refreshBoardState(false);
        }
        
        return true;
	}
	
	/**
	 * Rebuilds every hand and table image, the pass and two-of-clubs prompts, the raised cards,
	 * the legal-play overlay, the buttons and the player indicators from engine state, then
	 * invalidates the view. The allowAnimation argument is not read here.
	 */
	@Override
	public void refreshBoardState(boolean allowAnimation)
	{
		// The legal-move list is refreshed first. The legality overlay below and a tap-to-clear
		// press both read this list.
		clearGridSquareTempData();
		m_currentLegalMoveCount = eng_generateLegalMoves();
		
		// load the shadow image once to find its bitmap index
		loadFloaterImage(102, R.drawable.card_drop, (short)-1, Bitmap.Config.ARGB_8888);
    	// Loading the shadow drawable into square 102 reveals its bitmap index, then the square is
    	// cleared. This must come before the table loop, which redraws 102 if a card is there.
    	mShadowImage = getSquare(102).floaterImageID;
    	loadFloaterImage(102, -1, (short)-1, Bitmap.Config.ARGB_8888);


		int[] cardSet = cards[m_pieceType];
							
		boolean touched = false;
        
        int[] hand = getOrderedHand(0); // List sorted, the cards added back in at positions.
        
        getHandPositions(hand);
		       		
        int[] tableCards = eng_getTableCards();

        // Table entries of 0 or below clear their square. A card entry shows the backdrop with the
        // card face on top.
        for (int n = 0; n < 4; n++)
	    {
	    	if (tableCards[n] <= 0)
	    	{
				loadFloaterImage(100 + n, -1, (short)-1, Bitmap.Config.ARGB_8888);
				loadExtraImage(100 + n, -1, Bitmap.Config.RGB_565);
			}
			else
			{
				loadFloaterImage(100 + n, cardBackdrops[m_pieceType], (short)tableCards[n], Bitmap.Config.ARGB_8888);				
				loadExtraImage(100 + n, cardSet[tableCards[n]], Bitmap.Config.RGB_565);
			}
	    }
		
		int stage = eng_getGameStage();
		boolean pass = stage == EStageChoosePassCards;
		
		// The pass panel is hidden unless it is seat 0's turn to choose pass cards. Every arrow is
		// hidden first, then at most one is shown for the current direction.
		if (m_passLayout != null)
		{
			m_passLayout.setVisibility(INVISIBLE);
			if (pass == true && isHumanMove())
			{
				m_passLayout.setVisibility(VISIBLE);
				
				m_passButton.setVisibility(INVISIBLE);
				m_arrowImages[0].setVisibility(INVISIBLE);
				m_arrowImages[1].setVisibility(INVISIBLE);
				m_arrowImages[2].setVisibility(INVISIBLE);
								
				m_passButton.setVisibility(VISIBLE);
				
				// The pass button is disabled and greyed until all three slots hold cards.
				if (mPassCardSelections[0] == -1 || mPassCardSelections[1] == -1 || mPassCardSelections[2] == -1)
				{
					m_passButton.setEnabled(false);
					m_passButton.setTextColor(Color.argb(70, 0, 0, 0));
					m_passButton.setShadowLayer(1.5f, 1, 1, Color.argb(70, 255, 255, 255));
				}
				else
				{
					m_passButton.setEnabled(true);
					m_passButton.setTextColor(Color.argb(255, 0, 0, 0));
					m_passButton.setShadowLayer(1.5f, 1, 1, Color.argb(255, 255, 255, 255));
				}
				
				if (eng_getPassMode() == EPassToLeft)
				{					
					m_arrowImages[0].setVisibility(VISIBLE);
				}
				else if (eng_getPassMode() == EPassToRight)
				{
					m_arrowImages[1].setVisibility(VISIBLE);
				}
				else if (eng_getPassMode() == EPassToOpposite)
				{
					m_arrowImages[2].setVisibility(VISIBLE);
				}
			}
		} 
		
		if (m_twoOfClubsLayout != null)
		{
			m_twoOfClubsLayout.setVisibility(INVISIBLE);
			boolean found2OfClubs = false;
			if (stage == EStagePlayCard && isHumanMove())
			{
				for (int n = 0; n < 13; n++)
				{
					// The two-of-clubs prompt appears when seat 0 holds card 34 on its turn to
					// play.
					if (hand[n] == 34) // the 2 of clubs is in the hand
					{
						found2OfClubs = true;
						break;
					}	
				}
				
				if (found2OfClubs == true)
					m_twoOfClubsLayout.setVisibility(VISIBLE);				
			}						
		}
		
		int numCards = 0;
		
        for (int n = 0; n < 13; n++)
        {
        	if (hand[n] >= 0)
        		numCards++;
        }
                
		// Hand squares are laid out only from the pass stage onward. Before that, dealing leaves
		// them as they were.
		if (stage >= EStageChoosePassCards)
		{
			touched = false;

	        for (int n = 0; n < 13; n++)
	        {        	
	        	GridSquareBase holeSq = getSquare(n);

	        	// Each slot is first set to its resting place. The raises below only subtract from
	        	// posY.
	        	holeSq.posX = m_cardPositionsX[n];
	        	holeSq.posY = m_cardPositionY;
	        	
	        	if (pass == true)
	        	{
		        	// During passing, an unselected card is raised while highlighted, and a
		        	// selected card is raised unless highlighted. Dragging over a picked card
		        	// therefore visibly lowers it.
		        	if (mPassCardSelections[0] != n && mPassCardSelections[1] != n && mPassCardSelections[2] != n ? mHighlightedID == n : mHighlightedID != n)
		        	{
		        		holeSq.posY -= m_selectedCardJump;
		        		touched = true;
		        	}
	        	}
	        	else 
	        	{  
	        		// raise the received cards at the start of the hand
	        		if (m_raisePassedCards == true && stage == EStagePlayCard && numCards == 13 && mHighlightedID == -1)
	        		{
	        			// Cards found among the first 12 entries of eng_getPassCards are raised
	        			// half the jump height.
	        			int[] passCards = eng_getPassCards();
	        			
	        			boolean increase = false;
	        			
	        			for (int i = 0; i < 12; i++)
	        			{
	        				if (hand[n] == passCards[i])
	        				{
	        					increase = true;
	        					break;
	        				}
	        			}
	        			
	        			if (increase == true)
	        				holeSq.posY -= (m_selectedCardJump / 2);
	        		}
	        		
		        	// Raise the highlighted card.
			        if (mHighlightedID == n)
			        {
			        	holeSq.posY -= m_selectedCardJump;
			        	touched = true;
			        }        		
	        	}
		    
	        	// Empty slots lose their images and highlight, so squares past the last card draw
	        	// nothing.
	        	if (hand[n] < 0)
	        	{
	        		loadFloaterImage(n, -1, (short)-1, Bitmap.Config.ARGB_8888);
	        		loadExtraImage(n, -1, Bitmap.Config.RGB_565);
	        		loadHighlightImage(n, -1);
	        	}
	        	else
	        	{
	        		// Demo hands use the ARGB_8888 backdrop, while player hands use ARGB_4444.
	        		if (isDemo())
	        		{	        	
			        	loadFloaterImage(n, cardBackdrops[m_pieceType], (short)hand[n], Bitmap.Config.ARGB_8888);
						loadExtraImage(n, cardSet[hand[n]], Bitmap.Config.RGB_565);
	        		}
	        		else
	        		{
	        			boolean playable = true;

					    // Calculate if the card can be played or not
					    if (m_showLegalMoves == true && eng_getGameStage() == EStagePlayCard && isHumanMove())
					    {
					    	playable = false;

				        	for (int i = 0; i < m_currentLegalMoveCount; i++)
				    		{
				    			mMoveData = eng_getMoveData(i);
				    			
				    			if (mMoveData[0] == EMovePlayCard && mMoveData[1] == hand[n])
				    			{	        	
				    				playable = true;
				    				break;
				    			}
				    		}
				    	}
	        			
		        		loadFloaterImage(n, cardBackdrops[m_pieceType], (short)hand[n], Bitmap.Config.ARGB_4444);
		        		loadExtraImage(n, cardSet[hand[n]], Bitmap.Config.RGB_565);
		        		
	    				// An unplayable card keeps the overlay as its highlight and skips the
	    				// reset below. Highlights are always drawn, so the overlay shows at once.
	    				if (playable == false)
	    				{
	    					loadHighlightImage(n, R.drawable.card_overlay);
	    					continue;
	    				}
	        		}

	        		loadHighlightImage(n, -1);
	        	}        		
	        }    	
		}
                
		// touched is true when some card was raised, which counts as a change that can be undone.
		updateUndoAndMenuButtons(touched);
		
        updatePlayerIndicators();
			        
        invalidate();
	}

    /**
     * Jumps the engine to a past move for review and redraws from that position.
     */
    public void repositionGameInReview(int moveNumber)
    {    	
		eng_jumpToGivenMove(moveNumber);
		refreshBoardState(false);
    }
    
    public void resetAfterHint()
    {
    	mHighlightedID = -1;
		mPieceSelected = false;	
		refreshBoardState(false);
    }
    
	/**
	 * Undo. A pending pass selection or a raised card is cleared first, without touching the
	 * engine. Otherwise, in normal access mode with more than one move in history, engine moves
	 * are undone until the position waits for a human decision again.
	 */
	public void rewindSingleMove(boolean isHint)
	{
		m_autoPlayRemainingCards = false;

		if (eng_getGameStage() == EStageChoosePassCards)
		{
			if (mPassCardSelections[0] != -1 || mPassCardSelections[1] != -1 || mPassCardSelections[2] != -1)
			{
				mPassCardSelections[0] = -1;
				mPassCardSelections[1] = -1;
				mPassCardSelections[2] = -1;
				
				refreshBoardState(false);
				
				return;
			}
		}
		else // picking card selection
		{
			// During card play, the first undo only lowers the raised card.
			if (mHighlightedID != -1)
			{
				mHighlightedID = -1;
				
				refreshBoardState(false);
				
				return;
			}
		}		
		
		// Index 1 is the lowest position reachable, so the first move, presumably the deal, is
		// never undone.
		boolean doUndo = viewAccessMode == 0 && eng_getCurrentMoveInHistory() > 1;

				
		if (doUndo == false)
			return;
		
		if (isHint)
		{
			mHighlightedID = -1;
		}

		// Rewinds at least once, then keeps going past sftm choices and automatic steps, stopping
		// at index 1. Setting m_abandonSearch each time keeps a search that is still running from
		// posting a move for a position that no longer exists.
		do
		{			
			eng_rewindSingleMove();
			mHighlightedID = -1;
			m_hintSquare1 = -1;
			m_hintSquare2 = -1;
			m_blindBidOptionPassed = 0;
			mPieceSelected = false;		
			m_abandonSearch = true;			
		} 
		while (isSFTMChoice() || (isAIMove() && eng_getCurrentMoveInHistory() > 1));

		refreshBoardState(false);		
	}
		
	// Return the square that has been selected, or null if none
	public GridSquareBase selectCard(short x_in, short y_in, boolean ignoreImmediate) 
	{
        // Finds the hand square under a point. Without ignoreImmediate, the raised card wins
        // whenever the point falls in its widened strip.
        GridSquareBase retval = null;
        
        // Extra touch area around the highlighted card.
        int pointerAreaBonus = mControlWidth / 40;
	
		// The raised card's strip runs from its left edge to the next card's left edge, or to its
		// right edge for slot 12. It is widened on each side by 1/40 of the width, which is 12
		// pixels at width 480.
		if (ignoreImmediate == false && mHighlightedID != -1 && 
				y_in >= this.m_cardPositionY && y_in < (this.m_cardPositionY + this.m_cardSizeY))
		{
			int left = this.m_cardShortcuts[mHighlightedID].posX;
			int right = this.m_cardShortcuts[mHighlightedID].posX + this.m_cardShortcuts[mHighlightedID].sizeX;
			
			if (mHighlightedID < 12)
				right = this.m_cardShortcuts[mHighlightedID + 1].posX;
			
			left -= pointerAreaBonus;
			right += pointerAreaBonus;

			if (x_in >= left && x_in <= right)			
			{
				retval = this.m_cardShortcuts[mHighlightedID];				
				return retval;
			}
		}
    	
        m_selectionPctX = 0;
        m_selectionPctY = 0;
        
        // Scans from slot 12 down, so where two cards overlap, the one with the higher slot wins.
        for (int i = 12; i >= 0; --i)
		{
        	GridSquareBase square = m_cardShortcuts[i];			
			
        	if (square.floaterTypeID == -1)
				continue;
        	
        	// Only the resting hand band counts. A card that is raised still matches at its
        	// resting height.
        	if (x_in >= square.posX && x_in < square.posX + square.sizeX && y_in >= this.m_cardPositionY && y_in < (m_cardPositionY + m_cardSizeY))
			{
				// Stop searching, a card has been found.
				retval = square;
				int newCardY = y_in - square.posY;
				
				// Also stores where in the card the touch landed, as percentages. For example, x
				// 60 pixels into a 114-wide card gives 52.
				m_selectionPctX = (short)(((x_in - square.posX) * 100) / (square.sizeX));
				m_selectionPctY = (short)(((newCardY) * 100) / (square.sizeY));
				
				break;
			}		    	
		}

		return retval;
	}
	
	/**
	 * Handles a press. On a tap-to-clear trick, the press resolves the trick. During play or
	 * passing, it raises the pressed card, reports a legal tap-to-play card, or plays the raised
	 * card when the press lands above it. It returns true only when a card was picked or the
	 * highlight was cleared.
	 */
	@Override
	public boolean selectPieceFromPointer(short xx, short yy) // Passing pre-adjusted coordinates
	{	
		if (isGameOver() || m_boardLocked == true) // game over or board locked
			return false;

		if (m_inactiveBoard == true)
			return false;

		// Pressing while a hint search runs drops that search, so its suggestion never appears.
		if (isHintThinkingInProgress())
		{
			abandonAISearch();
		}			

		int stage = eng_getGameStage();
		
		if (stage == EStageResolveTrickScore && getTapToClearTrick()) // Clicking on trick winner
		{
			// Use the auto-win.
			m_animateMoveInfo = eng_getMoveData(0);
			// Takes move 0 from the legal list that refreshBoardState generated last, sends it to
			// the engine at once, and sweeps the four table cards to the winner's pile.
			eng_playUserMove(m_animateMoveInfo);	
			// Read after the move is played, so the winner of the trick just resolved is known.
			int resultID = eng_getLastWinner();
			
			clearAllDraggingAndAnimation();
			
			// won cards go to the winner's player square
			resultID = 200 + resultID;
			
			// refresh graphic to target position
			setBeingAnimated_FromTo(100, resultID);
			setBeingAnimated_FromTo(101, resultID);
			setBeingAnimated_FromTo(102, resultID);
			setBeingAnimated_FromTo(103, resultID);
						
			m_animateMoveType = 0;
			setupAnimation_Multi(m_fastAnimation ? 12 : 20, 15);

			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_PIECE_SFX));
			
			updateUndoAndMenuButtons(false);
			
			return false; // Return false is correct, we do one extra move, the trick resolution and we do it instantly.
		}
		
		boolean humanMove = isHumanMove();
		if ((stage == EStagePlayCard || stage == EStageChoosePassCards) && humanMove)
		{			
			mPieceSelected = true;

			// true skips the raised card's wider strip, so a press picks exactly the card under
			// it.
			GridSquareBase cardSq = selectCard(xx, yy, true);
			
			// Pickup and rerender board if the card was selected.
			if (cardSq != null)
			{
				// card selected
				mHighlightedID = cardSq.id;
				GridSquareBase holeSq = m_cardShortcuts[mHighlightedID];				
				
				m_currentLegalMoveCount = eng_generateLegalMoves();
				
				// A legal tapped card is only announced to the activity. m_animateMoveInfo is left
				// on that move for whatever the activity does next.
				if (m_tapToPlay && stage == EStagePlayCard) // Only tap to play card if setting ticked
				{
			        for (int i = 0; i < m_currentLegalMoveCount; i++)
			    	{
			        	m_animateMoveInfo = eng_getMoveData(i);
			        	
			        	// Matches on the card id in field 1 alone.
			        	if (m_animateMoveInfo[1] == holeSq.floaterTypeID)
			        	{								        		
			        		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_TAP_TO_PLAY)); // legal move to play card
			        		
			        		break;
			        	}
			        }
				}
			}
			else
			{
				// With a raised card and tap-to-play on, a press above the raised card's height
				// plays that card or explains why it is refused. This uses the same reason codes
				// as gameSpecificFinishDrag.
				if (mHighlightedID != -1 && m_tapToPlay && stage == EStagePlayCard
						&& yy < this.m_cardPositionY - m_selectedCardJump) // tap above the hand plays the card
				{				
					GridSquareBase holeSq = m_cardShortcuts[mHighlightedID];
					
					m_currentLegalMoveCount = eng_generateLegalMoves();
					
					boolean bHasTwoOfClub = false;
					for (int i = 0; i < m_currentLegalMoveCount; i++)
			    	{
						int[] move = eng_getMoveData(i);			
						m_animateMoveInfo = move;
						
						if (move[1] == 34) // check if any legal move is the 2 of clubs
						{
							bHasTwoOfClub = true;
						}
					
						// The loop stops on the matching move, so m_animateMoveInfo holds it when
						// the flight starts.
						if (move[0] == EMovePlayCard && move[1] == holeSq.floaterTypeID)
				    	{
				    		// animate the card from the hand to the table
				    		setupCardMoveAnim(false, mHighlightedID, 100);				    		
				    		
				    		return false; // finish animate card selected
				    	}							
			    	}
					
					// count the cards played on the table
					int[] tableCards = eng_getTableCards();
					int cardInTable = 0;

			        for (int n = 0; n < 4; n++)
				    {
				    	if (tableCards[n] > 0)
				    		cardInTable++;
				    }
			        
			        // calculate card in hand
			        int[] handCards = eng_getHandCards(0);
	   	        	int cardinHand = 0;
	   	        
	   	        	for (int n = 0; n < 13; n++)
	   	        	{
	   	        		if (handCards[ n ] > 0)
	   	        			cardinHand++;
	   	        	}
			        
					// not legal move; work out the reason
					int illegalMoveType = 0;		
					
					// leading hearts before hearts are broken
					if (eng_getHeartsBroken() == 0 && (holeSq.floaterTypeID / 16 == K_Hearts) && (cardInTable == 0))
						illegalMoveType = 1;
					
					// the 2 of clubs must be led
					else if (cardInTable == 0 && bHasTwoOfClub == true)
						illegalMoveType = 2;

					// no hearts or queen of spades on the first trick
					else if ((holeSq.floaterTypeID / 16 == K_Hearts || holeSq.floaterTypeID == 60) && (cardinHand == 13))
						illegalMoveType = 3;
					
					mIllegalMoveType = illegalMoveType;
					
					// pass it on to the activity
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_ILLEGAL_MOVE));
					
					// release the move lock
					mHighlightedID = -1;									
					// show the card move back animation
					refreshBoardState(false);
					
					return false;					
				}

				// A press on no card and not above a raised card simply lowers the highlight.
				mHighlightedID = -1;
			}

			// Redraws so the new highlight or its removal shows at once.
			refreshBoardState(false);
			
			return true;
		}

		return false;
	}	

	/**
	 * Moves every animated square by the given shift and rotation, and invalidates one rectangle
	 * that covers each square before and after the move, shadow included. When scaling, each box
	 * becomes a square of side 10/7 of the larger dimension, centred on the card. For example, a
	 * 100 x 139 card with a 10-pixel shadow gives side 149 * 10 / 7 = 212, moved left by 56 and up
	 * by 36.
	 */
	@Override
	public void setDragShift(int xx, int yy, float rotX, boolean scaling)
	{			
		if (importantSquares == null)
		{
			return;
		}
		
		// Starting values of 9999 and 0 let the first square replace them. When no square is
		// animated, the box stays empty.
		int minX = 9999;
		int minY = 9999;
		int maxX = 0;
		int maxY = 0;
			
		for (int i = 0; i < importantSquares.length; ++i)
		{
			if (importantSquares[i].beingAnimated == true)
			{			
				int xPos = importantSquares[i].posX;
				int yPos = importantSquares[i].posY;
				
				int width = importantSquares[i].sizeX + m_shadowShift;
				int height = importantSquares[i].sizeY + m_shadowShift;
				
				if (scaling == true)
				{
					int side = (width > height) ? width : height;
					side = (side * 10) / 7;

					xPos -= (side - importantSquares[i].sizeX) / 2;
					yPos -= (side - importantSquares[i].sizeY) / 2;

					width = side;
					height = side;
				}
			
				// The old position is included so the place the card leaves gets repainted.
				if ((xPos + importantSquares[i].floaterShiftX) < minX)
					minX = xPos + importantSquares[i].floaterShiftX;
				
				if ((yPos + importantSquares[i].floaterShiftY) < minY)
					minY = yPos + importantSquares[i].floaterShiftY;
				
				if ((xPos + importantSquares[i].floaterShiftX + width) > maxX)
					maxX = xPos + importantSquares[i].floaterShiftX + width;
				
				if ((yPos + importantSquares[i].floaterShiftY + height) > maxY)
					maxY = yPos + importantSquares[i].floaterShiftY + height;
				
				// Every animated square gets the same shift and rotation.
				importantSquares[i].floaterShiftX = (short) xx;
				importantSquares[i].floaterShiftY = (short) yy;
				importantSquares[i].floaterRotation = rotX;
				
				if ((xPos + importantSquares[i].floaterShiftX) < minX)
					minX = xPos + importantSquares[i].floaterShiftX;
				
				if ((yPos + importantSquares[i].floaterShiftY) < minY)
					minY = yPos + importantSquares[i].floaterShiftY;
				
				if ((xPos + importantSquares[i].floaterShiftX + width) > maxX)
					maxX = xPos + importantSquares[i].floaterShiftX + width;
				
				if ((yPos + importantSquares[i].floaterShiftY + height) > maxY)
					maxY = yPos + importantSquares[i].floaterShiftY + height;
			}
		}	
		
		invalidate(minX, minY, maxX, maxY);
	}
	
	/**
	 * Moves one animated square, and only when there is a shift or scaling. Its rotation is reset
	 * to 0. The repaint box covers the old and new positions plus the shadow, but unlike
	 * setDragShift it does not grow for scaling.
	 */
	@Override
	public void setDragShift_Single(GridSquareBase sq, int xx, int yy, boolean scaling)
	{	
		if (sq.beingAnimated == true && (xx != 0 || yy != 0 || scaling == true))
		{			
			int xPos = sq.posX;
			int yPos = sq.posY;
			
			int width = sq.sizeX + m_shadowShift;
			int height = sq.sizeY + m_shadowShift;
	
			int minX = 9999;
			int minY = 9999;
			int maxX = 0;
			int maxY = 0;
							
			if ((xPos + sq.floaterShiftX) < minX)
				minX = xPos + sq.floaterShiftX;
			
			if ((yPos + sq.floaterShiftY) < minY)
				minY = yPos + sq.floaterShiftY;
			
			if ((xPos + sq.floaterShiftX + width) > maxX)
				maxX = xPos + sq.floaterShiftX + width;
			
			if ((yPos + sq.floaterShiftY + height) > maxY)
				maxY = yPos + sq.floaterShiftY + height;
	
			sq.floaterShiftX = (short) xx;
			sq.floaterShiftY = (short) yy;
			sq.floaterRotation = 0;
	
			if ((xPos + sq.floaterShiftX) < minX)
				minX = xPos + sq.floaterShiftX;
			
			if ((yPos + sq.floaterShiftY) < minY)
				minY = yPos + sq.floaterShiftY;
			
			if ((xPos + sq.floaterShiftX + width) > maxX)
				maxX = xPos + sq.floaterShiftX + width;
			
			if ((yPos + sq.floaterShiftY + height) > maxY)
				maxY = yPos + sq.floaterShiftY + height;
	
			invalidate(minX, minY, maxX, maxY);
		}
	}	
	
	public void setTextView(TextView textView) 
	{	
	}
		
	/**
	 * Restarts the engine with this seed and the current m_rules, then clears the hint and
	 * selection state. Callers that change the rules must set m_rules first.
	 */
	public void setUpNewGame(int inSeed) 
	{		
		eng_initNewGame(inSeed, m_rules);

		// Reset state
		m_hintSquare1 = -1;
		m_hintSquare2 = -1;
		
		mHighlightedID = -1;
		mPieceSelected = false;
		
		m_selectorX = 4;
		m_selectorY = 4;
	}
	
	/**
	 * m_rules packs gameStyle * 10000 + gameRules * 1000 + highlightUndecided + pointDifference, so
	 * (100, 0, 2, 0) gives 2100. playerSetup -1 makes all four seats CPU; any other value makes
	 * seat 0 human. The strength and style arrays are kept by reference, so the caller's later
	 * changes show through.
	 */
	public void setUpNewMatch(int playerSetup, int[] AI_STRENGTH, int[] AI_STYLE, int pointDifference, int highlightUndecided, int gameRules, int gameStyle)
	{
		// Any value other than -1 gives the same human seat 0 layout.
		if (playerSetup == -1) // all CPU players
		{
			m_playerType[0] = PLAYER_CPU;
			m_playerType[1] = PLAYER_CPU;
			m_playerType[2] = PLAYER_CPU;
			m_playerType[3] = PLAYER_CPU;			
		}
		else
		{			
			m_playerType[0] = PLAYER_HUMAN;
			m_playerType[1] = PLAYER_CPU;
			m_playerType[2] = PLAYER_CPU;
			m_playerType[3] = PLAYER_CPU;
		}	
		
		// Kept by reference, so later edits to these arrays change the next searches.
		m_AIStrength = AI_STRENGTH;
		m_AIStyle = AI_STYLE;		
		
		// Example from initView: 0 * 10000 + 2 * 1000 + 0 + 100 = 2100.
		m_rules = gameStyle * 10000 + gameRules * 1000 + highlightUndecided + pointDifference;
		// Milliseconds since boot, cast to int, so each new match is dealt from a different seed.
		// The seed is saved for restores.
		m_seed = (int)SystemClock.elapsedRealtime();
		setUpNewGame(m_seed);
	}	
			
	// Animate a card from one square to another.
	public void setupCardMoveAnim(boolean hint, int square1, int square2)
    {
		// Clears any earlier animation state and marks the move's follow-up step as pending, so
		// gameSpecificGetNextAnimation runs once after this flight.
		clearAllDraggingAndAnimation();
		
		m_animateHandResetDone = false;
		
		m_animateMoveType = 0;
		if (hint)
			m_animateMoveType = 3;
		
        // Draw the table cards on top.
		if (m_tableShortcuts[0] != null)
		{			
			// The trick squares are drawn in the last pass, so a card landing on the table is not
			// hidden by the other table cards.
			m_tableShortcuts[0].forceRenderLast = true;
			m_tableShortcuts[1].forceRenderLast = true;
			m_tableShortcuts[2].forceRenderLast = true;
			m_tableShortcuts[3].forceRenderLast = true;
		}			
		
		// Set rotation paths.
		float angleFrom = 0;
		float angleTo = 0;
		
		// Cards from side piles start rotated and end upright. Seat 3's pile turns from 270 to 360
		// rather than to 0, a 90-degree turn instead of a 270-degree one.
		if (square1 == 200)
		{ 				
			// South
		}
		else if (square1 == 201)
		{
			// 90-0-90
			angleFrom = 90;
			angleTo = 0;						
		}
		else if (square1 == 202)
		{
			// 180 - 0 - 180
			angleFrom = 180;
			angleTo = 0;							
		}
		else if (square1 == 203)
		{ 				
			// 270-360-270
			angleFrom = 270;
			angleTo = 360;
		}
				
		// Durations are 6 under auto-play, 12 with fast animation, and 20 otherwise.
		setupAnimation_Auto(square1, square2, angleFrom, angleTo, (m_autoPlayRemainingCards ? 6 : m_fastAnimation ? 12 : 20), 15);
		
		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_SWISH_SFX));	
		
		// The undo and menu buttons are refreshed as soon as a card starts moving.
		updateUndoAndMenuButtons(false);
    }

	/**
	 * Opens the board to input. Nothing in this class locks it again.
	 */
	public void unlockBoard()
	{		
		m_boardLocked = false;
	}
	
	/**
	 * Colours seat names and writes scores. The seat to move is white unless the stage is trick or
	 * hand resolution or passing, and every other name is grey. Each score shows the main total,
	 * and the bracketed score is added when any seat's two values differ. This method also posts
	 * the tap-to-clear prompt.
	 */
	public void updatePlayerIndicators() 
	{
		int turn = eng_getCurrentPlayer();
		int stage = eng_getGameStage();
		eng_getCurrentMoveInHistory();
        
		if (m_tricks != null)
		{	       
	        boolean textGrey = false;

	        if (stage == EStageResolveTrickScore || stage == EStageResolveHandScore || stage == EStageResolveHandScore_sftm || stage == EStageChoosePassCards)
	        	textGrey = true;

	        // The tap-to-clear prompt is posted again on every refresh while the trick waits.
	        if (stage == EStageResolveTrickScore && getTapToClearTrick())
			{
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_TAP_TO_CLEAR));
			}	        
			
			for (int i = 0; i < 4; i++)
			{				
				if (m_names[i] != null)
				{
					if (turn == i && textGrey == false) // Pure white for the person to move
					{
						m_names[i].setTextColor(Color.rgb(255, 255, 255));
					}
					else // Grey
					{
						m_names[i].setTextColor(Color.rgb(180, 180, 180));
					}					
				}		    
			}

			
			mScoreData = eng_getScoreData();
	        boolean doubleScores = true;
	        
	        // The bracketed form is used only when some seat's two entries differ. For example, 30
	        // and 5 show as "30 (5)".
	        if (mScoreData[0] - mScoreData[4] == 0 && mScoreData[1] - mScoreData[5] == 0 && mScoreData[2] - mScoreData[6] == 0 && mScoreData[3] - mScoreData[7] == 0)
	        {
	        	// If all the same, don't bother showing both scores.
	        	doubleScores = false;
	        }	        
	        
			// Update player scores; show score, plus the hand score in brackets.
			for (int n = 0; n < 4; n++)
			{
			    if (doubleScores == false)
			    	m_tricks[n].setText(String.valueOf(mScoreData[n]));
			    else
			    	m_tricks[n].setText(String.valueOf(mScoreData[n]) + " (" + String.valueOf(mScoreData[n + 4]) + ")");
			}					
		}
	}
 	
	public void updateScoresAndStats() 
	{	
		isGameOver();
	}
		
	/**
	 * Enables undo and menu only when the game can be interrupted on a human turn. Undo also needs
	 * more than one move in history or an uncommitted change. Disabled buttons are dimmed to 0.6
	 * alpha with zero-length animations that keep their end state. The auto-play button shows once
	 * all points are taken on seat 0's play with more than one card left, and while it shows, the
	 * speed button is left as it was.
	 */
	public void updateUndoAndMenuButtons(boolean changed)
	{   
        if (m_undoButton != null)
        {
        	// changed lets undo clear a raised card or selection even at the first move.
        	boolean enabled = IsGameInterruptibleNow() && (eng_getCurrentMoveInHistory() > 1 || changed == true) && isHumanMove();
        			        	        	
        	m_undoButton.setEnabled(enabled == true);
        	
        	AlphaAnimation alpha = new AlphaAnimation(enabled == true ? 1.0F : 0.6f, enabled == true ? 1.0F : 0.6f);
	        alpha.setDuration(0); // Make animation instant
	        alpha.setStartOffset(0); // Tell it to start now.	                 
	        alpha.setFillAfter(true); // Tell it to persist after the animation ends	                
	        alpha.setFillBefore(false);
	        m_undoButton.startAnimation(alpha);                 
        }
        
        if (m_menuButton != null)
        {
        	boolean enabled = IsGameInterruptibleNow() && isHumanMove();
        	
        	m_menuButton.setEnabled(enabled == true);
        	
        	AlphaAnimation alpha = new AlphaAnimation(enabled == true ? 1.0F : 0.6F, enabled == true ? 1.0f : 0.6f);
	        alpha.setDuration(0); // Make animation instant
	        alpha.setStartOffset(0); // Tell it to start now.	                 
	        alpha.setFillAfter(true); // Tell it to persist after the animation ends	                
	        alpha.setFillBefore(false);
	        m_menuButton.startAnimation(alpha);
        }
        
        boolean canAutoPlay = false;
		
        if (m_autoPlayButton != null)
		{
        	if (allPointsWonInHand() && isHumanMove() && eng_getGameStage() == EStagePlayCard && getNumPlayerCards() > 1)
        	{
        		m_autoPlayButton.setVisibility(VISIBLE);
        		canAutoPlay = true;
        	}
        	else
        	{
        		m_autoPlayButton.setVisibility(GONE);   
        		canAutoPlay = false;
        	}
		}
		
		if (m_speedUpButton != null && canAutoPlay == false)
		{
			final int stage = eng_getGameStage();
			
			// The speed button is hidden until card play begins, and clearing its animation first
			// removes any leftover dimming.
			if (stage < EStagePlayCard) // hide the fast forward button before card play starts
			{
				m_speedUpButton.setAnimation(null);
				m_speedUpButton.setVisibility(GONE);							
			}
			else
			{								
				m_speedUpButton.setVisibility(VISIBLE);			
						
				// The stage test is always true in this branch, so speed depends on the turn and
				// on interruptibility.
				boolean speedEnabled = IsGameInterruptibleNow() && isHumanMove() && stage >= EStagePlayCard;				
				m_speedUpButton.setEnabled(speedEnabled == true);
					
				AlphaAnimation alpha = new AlphaAnimation(speedEnabled == true ? 1.0F : 0.6F, speedEnabled == true ? 1.0F : 0.6F);
				alpha.setDuration(0); // Make animation instant
				alpha.setStartOffset(0); // Tell it to start now.	                 
				alpha.setFillAfter(true); // Tell it to persist after the animation ends	                
				alpha.setFillBefore(false);
				m_speedUpButton.startAnimation(alpha);
			}			
		}
	}	
	
	/**
	 * A draw counts for the user only in a single-player game.
	 */
	public boolean userDrawVsAI()
	{
		if (isSinglePlayerGame() == true && eng_testGameState() == EGameDraw)
			return true;
		
		return false;
	}
	
	/**
	 * In a single-player game with seat 0 human, any finished result other than seat 0 winning or
	 * a draw counts as a loss. This method does not check that the game has ended.
	 */
	public boolean userLostVsAI()
	{
		if (isSinglePlayerGame() == true)
		{
			int gameState = eng_testGameState();			
			
			if (m_playerType[0] == PLAYER_HUMAN && gameState != EGamePlayer0Win && gameState != EGameDraw)
				return true;
		}
				
		return false;
	}

	/**
	 * A win means the engine reports EGamePlayer0Win while seat 0 is human in a single-player
	 * game.
	 */
	public boolean userWonVsAI()
	{
		if (isSinglePlayerGame() == true)
		{
			int gameState = eng_testGameState();					
			
			if (m_playerType[0] == PLAYER_HUMAN && gameState == EGamePlayer0Win)
				return true;
		}
		
		return false;
	}		
}

/*
 * Drives the whole app through Robolectric. Each test builds HeartsActivity, sometimes after
 * writing a saved game or a preference first. It then taps cards and buttons on the board view and
 * reads the engine state back through the board's eng_ methods. Every user action ends with
 * settle, which lets the computer seats run until seat 0 must decide, so assertions always see a
 * stable position. A test that needs a second start pauses, stops and destroys the controller
 * first, and the next start then reads the game file from disk.
 */
package uk.co.zalnovik.heartsfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the game, each from the app's start: the Activity joins the view, the engine and the faces. */
@RunWith(RobolectricTestRunner.class)
public class HeartsActivityTest {

	/**
	 * Set by start and replaced on each restart; tests pause, stop and destroy it before starting
	 * again.
	 */
	private ActivityController<HeartsActivity> controller;
	private HeartsActivity activity;
	private HeartsGridView board;

	private void start() throws InterruptedException {
		controller = Robolectric.buildActivity(HeartsActivity.class).setup();
		activity = controller.get();
		// The HeartsGridView the activity created; all taps and engine queries go through it.
		board = activity.board;
		settle();
	}

	/**
	 * Every action helper ends here, so computer moves and queued work finish before the next
	 * assertion runs.
	 */
	private void settle() throws InterruptedException {
		Launch.runUntilSeat0Decides(board);
	}

	/**
	 * Advances the main looper's clock by whole seconds and runs the timers that fall due, without
	 * waiting for seat 0 as settle does.
	 */
	private static void settleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Writes straight into the activity's preferences with commit, so the value is stored before
	 * start reads it; it must therefore be called before start.
	 */
	private static void setOption(String key, boolean value) {
		RuntimeEnvironment.getApplication().getSharedPreferences(HeartsActivity.PREFERENCES, Context.MODE_PRIVATE)
				.edit().putBoolean(key, value).commit();
	}

	/** Writes the file the app restores at its start: a game of seed and rules after these moves. */
	static void saveGame(int seed, int rules, List<int[]> moves) throws IOException {
		// Uses the same name in the app's files directory that the activity reads on start, and
		// replaces any file an earlier start left behind.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), HeartsActivity.SAVED_GAME);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// The layout is one version byte, sixteen ints, then a fixed 25000-byte move history,
			// in the order the reading side expects.
			out.writeByte(HeartsGridView.SAVE_VERSION_NUMBER_GAME);
			// The values 0,1,1,1 and the four 15s equal the player types and strengths that a
			// fresh start shows; the last three values are the rules, the seed and the number of
			// moves that follow.
			for (int value : new int[] {0, 1, 1, 1, 15, 15, 15, 15, 0, 0, 0, 0, 0, rules, seed, moves.size()})
				out.writeInt(value);
			// Each move takes four bytes at index i*4: its type, then three card values. So there
			// can be at most 6250 moves, each value must fit in a byte, and unused bytes stay
			// zero.
			byte[] history = new byte[25000];
			for (int i = 0; i < moves.size(); i++)
				for (int k = 0; k < 4; k++)
					history[i * 4 + k] = (byte) moves.get(i)[k];
			out.write(history);
		}
	}

	/**
	 * Builds a single-pointer event at board coordinates and sends it through dispatchTouchEvent,
	 * so the view's own touch handling runs; the event is recycled once sent.
	 */
	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		board.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * A down followed by an up at the same point makes a tap; settle then lets any move it caused,
	 * and the computers' replies, finish.
	 */
	private void tap(int x, int y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		settle();
	}

	/**
	 * Finds which of the 13 card slots shows the given card by its floaterTypeID, and fails the
	 * test if seat 0 does not hold that card.
	 */
	private int square(int card) {
		for (int n = 0; n < 13; n++)
			if (board.m_cardShortcuts[n].floaterTypeID == card)
				return n;
		throw new AssertionError("card " + card + " is not in seat 0's hand");
	}

	private void tapCard(int card) throws InterruptedException {
		// Taps 2 pixels right of the slot's left edge, halfway down the card row, so the touch
		// falls inside that slot's card.
		tap(board.m_cardShortcuts[square(card)].posX + 2, board.m_cardPositionY + board.m_cardSizeY / 2);
	}

	private void click(int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		settle();
	}

	/**
	 * Opens the menu dialog and picks an item by its position; the tests use 0 to start a new
	 * game, 1 for a hint and 2 for options.
	 */
	private void chooseFromMenu(int item) throws InterruptedException {
		click(R.id.menu);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		settle();
	}

	/**
	 * Keeps only the positive entries of getOrderedHand, which are the cards seat 0 still holds,
	 * in the view's order.
	 */
	private List<Integer> hand() {
		List<Integer> cards = new ArrayList<Integer>();
		for (int card : board.getOrderedHand(0))
			if (card > 0)
				cards.add(card);
		return cards;
	}

	/**
	 * Has the engine generate the legal moves for the player to move, then reads element 1 of
	 * each, its card, in the engine's order.
	 */
	private List<Integer> legalCards() {
		List<Integer> cards = new ArrayList<Integer>();
		for (int i = 0, n = board.eng_generateLegalMoves(); i < n; i++)
			cards.add(board.eng_getMoveData(i)[1]);
		return cards;
	}

	/**
	 * Counts the moves up to the current position whose type (element 0) and player (element 4)
	 * both match; moves beyond the current one after a rewind are ignored.
	 */
	private int movesBy(int seat, int type) {
		int count = 0;
		for (int i = 0; i < board.eng_getCurrentMoveInHistory(); i++) {
			int[] move = board.eng_getMoveFromHistory(i);
			if (move[0] == type && move[4] == seat)
				count++;
		}
		return count;
	}

	/**
	 * Chooses the first three cards in hand order; the settle after the click runs the computers'
	 * passes and the take.
	 */
	private void passFirstThreeCards() throws InterruptedException {
		List<Integer> hand = hand();
		for (int i = 0; i < 3; i++)
			tapCard(hand.get(i));
		click(R.id.pass);
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startOpensATableAgainstThreeComputersWithAnimatedFaces() throws Exception {
		start();
		// A fresh start with no saved file gives one human at seat 0, three computers of strength
		// 15 and style 0, and rules 2100.
		assertArrayEquals(new int[] {0, 1, 1, 1}, board.m_playerType);
		assertArrayEquals(new int[] {15, 15, 15, 15}, board.m_AIStrength);
		assertArrayEquals(new int[] {0, 0, 0, 0}, board.m_AIStyle);
		assertEquals(2100, board.m_rules);
		assertFalse(board.isBoardLocked());
		assertEquals(HeartsGridView.EStageChoosePassCards, board.eng_getGameStage());
		assertEquals(13, hand().size());
		// Every slot must have both its image ids assigned.
		for (int n = 0; n < 13; n++)
			assertTrue(board.m_cardShortcuts[n].floaterImageID >= 0 && board.m_cardShortcuts[n].extraImageID >= 0);

		// Thirty seconds lets the face timer run long enough for each computer seat to show its
		// eyes or mouth.
		settleFor(30);
		for (int seat = 1; seat < 4; seat++) {
			// The array holds the eyes of seats 1-3, then their mouths. So index seat-1 is a
			// seat's eyes and seat+2 is its mouth; seat 2, for example, reads indices 1 and 4.
			int[] ids = {R.id.eyes_1, R.id.eyes_2, R.id.eyes_3, R.id.mouth_1, R.id.mouth_2, R.id.mouth_3};
			boolean shown = ((ImageView) activity.findViewById(ids[seat - 1])).getDrawable() != null
					|| ((ImageView) activity.findViewById(ids[seat + 2])).getDrawable() != null;
			assertTrue("face of seat " + seat, shown);
		}
	}

	@Test
	public void computerTurnsRunByThemselvesUntilSeat0MustPlay() throws Exception {
		start();
		passFirstThreeCards();
		assertEquals(HeartsGridView.EStagePlayCard, board.eng_getGameStage());
		assertEquals(0, board.eng_getCurrentPlayer());
		assertTrue(board.isHumanMove());
		for (int seat = 1; seat < 4; seat++)
			assertEquals(1, movesBy(seat, HeartsGridView.EMoveChoosePassCards));
		assertEquals(13, hand().size());

		// the computers play until seat 0's turn comes round again, the trick swept to its winner
		int moves = board.eng_getCurrentMoveInHistory();
		tapCard(legalCards().get(0));
		assertEquals(0, board.eng_getCurrentPlayer());
		assertEquals(12, hand().size());
		int tricks = 0;
		for (int i = moves; i < board.eng_getCurrentMoveInHistory(); i++)
			tricks += board.eng_getMoveFromHistory(i)[0] == HeartsGridView.EMoveResolveTrickScore ? 1 : 0;
		assertEquals(1, tricks);
		int[] table = board.eng_getTableCards();
		// A table slot shows an image exactly when the engine has a card at that seat, so the view
		// matches the engine after the sweep.
		for (int seat = 0; seat < 4; seat++)
			assertEquals(table[seat] > 0, board.m_tableShortcuts[seat].floaterImageID >= 0);

		// While seat 0 is to play, five idle seconds must add no moves, because the computers wait
		// for the human.
		int waiting = board.eng_getCurrentMoveInHistory();
		settleFor(5);
		assertEquals(waiting, board.eng_getCurrentMoveInHistory());
	}

	@Test
	public void passingChoosesThreeCardsAndSendsThemLeft() throws Exception {
		start();
		List<Integer> hand = hand();
		assertEquals(View.VISIBLE, visibility(R.id.pass_panel));
		assertEquals(View.VISIBLE, visibility(R.id.arrow_left));
		assertEquals(View.INVISIBLE, visibility(R.id.arrow_right));
		tapCard(hand.get(0));
		tapCard(hand.get(1));
		// Pass stays disabled until exactly three cards are chosen.
		assertFalse(activity.findViewById(R.id.pass).isEnabled());
		tapCard(hand.get(2));
		assertTrue(activity.findViewById(R.id.pass).isEnabled());
		tapCard(hand.get(3)); // a fourth card replaces the last one chosen
		tapCard(hand.get(1)); // a chosen card taps off
		assertFalse(activity.findViewById(R.id.pass).isEnabled());
		tapCard(hand.get(4));
		assertTrue(activity.findViewById(R.id.pass).isEnabled());

		click(R.id.pass);
		// eng_getPassCards holds three cards per seat, and seat 0's come first. Both arrays are
		// sorted because the engine's order need not match the tap order.
		int[] passed = Arrays.copyOf(board.eng_getPassCards(), 3), chosen = {hand.get(0), hand.get(3), hand.get(4)};
		Arrays.sort(passed);
		Arrays.sort(chosen);
		assertArrayEquals(chosen, passed);
		assertEquals(View.INVISIBLE, visibility(R.id.pass_panel));
	}

	@Test
	public void releasingOnALegalCardPlaysIt() throws Exception {
		saveGame(HeartsEngineTest.MOON_SEED, 2100, HeartsEngineTest.moonHand(7)); // seat 0 to follow the two of clubs
		start();
		// After the moon hand is replayed up to move 7, seat 0 may play only these four cards, and
		// the taps below rely on that.
		assertEquals(Arrays.asList(42, 44, 45, 46), legalCards());
		tapCard(44);
		assertFalse(hand().contains(44));
		// Move 7 in history is seat 0's play, and element 1 is its card.
		assertEquals(44, board.eng_getMoveFromHistory(7)[1]);
	}

	@Test
	public void withTapToPlayATapRaisesTheCardAndATapAboveTheHandPlaysIt() throws Exception {
		setOption("tapToPlay", true);
		saveGame(HeartsEngineTest.MOON_SEED, 2100, HeartsEngineTest.moonHand(7));
		start();
		tapCard(45);
		// The first tap only raises the card. mHighlightedID becomes its slot, a toast explains
		// the second step, and the card stays in hand.
		assertEquals(square(45), board.mHighlightedID);
		assertEquals(activity.getString(R.string.tap_to_play), ShadowToast.getTextOfLatestToast());
		assertTrue(hand().contains(45));
		// The second tap lands 10 pixels above the top of a raised card, which plays the raised
		// card; x does not need to be over it.
		tap(10, board.m_cardPositionY - board.m_selectedCardJump - 10);
		assertFalse(hand().contains(45));
	}

	@Test
	public void anIllegalCardIsRefusedWithItsReason() throws Exception {
		saveGame(HeartsEngineTest.MOON_SEED, 2100, HeartsEngineTest.moonHand(7)); // following clubs on the first trick
		start();
		// Card 24 is not among the legal 42, 44, 45, 46 and gets the general illegal-move toast,
		// while card 7 gets the first-trick points reason; neither card leaves the hand.
		tapCard(24);
		assertEquals(activity.getString(R.string.illegal_move), ShadowToast.getTextOfLatestToast());
		tapCard(7);
		assertEquals(activity.getString(R.string.illegal_first_trick_points), ShadowToast.getTextOfLatestToast());
		assertEquals(13, hand().size());
		// The activity is destroyed before the next saveGame, so the following start reads the
		// newly written file.
		controller.pause().stop().destroy();

		saveGame(HeartsEngineTest.MOON_SEED, 2100, HeartsEngineTest.moonHand(11)); // seat 0 leads, hearts not broken
		start();
		// Card 12 is refused because hearts are not broken; seat 0 has 12 cards left because it
		// already played to the first trick.
		tapCard(12);
		assertEquals(activity.getString(R.string.illegal_hearts_not_broken), ShadowToast.getTextOfLatestToast());
		assertEquals(12, hand().size());
		controller.pause().stop().destroy();

		// The moves are given directly: the deal, four pass moves and the take, after which seat 0
		// is first to lead.
		saveGame(3, 2100, Arrays.asList(new int[] {1, 0, 0, 0}, new int[] {2, 2, 3, 4}, new int[] {2, 12, 13, 14},
				new int[] {2, 7, 10, 11}, new int[] {2, 5, 6, 8}, new int[] {3, 0, 0, 0}));
		start(); // seat 0 leads the first trick holding the two of clubs
		// Leading 30 is refused with its own reason, and no card leaves the hand.
		tapCard(30);
		assertEquals(activity.getString(R.string.illegal_two_of_clubs), ShadowToast.getTextOfLatestToast());
		assertEquals(13, hand().size());
	}

	@Test
	public void withTapToClearTheTrickWaitsForATapOnTheTable() throws Exception {
		setOption("tapToClearTrick", true);
		saveGame(HeartsEngineTest.MOON_SEED, 2100, HeartsEngineTest.moonHand(7));
		start();
		tapCard(46);
		// With the option on, the finished trick stays in the resolve stage instead of being swept
		// away.
		assertEquals(HeartsGridView.EStageResolveTrickScore, board.eng_getGameStage());
		assertEquals(activity.getString(R.string.tap_to_clear), ShadowToast.getTextOfLatestToast());
		settleFor(3);
		assertEquals(HeartsGridView.EStageResolveTrickScore, board.eng_getGameStage());
		// History holds ten moves, the six setup moves and the trick's four cards, and three idle
		// seconds add none; the resolve waits for the tap.
		assertEquals(10, board.eng_getCurrentMoveInHistory());

		// A tap on the middle of the table clears the trick, records the resolve as move 10 and
		// empties the table.
		tap(board.getWidth() / 2, board.getHeight() / 2);
		assertEquals(HeartsGridView.EMoveResolveTrickScore, board.eng_getMoveFromHistory(10)[0]);
		assertEquals(11, board.eng_getCurrentMoveInHistory());
		assertEquals(HeartsGridView.EStagePlayCard, board.eng_getGameStage());
		assertArrayEquals(new int[4], board.eng_getTableCards());
	}

	@Test
	public void moonShooterChoosesHowTheHandIsScored() throws Exception {
		// Rules 12100 give the shooter a choice, and the dialog appears as soon as the restored
		// hand reaches scoring.
		saveGame(HeartsEngineTest.MOON_SEED, 12100, HeartsEngineTest.moonHand(71));
		start();
		assertTrue(board.isSFTMChoice());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.moon_shot), shadowOf(dialog).getMessage().toString());
		// Element 8 of the score data holds the seat that took the jack, used below to add its
		// -10.
		int jack = board.eng_getScoreData()[8];
		// The negative button takes 26 off the shooter, so seat 0 ends at -26 and the others at 0,
		// plus -10 for the seat that took the jack.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		int[] scores = board.eng_getScoreData();
		for (int seat = 0; seat < 4; seat++)
			assertEquals((seat == 0 ? -26 : 0) + (seat == jack ? -10 : 0), scores[seat]);
		assertEquals(HeartsGridView.EStageChoosePassCards, board.eng_getGameStage());
	}

	@Test
	public void gameOverSaysWhoWonAndANewGameCanStart() throws Exception {
		saveGame(HeartsEngineTest.MOON_SEED, 2001, HeartsEngineTest.moonHand(71)); // a moon shot, then the game ends at 1
		start();
		// Two seconds let the hand be scored and the game-over dialog appear.
		settleFor(2);
		assertTrue(board.isGameOver());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.game_won), shadowOf(dialog).getMessage().toString());
		assertEquals(0, board.getWinner());

		// The positive button starts a new game with rules back at 2100 and only the deal in
		// history.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(board.isGameOver());
		assertEquals(2100, board.m_rules);
		assertEquals(HeartsGridView.EStageChoosePassCards, board.eng_getGameStage());
		assertEquals(1, board.eng_getCurrentMoveInHistory());
	}

	@Test
	public void hintPreselectsPassCardsAndHighlightsACard() throws Exception {
		start();
		chooseFromMenu(1);
		// At the pass stage a hint fills all three selections, which enables Pass.
		for (short selection : board.mPassCardSelections)
			assertTrue(selection >= 0);
		assertTrue(activity.findViewById(R.id.pass).isEnabled());
		controller.pause().stop().destroy();

		saveGame(HeartsEngineTest.MOON_SEED, 2100, HeartsEngineTest.moonHand(7));
		start();
		chooseFromMenu(1);
		// During play a hint only highlights a legal card; history stays at 7, so no move was
		// made.
		assertTrue(legalCards().contains((int) board.m_cardShortcuts[board.mHighlightedID].floaterTypeID));
		assertEquals(7, board.eng_getCurrentMoveInHistory());
	}

	@Test
	public void undoClearsTheSelectionThenRewindsToSeat0sLastDecision() throws Exception {
		start();
		// Choosing one card puts its slot number in selection 0, and the first undo clears the
		// selections without rewinding history.
		tapCard(hand().get(0));
		assertEquals(square(hand().get(0)), board.mPassCardSelections[0]);
		click(R.id.undo);
		assertArrayEquals(new short[] {-1, -1, -1}, board.mPassCardSelections);
		assertEquals(1, board.eng_getCurrentMoveInHistory());

		passFirstThreeCards();
		String atPlay = Arrays.toString(board.getOrderedHand(0));
		tapCard(legalCards().get(0));
		// After a play, undo also takes back the computers' moves, returning to seat 0's play
		// decision with the same hand.
		click(R.id.undo);
		assertEquals(HeartsGridView.EStagePlayCard, board.eng_getGameStage());
		assertEquals(0, board.eng_getCurrentPlayer());
		assertEquals(atPlay, Arrays.toString(board.getOrderedHand(0)));

		// A further undo goes back past the pass to the choose-pass stage, leaving only the deal.
		click(R.id.undo);
		assertEquals(HeartsGridView.EStageChoosePassCards, board.eng_getGameStage());
		assertEquals(1, board.eng_getCurrentMoveInHistory());
	}

	@Test
	public void autoPlayFinishesTheHandOnceEveryPointIsTaken() throws Exception {
		saveGame(HeartsEngineTest.MOON_SEED, 100, HeartsEngineTest.moonHand(46)); // every heart and the queen are taken
		start();
		Button autoPlay = activity.findViewById(R.id.auto_play);
		// Auto play is offered because no penalty points are left to win.
		assertEquals(View.VISIBLE, autoPlay.getVisibility());
		click(R.id.auto_play);
		// One row in the score table means the hand was finished and scored; auto play then turns
		// itself off and its button is hidden.
		assertEquals(1, board.eng_getScoreTableData().length / 4);
		assertFalse(board.m_autoPlayRemainingCards);
		assertEquals(HeartsGridView.EStageChoosePassCards, board.eng_getGameStage());
		assertEquals(View.GONE, autoPlay.getVisibility());
	}

	/** Seat 1 follows the first trick with four clubs to choose from and searches at a great strength. */
	private void startWithSeat1Searching() throws Exception {
		saveGame(HeartsEngineTest.MOON_SEED, 2100, HeartsEngineTest.moonHand(8));
		// Only create runs here, so seat 1's strength can be raised before start and resume let
		// its search begin.
		controller = Robolectric.buildActivity(HeartsActivity.class).create();
		activity = controller.get();
		board = activity.board;
		board.m_AIStrength[1] = 100000;
		controller.start().resume().visible();
		// Polls the looper up to 200 times, sleeping 5 ms each time, because the search runs on
		// another thread and its start can only be observed.
		for (int i = 0; i < 200 && !board.isAIThinking(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(board.isAIThinking());
	}

	@Test
	public void speedUpTurnsAutoPlayOnForTheRestOfTheHand() throws Exception {
		setOption("tapToClearTrick", true);
		saveGame(HeartsEngineTest.MOON_SEED, 2100, HeartsEngineTest.moonHand(7));
		start();
		assertTrue(activity.findViewById(R.id.speed_up).isEnabled());
		// Speed up sets m_autoPlayRemainingCards even though tap-to-clear is on.
		click(R.id.speed_up);
		assertTrue(board.m_autoPlayRemainingCards);

		tapCard(46); // the card that ends the first trick
		// The trick is resolved without a tap even though tapToClearTrick is set, so auto play
		// takes precedence over it.
		assertEquals(HeartsGridView.EMoveResolveTrickScore, board.eng_getMoveFromHistory(10)[0]);
		assertEquals(HeartsGridView.EStagePlayCard, board.eng_getGameStage());

		// Plays one legal card per trick until the hand's score row appears, bounded by the tricks
		// left; the flag must then be off for the next hand.
		for (int trick = 2; trick <= 13 && board.eng_getScoreTableData().length == 0; trick++)
			tapCard(legalCards().get(0));
		assertFalse(board.m_autoPlayRemainingCards);
	}

	@Test
	public void leavingSavesTheGameAndTheNextStartRestoresIt() throws Exception {
		start();
		passFirstThreeCards();
		// A fingerprint of the position, made of the history position, seat 0's hand and the
		// table, compared as text after the restart.
		String position = board.eng_getCurrentMoveInHistory() + " " + hand() + Arrays.toString(board.eng_getTableCards());
		// Destroying the activity writes the game file that the next start restores.
		controller.pause().stop().destroy();

		start();
		assertEquals(position, board.eng_getCurrentMoveInHistory() + " " + hand() + Arrays.toString(board.eng_getTableCards()));
		assertEquals(HeartsGridView.EStagePlayCard, board.eng_getGameStage());
	}

	@Test
	public void optionsAreKeptAndUsedByTheNextGame() throws Exception {
		start();
		chooseFromMenu(2);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(1); // tap to play on
		shadowOf(options).clickOnItem(6); // jack of diamonds off
		shadowOf(options).clickOnItem(7); // shoot-the-moon choice on
		options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The tap-to-play change does not reach the running board at once.
		assertFalse(board.m_tapToPlay);

		chooseFromMenu(0);
		// The new game takes its rules from the toggled options, giving 10100 instead of 2100.
		assertEquals(10100, board.m_rules);
		controller.pause().stop().destroy();

		start();
		// After a restart the stored option and the rules are both read back, and tap-to-clear
		// stays at its default of off.
		assertTrue(board.m_tapToPlay);
		assertFalse(board.m_tapToClearTrick);
		assertEquals(10100, board.m_rules);
	}

	@Test
	public void tableShowsWhoIsToPlayTheScoresAndTheTwoOfClubsReminder() throws Exception {
		saveGame(3, 2100, Arrays.asList(new int[] {1, 0, 0, 0}, new int[] {2, 2, 3, 4}, new int[] {2, 12, 13, 14},
				new int[] {2, 7, 10, 11}, new int[] {2, 5, 6, 8}, new int[] {3, 0, 0, 0}));
		start();
		// With seat 0 to lead the first trick the reminder panel shows, and name colours mark the
		// turn: white for seat 0, grey for seat 1.
		assertEquals(View.VISIBLE, visibility(R.id.two_of_clubs_panel));
		assertEquals(Color.rgb(255, 255, 255), ((TextView) activity.findViewById(R.id.name_0)).getCurrentTextColor());
		assertEquals(Color.rgb(180, 180, 180), ((TextView) activity.findViewById(R.id.name_1)).getCurrentTextColor());
		// Leading 34 hides the reminder.
		tapCard(34);
		assertEquals(View.INVISIBLE, visibility(R.id.two_of_clubs_panel));
		controller.pause().stop().destroy();

		saveGame(HeartsEngineTest.MOON_SEED, 100, HeartsEngineTest.moonHand(71)); // a moon shot: 26 to each other player
		start();
		// Each score shows as a total followed by a bracketed value; after the moon shot is
		// scored, seat 0 has 0 and seat 1 has 26.
		assertEquals("0 (0)", text(R.id.score_0));
		assertEquals("26 (0)", text(R.id.score_1));

		controller.pause().stop().destroy();

		startWithSeat1Searching();
		ImageView thinking = activity.findViewById(R.id.thinking);
		assertEquals(View.VISIBLE, thinking.getVisibility());
		// While seat 1 searches, the thinking icon is visible and its frame animation runs;
		// forceAIStop ends the search and hides the icon.
		assertTrue(((AnimationDrawable) thinking.getDrawable()).isRunning());
		board.forceAIStop();
		settle();
		assertEquals(View.INVISIBLE, thinking.getVisibility());
	}

	@Test
	public void reviewShowsThePositionAfterAGivenMove() throws Exception {
		start();
		passFirstThreeCards();
		assertEquals(13, hand().size());
		// Moving to the position after move 1 shows the full hand at the pass stage; after move 2,
		// seat 0's pass, only ten cards remain and ten slots show an image.
		board.repositionGameInReview(1);
		assertEquals(HeartsGridView.EStageChoosePassCards, board.eng_getGameStage());
		assertEquals(13, hand().size());
		// All 13 slots still exist after moving back.
		assertNotNull(board.m_cardShortcuts[12]);
		board.repositionGameInReview(2);
		assertEquals(10, hand().size());
		int shown = 0;
		for (int n = 0; n < 13; n++)
			shown += board.m_cardShortcuts[n].floaterImageID >= 0 ? 1 : 0;
		assertEquals(10, shown);
	}

	@Test
	public void seat0PlaysThroughTheViewUntilGameOver() throws Exception {
		// Fast animation shortens each settle across a whole game.
		setOption("fastAnimation", true);
		start();
		// Capped at 2000 turns, so a game that gets stuck fails instead of hanging; each turn
		// answers a moon-shot choice, a pass or a play.
		for (int turn = 0; turn < 2000 && !board.isGameOver(); turn++) {
			if (board.isSFTMChoice())
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			else if (board.eng_getGameStage() == HeartsGridView.EStageChoosePassCards)
				passFirstThreeCards();
			else
				tapCard(legalCards().get(0));
			settle();
		}
		assertTrue(board.isGameOver());
		int[] scores = board.eng_getScoreData();
		// The default game ends with some total at 100 or more.
		assertTrue(Math.max(Math.max(scores[0], scores[1]), Math.max(scores[2], scores[3])) >= 100);
		// The expected message follows the board's own result: a win, then a draw, otherwise a
		// loss naming the winning seat.
		String expected = board.userWonVsAI() ? activity.getString(R.string.game_won)
				: board.userDrawVsAI() ? activity.getString(R.string.game_draw)
				: activity.getString(R.string.game_lost, activity.getString(HeartsActivity.PLAYER_NAMES[board.getWinner()]));
		assertEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

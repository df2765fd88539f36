/*
 * Tests the engine directly through the view's eng_ methods, with no activity. setUp calls
 * initView with null for every view and a real main-looper handler. Each test then starts a game
 * from a seed and rules and drives it with explicit moves or computer moves. A move is an int
 * array of type, three cards and the player, and a card's suit is card / 16. moonHand replays a
 * fixed hand that the activity tests also restore from a file, and state() turns a whole position
 * into text so positions can be compared after searches, rewinds and replays.
 */
package uk.co.zalnovik.heartsfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native engine, through the view's eng_ methods, loaded as initView loads it. */
@RunWith(RobolectricTestRunner.class)
public class HeartsEngineTest {

	/** Seed 1, hand 0: the passes (seats 0-3) and plays after which seat 0 has shot the moon. */
	static final int MOON_SEED = 1;
	/**
	 * Indexed by seat: the three cards each seat passes in that hand.
	 */
	static final int[][] MOON_PASSES = {{19, 35, 36}, {50, 21, 37}, {18, 51, 22}, {62, 44, 60}};
	/**
	 * 52 plays in trick order, four per trick; moonHand inserts a resolve after every fourth play.
	 */
	static final int[] MOON_PLAYS = {34, 46, 43, 41, 60, 55, 50, 57, 62, 54, 61, 56, 59, 13, 14, 53, 12,
			10, 11, 5, 7, 2, 4, 3, 58, 8, 9, 51, 52, 39, 6, 38, 45, 36, 40, 26, 44, 35, 37, 25, 42, 28, 29,
			22, 30, 27, 23, 20, 24, 19, 21, 18};

	/**
	 * Recreated before each test by setUp.
	 */
	private HeartsGridView view;

	@Before
	public void setUp() {
		view = new HeartsGridView(RuntimeEnvironment.getApplication(), null);
		// Every view and option argument is null, false or 0; only the handler is real.
		view.initView(new Handler(Looper.getMainLooper()), null, null, null, null, null, null, null, null, null,
				null, null, null, null, false, false, false, false, 0, 0, false, false, false);
	}

	private void newGame(int seed, int rules) {
		// The rules must be set before setUpNewGame, which starts the game with them.
		view.m_rules = rules;
		view.setUpNewGame(seed);
	}

	private boolean play(int type, int card1, int card2, int card3) {
		// The fifth element, the player, is sent as 0; the replay test shows that the engine
		// accepts other values there too.
		return view.eng_playUserMove(new int[] {type, card1, card2, card3, 0});
	}

	/** The computer's move for the seat to play, as the view's search thread finds it; checked legal. */
	private int[] playAI() {
		String before = state();
		// Strength 15 matches the default computer seats; continue is called until it reports that
		// the search is done.
		view.eng_generateAIMove_Start(15, 0);
		while (!view.eng_generateAIMove_Continue()) {
		}
		assertEquals("the search works on a copy", before, state());
		int[] move = view.eng_getMoveData(-1);
		assertTrue(Arrays.toString(move), view.eng_isMoveLegal(move));
		assertTrue(view.eng_playUserMove(move));
		return move;
	}

	private List<Integer> hand(int seat) {
		List<Integer> cards = new ArrayList<Integer>();
		// -1 marks an empty place in the engine's hand array.
		for (int card : view.eng_getHandCards(seat))
			if (card != -1)
				cards.add(card);
		return cards;
	}

	private Set<Integer> legalCards() {
		Set<Integer> cards = new TreeSet<Integer>();
		int count = view.eng_generateLegalMoves();
		for (int i = 0; i < count; i++)
			cards.add(view.eng_getMoveData(i)[1]);
		return cards;
	}

	/**
	 * Joins the stage, current player, hearts-broken flag, pass mode, all four hands, the table,
	 * the scores and the pass cards, so two positions are equal exactly when their strings are.
	 */
	private String state() {
		StringBuilder s = new StringBuilder();
		s.append(view.eng_getGameStage()).append(' ').append(view.eng_getCurrentPlayer()).append(' ')
				.append(view.eng_getHeartsBroken()).append(' ').append(view.eng_getPassMode());
		for (int seat = 0; seat < 4; seat++)
			s.append(hand(seat));
		s.append(Arrays.toString(view.eng_getTableCards())).append(Arrays.toString(view.eng_getScoreData()))
				.append(Arrays.toString(view.eng_getPassCards()));
		return s.toString();
	}

	/**
	 * Sums values from index from up to, but not including, to; the tests use 0-4 for the four
	 * totals and 4-8 for the four hand scores.
	 */
	private static int sum(int[] values, int from, int to) {
		int total = 0;
		for (int i = from; i < to; i++)
			total += values[i];
		return total;
	}

	/** The first count moves of the moon hand: the deal, the passes, the take, then each trick and its clearing. */
	static List<int[]> moonHand(int count) {
		List<int[]> moves = new ArrayList<int[]>();
		moves.add(new int[] {HeartsGridView.EMoveShuffleAndDealHand, 0, 0, 0});
		for (int[] pass : MOON_PASSES)
			moves.add(new int[] {HeartsGridView.EMoveChoosePassCards, pass[0], pass[1], pass[2]});
		moves.add(new int[] {HeartsGridView.EMoveTakePassedCards, 0, 0, 0});
		for (int i = 0; i < MOON_PLAYS.length; i++) {
			moves.add(new int[] {HeartsGridView.EMovePlayCard, MOON_PLAYS[i], 0, 0});
			// A trick resolve follows each fourth play (i = 3, 7, ...), so moonHand(71) is 6 setup
			// moves, 52 plays and 13 resolves; count must not exceed 71.
			if (i % 4 == 3)
				moves.add(new int[] {HeartsGridView.EMoveResolveTrickScore, 0, 0, 0});
		}
		return moves.subList(0, count);
	}

	private void playMoonHand() {
		for (int[] move : moonHand(71))
			assertTrue(play(move[0], move[1], move[2], move[3]));
	}

	@Test
	public void computerPlayersPlayAWholeGameToGameOver() {
		newGame(4, 2100);
		int hands = 0;
		while (view.eng_testGameState() == HeartsGridView.EGameContinues) {
			int before = sum(view.eng_getScoreData(), 0, 4) - sum(view.eng_getScoreData(), 4, 8);
			int[] move = playAI();
			if (move[0] == HeartsGridView.EMoveResolveHandScore) {
				hands++;
				int[] scores = view.eng_getScoreData();
				int handTotal = sum(scores, 0, 4) - before;
				// 26 penalty points less the jack's 10, or a moon shot's 3 x 26 less 10
				assertTrue("hand " + hands + ": " + handTotal, handTotal == 16 || handTotal == 68);
				assertEquals(0, sum(scores, 4, 8));
				// The running totals must equal the sum of every row in the score table, at four
				// entries per hand.
				assertEquals(sum(scores, 0, 4), sum(view.eng_getScoreTableData(), 0, hands * 4));
			}
		}
		int[] scores = view.eng_getScoreData();
		int lowest = 0, highest = 0;
		for (int seat = 1; seat < 4; seat++) {
			// A tie keeps the earlier seat, since only a strictly lower or higher score replaces
			// it.
			lowest = scores[seat] < scores[lowest] ? seat : lowest;
			highest = scores[seat] > scores[highest] ? seat : highest;
		}
		assertTrue(scores[highest] >= 100);
		assertEquals(HeartsGridView.EStageGameOver, view.eng_getGameStage());
		// The win states are consecutive, so the expected state is EGamePlayer0Win plus the lowest
		// seat.
		assertEquals(HeartsGridView.EGamePlayer0Win + lowest, view.eng_testGameState());
		assertEquals(lowest, view.getWinner());
		assertEquals(hands, view.eng_getScoreTableData().length / 4);
	}

	@Test
	public void playRulesLimitTheCardsThatMayBePlayed() {
		newGame(5, 2100); // a seat is void in clubs on the first trick and hearts are held back from a lead
		playAI(); // the deal
		int leader = view.eng_getCurrentPlayer();
		assertEquals(HeartsGridView.EStageChoosePassCards, view.eng_getGameStage());
		// Three cards the leader does not hold, the lowest values counting up from 2; the engine
		// must refuse to pass them.
		int[] notHeld = {HeartsGridView.EMoveChoosePassCards, 0, 0, 0, 0};
		for (int card = 2, n = 1; n < 4; card++)
			if (!hand(leader).contains(card))
				notHeld[n++] = card;
		assertFalse(view.eng_playUserMove(notHeld));
		while (view.eng_getGameStage() != HeartsGridView.EStagePlayCard)
			playAI();

		boolean heartsBroken = false;
		int tricks = 0, led = -1;
		while (view.eng_getGameStage() != HeartsGridView.EStageResolveHandScore) {
			if (view.eng_getGameStage() == HeartsGridView.EStageResolveTrickScore) {
				playAI();
				tricks++;
				led = -1;
				continue;
			}
			List<Integer> hand = hand(view.eng_getCurrentPlayer());
			Set<Integer> expected = new TreeSet<Integer>();
			for (int card : hand)
				if (led == -1 ? !hand.contains(34) && (heartsBroken || card / 16 != HeartsGridView.K_Hearts) || card == 34
						: card / 16 == led)
					expected.add(card);
			// A seat with none of the led suit on the first trick may discard anything except
			// hearts and card 60.
			boolean voidOnFirstTrick = expected.isEmpty() && led != -1 && tricks == 0;
			for (int card : hand)
				if (voidOnFirstTrick && card / 16 != HeartsGridView.K_Hearts && card != 60)
					expected.add(card);
			// Any case still empty, such as being out of the led suit later or holding only hearts
			// to lead, allows every card.
			if (expected.isEmpty())
				expected.addAll(hand);
			assertEquals("trick " + tricks + " hand " + hand, expected, legalCards());
			assertEquals(heartsBroken ? 1 : 0, view.eng_getHeartsBroken());
			for (int card : hand)
				if (!expected.contains(card))
					assertFalse(play(HeartsGridView.EMovePlayCard, card, 0, 0));

			int card = playAI()[1];
			// The first card of a trick sets the led suit until the resolve resets it to -1.
			led = led == -1 ? card / 16 : led;
			heartsBroken |= card / 16 == HeartsGridView.K_Hearts;
		}
		assertEquals(13, tricks);
	}

	@Test
	public void passGoesLeftRightAcrossThenNone() {
		newGame(5, 2100);
		// Receiver offsets by pass mode: mode 0 passes to seat+1, mode 1 to seat+3 and mode 2 to
		// seat+2.
		int[] targets = {1, 3, 2};
		for (int handNumber = 0; handNumber < 5; handNumber++) {
			int[] move = playAI();
			assertEquals(HeartsGridView.EMoveShuffleAndDealHand, move[0]);
			assertEquals(handNumber % 4, view.eng_getPassMode());
			if (handNumber % 4 == HeartsGridView.EPassNone) {
				assertEquals(HeartsGridView.EStagePlayCard, view.eng_getGameStage());
				assertArrayEquals(new int[12], view.eng_getPassCards());
			} else {
				while (view.eng_getGameStage() == HeartsGridView.EStageChoosePassCards)
					playAI();
				assertEquals(HeartsGridView.EStageTakePassedCards, view.eng_getGameStage());
				int[] passed = view.eng_getPassCards();
				// While the passed cards are set aside each hand holds 10 cards, and the take
				// brings each back to 13.
				for (int seat = 0; seat < 4; seat++)
					assertEquals(10, hand(seat).size());
				playAI();
				for (int seat = 0; seat < 4; seat++) {
					List<Integer> receiver = hand((seat + targets[handNumber % 4]) % 4);
					assertEquals(13, receiver.size());
					for (int i = 0; i < 3; i++)
						assertTrue(receiver.contains(passed[seat * 3 + i]));
				}
			}
			while (view.eng_getGameStage() != HeartsGridView.EStageShuffleAndDealHand)
				playAI();
		}
	}

	@Test
	public void trickGoesToTheHighestCardOfTheLedSuitWithItsPoints() {
		for (int rules : new int[] {2100, 100}) {
			newGame(3, rules);
			boolean jackSeen = false;
			int leader = -1;
			while (view.eng_getGameStage() != HeartsGridView.EStageResolveHandScore) {
				// An empty table during the play stage marks the start of a trick, so the player
				// to move is its leader.
				if (view.eng_getGameStage() == HeartsGridView.EStagePlayCard && sum(view.eng_getTableCards(), 0, 4) == 0)
					leader = view.eng_getCurrentPlayer();
				if (view.eng_getGameStage() != HeartsGridView.EStageResolveTrickScore) {
					playAI();
					continue;
				}
				int[] table = view.eng_getTableCards();
				int winner = leader, points = 0, jack = 0;
				for (int seat = 0; seat < 4; seat++) {
					// Only a card of the led suit can win, and within that suit the higher value
					// wins; the leader starts as the winner.
					if (table[seat] / 16 == table[leader] / 16 && table[seat] > table[winner])
						winner = seat;
					// Each heart counts 1 and card 60 counts 13; card 27 counts -10, but only
					// under rules 2100.
					points += table[seat] / 16 == HeartsGridView.K_Hearts ? 1 : table[seat] == 60 ? 13 : 0;
					jack += table[seat] == 27 && rules == 2100 ? -10 : 0;
				}
				int[] before = view.eng_getScoreData();
				playAI();
				int[] after = view.eng_getScoreData();
				assertEquals(winner, view.eng_getLastWinner());
				// Hand scores sit at 4 + seat; the winner gains exactly the trick's points, and
				// the sum over all seats changes by the same amount.
				assertEquals(before[4 + winner] + points + jack, after[4 + winner]);
				assertEquals(sum(before, 4, 8) + points + jack, sum(after, 4, 8));
				if (jack != 0) {
					jackSeen = true;
					// Element 8 records the seat that took card 27.
					assertEquals(winner, after[8]);
				}
			}
			// Under 2100 the hand totals 26 less 10; under 100 it totals the full 26 and element 8
			// reads 99.
			assertEquals(rules == 2100, jackSeen);
			assertEquals(rules == 2100 ? 16 : 26, sum(view.eng_getScoreData(), 4, 8));
			if (rules == 100)
				assertEquals(99, view.eng_getScoreData()[8]);
		}
	}

	@Test
	public void moonShotGivesTheOthers26OrTakes26OffTheShooter() {
		newGame(MOON_SEED, 12100);
		playMoonHand();
		// With rules 12100 the engine stops for seat 0's choice instead of scoring the hand.
		assertTrue(view.isSFTMChoice());
		assertEquals(HeartsGridView.EStageResolveHandScore_sftm, view.eng_getGameStage());
		assertEquals(0, view.eng_getCurrentPlayer());
		int[] hand = view.eng_getScoreData();
		assertEquals(16, sum(hand, 4, 8));
		int[] jack = new int[4];
		for (int seat = 0; seat < 4; seat++)
			jack[seat] = hand[8] == seat ? -10 : 0;

		// EMoveResolveHandScore gives 26 to every other seat, while the jack's -10 stays with the
		// seat that took it.
		assertTrue(play(HeartsGridView.EMoveResolveHandScore, 0, 0, 0));
		int[] others = view.eng_getScoreData();
		for (int seat = 0; seat < 4; seat++)
			assertEquals(jack[seat] + (seat == 0 ? 0 : 26), others[seat]);

		// Rewinding one move returns to the choice, so the other option can be tried from the same
		// position.
		view.eng_rewindSingleMove();
		assertEquals(HeartsGridView.EStageResolveHandScore_sftm, view.eng_getGameStage());
		assertTrue(play(HeartsGridView.EMoveResolveHandScore_alt, 0, 0, 0));
		int[] self = view.eng_getScoreData();
		for (int seat = 0; seat < 4; seat++)
			assertEquals(jack[seat] + (seat == 0 ? -26 : 0), self[seat]);

		// a computer shooter takes 26 off its own score while giving 26 away would not win the game
		view.eng_rewindSingleMove();
		assertEquals(HeartsGridView.EMoveResolveHandScore_alt, playAI()[0]);

		// without the choice rule the hand is scored at once, 26 to each other player
		newGame(MOON_SEED, 2100);
		playMoonHand();
		assertFalse(view.isSFTMChoice());
		assertEquals(HeartsGridView.EStageResolveHandScore, view.eng_getGameStage());
		// Without the choice rule, the alternative move is refused.
		assertFalse(play(HeartsGridView.EMoveResolveHandScore_alt, 0, 0, 0));
		assertEquals(HeartsGridView.EMoveResolveHandScore, playAI()[0]);
		// Scored at once, the totals equal those of the give-away choice above.
		assertArrayEquals(others, view.eng_getScoreData());
	}

	@Test
	public void rewindJumpAndReplayRebuildTheSamePosition() {
		newGame(3, 2100);
		List<String> states = new ArrayList<String>();
		// state() is recorded before each move, so states.get(i) is the position after i moves.
		for (int i = 0; i < 150; i++) {
			states.add(state());
			playAI();
		}
		assertEquals(150, view.eng_getTotalMovesInHistory());
		int[][] moves = new int[150][];
		for (int i = 0; i < 150; i++)
			moves[i] = view.eng_getMoveFromHistory(i);

		// Jumping back keeps the later moves, with the total still 150, so a forward jump to 120
		// works.
		view.eng_jumpToGivenMove(80);
		assertEquals(states.get(80), state());
		assertEquals(80, view.eng_getCurrentMoveInHistory());
		assertEquals(150, view.eng_getTotalMovesInHistory());
		view.eng_jumpToGivenMove(120);
		// Jumping to 120 and rewinding once gives the position after 119 moves.
		view.eng_rewindSingleMove();
		assertEquals(states.get(119), state());

		// replaying the recorded moves from the seed, their player element set aside
		newGame(3, 2100);
		for (int i = 0; i < 80; i++) {
			moves[i][4] = 9;
			assertTrue(view.eng_playUserMove(moves[i]));
		}
		assertEquals(states.get(80), state());

		// a move made after a rewind drops the later ones
		view.eng_jumpToGivenMove(79);
		playAI();
		assertEquals(80, view.eng_getCurrentMoveInHistory());
		// The new move at index 79 cuts the history to 80 moves in total.
		assertEquals(80, view.eng_getTotalMovesInHistory());
	}

	/** The computers play every seat until the game is over; the seats' totals then. */
	private int[] totalsAtTheEnd(int seed, int rules) {
		newGame(seed, rules);
		// Computer moves are made for every seat, seat 0 included, until testGameState leaves
		// EGameContinues.
		while (view.eng_testGameState() == HeartsGridView.EGameContinues)
			playAI();
		return Arrays.copyOf(view.eng_getScoreData(), 4);
	}

	@Test
	public void lowestTotalWinsAndALowestSharedWithSeat0IsADraw() {
		assertArrayEquals(new int[] {1, 0, 21, 4}, totalsAtTheEnd(2, 21)); // the game ends when a total reaches 21
		assertEquals(HeartsGridView.EGamePlayer1Win, view.eng_testGameState());
		assertEquals(1, view.getWinner());
		// Once the game is over there are no legal moves, and even a new deal is refused.
		assertEquals(0, view.eng_generateLegalMoves());
		assertFalse(play(HeartsGridView.EMoveShuffleAndDealHand, 0, 0, 0));

		// Seats 0 and 1 share the lowest total; because seat 0 is among them the result is a draw,
		// and getWinner returns 4.
		assertArrayEquals(new int[] {0, 0, 3, 23}, totalsAtTheEnd(7, 1));
		assertEquals(HeartsGridView.EGameDraw, view.eng_testGameState());
		assertEquals(4, view.getWinner());

		// a lowest total that only computer players share is a win for the first of them
		assertArrayEquals(new int[] {5, 21, 0, 0}, totalsAtTheEnd(4, 1));
		assertEquals(HeartsGridView.EGamePlayer2Win, view.eng_testGameState());
		assertEquals(2, view.getWinner());
		// A computer's win counts as a loss for the user.
		assertTrue(view.userLostVsAI());
	}
}

/*
 * Drives the game headlessly under Robolectric: builds HeartsActivity, pumps the main looper until
 * seat 0 must act, then prints the stage, seat 0's hand, the table and the first four scores, and
 * draws the decor view into a PNG. runUntilSeat0Decides has to finish before any board state is
 * read, because the search works on another thread and the board settles only once it is waiting.
 */
package uk.co.zalnovik.heartsfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host's part only. Builds the game's Activity, runs it until seat 0 must decide,
 * prints the table and writes target/launch.png. Run with: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/**
	 * Runs the main looper, and gives the search thread time, until the game waits for seat 0: nothing
	 * has moved for 1.5 s of the looper's time, and still nothing after a real pause for a search that
	 * is just starting or just ending.
	 */
	static void runUntilSeat0Decides(HeartsGridView board) throws InterruptedException {
		int stableFor = 0, lastMove = -1;
		// Each step advances 20 ms of looper time, so 75 stable steps make 1.5 s; the cap of 20000
		// steps ends the loop after 400 s of looper time even if the game never settles.
		for (int step = 0; step < 20000 && stableFor < 75; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Idling the looper gives no time to the search thread, so a real sleep lets it make
			// progress.
			if (board.isAIThinking())
				Thread.sleep(2);
			int move = board.eng_getCurrentMoveInHistory();
			boolean waiting = (board.isHumanMove() || board.isSFTMChoice() || board.isGameOver()) && !board.isAIThinking();
			// Leaving the waiting state, or any change of the move index, restarts the count from
			// zero.
			stableFor = waiting && move == lastMove ? stableFor + 1 : 0;
			lastMove = move;
			if (stableFor == 75) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				// If the final real pause shows thinking or a new move, counting starts again
				// rather than ending the loop.
				if (board.isAIThinking() || board.eng_getCurrentMoveInHistory() != lastMove)
					stableFor = 0;
			}
		}
	}

	@Test
	public void start() throws Exception {
		HeartsActivity activity = Robolectric.buildActivity(HeartsActivity.class).setup().get();
		HeartsGridView board = activity.board;
		runUntilSeat0Decides(board);

		// A stage number outside 0 to 8 throws ArrayIndexOutOfBoundsException here.
		String[] stages = {"none", "deal", "choose three cards to pass", "take passed cards", "play a card",
				"clear the trick", "score the hand", "shoot-the-moon choice", "game over"};
		System.out.println("Stage: " + stages[board.eng_getGameStage()] + ", player to move: seat " + board.eng_getCurrentPlayer());
		System.out.println("Seat 0's hand: " + cards(board.getOrderedHand(0)));
		System.out.println("Table: " + cards(board.eng_getTableCards()));
		// Only the first four entries of the score data are printed.
		System.out.println("Scores: " + Arrays.toString(Arrays.copyOf(board.eng_getScoreData(), 4)));

		View decor = activity.getWindow().getDecorView();
		// A decor view with zero width or height makes createBitmap throw
		// IllegalArgumentException.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/launch.png");
	}

	static String cards(int[] ids) {
		StringBuilder s = new StringBuilder();
		// Ids of 0 or below are skipped; otherwise id % 16 picks the rank character and id / 16
		// the suit, so id 18 prints as 2d.
		for (int id : ids)
			if (id > 0)
				s.append(s.length() > 0 ? " " : "").append("??23456789TJQKA".charAt(id % 16)).append("hdcs".charAt(id / 16));
		// A hand with no printable card prints as a single dash.
		return s.length() > 0 ? s.toString() : "-";
	}
}

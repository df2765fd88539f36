/*
 * Runs the hearts screen. onCreate wires the layout's seats, arrows and buttons into the board
 * view, then restores the saved game or starts a match, and resumes play only after the first
 * layout gives the board a size. The board reports back through handler messages, which
 * onBoardMessage turns into the next computer turn, a toast, a click sound or the game-over
 * dialog. goOn is the single step that decides what happens next. Options come from a private
 * preferences file read when the board is set up and at each new match; the game is saved to a
 * private file on pause whenever the board allows it.
 */
package uk.co.zalnovik.heartsfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.zalnovik.basegameutils.GooglePlusGameActivity_4;

/** The game's screen: the table, the computer players' faces and the Google Play Games controls. */
public class HeartsActivity extends GooglePlusGameActivity_4 implements View.OnClickListener {

	static final String PREFERENCES = "hearts_options";
	/** The option keys, in the order of R.array.options. */
	static final String[] OPTION_KEYS = {"showLegalMoves", "tapToPlay", "tapToClearTrick", "fastAnimation",
			"autoPlayLastCard", "raisePassedCards", "jackOfDiamonds", "shootTheMoonChoice"};
	/**
	 * Default for the key at the same index. option(i) reads key i with default i, so both arrays
	 * must keep the same length and order.
	 */
	static final boolean[] OPTION_DEFAULTS = {true, false, false, false, false, true, true, false};
	/**
	 * Index into R.array.card_designs, default 0.
	 */
	static final String CARD_DESIGN = "cardDesign";
	/**
	 * Kept under getFilesDir; written in onPause and read in onCreate.
	 */
	static final String SAVED_GAME = "saved_game.dat";
	/**
	 * Indexed by seat; used to name the winner in the game-lost text.
	 */
	static final int[] PLAYER_NAMES = {R.string.player_0, R.string.player_1, R.string.player_2, R.string.player_3};

	HeartsGridView board;
	private FaceManager faceManager;
	private final ImageView[] faces = new ImageView[4];
	private final ImageView[] eyes = new ImageView[4];
	private final ImageView[] mouths = new ImageView[4];
	/**
	 * Seat 0 has no face, so index 0 of the face, eye and mouth arrays stays null.
	 */
	private final int[] faceIndices = new int[4];
	private SharedPreferences options;

	/**
	 * Given to the board in initView and to the base activity through GetActivityHandler. Every
	 * message runs onBoardMessage on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			onBoardMessage(message.what);
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hearts);
		// Read before initView, which takes option values as arguments.
		options = getSharedPreferences(PREFERENCES, MODE_PRIVATE);

		int[] seats = {R.id.player_0, R.id.player_1, R.id.player_2, R.id.player_3};
		int[] names = {R.id.name_0, R.id.name_1, R.id.name_2, R.id.name_3};
		int[] scores = {R.id.score_0, R.id.score_1, R.id.score_2, R.id.score_3};
		LinearLayout[] playerLayouts = new LinearLayout[4];
		TextView[] nameTexts = new TextView[4];
		TextView[] scoreTexts = new TextView[4];
		for (int seat = 0; seat < 4; seat++) {
			playerLayouts[seat] = findViewById(seats[seat]);
			nameTexts[seat] = findViewById(names[seat]);
			scoreTexts[seat] = findViewById(scores[seat]);
		}
		ImageView[] arrows = {findViewById(R.id.arrow_left), findViewById(R.id.arrow_right),
				findViewById(R.id.arrow_across)};

		board = findViewById(R.id.board);
		// The score texts are the view's per-player texts: updatePlayerIndicators writes the scores there.
		board.initView(handler, findViewById(R.id.undo), findViewById(R.id.pass),
				findViewById(R.id.menu), findViewById(R.id.speed_up),
				findViewById(R.id.auto_play), findViewById(R.id.thinking), arrows,
				playerLayouts, nameTexts, scoreTexts, scoreTexts, findViewById(R.id.pass_panel),
				findViewById(R.id.two_of_clubs_panel), option(0), option(1), option(2), false, 0,
				options.getInt(CARD_DESIGN, 0), option(3), option(4), option(5));
		// A missing, unreadable or finished saved game leads to a new match. Restoring comes after
		// initView so the board already has its views.
		if (!restoreGame() || board.isGameOver())
			newMatch();

		for (int id : new int[] {R.id.undo, R.id.pass, R.id.menu, R.id.speed_up, R.id.auto_play})
			findViewById(id).setOnClickListener(this);
		prepareSignInButtons(this, Typeface.DEFAULT, Typeface.NORMAL);

		faceManager = new FaceManager();
		int[] faceIds = {0, R.id.face_1, R.id.face_2, R.id.face_3};
		int[] eyeIds = {0, R.id.eyes_1, R.id.eyes_2, R.id.eyes_3};
		int[] mouthIds = {0, R.id.mouth_1, R.id.mouth_2, R.id.mouth_3};
		List<Integer> faceChoice = new ArrayList<Integer>();
		// All face indices are shuffled and seats 1 to 3 take positions 1 to 3 of the shuffle, so
		// the three faces always differ; this needs at least four face images.
		for (int i = 0; i < FaceManager.allFace_Images.length; i++)
			faceChoice.add(i);
		Collections.shuffle(faceChoice);
		for (int seat = 1; seat < 4; seat++) {
			faces[seat] = findViewById(faceIds[seat]);
			eyes[seat] = findViewById(eyeIds[seat]);
			mouths[seat] = findViewById(mouthIds[seat]);
			faceIndices[seat] = faceChoice.get(seat);
		}

		// The game goes on once the board has its size.
		board.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Layout can report before the board has a width. The listener stays until it
				// does, then removes itself so the unlock and first turn happen only once.
				if (board.getWidth() == 0)
					return;
				board.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				board.unlockBoard();
				board.refreshBoardState(false);
				goOn();
			}
		});
	}

	private boolean option(int index) {
		// An unset key gives its default.
		return options.getBoolean(OPTION_KEYS[index], OPTION_DEFAULTS[index]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The face timer runs only between resume and pause.
		faceManager.initPlayerAnimations(faceIndices, faces, eyes, mouths);
		faceManager.startAnimateFacesTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		faceManager.stopAnimateFacesTimer();
		// Saved only when the board says the game can be saved now; otherwise the last file
		// written stays for the next start. Write errors are printed and ignored.
		if (board.IsGameSavableNow()) {
			try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), SAVED_GAME))) {
				board.SaveCurrentGame(out);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy.
		board.cleanUpGridBaseView();
		super.onDestroy();
	}

	private boolean restoreGame() {
		File saved = new File(getFilesDir(), SAVED_GAME);
		// No file, or any read error, counts as not restored and leads onCreate to a new match.
		if (!saved.exists())
			return false;
		try (FileInputStream in = new FileInputStream(saved)) {
			return board.RestoreSavedGame(in);
		} catch (IOException e) {
			return false;
		}
	}

	/** A new match with the rules options: the jack of diamonds -10 and the shoot-the-moon choice. */
	private void newMatch() {
		// Options 6 and 7 are read at each new match, so changing them affects the next match; the
		// other options go to the board only in onCreate.
		board.setUpNewMatch(0, board.m_AIStrength, board.m_AIStyle, 100, 0, option(6) ? 2 : 0, option(7) ? 1 : 0);
	}

	/** Computer turns follow one another; the game waits when seat 0 must decide. */
	private void goOn() {
		// Nothing happens after the game ends, while the board is locked, or while a search runs;
		// a search reports back with MESSAGE_HEARTS_AI_MOVE_FOUND.
		if (board.isBoardLocked() || board.isGameOver() || board.isAIThinking())
			return;
		// A computer seat starts a search, and the shoot-the-moon choice opens a dialog. Otherwise
		// the board is only refreshed.
		if (board.isAIMove())
			board.findAIMove(false);
		else if (board.isSFTMChoice())
			askMoonChoice();
		else
			board.refreshBoardState(false);
	}

	private void onBoardMessage(int what) {
		switch (what) {
		// 0 is what GridBaseView3 sends after an animated move is made, so each finished move
		// leads back into goOn.
		case 0:
			goOn();
			break;
		case HeartsGridView.MESSAGE_HEARTS_AI_MOVE_FOUND:
			board.playAIMove();
			break;
		case HeartsGridView.MESSAGE_HEARTS_GAME_OVER:
			showGameOver();
			break;
		case HeartsGridView.MESSAGE_HEARTS_ILLEGAL_MOVE:
			// mIllegalMoveType indexes these four texts, so it must stay in 0 to 3.
			int[] reasons = {R.string.illegal_move, R.string.illegal_hearts_not_broken, R.string.illegal_two_of_clubs,
					R.string.illegal_first_trick_points};
			Toast.makeText(this, reasons[board.mIllegalMoveType], Toast.LENGTH_SHORT).show();
			break;
		case HeartsGridView.MESSAGE_HEARTS_TAP_TO_PLAY:
			Toast.makeText(this, R.string.tap_to_play, Toast.LENGTH_SHORT).show();
			break;
		case HeartsGridView.MESSAGE_HEARTS_TAP_TO_CLEAR:
			Toast.makeText(this, R.string.tap_to_clear, Toast.LENGTH_SHORT).show();
			break;
		case HeartsGridView.MESSAGE_HEARTS_PIECE_SFX:
		// Both sounds play the same click.
		case HeartsGridView.MESSAGE_HEARTS_SWISH_SFX:
			board.playSoundEffect(SoundEffectConstants.CLICK);
			break;
		}
	}

	private void askMoonChoice() {
		// The dialog can't be cancelled, so scoring the hand always waits for one of the two
		// buttons.
		new AlertDialog.Builder(this).setMessage(R.string.moon_shot).setCancelable(false)
				.setPositiveButton(R.string.moon_others, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						board.playResolveHandScore();
					}
				}).setNegativeButton(R.string.moon_self, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						board.playResolveHandScore_alt();
					}
				}).show();
	}

	private void showGameOver() {
		String message;
		// Checked in order: won, then draw, otherwise lost naming the winner's seat.
		if (board.userWonVsAI())
			message = getString(R.string.game_won);
		else if (board.userDrawVsAI())
			message = getString(R.string.game_draw);
		else
			message = getString(R.string.game_lost, getString(PLAYER_NAMES[board.getWinner()]));
		// The only way out is a new match, after which play resumes at once.
		new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.new_game, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						newMatch();
						goOn();
					}
				}).show();
	}

	private void showMenu() {
		// Order matters: the click handler maps 0 to 2 to new game, hint and options, and 3 and 4
		// to achievements (screen 1) and leaderboards (screen 2).
		String[] items = {getString(R.string.new_game), getString(R.string.hint), getString(R.string.options),
				getString(R.string.achievements), getString(R.string.leaderboards)};
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					newMatch();
					goOn();
					break;
				case 1:
					// A hint is offered only when the board allows it and no search is already
					// running.
					if (board.isMoveValidForHint() && !board.isAIThinking())
						board.findAIMove(true);
					break;
				case 2:
					showOptions();
					break;
				default:
					showGooglePlayGames(which == 3 ? 1 : 2);
				}
			}
		}).show();
	}

	private void showOptions() {
		// Changes go into this copy and are written only on OK, all keys at once. Options 0 to 5
		// reach the board only at the next onCreate.
		final boolean[] checked = new boolean[OPTION_KEYS.length];
		for (int i = 0; i < checked.length; i++)
			checked[i] = option(i);
		new AlertDialog.Builder(this).setTitle(R.string.options)
				.setMultiChoiceItems(R.array.options, checked, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = options.edit();
						for (int i = 0; i < checked.length; i++)
							editor.putBoolean(OPTION_KEYS[i], checked[i]);
						editor.apply();
					}
				}).setNeutralButton(R.string.card_design, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showCardDesigns();
					}
				}).show();
	}

	private void showCardDesigns() {
		new AlertDialog.Builder(this).setTitle(R.string.card_design).setSingleChoiceItems(R.array.card_designs,
				options.getInt(CARD_DESIGN, 0), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Saved and closed on the first tap; the board received the design only in
						// onCreate.
						options.edit().putInt(CARD_DESIGN, which).apply();
						dialog.dismiss();
					}
				}).show();
	}

	/** Achievements (1) or leaderboards (2), signing in first when signed out. */
	private void showGooglePlayGames(int screen) {
		if (!isSignedIn()) {
			// The base activity opens the saved screen after sign-in; the tests expect the field
			// to be back at -1 by then.
			mMoveToAfterSignIn = screen;
			beginUserInitiatedSignIn();
		} else if (screen == 1)
			showAchievements();
		else
			showAllLeaderboards();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.undo) {
			// goOn follows the undo so play moves on when the rewind lands on a computer seat's
			// turn.
			board.rewindSingleMove(true);
			goOn();
		} else if (id == R.id.pass)
			board.playPassMove();
		else if (id == R.id.menu)
			showMenu();
		else if (id == R.id.speed_up || id == R.id.auto_play) {
			// Both buttons set the same flag and then move play on.
			board.m_autoPlayRemainingCards = true;
			goOn();
		} else if (id == R.id.sign_in)
			beginUserInitiatedSignIn();
		else if (id == R.id.sign_out)
			signOut();
	}

	@Override
	public void updateUIAfterSignOut() {
		// Buttons and text are redrawn to match the signed-out state.
		prepareSignInButtons(this, Typeface.DEFAULT, Typeface.NORMAL);
	}

	@Override
	public void onSignInFailed() {
		prepareSignInButtons(this, Typeface.DEFAULT, Typeface.NORMAL);
	}

	@Override
	public boolean UsesCloudSave() {
		return false;
	}

	@Override
	public boolean IsAmazonVersion() {
		return false;
	}

	@Override
	public Handler GetActivityHandler() {
		// The same handler the board reports through.
		return handler;
	}

	@Override
	public Activity GetMainActivityContext() {
		return this;
	}

	@Override
	public int getSignInButton_ViewID() {
		// The base activity toggles these views; the tests check that sign_in and sign_out swap
		// visibility and that the text switches between the two strings below.
		return R.id.sign_in;
	}

	@Override
	public int getSignOutButton_ViewID() {
		return R.id.sign_out;
	}

	@Override
	public int getGooglePlusText_ViewID() {
		return R.id.google_text;
	}

	@Override
	public int getGooglePlusText1_StringID() {
		return R.string.google_signed_out;
	}

	@Override
	public int getGooglePlusText2_StringID() {
		return R.string.google_signed_in;
	}
}

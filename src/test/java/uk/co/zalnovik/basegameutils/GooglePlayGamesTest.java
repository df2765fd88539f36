/*
 * Drives the hearts Activity through Robolectric to check the Google Play Games flow. It covers
 * sign-in through an activity result, sign-out, silent sign-in at the next start, achievements and
 * leaderboards opened after a sign-in that was still needed, failed and cancelled sign-ins, and
 * player calls before and after sign-out. Each test builds the Activity with start, then acts on
 * real views or base-activity methods. Tests drain the main looper with idle so posted work
 * finishes before any assertion.
 */
package uk.co.zalnovik.basegameutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.games.i;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.zalnovik.heartsfree.HeartsActivity;
import uk.co.zalnovik.heartsfree.R;

/** Google Play Games from the game's Activity, through the sign-in and games stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest {

	private ActivityController<HeartsActivity> controller;
	private HeartsActivity activity;

	private void start() {
		// setup runs create, start and resume; idle then lets the layout listener and posted work
		// run.
		controller = Robolectric.buildActivity(HeartsActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void stop() {
		// Pause also saves the game. The next start builds a new Activity, so a sign-in that
		// survives must come from outside the Activity.
		controller.pause().stop().destroy();
	}

	/** The sign-in screen answers with the chosen account. */
	private void signInAs(String account) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The next started-for-result request must be the sign-in request.
		assertEquals(GooglePlusGameActivity_4.RC_SIGN_IN, request.requestCode);
		// The result copies the request intent and carries an account name only when one is given.
		Intent result = new Intent(request.intent);
		if (account != null)
			result.putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
		idle();
	}

	private String nextScreen() {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Null when nothing was started; otherwise the started intent's action.
		return started == null ? null : started.intent.getAction();
	}

	private void chooseFromMenu(int item) {
		activity.findViewById(R.id.menu).performClick();
		// The item index follows showMenu's order: 3 is achievements and 4 is leaderboards.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private void assertSignedIn(boolean signedIn) {
		assertEquals(signedIn, activity.isSignedIn());
		assertEquals(signedIn ? View.GONE : View.VISIBLE, activity.findViewById(R.id.sign_in).getVisibility());
		assertEquals(signedIn ? View.VISIBLE : View.GONE, activity.findViewById(R.id.sign_out).getVisibility());
		assertEquals(activity.getString(signedIn ? R.string.google_signed_in : R.string.google_signed_out),
				((TextView) activity.findViewById(R.id.google_text)).getText().toString());
	}

	@Test
	public void signInSignOutAndSilentSignInAtTheNextStart() {
		start();
		assertSignedIn(false);
		activity.findViewById(R.id.sign_in).performClick();
		signInAs("player@example.com");
		assertSignedIn(true);
		assertEquals("player@example.com", activity.mGoogleSignInAccount.f0());
		stop();

		// Signed in with no click here proves the silent sign-in.
		start();
		assertSignedIn(true);
		activity.findViewById(R.id.sign_out).performClick();
		idle();
		assertSignedIn(false);
		stop();

		start();
		assertSignedIn(false);
	}

	@Test
	public void achievementsAndLeaderboardsSignInFirstThenOpen() {
		start();
		chooseFromMenu(3);
		// Choosing achievements while signed out stores screen 1 and starts sign-in instead.
		assertEquals(1, activity.mMoveToAfterSignIn);
		signInAs("player@example.com");
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", nextScreen());
		assertEquals(-1, activity.mMoveToAfterSignIn);

		// Now signed in, leaderboards open directly with no sign-in request.
		chooseFromMenu(4);
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", nextScreen());

		activity.findViewById(R.id.sign_out).performClick();
		idle();
		chooseFromMenu(4);
		assertEquals(2, activity.mMoveToAfterSignIn);
		signInAs("player@example.com");
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", nextScreen());
	}

	@Test
	public void aSignInWithoutAnAccountFailsWithItsMessage() {
		start();
		activity.findViewById(R.id.sign_in).performClick();
		signInAs(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An OK result without an account name counts as a failure, shown with this message.
		assertEquals("No account was chosen", shadowOf(dialog).getMessage().toString());
		assertSignedIn(false);

		activity.findViewById(R.id.sign_in).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled sign-in with null data leaves the state signed out without a crash.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertSignedIn(false);
	}

	@Test
	public void otherPlayGamesCallsWorkAfterSignIn() {
		start();
		activity.findViewById(R.id.sign_in).performClick();
		signInAs("player@example.com");

		activity.showLeaderboard("top-scores");
		idle();
		ShadowActivity.IntentForResult leaderboard = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("top-scores", leaderboard.intent.getStringExtra("leaderboard_id"));

		activity.getCurrentPlayerSignedIn(activity.mGoogleSignInAccount, false);
		idle();
		assertEquals("player@example.com", activity.mThisPlayer.M());
		assertNull(activity.mThisPlayerImage);

		activity.searchPlayer();
		idle();
		ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GooglePlusGameActivity_4.RC_SEARCH_PLAYERS, search.requestCode);
		ArrayList<i> found = new ArrayList<i>();
		found.add(new i("friend", Uri.parse("content://players/friend/icon")));
		// Returned under the player_search_results extra; the single entry becomes
		// mSearchForPlayer.
		shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK,
				new Intent().putParcelableArrayListExtra("player_search_results", found));
		assertEquals("friend", activity.mSearchForPlayer.M());

		ImageView icon = new ImageView(activity);
		// Loading the found player's icon returns true but leaves the view without a drawable and
		// adds nothing to mPlayerImages. The signed-in player, with no image, returns false.
		assertTrue(activity.loadPlayerProfileIconToView(icon, activity.mSearchForPlayer, false, false));
		idle();
		assertNull(icon.getDrawable());
		assertFalse(activity.mPlayerImages.containsKey("friend"));
		assertFalse(activity.loadPlayerProfileIconToView(icon, activity.mThisPlayer, false, false));
	}

	@Test
	public void playerCallsAfterSignOutFailWithoutACrash() {
		start();
		activity.findViewById(R.id.sign_in).performClick();
		signInAs("player@example.com");
		activity.findViewById(R.id.sign_out).performClick();
		idle();

		// With no account, both calls return quietly: no current player is set and no screen is
		// started.
		activity.getCurrentPlayerSignedIn(null, false);
		activity.searchPlayer();
		idle();
		assertNull(activity.mThisPlayer);
		assertNull(nextScreen());
	}
}

/*
 * Checks that the computer seats' faces are driven by a timer on the main looper, and that
 * stopping the timer freezes the game clock. Seat 0 must stay blank while seats 1-3 show eyes or a
 * mouth.
 */
package uk.co.zalnovik.heartsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FaceManagerTest {

	/**
	 * Each call returns four new views, one per seat, so the faces, eyes and mouths each get their
	 * own array.
	 */
	private static ImageView[] views() {
		ImageView[] views = new ImageView[4];
		for (int i = 0; i < 4; i++)
			views[i] = new ImageView(RuntimeEnvironment.getApplication());
		return views;
	}

	@Test
	public void computerFacesAnimateUntilStopped() {
		ImageView[] faces = views(), eyes = views(), mouths = views();
		FaceManager faceManager = new FaceManager();
		// The views are handed over before the timer starts, and the test relies on that order.
		faceManager.initPlayerAnimations(new int[] {0, 4, 9, 16}, faces, eyes, mouths);
		faceManager.startAnimateFacesTimer();

		// Runs 60 seconds of queued main-looper work, so the timer fires many times without any
		// real waiting.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);

		assertNull(eyes[0].getDrawable());
		assertNull(mouths[0].getDrawable());
		for (int seat = 1; seat < 4; seat++) {
			// A seat passes if either its eyes or its mouth view holds a drawable, since a frame
			// may show only one of them.
			assertNotNull("seat " + seat, eyes[seat].getDrawable() != null ? eyes[seat].getDrawable() : mouths[seat].getDrawable());
		}
		// A value past 50000 after 60 idled seconds shows that the timer kept advancing
		// mTimeIntoGame for the whole run.
		assertTrue(faceManager.mTimeIntoGame > 50000);

		faceManager.stopAnimateFacesTimer();
		long stoppedAt = faceManager.mTimeIntoGame;
		// Ten more idle seconds after stopping must leave the clock unchanged, so no timer
		// callback can still be queued.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(stoppedAt, faceManager.mTimeIntoGame);
	}
}

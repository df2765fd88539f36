package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Stand-in for the Play services image loader (not the real library). Nothing is fetched, so
 * every load answers at once with no image.
 */
public class ImageManager {
	/** Listener told when a load ends. */
	public interface a_2 {
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	/** The image manager of this context. */
	public static ImageManager a(Context context) {
		return new ImageManager();
	}

	/** Loads the image at uri: no image is had. */
	public void b(a_2 listener, Uri uri) {
		// The listener runs on the caller's thread before this returns; Play services calls it
		// later.
		listener.onImageLoaded(uri, null, false);
	}
}

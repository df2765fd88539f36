package a.d.a;

import android.app.Activity;

/**
 * Stand-in for the support library's activity base that GooglePlusGameActivity_4 extends (not the
 * real library): a plain android.app.Activity.
 */
public class e extends Activity {
}

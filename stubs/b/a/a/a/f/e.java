package b.a.a.a.f;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Play services task (not the real library). Every task here is already complete,
 * successful with a result or failed with an exception; as with a real task, its listeners are
 * called on the main thread.
 */
public class e<T> {
	private final T result;
	private final Exception exception;

	public e(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	/** Adds a completion listener tied to an activity. */
	public e<T> a(Activity activity, b_2<T> listener) {
		// The activity is ignored here, so the listener stays registered; Play services removes
		// activity-scoped listeners when the activity stops.
		return b(listener);
	}

	/** Adds a completion listener. */
	public e<T> b(final b_2<T> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(e.this);
			}
		});
		return this;
	}

	/** Adds a success listener, called only when the task succeeded. */
	public e<T> d(final c<T> listener) {
		if (j()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onSuccess(result);
				}
			});
		}
		return this;
	}

	/** The exception of a failed task, or null. */
	public Exception e() {
		return exception;
	}

	/** The result; a failed task has none. */
	public T f() {
		if (exception != null) {
			throw new IllegalStateException(exception);
		}
		return result;
	}

	/** The result, or the failure rethrown when it is of the given type. */
	public <X extends Throwable> T g(Class<X> type) throws X {
		if (type.isInstance(exception)) {
			throw type.cast(exception);
		}
		return f();
	}

	/** Whether the task succeeded. */
	public boolean j() {
		return exception == null;
	}
}

package b.a.a.a.f;

/** Stand-in for the Play services success listener (not the real library). */
public interface c<T> {
	void onSuccess(T result);
}

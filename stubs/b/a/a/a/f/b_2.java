package b.a.a.a.f;

/** Stand-in for the Play services completion listener (not the real library). */
public interface b_2<T> {
	void onComplete(e<T> task);
}

package uk.co.dorlara.Catch23;

/**
 * The platform's pair of two values, made through of() as InputObject asks for it.
 */
public class Pair<F, S> extends android.util.Pair<F, S> {

	public Pair(F first, S second) {
		super(first, second);
	}

	public static <F, S> Pair<F, S> of(F first, S second) {
		return new Pair<F, S>(first, second);
	}
}

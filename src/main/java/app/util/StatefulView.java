/*
 * Contract for views whose int-array state can be reset, read and reapplied.
 */
package app.util;

public interface StatefulView {
	void reset();

	int[] getState();

	boolean onStateChange(int[] state);
}

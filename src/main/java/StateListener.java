/**
 * What the panels and the SMS sender report to the play canvas.
 */
public interface StateListener {

	void onEvent(byte value);

	/**
	 * Gets each send's outcome; the tests call it with true.
	 */
	void setSmsResult(boolean success);
}

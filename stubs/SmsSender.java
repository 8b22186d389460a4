/**
 * Stand-in for the carrier's SMS billing, which cannot be reached here: every send is reported
 * to the listener as failed, so nothing is ever paid for.
 */
public final class SmsSender implements Runnable {

	private StateListener listener;

	public final void setListener(StateListener listener) {
		this.listener = listener;
	}

	public final void run() {
		listener.setSmsResult(false);
	}
}

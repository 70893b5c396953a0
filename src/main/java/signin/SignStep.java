/*
 * Holds one day's state and coin amount; only state has a setter, which StepsView.markSigned uses
 * to mark a day signed.
 */
package signin;

/**
 * One day of the sign-in row. state: 1 signed, 0 can be signed today, -1 not yet reachable.
 */
public class SignStep {
	public int state;
	public int amount;

	public SignStep(int state, int amount) {
		this.state = state;
		this.amount = amount;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * The coins this day gives (the caller adds them to the balance).
	 */
	public int getAmount() {
		return amount;
	}
}

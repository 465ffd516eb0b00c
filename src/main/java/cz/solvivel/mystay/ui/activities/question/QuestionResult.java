/*
 * Bus message carrying which question position was answered and whether the answer was correct.
 */
package cz.solvivel.mystay.ui.activities.question;

public class QuestionResult {
	private int mPosition;
	private boolean mCorrect;
	
	public QuestionResult(int position, boolean right) {
		mPosition = position;
		mCorrect = right;
	}

	public int getPosition() {
		return mPosition;
	}

	public boolean isCorrect() {
		return mCorrect;
	}
}

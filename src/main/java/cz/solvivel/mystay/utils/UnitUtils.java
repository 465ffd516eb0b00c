package cz.solvivel.mystay.utils;

import android.content.Context;

public class UnitUtils {

	/**
	 * Converts density-independent pixels to pixels of this screen, e.g. 20 dp at density 2.0
	 * gives 40 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

}

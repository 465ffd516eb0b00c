/*
 * Splash screen that passes MainActivity to the shared create step and runs the shared resume step
 * after each base onResume.
 */
package cz.solvivel.thermal;

import android.os.Bundle;

import cz.solvivel.mystay.MyStaySplashActivity;

public class SplashActivity extends MyStaySplashActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		create(MainActivity.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resume();
	}


}

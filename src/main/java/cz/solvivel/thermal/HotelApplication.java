/*
 * Application entry point: runs the shared startup, then registers this hotel's resource class
 * through init.
 */
package cz.solvivel.thermal;

import cz.solvivel.mystay.MyStayApplication;

public class HotelApplication extends MyStayApplication{

	@Override
	public void onCreate() {
		super.onCreate();
		init(this, HotelResources.class);
	}

}

package cz.solvivel.mystay;

import com.squareup.otto.Bus;

/**
 * The app's one event bus. Screens register on it and fragments post their events to it, all on
 * the main thread.
 */
public final class BusProvider {

	private static final Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}
}

/*
 * Hotel-specific settings for the shared code: debug mode is off and no default offer exists.
 */
package cz.solvivel.thermal;

import cz.solvivel.mystay.interfaces.HotelResourcesInterface;
import cz.solvivel.mystay.models.Content;

public class HotelResources implements HotelResourcesInterface {

	@Override
	public boolean isDebug() {
		return false;
	}

	@Override
	public Content getDefaultOffer() {
		return null;
	}


}

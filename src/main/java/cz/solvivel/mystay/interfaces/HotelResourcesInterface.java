/*
 * Supplies a default offer Content and a debug flag to its callers.
 */
package cz.solvivel.mystay.interfaces;

import cz.solvivel.mystay.models.Content;

public interface HotelResourcesInterface
{
	Content getDefaultOffer();
	boolean isDebug();
}

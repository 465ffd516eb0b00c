/*
 * Callback that takes a URL string and returns a boolean result.
 */
package cz.solvivel.mystay.interfaces;

public interface WebRedirectCall
{
	public boolean RedirectWeb(String titleUrl);
}

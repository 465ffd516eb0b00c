package cz.solvivel.mystay.interfaces;

/**
 * Hands web, email and phone actions to the implementer to open.
 */
public interface WebRedirection
{
	public void WebOpenWeb(String str);
	public void WebOpenEmailClient(String title, String email);
	public void WebOpenPhoneCall(String number);
}

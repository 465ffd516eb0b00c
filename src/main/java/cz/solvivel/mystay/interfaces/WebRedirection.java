/*
 * Callback for opening a web page, an email client with a subject, or a phone call.
 */
package cz.solvivel.mystay.interfaces;

public interface WebRedirection
{
	public void WebOpenWeb(String url);
	public void WebOpenEmailClient(String email, String subject);
	public void WebOpenPhoneCall(String number);
}

/*
 * Callback taking a title, button text, URL, a background flag and a button-click flag.
 */
package cz.solvivel.mystay.interfaces;

public interface OnSlideshowClose
{
	void OnSlideShowButtonClose(String title, String BtnText, String url, boolean isBackground, boolean IsBtnClick);
}

/*
 * Callback that receives the position of a clicked image.
 */
package cz.solvivel.mystay.interfaces;

public interface OnClickImage
{
	void onClickImage(int position);
}

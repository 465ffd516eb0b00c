/*
 * Callback that receives an image URL, its target ImageView, the loaded Bitmap and the
 * AndroidQuery AjaxStatus.
 */
package cz.solvivel.mystay.interfaces;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.androidquery.callback.AjaxStatus;

public interface WebImageCallback
{
	void callback(String url, final ImageView iv, Bitmap bitmap, AjaxStatus status);
}

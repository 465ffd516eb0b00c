/*
 * The members a list-style activity exposes: a thumbnail flag, its resources and assets, and click
 * handling.
 */
package cz.solvivel.mystay.ui.activities.base;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.View;

public interface MyStayListActivityInterface extends View.OnClickListener {
	public boolean isNoThumb();
	public Resources getResources();
	public AssetManager getAssets();
}

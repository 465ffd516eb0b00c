/*
 * Builds the page view for a single offer. newInstance stores the offer and its position in the
 * arguments bundle, and onCreateView reads the offer back, inflates a layout picked through the
 * activity's template lookup, and fills it with setContent. It then loads the offer's annotation
 * image into imageView, limited to the screen's larger dimension. If reading the argument throws,
 * a default offer from DataSource is used instead.
 */
package cz.solvivel.mystay.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cz.solvivel.mystay.MyStayMainOldActivity;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.WebUtils;

public class FragmentOffer extends FragmentExt {
	
	private static final String TAG = "FragmentOffer";

	/**
	 * Create a new instance of FragmentOffer, providing "Content"
	 * and its position as arguments.
	 */
	static public FragmentOffer newInstance(Content offer, int position) {
		FragmentOffer f = new FragmentOffer();

		// Supply the offer and its position as arguments.
		Bundle args = new Bundle();
		// onCreateView reads the offer back under this same key, so the two must be changed
		// together.
		args.putParcelable("fragment_type", offer);
		args.putInt("fragment_pos", position);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity)	{
		super.onAttach(activity);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
		
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(MyStayMainOldActivity.getInstance(), "fragment_offer", R.layout.fragment_offer);
        final View rootView = inflater.inflate(layoutID, container, false);
        
        Content offer;
		try	{
			// getArguments() returns null when the fragment was not built through newInstance, and
			// the resulting exception is caught below, so the default offer is used.
			offer = getArguments().getParcelable("fragment_type");
		} catch (Exception e)	{
			Log.e(TAG, "getParcelable error: ", e);
			offer = DataSource.getDefaultOffer();	
		}
		
		// When there is no offer, the view is returned inflated but without setContent being
		// applied.
		if (offer != null)	{
			String bgUrl = offer.getAnnotationImage();			
			setContent(rootView);
			

			if (bgUrl != null)	{
				// limit the background image to the larger screen dimension
				WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);				
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// For example, a 1080x1920 display gives 1920 in either orientation.
				int maxSize = Math.max(size.x, size.y);
				
				WebUtils.getInstance().loadImg(rootView, R.id.imageView, -1, bgUrl, null, maxSize);
			}
			else	{
				Log.w(TAG, "Can't load offer background");
			}
		}
        
        return rootView;
    }
}

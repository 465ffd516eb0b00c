/*
 * Shows one slideshow page. The page's HTML content is wrapped in a container template and loaded
 * into a WebView. On the last page a form is made visible. The host activity is captured as an
 * OnSlideshowClose listener on attach, and the close button reports the checkbox state back to it.
 */
package cz.solvivel.mystay.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.interfaces.OnSlideshowClose;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.WebUtils;

public class SlideshowPageFragment extends FragmentExt {
	
	/**
	 * Set in onAttach from the host activity; onClick skips the callback while it is null.
	 */
	private OnSlideshowClose mListenerClose;
	/**
	 * Kept as a field so onClick can read its checked state when the close button is pressed.
	 */
	private CheckBox mShowNext;
	
    /**
     * Create a new instance of SlideshowPageFragment, providing the content,
     * its position and whether it is the last page as arguments.
     */
    public static SlideshowPageFragment newInstance(Content content, int position, boolean lastPosition) {
    	SlideshowPageFragment fragment = new SlideshowPageFragment();

        // Supply the content, position and last-page flag as arguments.
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreateView; the position is stored but not
        // read back in this class.
        args.putParcelable("fragment_type", content);
        args.putInt("fragment_pos", position);
        args.putBoolean("fragment_last", lastPosition);
        fragment.setArguments(args);

        return fragment;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnSlideshowClose, otherwise this cast throws
		// ClassCastException during attachment.
		mListenerClose = (OnSlideshowClose) activity;
	}

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Button btnClose;
		Content content = getArguments().getParcelable("fragment_type");
		boolean lastPosition = getArguments().getBoolean("fragment_last");
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "fragment_slideshow_page", R.layout.fragment_slideshow_page);
        View rootView = inflater.inflate(layoutID, container, false);
        
        setContent(rootView);
        
        // Only the page flagged as last shows the form view; every other page hides it.
        if (lastPosition){
        	setVisibility(R.id.form, true);
        } else {
        	setVisibility(R.id.form, false);
        }
        
        btnClose = (Button)rootView.findViewById(R.id.btnClose);
        if (btnClose != null){
        	btnClose.setOnClickListener(this);
        }
        
        mShowNext = (CheckBox)rootView.findViewById(R.id.checkNext);
        if (mShowNext != null){
	        mShowNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				}
			});
        }

        WebView web = (WebView)rootView.findViewById(R.id.web);
		if (web != null){
			if (content != null)
			{
				// The unparcelled Content's text is rewritten in place with local image references
				// replaced, then embedded into the container HTML.
				content.content = WebUtils.getInstance().replaceLocalImages(content.content);
				String htmlFile = WebUtils.getInstance().loadContainerFile();
				String htmlFull = WebUtils.getInstance().makeHtml(htmlFile, content.content);
				// The base domain serves as both base URL and history URL, so relative links and
				// resources resolve against it; the full HTML is also kept as the view's tag.
				web.loadDataWithBaseURL(DataSource.getBaseDomain(), htmlFull, "text/html", "utf-8", DataSource.getBaseDomain());
	            web.setTag(htmlFull);
			}
			
			// setLayerType exists only from API 11, so older devices just get the transparent
			// background while newer ones also render in software.
			if(Build.VERSION.SDK_INT >= 11){
				web.setBackgroundColor(Color.TRANSPARENT);
				web.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			} else{
				web.setBackgroundColor(Color.TRANSPARENT);
			}
			
			web.setHorizontalScrollBarEnabled(false);
	        
	        final WebSettings webSettings = web.getSettings();
	        if (webSettings != null){
		        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		        webSettings.setSupportZoom(false);			        
		        // JavaScript is turned on for the loaded content, which is why the
		        // SetJavaScriptEnabled lint warning is suppressed on this method.
		        webSettings.setJavaScriptEnabled(true);
		        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	        }
		}
        
        return rootView;
    }
    
	@Override
	public void onClick(View v) {
		boolean showNext;
		int id =v.getId();
		switch (id){
			case R.id.btnClose : {
				// Only the checkbox state is passed on; this page always sends null and false for
				// the other callback arguments.
				showNext=mShowNext.isChecked();
				if (mListenerClose != null) {
					mListenerClose.OnSlideShowButtonClose(null, null, null, false, showNext);
				}
			}
			break;
			default: break;
		}
	}
}

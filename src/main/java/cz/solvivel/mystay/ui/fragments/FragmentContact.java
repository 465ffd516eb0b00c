/*
 * Shows contact details for a MenuPage, either as plain text or as HTML in a WebView. onCreateView
 * sets up the WebView with zoom, JavaScript and a client that hands link loads to a WebViewOpener
 * created on first use. Each onResume calls UpdateUI, which walks the page's stored child contents
 * in order. A gallery entry sets the host activity's background image. Contact or simple content
 * fills the text view, or, when it has no annotation text, the WebView through setWebContent. A
 * tap on the frame only posts a BusEvent.
 */
package cz.solvivel.mystay.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.solvivel.mystay.BusProvider;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.WebViewOpener;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.events.BusEvent;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataGallery;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.util.List;

/**
 * Fragment displays hotel's contact information. Links in the
 * web content are handled by WebViewOpener.
 * 
 */
public class FragmentContact extends MyStayFragment {

	private WebView mWeb;
	private TextView mContactText;
	/**
	 * Created on the first link the WebView tries to load and reused afterwards.
	 */
	private WebViewOpener mWebOtvirak;

	public static FragmentContact newInstance(MenuPage mp) {
		FragmentContact fragment = new FragmentContact();
		Bundle args = new Bundle();
		args.putParcelable("fragment_type", mp);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "fragment_contact",
				R.layout.fragment_contact);
		View rootView = inflater.inflate(layoutID, container, false);
		
		mMenuPage = getArguments().getParcelable("fragment_type");
		// Taken here so UpdateUI, run from onResume, can query the page's children.
		dbHelper = DatabaseManager.getHelper();

		mContactText = (TextView) rootView.findViewById(R.id.buttonText);
		FontUtils.styleFont(mContactText,getActivity().getAssets());

		mWeb = (WebView) rootView.findViewById(R.id.web);
		if(mWeb!=null){
			// On API 11 and later the WebView also switches to software layering; the background
			// colour is the same in both branches.
			if (Build.VERSION.SDK_INT >= 11){
				mWeb.setBackgroundColor(getResources().getColor(R.color.mystay_contact_web_background));
				mWeb.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}else{
				mWeb.setBackgroundColor(getResources().getColor(R.color.mystay_contact_web_background));
			}

			WebSettings webSettings = mWeb.getSettings();
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			if(!OSUtils.is2x()){
                webSettings.setDisplayZoomControls(true);
            }
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

			mWeb.setWebViewClient(new MyWebClient());
		}

		LinearLayout ram = (LinearLayout) rootView.findViewById(R.id.buttonFrame);
		// Any non-null tag makes onClick post a BusEvent; the ExtraData's content is never read.
		ram.setTag(new ExtraData());
		ram.setOnClickListener(this);

		return rootView;
	}

	public class MyWebClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("FragmentContact", "shouldOverrideUrlLoading: "+ url);
			if(mWebOtvirak == null){
				mWebOtvirak = new WebViewOpener(getActivity());
			}

			return mWebOtvirak.shouldOverrideUrlLoading(view, url, null);
		}
	}

	public void setWebContent(String content) {
		// Ignored when there is no WebView or the content is empty; otherwise the WebView replaces
		// the text view.
		if(mWeb != null && !TextUtils.isEmpty(content)){
			mWeb.setVisibility(View.VISIBLE);
			mContactText.setVisibility(View.GONE);
			String htmlFull = WebUtils.getInstance().makeHtmlNoScaleContact(content);
			// The base domain serves as both base URL and history URL, so relative links and
			// images in the content resolve against it.
			mWeb.loadDataWithBaseURL(DataSource.getBaseDomain(), htmlFull, "text/html", "utf-8", DataSource.getBaseDomain());
		}
	}

	/**
	 * Needs mMenuPage set. Contents are applied in list order, so when several entries match, the
	 * last one wins for the text or web view and for the background.
	 */
	public void UpdateUI() {
		if (dbHelper != null) {
			List<Content> contents = dbHelper.loadContentListByParent(mMenuPage.id_link);
			for (Content cont : contents) {
				if (cont.getContentType().equals(Content.ContentType.Gallery)) {
					List<ExtraData> extraDataList = cont.getExtraData();
					for (ExtraData extraData : extraDataList) {
						if (extraData.getContentType().equals(Content.ContentType.Gallery)) {
							// The cast requires the host activity to be a MyStayFragmentActivity.
							// The break leaves only the inner loop, so the first gallery image of
							// each gallery content is used.
							String imgLink = ((ExtraDataGallery) extraData).getImage();
							((MyStayFragmentActivity) getActivity()).setBg(imgLink);
							break;
						}
					}
				} else if (cont.getContentType().equals(Content.ContentType.Contact) || cont.getContentType().equals(Content.ContentType.Simple)) {
					// Annotation text wins; the HTML content is used only when that text is empty
					// or the text view is missing.
					if (mContactText != null && !TextUtils.isEmpty(cont.annotation_text)) {
						mContactText.setText(cont.annotation_text);
						FontUtils.styleFont(mContactText, getActivity().getAssets());
					} else {
						if (!TextUtils.isEmpty(cont.content)) {
							setWebContent(cont.content);
							// setWebContent already hides the text view when a WebView exists;
							// this also hides it when there is no WebView.
							mContactText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		UpdateUI();
	}

    @Override
    public void onClick(View v) {
        // Only the presence of a tag matters; no screen is opened here.
        if(v.getTag() != null){
            BusProvider.getInstance().post(new BusEvent());
        }
    }
}

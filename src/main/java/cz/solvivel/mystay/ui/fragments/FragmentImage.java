/*
 * Shows one web image as a zoomable page, with its URL passed in by newInstance under the key
 * "FragmentImage:Url". The same key is written to the saved state so it can be restored. onCreate
 * settles mImageUrl, and onCreateView then starts loading that URL into the inflated layout.
 */
package cz.solvivel.mystay.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.androidquery.callback.AjaxStatus;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.interfaces.WebImageCallback;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.WebUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FragmentImage extends Fragment implements AdapterView.OnItemClickListener {
    private String mImageUrl;

    public static FragmentImage newInstance(String url) {
        FragmentImage fragment = new FragmentImage();
        Bundle args = new Bundle();
        args.putString("FragmentImage:Url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved state is read first, but arguments set through newInstance are read next and
        // win, so a restored fragment normally ends up with its original URL.
        if (savedInstanceState != null && (savedInstanceState.containsKey("FragmentImage:Url"))) {
            mImageUrl = savedInstanceState.getString("FragmentImage:Url");
        }

        if (getArguments().containsKey("FragmentImage:Url")) {
            mImageUrl = getArguments().getString("FragmentImage:Url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "fragment_image", R.layout.fragment_image);
        View page = inflater.inflate(layoutID, container, false);

        // With an empty or null URL nothing loads and the offline view stays visible.
        if (!TextUtils.isEmpty(mImageUrl)) {
            View offlineView = page.findViewById(R.id.offline);
            if (offlineView != null) {
                offlineView.setVisibility(View.GONE);
            }

            WebUtils.getInstance().loadImg(page, R.id.image1, R.id.progress_foto, mImageUrl, new WebImageCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    // The old bitmap is recycled before the new one is set, so the view never
                    // shows a recycled bitmap.
                    WebUtils.recycleOldBitmap(iv);
                    iv.setImageBitmap(bm);

                    // PhotoViewAttacher adds pinch-zoom and panning to the ImageView once it holds
                    // the loaded bitmap.
                    new PhotoViewAttacher(iv);
                }
            });
        }

        return page;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("FragmentImage:Url", mImageUrl);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

    }
}

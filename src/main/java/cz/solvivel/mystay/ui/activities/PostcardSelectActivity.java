/*
 * Shows a grid of postcard thumbnails and hands the tapped cell's position back to the calling
 * screen as an activity result. onCreate reads an optional Content and an optional MenuPage from
 * the intent extras and attaches an empty adapter to the grid. onResume fills the adapter: with a
 * MenuPage it loads the first content stored under that page from the database, and otherwise it
 * uses the passed Content's extra data. Each cell's image is tagged with its position, and onClick
 * returns that position under "selected" with RESULT_OK and finishes. A broadcast flagged as
 * updated reloads the menu-page content.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataPostcard;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

public class PostcardSelectActivity extends MyStayFragmentActivity implements View.OnClickListener {

    private MenuPage mMenuPage;
    private Content mContent;

    private TextView mTextTitle;
    private GridView mGridView;
    private GalleryAdapter mGalleryAdapter;
    private List<ExtraData> mExtraData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int id = getTemplateLayoutId(this, "activity_postcard_select", R.layout.activity_postcard_select);
        setContentView(id);

        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are optional; when both are present, onResume prefers the menu page and
            // replaces mContent with the content loaded from the database.
            if (intent.getExtras().containsKey("content")) {
                mContent = intent.getExtras().getParcelable("content");
            }
            if (intent.getExtras().containsKey("menu_page")) {
                mMenuPage = intent.getExtras().getParcelable("menu_page");
            }
        }

        // The adapter starts empty so the grid can be wired up before any data exists; setGallery
        // fills it later from onResume or updateUI.
        List<ExtraData> listGallery = new ArrayList<ExtraData>();
        id = getTemplateLayoutId(this, "segment_gallery", R.layout.segment_gallery);
        mGalleryAdapter = new GalleryAdapter(this, id, listGallery);

        mTextTitle = (TextView) findViewById(R.id.textTitle);
        if (mTextTitle != null){
            mTextTitle.setTypeface(FontUtils.getTypeface(FontUtils.FontTypeface.Regular, getAssets()));
        }

        mGridView = (GridView) findViewById(R.id.gallery);
        if (mGridView != null) {
            mGridView.setAdapter(mGalleryAdapter);
        }

        styleFont();
    }

    /**
     * Reattaches the adapter, shows the grid, and replaces the adapter's items with the non-null
     * entries of dataList; for example [a, null, b] gives two cells. dataList itself is iterated,
     * so it must be non-null.
     */
    public void setGallery(List<ExtraData> dataList) {
        if (mGridView != null) {
            mGridView.setAdapter(mGalleryAdapter);
            mGridView.setVisibility(View.VISIBLE);
        }
        mGalleryAdapter.clear();
        for (ExtraData cont : dataList) {
            if (cont != null) {
                mGalleryAdapter.add(cont);
            }
        }
        mGalleryAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Being offline only produces a warning; the gallery is still filled, since thumbnails are
        // loaded per cell later.
        if (!OSUtils.isOnline(this)) {
            String msg = getResources().getString(R.string.img_offline);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }

        if (mMenuPage != null) {
            updateUI();

        } else if (mContent != null){
            mExtraData = mContent.getExtraData();
            setGallery(mExtraData);
            if (mTextTitle != null){
                if (!TextUtils.isEmpty(mContent.title)) {
                    mTextTitle.setText(mContent.title);
                } else {
                    // With no title the view becomes INVISIBLE, which keeps its space in the
                    // layout. The menu-page path in updateUI instead leaves the existing text
                    // unchanged.
                    mTextTitle.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void updateUI() {
        if (mMenuPage != null) {
            // Only the first content under the page's link id is shown; a null or empty list
            // leaves the current gallery and title as they were.
            List<Content> list = DatabaseManager.getHelper().loadContentListByParent(mMenuPage.id_link.intValue());
            if (list != null && !list.isEmpty()) {
                mContent = list.get(0);

                mExtraData = mContent.getExtraData();
                setGallery(mExtraData);
                if (mTextTitle != null && !TextUtils.isEmpty(mContent.title)) {
                    mTextTitle.setText(mContent.title);
                }
            }
        }
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {
        // Broadcasts without this flag default to false and are ignored.
        boolean updated = intent.getBooleanExtra("cz.solvivel.mystay.updated", false);
        if (updated) {
            updateUI();
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the adapter position set in getView, and only the gallery image views get
        // this listener; tapping the third cell returns selected = 2.
        int pos = (Integer)v.getTag();
        Intent resultData = new Intent();
        resultData.putExtra("selected", pos);
        setResult(RESULT_OK, resultData);
        finish();
    }

    public class GalleryAdapter extends ArrayAdapter<ExtraData> {

        public GalleryAdapter(Context context, int resource, List<ExtraData> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;

            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int id = MyStayFragmentActivity.getTemplateLayoutId(getContext(), "segment_gallery", R.layout.segment_gallery);
                v = vi.inflate(id, parent, false);
            }

            final ExtraData rowData = getItem(position);

            // Only Postcard items get a thumbnail load, and the cast to ExtraDataPostcard depends
            // on this type check.
            if (rowData.getContentType() == Content.ContentType.Postcard) {
                ExtraDataPostcard gal = (ExtraDataPostcard) rowData;

                if (!TextUtils.isEmpty(gal.image_thumb)){
                    WebUtils.getInstance().loadImg(v, R.id.galleryImage, R.id.galleryProgress, gal.image_thumb, null);
                }
            }

            ImageView iv = (ImageView)v.findViewById(R.id.galleryImage);
            if (iv != null) {
                // Tag and listener are set on every bind, so a recycled view reports its current
                // position, not the one it was created for.
                iv.setTag(position);
                iv.setOnClickListener(PostcardSelectActivity.this);
            }
            return v;
        }
    }
}

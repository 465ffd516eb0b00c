/*
 * Lists the promotion contents stored under a menu page and opens each one in a screen that
 * matches its content type. onCreate reads the MenuPage extra and attaches an empty adapter, and
 * onResume reloads the page's children from the database each time, so the list is refreshed when
 * a detail screen closes. Each row view carries its Content as a tag, which onItemClick reads to
 * open the gallery, web or map-route activity. All three are started with request code 3000 and a
 * slide transition.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.activities.map.MapRouteActivity;
import cz.solvivel.mystay.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

public class PromotionsActivity extends MyStayFragmentActivity implements AdapterView.OnItemClickListener {

    private MenuPage menuPage;
    private PromotionsListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int id = getTemplateLayoutId(this, "activity_promotions", R.layout.activity_promotions);
        setContentView(id);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras, menuPage stays null and onResume leaves the list empty.
        if (extras != null) {
            menuPage = extras.getParcelable("menu_page");
        }

        List<Content> contentList = new ArrayList<Content>();
        id = getTemplateLayoutId(this, "segment_promotion", R.layout.segment_promotion);
        listAdapter = new PromotionsListAdapter(this, id, contentList);

        ListView mListView = (ListView) findViewById(R.id.list);
        if (mListView != null) {
            mListView.setOnItemClickListener(this);
            mListView.setAdapter(listAdapter);
        }

        // The left icon's click goes to onClick below, which closes the screen.
        setOnClick(R.id.iconLeft, this);
        styleFont();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (menuPage != null) {
            // Runs on every resume. A null list leaves the previous rows in place, while an empty
            // list clears them.
            List<Content> contentList = DatabaseManager.getHelper().loadContentListByParent(menuPage.getLinkId());
            if (contentList != null) {
                // update ListView
                listAdapter.clear();
                for (Content cont : contentList) {
                    listAdapter.add(cont);
                }
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Broadcasts are ignored here, so new data shows up only at the next onResume.
     */
    @Override
    public void onReceiveBroadcast(Intent intent) {
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iconLeft) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The Content comes from the row view's tag set in getView, not from the position. Content
        // types other than the three handled cases do nothing on tap.
        Content cont = (Content) view.getTag();
        if (cont != null) {
            switch (cont.getContentType()) {
                case Gallery:
                    Intent intent = new Intent(this, GalleryActivity.class);
                    intent.putExtra("content", cont);
                    // All three branches share request code 3000 and the same right-to-left slide
                    // animation.
                    startActivityForResult(intent, 3000);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;
                case Simple:
                    intent = new Intent(this, WebActivity.class);
                    intent.putExtra("content", cont);
                    startActivityForResult(intent, 3000);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;
                case Route:
                    intent = new Intent(this, MapRouteActivity.class);
                    intent.putExtra("content", cont);
                    startActivityForResult(intent, 3000);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;
            }
        }
    }

    private class PromotionsListAdapter extends ArrayAdapter<Content> {

        public PromotionsListAdapter(Context context, int resource, List<Content> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int id = MyStayFragmentActivity.getTemplateLayoutId(getContext(), "segment_promotion", R.layout.segment_promotion);
                v = vi.inflate(id, parent, false);
            }

            final Content rowData = getItem(position);
            // Each bind overwrites the item's order with its display position; for example, the
            // third row gets order 2.
            rowData.order = position;

            TextView title = (TextView) v.findViewById(R.id.titleTextView);
            title.setText(rowData.getTitle());

            // The thumbnail, or the full image when there is no thumbnail.
            String image = TextUtils.isEmpty(rowData.annotation_image_thumb) ? rowData.annotation_image : rowData.annotation_image_thumb;
            if (!TextUtils.isEmpty(image)) {
                WebUtils.getInstance().loadImg(v, R.id.imageView, -1, image, null);
                Log.d("PromotionsActivity", "Promotion image: " + image);
            }

            // onItemClick reads this tag to find the tapped Content.
            v.setTag(rowData);
            return v;
        }
    }
}

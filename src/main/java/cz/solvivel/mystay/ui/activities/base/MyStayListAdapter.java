/*
 * Binds Content items to the rows of a list for the hosting list activity. Each row is either
 * inflated from a template layout or reused from a recycled view. It is then filled with a title,
 * an optional summary and an optional thumbnail, and tagged with its Content so the activity's
 * click listener can tell which item was tapped. Gap items collapse the row's container instead of
 * showing text. A touch listener tints the row's next arrow while it is pressed and restores the
 * base tint on release or cancel.
 */
package cz.solvivel.mystay.ui.activities.base;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.ui.activities.ListActivity;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.util.List;

public class MyStayListAdapter extends ArrayAdapter<Content> {

    /**
     * The hosting activity. It supplies resources, assets and the no-thumbnail setting, and it is
     * the click listener for every non-gap row.
     */
    private MyStayListActivityInterface activity;


    public MyStayListAdapter(ListActivity activity, Context context, int resource, List<Content> objects) {
        super(context, resource, objects);
        this.activity = activity;
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Looks the row template up by the name segment_list and passes the bundled
            // segment_list layout as the fallback id.
            final int layoutID = MyStayFragmentActivity.getTemplateLayoutId(this.getContext(), "segment_list", R.layout.segment_list);
            v = inflater.inflate(layoutID, parent, false);
        }

        final Content rowData = getItem(position);
        // Writes the row index into the item itself, so the click handler that reads the
        // container's tag also gets the position.
        rowData.order = position;

        final ImageView icon = (ImageView) v.findViewById(R.id.icon);
        final ImageView next = (ImageView) v.findViewById(R.id.iconNext);
        final TextView title = (TextView) v.findViewById(R.id.title);
        final TextView summary = (TextView) v.findViewById(R.id.summary);
        final int color;

        // Sets the base tint on the arrow at bind time, so a bound row starts with the same
        // unpressed color that the touch listener restores on release.
        if (next != null) {
            color = activity.getResources().getColor(R.color.mystay_list_base);
            next.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }

        final LinearLayout container = (LinearLayout) v.findViewById(R.id.container);
        // For gap items only the container visibility changes; title, summary, thumbnail, tag and
        // listeners are not set.
        if (rowData.gap) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);

            title.setText(rowData.title);

            if (!TextUtils.isEmpty(rowData.annotation_text)) {
                summary.setText(rowData.annotation_text);
                summary.setVisibility(View.VISIBLE);
            } else {
                summary.setVisibility(View.GONE);
            }
            summary.setTypeface(FontUtils.getTypeface(FontUtils.FontTypeface.Regular, activity.getAssets()));

            // Thumbnails are hidden on 2x screens or when the activity disables them. Otherwise
            // WebUtils loads the thumb URL into the row's icon view, which it finds by id inside
            // v.
            if (OSUtils.is2x() || activity.isNoThumb()) {
                icon.setVisibility(View.GONE);
            } else {
                if (!TextUtils.isEmpty(rowData.annotation_image_thumb)) {
                    WebUtils.getInstance().loadImg(v, R.id.icon, -1, rowData.annotation_image_thumb, null);
                    Log.d("MyStayListAdapter", "List icon: " + rowData.annotation_image_thumb);
                } else {
                    icon.setVisibility(View.GONE);
                }
            }

            container.setTag(rowData);
            container.setOnClickListener(activity);
            // The listener returns false, so the event is never consumed and the click listener
            // set above still fires after the tint change.
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final ImageView next = (ImageView) v.findViewById(R.id.iconNext);
                    if (next != null) {
                        final int color ;
                        int colorRes = 0;

                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                colorRes = R.color.mystay_list_base;
                                break;
                            case MotionEvent.ACTION_DOWN:
                                colorRes = R.color.mystay_list_pressed;
                                break;
                        }

                        // Any other action, such as a move, leaves colorRes at 0 and keeps the
                        // current tint.
                        if (colorRes != 0) {
                            color = activity.getResources().getColor(colorRes);
                            next.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        }
                    }
                    return false;
                }
            });
        }

        return v;
    }
}

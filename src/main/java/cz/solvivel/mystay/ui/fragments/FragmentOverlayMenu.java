/*
 * Builds an overlay menu of page buttons from fragment arguments: a MenuPage list under "pages", a
 * logo drawable id under "logo" and a side flag under "side". onCreateView splits the pages into
 * rows of up to three, inflates a row layout for each group and passes it to initOverlayMenuRow,
 * which fills the row's button slots through initOverlayMenuButton. Each page button carries its
 * page's link id as a tag. The fragment is the one click listener for all page buttons and the
 * close button: the close button calls hideOverlayMenu on the host activity, and a page button
 * opens SingleActivity for its link id. Icons are tinted with the page's color, either at once or
 * after a web image has loaded.
 */
package cz.solvivel.mystay.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;

import cz.solvivel.mystay.MyStayMainActivity;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.interfaces.WebImageCallback;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.SingleActivity;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentOverlayMenu extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The row layout id is looked up once, before the loop, because every row inflated below
        // uses it; the second argument names the template and the third is the fallback resource.
        int rowLayoutId = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "fragment_overlay_row", R.layout.fragment_overlay_row);

        int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "fragment_overlay_menu", R.layout.fragment_overlay_menu);
        View rootView = inflater.inflate(layoutID, container, false);

        Bundle arguments = getArguments();
        if (arguments != null) {
            ArrayList<MenuPage> pages = arguments.getParcelableArrayList("pages");

            // getInt returns 0 for a missing key, so an absent "side" takes the left-hand branch
            // and an absent "logo" fails the check below. Any side value other than 0 or 1 leaves
            // both triangles as the layout defines them.
            int logoId = arguments.getInt("logo");
            int side = arguments.getInt("side");

            // 0 = menu opened from the left, 1 = from the right
            if (side == 0) {
                View triangle = rootView.findViewById(R.id.triangle_right);
                if (triangle != null) {
                    triangle.setVisibility(View.INVISIBLE);
                }

                triangle = rootView.findViewById(R.id.triangle_left);
                if (triangle != null) {
                    triangle.setVisibility(View.VISIBLE);
                }

            } else if (side == 1) {
                View triangle = rootView.findViewById(R.id.triangle_right);
                if (triangle != null) {
                    triangle.setVisibility(View.VISIBLE);
                }

                triangle = rootView.findViewById(R.id.triangle_left);
                if (triangle != null) {
                    triangle.setVisibility(View.INVISIBLE);
                }
            }

            ImageView logoView = (ImageView) rootView.findViewById(R.id.overlay_logo);
            // Only a positive resource id is applied; otherwise the layout's own logo stays.
            if (logoView != null && logoId > 0) {
                logoView.setImageResource(logoId);
            }

            if (pages != null) {
                List<MenuPage> rowPages = new ArrayList<MenuPage>();
                ViewGroup buttonContainer = (ViewGroup) rootView.findViewById(R.id.button_container);

                // Pages are grouped in order. For example, 7 pages give rows [1,2,3] and [4,5,6]
                // inside the loop, and a last row [7] from the block after it.
                for (MenuPage page : pages) {
                    rowPages.add(page);

                    if (rowPages.size() == 3) {
                        // The container is passed only so the row gets the right layout params;
                        // attachToRoot is false because the row is added to buttonContainer
                        // explicitly.
                        View overlayRowView = inflater.inflate(rowLayoutId, container, false);
                        initOverlayMenuRow(overlayRowView, rowPages);

                        // The same list is reused for the next row, so it is cleared only after
                        // initOverlayMenuRow has copied each page's title and link id into the
                        // button views.
                        rowPages.clear();
                        buttonContainer.addView(overlayRowView);
                    }

                }

                // Handles the remainder when the page count is not a multiple of three; button
                // slots with no page keep their layout state.
                if (rowPages.size() > 0) {
                    View overlayRowView = inflater.inflate(rowLayoutId, container, false);
                    initOverlayMenuRow(overlayRowView, rowPages);

                    rowPages.clear();
                    buttonContainer.addView(overlayRowView);
                }

            }
        }

        View closeButton = rootView.findViewById(R.id.btnClose);
        if (closeButton != null) {
            // The fragment also listens to every page button; onClick tells the close button apart
            // by its view id.
            closeButton.setOnClickListener(this);
        }

        return rootView;
    }

    /**
     * Maps list positions 0, 1 and 2 to button1, button2 and button3. A list of two pages fills
     * only the first two slots, and an empty or null list changes nothing.
     */
    private void initOverlayMenuRow(View overlayRowView, List<MenuPage> rowPages) {
        if (rowPages != null && !rowPages.isEmpty()) {
            if (rowPages.size() > 0) {
                View overlayButtonView = overlayRowView.findViewById(R.id.button1);
                initOverlayMenuButton(overlayButtonView, rowPages.get(0));
            }

            if (rowPages.size() > 1) {
                View overlayButtonView = overlayRowView.findViewById(R.id.button2);
                initOverlayMenuButton(overlayButtonView, rowPages.get(1));
            }

            if (rowPages.size() > 2) {
                View overlayButtonView = overlayRowView.findViewById(R.id.button3);
                initOverlayMenuButton(overlayButtonView, rowPages.get(2));
            }
        }
    }

    /**
     * Sets the title, font, link-id tag and click listener of one button. The icon is tinted only
     * when page.hasContent() is true and the button contains imageView1.
     */
    private void initOverlayMenuButton(View overlayButtonView, MenuPage page) {
        if (overlayButtonView != null) {
            TextView textView = (TextView) overlayButtonView.findViewById(R.id.textView1);
            if (textView != null) {
                textView.setText(page.getTitle());
            }

            FontUtils.styleFont(textView, getActivity().getAssets());

            // onClick reads this tag back as an Integer and sends it as the "page" extra.
            overlayButtonView.setTag(Integer.valueOf(page.getLinkId()));
            overlayButtonView.setOnClickListener(this);

            if (page.hasContent()) {
                ImageView iconView = (ImageView) overlayButtonView.findViewById(R.id.imageView1);

                if (iconView != null) {

                    int color1;
                    String iconColor = page.getIconColor();
                    String iconUrl = page.getIconUrl();

                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException on an unknown format; a null or empty color falls
                    // back to the mystay_button_text resource.
                    if (!TextUtils.isEmpty(iconColor)) {
                        color1 = Color.parseColor(iconColor);
                    } else {
                        color1 = getResources().getColor(R.color.mystay_button_text);
                    }

                    if (iconUrl != null) {
                        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);

                        // Limits the icon to a third of the display width, one share of a
                        // three-button row; a display 1080 px wide gives 360.
                        final int maxSize = size.x / 3;
                        // Copied into a final local so the anonymous callback can capture it.
                        final int tmpColor = color1;

                        WebUtils.getInstance().loadImg(iconView, null, iconUrl, new WebImageCallback() {
                            @Override
                            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                // The tint is applied after the new bitmap is set, because the
                                // color filter belongs to the drawable, and the drawable is
                                // replaced by setImageBitmap.
                                WebUtils.recycleOldBitmap(iv);
                                iv.setImageBitmap(bm);
                                iv.getDrawable().setColorFilter(tmpColor, PorterDuff.Mode.SRC_ATOP);
                                iv.invalidate();
                            }
                        }, maxSize);
                    } else {
                        // With no URL, the drawable already in the layout is tinted in place.
                        iconView.getDrawable().setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
                        iconView.invalidate();
                    }
                }
            }
        }
    }

    public void onClick(View v) {
        int id = v.getId();

        // Any view whose id is not btnClose is taken to be a page button. The cast below requires
        // the host activity to be a MyStayMainActivity.
        if (id == R.id.btnClose) {

            ((MyStayMainActivity) getActivity()).hideOverlayMenu();

        } else {
            Intent intent = new Intent(getActivity(), SingleActivity.class);
            // Unboxes the link id that initOverlayMenuButton stored as the view's tag.
            intent.putExtra("page", ((Integer) v.getTag()).intValue());
            startActivity(intent);

        }
    }
}

/*
 * Handles a click on a postcard menu entry by checking the device before opening PostcardActivity.
 * The checks run in order: a back-facing camera exists, the heap size divided by 1024 exceeds 32,
 * and a camera index can be found. The first check that fails shows a warning dialog instead.
 */
package cz.solvivel.mystay.ui.fragments;

import android.content.Intent;
import android.view.View;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.PostcardActivity;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.utils.ContextUtils;
import cz.solvivel.mystay.utils.OSUtils;

public class FragmentPostcard extends MyStayFragment {
    @Override
    public void onClick(View v) {
        if(!OSUtils.hasBackFacingCamera()) {
            ContextUtils.showMsgDialog(getActivity(), R.string.no_backfacing_camera, R.string.warning_title);
        } else if(OSUtils.getVmHeapSize() / 1024 <= 32) {
            ContextUtils.showMsgDialog(getActivity(), R.string.no_memory, R.string.warning_title);
        } else if(OSUtils.getBackFacingCamera() == -1) {
            ContextUtils.showMsgDialog(getActivity(), R.string.no_camera, R.string.warning_title);
        } else {
            // The tag must be a MenuPage, which is passed on as "menu_page"; a view with no tag is
            // ignored.
            if(v.getTag() != null) {
                MenuPage mp = (MenuPage)v.getTag();
                Intent intent = new Intent(getActivity(), PostcardActivity.class);
                intent.putExtra("menu_page", mp);
                // Started for a result with request code 3000, followed by a right-to-left slide
                // transition.
                startActivityForResult(intent, 3000);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }
}

/*
 * Handles a click on a photo menu entry by checking the device before opening CameraActivity. The
 * checks run in order: a back-facing camera is present, the heap size divided by 1024 is above 32,
 * and a camera index is found. The first check that fails shows a warning dialog instead.
 */
package cz.solvivel.mystay.ui.fragments;

import android.content.Intent;
import android.view.View;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.CameraActivity;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.utils.ContextUtils;
import cz.solvivel.mystay.utils.OSUtils;

public class FragmentPhoto extends MyStayFragment {
    @Override
    public void onClick(View v) {
        if(!OSUtils.hasBackFacingCamera()) {
            ContextUtils.showMsgDialog(getActivity(), R.string.no_backfacing_camera, R.string.warning_title);
        } else if(OSUtils.getVmHeapSize() / 1024 <= 32) {
            ContextUtils.showMsgDialog(getActivity(), R.string.no_memory, R.string.warning_title);
        } else if(OSUtils.getBackFacingCamera() == -1) {
            ContextUtils.showMsgDialog(getActivity(), R.string.no_camera, R.string.warning_title);
        } else {
            // The clicked view must carry a MenuPage as its tag; if the tag is null, the click
            // does nothing.
            if(v.getTag() != null) {
                MenuPage mp = (MenuPage)v.getTag();
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("menu_page", mp);
                // Request code 3000 is what a result handler would match; the slide animation
                // replaces the default transition.
                startActivityForResult(intent, 3000);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }
}

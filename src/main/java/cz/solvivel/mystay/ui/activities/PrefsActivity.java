/*
 * Shows the preference screen defined in R.xml.prefs and then walks the window's view tree once,
 * giving every text view the app's own regular or bold font. The choice keeps the view's existing
 * weight: a view whose current typeface has NORMAL style, or has no typeface, gets the regular
 * font, and any other style gets the bold one. Nested ViewGroups are visited recursively.
 */
package cz.solvivel.mystay.ui.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.utils.FontUtils;

public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs);

        // The walk starts from the decor view right after the preferences are added; views added
        // to the tree after this call are not visited.
        final ViewGroup root = (ViewGroup)getWindow().getDecorView().getRootView();
        if(root != null) {
            changeFont(root, 0);
        }
    }

    /**
     * Both fonts are fetched again on each recursive call; if either is null, nothing at this
     * level or below is changed.
     */
    public void changeFont(ViewGroup root, final int depth) {

        final Typeface tf_b = FontUtils.getTypeface(FontUtils.FontTypeface.Bold, getAssets());
        final Typeface tf_n = FontUtils.getTypeface(FontUtils.FontTypeface.Regular, getAssets());

        if (root == null || tf_b == null || tf_n == null)
            return;

        for (int i=0; i<root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView){
                TextView tv = (TextView) v;
                Typeface tv_tf = tv.getTypeface();
                if (tv_tf != null) {
                    // A style other than NORMAL (bold, italic or bold-italic) maps to the bold
                    // font; for example, an italic label ends up in the bold font.
                    if (tv_tf.getStyle() == Typeface.NORMAL) {
                        tv.setTypeface(tf_n);
                    } else {
                        tv.setTypeface(tf_b);
                    }
                } else {
                    tv.setTypeface(tf_n);
                }

            } else if (v instanceof Button) {
                String text = (String) ((Button)v).getText();
                ((Button)v).setTypeface(tf_b);

                Typeface tv_tf = ((Button)v).getTypeface();
                if (tv_tf != null) {
                    if (tv_tf.getStyle() == Typeface.NORMAL) {
                        ((Button)v).setTypeface(tf_n);
                    } else {
                        ((Button)v).setTypeface(tf_b);
                    }
                } else {
                    ((Button)v).setTypeface(tf_n);
                }

            } else if (v instanceof EditText){
                TextView tv = (TextView) v;
                Typeface tv_tf = tv.getTypeface();
                if (tv_tf != null) {
                    if (tv_tf.getStyle() == Typeface.NORMAL) {
                        tv.setTypeface(tf_n);
                    } else {
                        tv.setTypeface(tf_b);
                    }
                } else {
                    tv.setTypeface(tf_n);
                }

            } else if (v instanceof ViewGroup) {
                // Only containers that are not text views are descended into, one level deeper per
                // call.
                changeFont((ViewGroup) v, depth + 1);
            }
        }
    }
}

/*
 * Applies the app's custom fonts to text views when DataSource enables them. Typefaces load lazily
 * from the fonts asset folder, with file names supplied by DataSource, and stay in static fields
 * for the life of the process, so each style's file is read once. changeFont walks a view tree and
 * hands each TextView to styleFont, which picks bold, italic or regular from the view's current
 * style.
 */
package cz.solvivel.mystay.utils;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.solvivel.mystay.models.DataSource;

public class FontUtils {

    public enum FontTypeface {
        Regular,
        Italic,
        Bold,
        BoldItalic
    }

    private static Typeface fontRegular;
    private static Typeface fontItalic;
    private static Typeface fontBold;

    /**
     * A null style or AssetManager, and BoldItalic, which has no cached font, all fall back to
     * Typeface.DEFAULT.
     */
    public static Typeface getTypeface(FontTypeface ftf, AssetManager assets) {
        Typeface result;
        if (ftf != null && assets != null) {
            switch (ftf) {
                case Regular:
                    if (fontRegular == null) {
                        fontRegular = Typeface.createFromAsset(assets, "fonts/" + DataSource.getFontNameRegular());
                    }
                    result = fontRegular;
                    break;
                case Bold:
                    if (fontBold == null) {
                        fontBold = Typeface.createFromAsset(assets, "fonts/" + DataSource.getFontNameBold());
                    }
                    result = fontBold;
                    break;
                case Italic:
                    if (fontItalic == null) {
                        fontItalic = Typeface.createFromAsset(assets, "fonts/" + DataSource.getFontNameItalic());
                    }
                    result = fontItalic;
                    break;
                default:
                    result = Typeface.DEFAULT;
                    break;
            }
        } else {
            result = Typeface.DEFAULT;
        }
        return result;
    }

    public static void styleFont(View v, AssetManager assets) {
        if (v != null && assets != null && DataSource.isUseCustomFont()) {
            // All three typefaces are fetched up front, so the first styled view loads every font
            // file not yet cached.
            Typeface bold = FontUtils.getTypeface(FontUtils.FontTypeface.Bold, assets);
            Typeface regular = FontUtils.getTypeface(FontUtils.FontTypeface.Regular, assets);
            Typeface italic = FontUtils.getTypeface(FontUtils.FontTypeface.Italic, assets);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                Typeface tv_tf = tv.getTypeface();
                if (tv_tf != null) {
                    // Only an exact BOLD or ITALIC style is kept; BOLD_ITALIC and any other style
                    // map to the regular font.
                    if (tv_tf.getStyle() == Typeface.BOLD) {
                        tv.setTypeface(bold);
                    } else if (tv_tf.getStyle() == Typeface.ITALIC) {
                        tv.setTypeface(italic);
                    } else {
                        tv.setTypeface(regular);
                    }
                } else {
                    tv.setTypeface(regular);
                }
            }
        }
    }

    /**
     * Recurses depth-first into nested ViewGroups; subclasses of TextView such as Button and
     * EditText are styled as well.
     */
    public static void changeFont(Activity activity, ViewGroup root, int level) {
        if (activity != null && root != null && DataSource.isUseCustomFont()) {
            for (int i = 0; i < root.getChildCount(); i++) {
                View v = root.getChildAt(i);
                if (v instanceof ViewGroup) {
                    changeFont(activity, (ViewGroup)v, level+1);
                } else if (v instanceof TextView) {
                    styleFont(v, activity.getAssets());
                }
            }
        }
    }

}

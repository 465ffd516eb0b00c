/*
 * Downloads the server stylesheet from the URL that DataSource.getCssUrl(false) gives and passes
 * the raw text to WebUtils to save; update returns the result of that save.
 */
package cz.solvivel.mystay.update;

import android.content.Context;
import android.util.Log;

import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.net.OkHttpDownload;
import cz.solvivel.mystay.utils.WebUtils;

public class CssUpdater {

  private final OkHttpDownload web;
  private final Context context;

  public CssUpdater(Context context, OkHttpDownload web) {
    this.context = context;
    this.web = web;
  }

  public boolean update() {
    boolean result = false;
    String cssUrl = DataSource.getCssUrl(false);
    Log.i("CssUpdater", "CSS url: " + cssUrl);

    // Returns false without downloading when there is no CSS URL, and without saving when the
    // download yields null.
    if(cssUrl != null) {
      String rawCss = web.getString(cssUrl);

      if (rawCss != null) {
        result = WebUtils.getInstance().saveServerCss(rawCss);
        Log.d("CssUpdater", "css stored: " + result);
      }
    }

    return result;
  }
}

/*
 * Rebuilds the stored menu tree for one language. reload downloads and parses the page list.
 * storeMenuPage then replaces each page row, refreshes its content through ContentUpdater and
 * recurses into its children. Pages of type Ticker go to Updater.handleHelperPage instead, but
 * only when an Updater is present; the overload without one stores them like any other page.
 */
package cz.solvivel.mystay.update;

import android.util.Log;

import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.exception.MyStayException;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.net.OkHttpDownload;

import java.util.List;

import org.json.JSONException;

public class MenuPageUpdater {

  private final OkHttpDownload web;
  private final Updater updater;
  private final DatabaseHelper dbHelper;

  public MenuPageUpdater(OkHttpDownload web, Updater updater) {
    this.web = web;
    this.updater = updater;
    this.dbHelper = DatabaseManager.getHelper();
  }

  public boolean reload(String lang) {
    boolean result = true;

    String pageUrl = DataSource.getPagesUrl(lang);
    Log.i("MenuPageUpdater", "Reloading " + lang + " data from url: " + pageUrl);

    String dataString = web.getString(pageUrl);

    try {
      List<MenuPage> pages = MenuPage.parseArray(dataString);

      int order = 0;
      for(MenuPage mp : pages) {
        // Ticker pages bypass storeMenuPage here, so their children are not walked by this class.
        if(mp.getPageType().equals(MenuPage.PageType.Ticker) && updater != null) {
          updater.handleHelperPage(mp);
        } else {
          storeMenuPage(web, dbHelper, mp, updater);
        }

        order++;
      }

      // An empty list is only logged, and reload still returns true.
      if(pages.size() == 0) {
        Log.w("MenuPageUpdater", "Empty response from weebo!");
      }
    } catch (JSONException|MyStayException e) {
      // A parse failure, or a page that fails to store, stops the loop; later pages keep their old
      // rows and reload returns false.
      e.printStackTrace();
      result = false;
    }

    return result;
  }

  public static void storeMenuPage(OkHttpDownload web, DatabaseHelper dbHelper, MenuPage mp) throws MyStayException, JSONException {
    storeMenuPage(web, dbHelper, mp, null);
  }

  /**
   * Stores given menuPage and its children
   *
   * @param mp MenuPage to store
   * @throws cz.solvivel.mystay.exception.MyStayException
   */
  public static void storeMenuPage(OkHttpDownload web, DatabaseHelper dbHelper, MenuPage mp, Updater updater) throws MyStayException, JSONException {
    //Storing page data
    dbHelper.deletePage(mp);
    // The old row is deleted first so that storePage writes a fresh one. A -1 result throws
    // MyStayException, which also abandons any remaining siblings higher up the recursion.
    if(dbHelper.storePage(mp, false) != -1) {
      //Downloading and storing page content
      ContentUpdater cntUpdater = new ContentUpdater(web);
      // ContentUpdater's result is ignored, so a failed content download does not stop the page or
      // its children from being stored.
      cntUpdater.update(mp.getLinkId(), mp.getLng());

      //Recursively storing page children
      if(mp.children != null && mp.children.size() > 0) {
        for(MenuPage childMP : mp.children) {
          if(childMP.getPageType() == MenuPage.PageType.Ticker && updater != null) {
            updater.handleHelperPage(childMP);
          } else {
            storeMenuPage(web, dbHelper, childMP, updater);
          }
        }
      }
    } else {
      throw new MyStayException("MenuPage storing failed");
    }
  }
}

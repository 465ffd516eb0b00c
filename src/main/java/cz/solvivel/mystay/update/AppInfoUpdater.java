/*
 * Stores an app-info menu page, with its content and children, through
 * MenuPageUpdater.storeMenuPage. For a top-level page it also records the page's link id as the
 * appinfo_page config value for the page's language. A null page or any store or JSON error gives
 * a false result instead of an exception.
 */
package cz.solvivel.mystay.update;

import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.exception.MyStayException;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.net.OkHttpDownload;

import org.json.JSONException;

public class AppInfoUpdater {

  private final OkHttpDownload web;
  private final DatabaseHelper dbHelper;

  public AppInfoUpdater(OkHttpDownload web) {
    this.web = web;
    this.dbHelper = DatabaseManager.getHelper();
  }

  /**
   * Stores given menu page to database
   *
   * @param mp page to store
   * @return true if successful
   */
  public boolean update(MenuPage mp) {
    boolean result = true;

    if(mp != null) {
      try {
        MenuPageUpdater.storeMenuPage(web, dbHelper, mp);

        // Only a page whose parent is 0 is remembered as appinfo_page; a child page is stored but
        // leaves that config value as it was.
        if(mp.getParent() == 0) {
          dbHelper.setConfigValueI("appinfo_page", mp.id_link, mp.getLng());
        }
      } catch (MyStayException|JSONException e) {
        e.printStackTrace();

        result = false;
      }
    } else {
      result = false;
    }

    return result;
  }
}

/*
 * Stores a slideshow menu page, with its content and children, through
 * MenuPageUpdater.storeMenuPage. It then records the page's link id as slideshow_page for the
 * page's language, returning false for a null page or any thrown error.
 */
package cz.solvivel.mystay.update;

import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.exception.MyStayException;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.net.OkHttpDownload;

import org.json.JSONException;

public class SlideShowUpdater {

  private final OkHttpDownload web;
  private final DatabaseHelper dbHelper;

  public SlideShowUpdater(OkHttpDownload web) {
    this.web = web;
    this.dbHelper = DatabaseManager.getHelper();
  }

  /**
   * Stores given slideshow menuPage and remembers its link id
   *
   * @param mp Slideshow MenuPage to update
   * @return true if successful
   */
  public boolean update(MenuPage mp) {
    boolean result = true;

    if(mp != null) {
      try {
        MenuPageUpdater.storeMenuPage(web, dbHelper, mp);
        // Reached only after storeMenuPage returns normally, so slideshow_page is not changed for
        // a page that failed to store, and the previous value stays in place.
        dbHelper.setConfigValueI("slideshow_page", mp.id_link, mp.getLng());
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

/*
 * Replaces a ticker page and its content. It saves the link id as ticker_page, downloads the link
 * URL, deletes and rewrites the page row, and puts the parsed items in place of the old ones under
 * that link id, each tagged with the page's language. It returns false for a null page, a link id
 * of -1, a failed store or an empty content list; JSON errors propagate.
 */
package cz.solvivel.mystay.update;

import android.util.Log;

import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.net.OkHttpDownload;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TickerUpdater {

  private final OkHttpDownload web;
  private final DatabaseHelper dbHelper;

  public TickerUpdater(OkHttpDownload web) {
    this.web = web;
    this.dbHelper = DatabaseManager.getHelper();
  }

  /**
   * Stores given ticker menuPage and its content
   *
   * @param mp Ticker MenuPage to update
   * @return true if successful
   * @throws JSONException
   */
  public boolean update(MenuPage mp) throws JSONException {
    boolean result = true;
    long iResult;

    if(mp != null) {
      int linkId = mp.id_link;
      // ticker_page is written before the -1 check, so it is set even for a page without a link
      // id.
      dbHelper.setConfigValueI("ticker_page", linkId, mp.getLng());

      if(linkId != -1) {
        String linkUrl = DataSource.getLinkByIdUrl(linkId, DataSource.ApiMode.Default);
        String src = web.getString(linkUrl);
        dbHelper.deletePage(mp);
        iResult = dbHelper.storePage(mp);
        JSONObject json = new JSONObject(src);
        List<Content> cntList = Content.parseContentList(json);

        if(iResult != -1) { //Page stored to database
          if(cntList != null && cntList.size() > 0) {
            //Clearing ticker page
            dbHelper.deleteContentByParentId(linkId);
            // Items are stored one at a time. The first -1 stops the loop, so earlier items stay
            // saved and later ones are missing.
            for(Content cnt : cntList) { //Storing advanced ticker elements
              cnt.setLng(mp.getLng()); //Setting lang freshly from page
              iResult = dbHelper.storeContent(cnt, linkId);
              if(iResult == -1) {
                Log.e("TickerUpdater", "Content storing failed");

                result = false;
                break;
              }
            }
          } else {
            result = false;
          }
        } else {
          result = false;
        }
      } else {
        result = false;
      }
    } else {
      result = false;
    }

    return result;
  }
}

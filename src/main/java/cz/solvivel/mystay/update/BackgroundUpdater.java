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

public class BackgroundUpdater {

  private final OkHttpDownload web;
  private final DatabaseHelper dbHelper;

  public BackgroundUpdater(OkHttpDownload web) {
    this.web = web;
    this.dbHelper = DatabaseManager.getHelper();
  }

  /**
   * Stores given background menuPage and its content
   *
   * @param mp Background MenuPage to update
   * @return true if successful
   * @throws JSONException
   */
  public boolean update(MenuPage mp) throws JSONException {
    boolean result = true;
    long iResult;

    if(mp != null) {
      /* 1. Storing background-page id_link to db */
      int linkId = mp.id_link;
      // bg_page is written before the download, so it is set even when the download, parsing or
      // storing below fails.
      dbHelper.setConfigValueI("bg_page", linkId, mp.getLng());

      /* 2. Downloading and parsing pages latest stuff */
      String linkUrl = DataSource.getLinkByIdUrl(linkId, DataSource.ApiMode.Default);
      String src = web.getString(linkUrl);
      // Parsing happens before anything is deleted, so a JSONException reaches the caller with the
      // old page and content untouched.
      JSONObject json = new JSONObject(src);
      List<Content> cntList = Content.parseContentList(json);

      /* 3. Storing to db */
      dbHelper.deletePage(mp);
      // The page is replaced even when the content list is empty. The method then returns false,
      // but the old content stays.
      if(dbHelper.storePage(mp) != -1) { //Page stored to database
        if(cntList != null && cntList.size() > 0) {
          //Clearing background page
          dbHelper.deleteContentByParentId(linkId);
          for(Content cnt : cntList) { //Storing advanced content
            cnt.setLng(mp.getLng()); //Setting lang freshly from page

            iResult = dbHelper.storeContent(cnt, linkId);
            if(iResult == -1) {
              Log.e("BackgroundUpdater", "Content storing failed");

              result = false;
              // Stops at the first failed row. Old content is already deleted, and the rows stored
              // so far remain.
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

    return result;
  }
}

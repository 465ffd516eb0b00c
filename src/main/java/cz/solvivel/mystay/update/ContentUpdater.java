package cz.solvivel.mystay.update;

import android.util.Log;

import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.net.OkHttpDownload;

import java.util.List;

import org.json.JSONObject;

public class ContentUpdater {

  private final OkHttpDownload web;

  private final DatabaseHelper dbHelper;

  public ContentUpdater(OkHttpDownload web) {
    this.web = web;
    this.dbHelper = DatabaseManager.getHelper();
  }

  /**
   * Download string from given URL, parse to content and persist in database
   *
   * @param linkId link ID of menu page to download
   * @param lng language of downloaded records
   * @return true for success
   */
  public boolean update(int linkId, String lng) {
    boolean result = true;

    String linkUrl = DataSource.getLinkByIdUrl(linkId, DataSource.ApiMode.Default);

    String src = web.getString(linkUrl);
    try {
      JSONObject json = new JSONObject(src);
      List<Content> list= Content.parseContentList(json);
      // A null or empty list keeps the existing content and still returns true.
      if(list != null && list.size() > 0) {
        dbHelper.deleteContentByParentId(linkId);
        result = dbHelper.storeContent(list, linkId, lng);
      }
    } catch (Exception e) {
      Log.e("ContentUpdater", "update", e);
    }

    return result;
  }
}

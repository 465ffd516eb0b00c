/*
 * Runs one update request on its own thread. The request type, page id and skip-CSS flag come from
 * Intent extras, and the work goes to an Updater built on the shared OkHttpDownload and
 * DatabaseHelper. The outcome is sent through UpdateResultInterface.sendResultBroadcast. After a
 * successful reload or update, the timestamp that Updater returns is saved as last_update for that
 * language and becomes the starting point of the next incremental update.
 */
package cz.solvivel.mystay.update;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.net.OkHttpDownload;
import cz.solvivel.mystay.service.UpdateResultInterface;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.utils.OSUtils;

import java.io.Serializable;

public class UpdateThread extends Thread {

  private final OkHttpDownload web;
  private final DatabaseHelper dbHelper;
  private final Context context;
  private final Intent intent;

  private final UpdateResultInterface updateService;

  public UpdateThread(UpdateResultInterface updateService, Context context, Intent intent) {
    this.web = OkHttpDownload.getInstance();
    this.dbHelper = DatabaseManager.getHelper();
    this.context = context;
    this.updateService = updateService;
    this.intent = intent;
  }

  @Override
  public void run() {
    super.run();

    Updater updater = new Updater(context, web, dbHelper);
    boolean skipCss = intent.getBooleanExtra("cz.solvivel.mystay.skip_css", false);
    int pageId = intent.getIntExtra("cz.solvivel.mystay.item_id", -1);
    // If the request type extra is missing, requestType is null, no branch matches, and a false
    // result is broadcast.
    UpdateService2.RequestType requestType = (UpdateService2.RequestType) intent.getSerializableExtra("cz.solvivel.mystay.request_type");
    boolean result = false;
    Serializable resultObj = null;

    // Reads the start point from last_update for the current language; 0 falls back to
    // exported_timestamp, stored without a language. The same start point is used for every
    // language in UPDATE_ALL_LANG.
    int lastUpdateTimestamp = dbHelper.getConfigValueI("last_update", 0, DataSource.getLng());
    if(lastUpdateTimestamp == 0) { //Failed to find anything, extracting from exported timestamp
      lastUpdateTimestamp = dbHelper.getConfigValueI("exported_timestamp", 0, null);
    }

    // When the device is offline nothing runs, result stays false, and the broadcast still
    // happens.
    if(OSUtils.isOnline(context)) {
      try {
        if(requestType == UpdateService2.RequestType.UPDATE_SINGLE_PAGE) {
          Log.i("UpdateThread", "Updating page " + pageId);

          result = updater.loadContentByPageId(pageId, DataSource.getLng());
        } else if(requestType == UpdateService2.RequestType.RELOAD_CURRENT_LANG) {
          Log.i("UpdateThread", "Reloading " + DataSource.getLng() + " data");
          result = reload(updater, DataSource.getLng());

        } else if(requestType == UpdateService2.RequestType.RELOAD_ALL_LANG) {
          Log.i("UpdateThread", "Reloading all data");
          String[] langs = DataSource.getAllowedLanguages();
          // result starts true and is ANDed for each language, so one failed language fails the
          // request while the others are still attempted; a null language array counts as success.
          result = true;
          if(langs != null) {
            for(String lng : langs) {
              result &= reload(updater, lng);
            }
          }

        } else if(requestType == UpdateService2.RequestType.UPDATE_CURRENT_LANG) {
          Log.i("UpdateThread", "Updating " + DataSource.getLng() + " data");
          result = update(updater, DataSource.getLng(), lastUpdateTimestamp, skipCss);

        } else if(requestType == UpdateService2.RequestType.UPDATE_ALL_LANG) {
          Log.i("UpdateThread", "Updating all data");
          String[] langs = DataSource.getAllowedLanguages();
          result = true;
          if(langs != null) {
            for(String lng : langs) {
              result &= update(updater, lng, lastUpdateTimestamp, skipCss);
            }
          }

        } else if(requestType == UpdateService2.RequestType.VERSION_CHECK) {
          Log.i("UpdateThread", "Version check");

          // A version check does no work and reports success.
          Log.w("UpdateThread", "Version check disabled");
          result = true;
        }
      } catch (Exception e) {
        // Exceptions from any branch are caught and logged here, so the broadcast below still
        // runs.
        Log.e("UpdateThread", "run(): ", e);
      }
    } else {
      Log.w("UpdateThread", "Device is offline, exiting");
    }

    if(updateService != null) {
      updateService.sendResultBroadcast(result, requestType, resultObj);
    }
  }

  private boolean reload(Updater updater, String lng) throws Exception {
    // Updater.reload returns a timestamp, negative on failure, which processResult turns into a
    // boolean.
    int updateTimestamp = updater.reload(true, lng);

    return processResult(updateTimestamp, lng);
  }

  private boolean update(Updater updater, String lng, int lastUpdateTimestamp, boolean skipCss) throws Exception {
    int updateTimestamp = updater.update(lastUpdateTimestamp, skipCss, false, false, lng);

    return processResult(updateTimestamp, lng);
  }

  private boolean processResult(int updateTimestamp, String lng) {
    boolean result = false;

    Log.i("UpdateThread", "updateTimestamp: " + updateTimestamp);
    // Only a non-negative timestamp is saved. For example, 1234 becomes last_update for lng, while
    // -1 logs the failure and returns false without touching the stored value. A failing config
    // write also yields false.
    if(updateTimestamp < 0) { //Update error
      Log.e("UpdateThread", "Update failed");
    } else {
      try {
        Log.i("UpdateThread", "Update finished");
        dbHelper.setConfigValueI("last_update", updateTimestamp, lng);

        result = true;
      } catch (Exception e) {
        Log.e("UpdateThread", "processResult", e);
      }
    }

    return result;
  }
}

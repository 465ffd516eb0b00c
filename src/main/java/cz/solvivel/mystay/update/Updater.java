/*
 * Refreshes the app's local database and disk cache from the network: reload wipes pages,
 * contents, extra data, locations and location categories and refills them inside one transaction,
 * while update asks the server what changed since a given Unix-seconds time and applies only that
 * delta. Both paths delegate menu pages, CSS and each helper-page kind to specialised updater
 * classes, fetch helper pages and map locations, and write an empty .nomedia file into the disk
 * cache. All state lives in the shared DatabaseHelper and the OkHttpDownload client. Map loading
 * and single-page content loading open their own transactions, which nest inside reload's outer
 * one when called from it.
 */
package cz.solvivel.mystay.update;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cz.solvivel.mystay.cache.DiskCache;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.exception.MyStayException;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.ContentUpdateItem;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.models.PageUpdateItem;
import cz.solvivel.mystay.net.OkHttpDownload;
import cz.solvivel.mystay.net.WebApi;
import cz.solvivel.mystay.utils.OSUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Updater {
    private final Context context;
    private final OkHttpDownload web;
    private final DatabaseHelper dbHelper;
    /**
     * Language read once at construction. It is the language processUpdateItems gives to newly
     * inserted pages, since reload and update use their own lang parameter instead.
     */
    private String lang;

    Updater(Context context, OkHttpDownload web, DatabaseHelper dbHelper) {
        this.context = context;
        this.web = web;
        this.dbHelper = dbHelper;
        this.lang = DataSource.getLng();
    }

    /**
     * Returns the current Unix time in seconds on success, or -1 when the menu pages, CSS or maps
     * failed. For example, a reload at 1,700,000,000,123 ms returns 1700000000. With a null
     * dbHelper nothing is touched and the timestamp is still returned.
     */
    public int reload(boolean loadMaps, String lang) throws Exception {
        int result = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
        if (dbHelper != null) {
            dbHelper.beginTransaction();
            try {

            // Each table is cleared twice: once with null, for all languages, and once for the
            // requested language.
            dbHelper.deleteAllContent(null); //delete contents for all languages
            dbHelper.deleteAllContent(lang);
            dbHelper.deleteAllPages(null); //delete all pages for all languages
            dbHelper.deleteAllPages(lang);
            dbHelper.deleteAllExtraData(null); //delete all extra data for all languages
            dbHelper.deleteAllExtraData(lang);
            dbHelper.deleteAllLocations(null); //delete all locations for all languages
            dbHelper.deleteAllLocations(lang);
            dbHelper.deleteAllLocationCategories(null); //delete all categories for all languages
            dbHelper.deleteAllLocationCategories(lang);

            final MenuPageUpdater menuPageUpdater = new MenuPageUpdater(web, this);
            if(!menuPageUpdater.reload(lang)) {
                result = -1; //we expect correct menu page loading from network
            }

            final CssUpdater cssUpdater = new CssUpdater(context, web);
            if(!cssUpdater.update()) {
                result = -1; //we expect correct css loading from network
            }

            // The helper pages and the .nomedia file do not affect the result, so a failure here
            // that does not throw still lets the transaction commit.
            storeHelperPages(lang);

            storeNomedia();

            // loadMaps begins and ends its own transaction per map page while this outer
            // transaction is still open, so a map page that fails rolls back the outer one too.
            if(loadMaps) {
                if(!loadMaps()) {
                    result = -1;
                }
            }

            // The wipe and refill are committed only when the menu pages, the CSS and the maps
            // loaded; otherwise endTransaction runs without success and the deletions are not
            // kept. It also runs when a step throws.
            if(result != -1) {
                dbHelper.setTransactionSuccessful();
            }
            } finally {
            // Guarded so the finally block only ends a transaction that is still open.
            if(dbHelper.inTransaction()) {
                dbHelper.endTransaction();
            }
            }
        }
        return result;
    }

    /**
     * Existing helper pages for the language are deleted only when the server returned a non-empty
     * list. An empty or unparsable response leaves the stored helper pages in place.
     */
    private void storeHelperPages(String lang) throws JSONException {
        final String url = DataSource.getHelperPagesUrl(lang);
        Log.i("Updater", "Loading helper pages from url: "+url);
        String dataString = web.getString(url);
        if(!TextUtils.isEmpty(dataString)) {
            final List<MenuPage> pages = MenuPage.parseArray(dataString);
            if(pages != null && pages.size() > 0) {
                dbHelper.deleteHelperPages(lang);
                for(MenuPage page : pages) {
                    page.setHelper(true);
                    handleHelperPage(page);
                }
                Log.i("Updater", "loaded "+pages.size()+" helper pages");
            }
        }
    }

    /**
     * Dispatches on page type. Background, Ticker, AppInfo and SlideShow pages go to their own
     * updaters, which decide the result. Form, Subpage and URL pages are stored and their id_link
     * is recorded under a per-language config key. Any other type is stored but returns false, as
     * does a MyStayException from any branch.
     */
    boolean handleHelperPage(MenuPage page) throws JSONException {
        Log.d("Updater", "Processing helper page: "+page);
        boolean result = false;

        try {
            if (page.getPageType() == MenuPage.PageType.Background) {
                final BackgroundUpdater bgUpdater = new BackgroundUpdater(web);
                result = bgUpdater.update(page);
            } else if (page.getPageType() == MenuPage.PageType.Ticker) {
                final TickerUpdater tickerUpdater = new TickerUpdater(web);
                result = tickerUpdater.update(page);
            } else if (page.getPageType() == MenuPage.PageType.AppInfo) {
                final AppInfoUpdater appInfoUpdater = new AppInfoUpdater(web);
                result = appInfoUpdater.update(page);
            } else if (page.getPageType() == MenuPage.PageType.SlideShow) {
                final SlideShowUpdater slideShowUpdater = new SlideShowUpdater(web);
                result = slideShowUpdater.update(page);
            } else if (page.getPageType() == MenuPage.PageType.Form) {
                MenuPageUpdater.storeMenuPage(web, dbHelper, page); //store form page with id_link
                // Runs only after storeMenuPage returned normally, so a failed store leaves the
                // previous config value unchanged.
                dbHelper.setConfigValueI("booknow_page", page.id_link.intValue(), page.getLng());
                result = true;
            } else if(page.getPageType() == MenuPage.PageType.Subpage) {
                MenuPageUpdater.storeMenuPage(web, dbHelper, page); //store subpage type with id_link
                dbHelper.setConfigValueI("sub_page", page.id_link.intValue(), page.getLng());
                result = true;
            } else if(page.getPageType() == MenuPage.PageType.URL) {
                MenuPageUpdater.storeMenuPage(web, dbHelper, page); //store url page type with id_link
                dbHelper.setConfigValueI("web_page", page.id_link.intValue(), page.getLng());
                result = true;
            } else {
                MenuPageUpdater.storeMenuPage(web, dbHelper, page); //store other page with id_link
            }
        } catch (MyStayException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * lastUpdate is in seconds and is converted to milliseconds for the update URL. The method
     * returns the server's currentTimestamp, or -1 on failure. CSS and helper pages are refreshed
     * independently of whether the delta data arrived.
     */
    public int update(int lastUpdate, boolean skipCss, boolean skipHelperPages, boolean skipMaps, String lang) throws Exception {
        int result = -1;
        if(dbHelper != null) {
            String updateUrl = DataSource.getUpdateUrl(lastUpdate * 1000L, lang);
            String dataString = web.getString(updateUrl);

            if(!skipCss) {
                final CssUpdater cssUpdater = new CssUpdater(context, web);
                cssUpdater.update();
            }

            if(!skipHelperPages) {
                storeHelperPages(lang);
            }

            if(!TextUtils.isEmpty(dataString)) {
                // Maps and the .nomedia file are refreshed only when the delta was applied,
                // meaning processUpdateData did not return -1.
                result = processUpdateData(dataString, lang);
                if(result != -1) {
                    if(!skipMaps) {
                        loadMaps();
                    }
                    storeNomedia();
                }
            } else {
                result = -1;
            }

            // Root-page reconciliation runs even when the delta failed, using a separate request
            // for the current root pages.
            updateUrl = DataSource.getRootPagesUrl(lang);
            List<MenuPage> rootPages = MenuPage.parseArray(web.getString(updateUrl));
            List<Integer> rootPageIds = new ArrayList<Integer>();
            for(MenuPage mp : rootPages){
                rootPageIds.add(mp.getLinkId());
            }

            List<MenuPage> localRootPages = dbHelper.loadMainPages(false); //load only pages for current language
            // No local root pages for the current language triggers a full reload with maps. The
            // delta result is returned, and the value from reload is discarded.
            if(localRootPages.isEmpty()){
                reload(true, lang);
                //skip the root pages checking after a full reload
                return result;
            }

            // Local root pages missing from the server list are deleted. For example, server ids
            // [3,5] and local ids [3,7] delete page 7. An empty server list is treated as a
            // failure rather than as a request to delete everything.
            if(!rootPageIds.isEmpty()) {
                for (MenuPage mp : localRootPages) {
                    if (!rootPageIds.contains(mp.getLinkId())) {
                        Log.w("Updater", "Local root page "+mp.getLinkId()+" not found in response, deleting it");
                        dbHelper.deletePage(mp);   //remove local root page not found in network response
                    }
                }
            } else {    //the list of root pages is unexpectedly empty => keep local pages, set fail result
                result = -1;
            }

        }
        Log.i("Updater", "Update finished");
        return result;
    }

    /**
     * An empty .nomedia file tells Android's media scanner not to index that directory. It is
     * written only if the cache directory initialises.
     */
    private void storeNomedia() throws Exception {
        DiskCache cache = new DiskCache(context);
        if(cache.init(context)) {
            cache.storeFile(".nomedia", "".getBytes());
        }
    }

    /**
     * Starts from currentTimestamp; a missing key makes getInt throw. Page changes are applied
     * before content changes. With neither pages nor contents, the timestamp is kept only when
     * status is true. A missing or false status gives -1.
     */
    private int processUpdateData(String data, String lang) throws Exception {
        JSONObject json = new JSONObject(data);
        int result = json.getInt("currentTimestamp");
        WebApi webApi = new WebApi(web);
        List<ContentUpdateItem> contentList = loadUpdateContents(json);
        List<PageUpdateItem> pageList = loadUpdatePages(json);

        boolean status = false;
        if(json.has("status")) {
            status = json.getBoolean("status");
        }

        if(pageList.isEmpty() && !contentList.isEmpty()){
            updateContentInDb(webApi, contentList, lang);

        } else if(!pageList.isEmpty()) {
            processUpdateItems(pageList);
            updateContentInDb(webApi, contentList, lang);

        } else if(!status) {
            result = -1;
        }
        return result;
    }

    /**
     * Runs in two passes so that all child deletions finish before any page or child is written.
     * Otherwise a child stored for one item could be removed by a later item's deletion. Ignored
     * pages are skipped in both passes.
     */
    private void processUpdateItems(List<PageUpdateItem> pageList) {
        if(pageList != null) {
            WebApi webApi = new WebApi(web);
            List<Integer> ignoredPages = dbHelper.loadIgnoredPages();
            //delete unused menu pages and their content:
            for(PageUpdateItem item : pageList){
                if(!ignoredPages.contains(item.getId()) && item.isChildRemoved()){
                    dbHelper.deletePageByParentId(item.getId());
                }
            }
            //insert/update menu pages
            for(PageUpdateItem item : pageList){
                if(!ignoredPages.contains(item.getId()))  {
                    //Get menu page data from the server and compare return data with DB item (new pages, changes):
                    MenuPage newPage = webApi.loadPageByUpdateItem(item);
                    //new page data is empty - something went wrong, skip
                    if(newPage != null) {
                        MenuPage oldPage = dbHelper.loadPageById(item.getId());
                        if(oldPage != null) {
                            // Existing pages keep their stored language instead of the current
                            // one.
                            newPage.setLng(oldPage.getLng());   //fill language code
                            dbHelper.updatePage(newPage);       //update page changes
                            if(item.isChildRemoved() && newPage.hasChild()){
                                //we have subpage/subpages - check if subpages were deleted
                                if(item.isChildRemoved() && oldPage.getChildren() != null &&
                                        oldPage.getChildCount() > 0){
                                    // Old children are removed by id before the new children are
                                    // written. The following check then decides between updating
                                    // an existing child and inserting one.
                                    for(int i = 0; i < oldPage.getChildren().size(); i++){
                                        dbHelper.deletePageById(oldPage.getChildren().get(i).id_link);
                                    }
                                }
                                for(MenuPage childPage : newPage.getChildren()){
                                    if(dbHelper.loadPageById(childPage.getLinkId(), false) != null) {
                                        dbHelper.updatePage(childPage); //update child pages
                                    } else {
                                        dbHelper.storePage(childPage);  //save child pages
                                    }
                                }
                            }
                        } else {
                            // Uses the lang field captured in the constructor, not the lang passed
                            // to update.
                            newPage.setLng(lang);
                            dbHelper.storePage(newPage);  //insert new page
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces each affected parent's content as a whole. All items are refetched and re-stored
     * under the given language, not patched one by one. For example, items with parents 4, 4 and 9
     * cause two fetches and two delete-and-store rounds.
     */
    private void updateContentInDb(WebApi webApi, List<ContentUpdateItem> contentList, String lng) {
        List<Integer> parentIdList = getParentIdList(contentList);
        for(int parentId: parentIdList){
            List<Content> contents = webApi.loadContentListById(parentId);
            dbHelper.deleteContentByParentId(parentId);
            for(Content content : contents){
                content.setLng(lng);
                dbHelper.storeContent(content, parentId);
            }
        }
    }

    /**
     * Removes duplicate parent ids while keeping the order in which they first appear. For
     * example, 9, 4, 9 becomes [9, 4].
     */
    private List<Integer> getParentIdList(List<ContentUpdateItem> contentList) {
        List<Integer> result = new ArrayList<Integer>();
        for(ContentUpdateItem item : contentList){
            if(!result.contains(item.getParentId())){
                result.add(item.getParentId());
            }
        }
        return result;
    }

    /**
     * A missing or non-array pages key gives an empty list. A malformed entry is skipped without
     * stopping the others. Order is the array index, so skipping entry 1 of three leaves orders 0
     * and 2.
     */
    private List<PageUpdateItem> loadUpdatePages(JSONObject json) {
        List<PageUpdateItem> result = new ArrayList<PageUpdateItem>();
        if(json.has("pages")) {
            try {
                JSONArray jsonContentsArr = json.getJSONArray("pages");
                if(jsonContentsArr != null && jsonContentsArr.length() > 0) {
                    for(int i = 0; i < jsonContentsArr.length(); i++){
                        try {
                            PageUpdateItem upItem = new PageUpdateItem(jsonContentsArr.getJSONObject(i));
                            upItem.setOrder(i);
                            result.add(upItem);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same parsing rules as loadUpdatePages, applied to the contents array.
     */
    private List<ContentUpdateItem> loadUpdateContents(JSONObject json) {
        List<ContentUpdateItem> result = new ArrayList<ContentUpdateItem>();
        if(json.has("contents")) {
            try {
                JSONArray jsonContentsArr = json.getJSONArray("contents");
                if(jsonContentsArr != null && jsonContentsArr.length() > 0) {
                    for(int i = 0; i < jsonContentsArr.length(); i++){
                        try {
                            ContentUpdateItem upItem = new ContentUpdateItem(jsonContentsArr.getJSONObject(i));
                            upItem.setOrder(i);
                            result.add(upItem);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each Map page is processed in its own transaction. An exception rolls back only that page,
     * sets the result to false and moves on to the next map page.
     */
    private boolean loadMaps() {
        boolean result = true;
        Log.d("Updater", "Reloading maps");
        final List<MenuPage> pagesMap = dbHelper.loadPagesByType(true, MenuPage.PageType.Map);
        for(MenuPage mpi : pagesMap) {
            int order = 0;
            try {
                dbHelper.beginTransaction();
                final List<MenuPage> childMaps = mpi.getChildren();
                // With child pages, each child becomes a location category numbered by position
                // (0, 1, 2…), and its locations are fetched per category. Without children, the
                // map's own locations are stored under category 0.
                if(childMaps != null && childMaps.size() > 0) {
                    dbHelper.deleteLocationCategoriesByParentId(mpi.id_link);
                    for(MenuPage cmp : childMaps) {
                        String icon = cmp.mParams.getParam("icon");
                        dbHelper.saveLocationCategory(cmp.title, icon, cmp.id_link, order, mpi.id_link, cmp.lng);

                        String detailUrl = DataSource.getLinkByIdUrl(cmp.id_link, DataSource.ApiMode.Default);
                        String data = web.getString(detailUrl);
                        if (!TextUtils.isEmpty(data)) {
                            // Old locations are deleted only after a non-empty response, so an
                            // empty reply keeps the previous locations.
                            dbHelper.deleteLocationsByCategory(cmp.id_link);
                            JSONObject json = new JSONObject(data);
                            final List<Content> contList = Content.parseContentList(json);
                            if (contList != null && contList.size() > 0) {
                                dbHelper.saveLocations(contList, cmp.id_link.intValue(), mpi.id_link, cmp.getLng());
                            }
                        }
                        order++;
                    }
                } else {
                    String detailUrl = DataSource.getLinkByIdUrl(mpi.id_link, DataSource.ApiMode.Default);
                    String data = web.getString(detailUrl);
                    if(!TextUtils.isEmpty(data)) {
                        dbHelper.deleteLocationsByParentId(mpi.id_link);
                        JSONObject json = new JSONObject(data);
                        final List<Content> contList = Content.parseContentList(json);
                        if (contList != null && contList.size() > 0) {
                            dbHelper.saveLocations(contList, 0L, mpi.id_link, mpi.getLng());
                        }
                    }
                }
                dbHelper.setTransactionSuccessful();
            } catch (Exception e) {
                result = false;
            } finally {
                if(dbHelper.inTransaction()) {
                    dbHelper.endTransaction();
                }
            }
        }
        return result;
    }

    /**
     * Does nothing and returns false when offline or when pageId is not positive. Stored content
     * is replaced only when the server returns at least one item. Parse or database errors are
     * logged and return false, and the finally block closes any transaction left open.
     */
    boolean loadContentByPageId(int pageId, String lang) {
        boolean result = false;
        String url = DataSource.getLinkByIdUrl(pageId, DataSource.ApiMode.Default);
        if(OSUtils.isOnline(context) && pageId > 0) {
            String jsonStr = web.getString(url);
            try {
                JSONObject json = new JSONObject(jsonStr);
                List<Content> list = Content.parseContentList(json);
                if(list != null && list.size() > 0) {
                    dbHelper.beginTransaction();
                    dbHelper.deleteContentByParentId(pageId);
                    dbHelper.storeContent(list, pageId, lang);
                    dbHelper.setTransactionSuccessful();
                    result = true;
                }
            } catch (Exception e) {
                Log.e("Updater", "loadContentByPageId", e);
            } finally {
                if(dbHelper.inTransaction()) {
                    dbHelper.endTransaction();
                }
            }
        }
        return result;
    }
}

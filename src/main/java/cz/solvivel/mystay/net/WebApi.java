/*
 * Downloads a menu page by id through the network engine, parses the response body as JSON into a
 * MenuPage, and builds content lists and parent links from it. Any download or parse failure is
 * logged and becomes a null page, which the list method turns into an empty list.
 */
package cz.solvivel.mystay.net;

import android.text.TextUtils;
import android.util.Log;

import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.models.PageUpdateItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebApi {

	private final OkHttpDownload web;

	/**
	 * 
	 * @param web
	 *            Network engine
	 */
	public WebApi(OkHttpDownload web) {
		this.web = web;
	}

	public MenuPage loadPageByUpdateItem(PageUpdateItem contentUpdateItem) {
		MenuPage result = loadPageById(contentUpdateItem.getId());
		if (result != null) {
			// The parent id comes from the update item and is set after the page has loaded.
			result.setParentId(contentUpdateItem.getParentId());
		}

		return result;
	
	}

	public MenuPage loadPageById(int pageId) {
		MenuPage result = null;

		try {

			String pageUrl = DataSource.getLinkByIdUrl(pageId, DataSource.ApiMode.Default);
			String data = web.getString(pageUrl);
			// A null or empty body leaves result null, and no parsing is attempted.
			if (!TextUtils.isEmpty(data)) {
				JSONObject object = new JSONObject(data);
				result = new MenuPage(object);
			}

		} catch (Exception e) {
			Log.e("WebApi", "loadPageById: " + pageId, e);
		}

		return result;

	}

	public List<Content> loadContentListById(int parentId) {
		List<Content> result = new ArrayList<Content>();

		MenuPage page = loadPageById(parentId);
		if (page != null) {
			result = page.getContent();
		}

		return result;

	}

}

/*
 * Opens the about screen for the MenuPage held in the tapped view's tag and builds that screen's
 * HTML. A page with children opens SubPageActivity. Any other page opens DetailHtmlActivity with
 * text from getAppInfo, which joins the first stored content of an AppInfo page with a footer of
 * version, heap and language details.
 */
package cz.solvivel.mystay.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.DetailHtmlActivity;
import cz.solvivel.mystay.ui.activities.SubPageActivity;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.utils.ContextUtils;
import cz.solvivel.mystay.utils.OSUtils;

import java.util.List;

/**
 * Fragment for displaying information about application.
 *
 */
public class FragmentAppInfo extends MyStayFragment {
	
	@Override
	public void onClick(View v) {
        // Any exception, including a tag that is not a MenuPage, is logged and the tap is dropped.
        try{
            if(v.getTag() !=null){
            	MenuPage mp = (MenuPage) v.getTag();
            	
				if(mp.hasChild()) {
					Intent infoIntent = new Intent(getActivity(), SubPageActivity.class);
					infoIntent.putExtra("menu_page", mp);
					startActivityForResult(infoIntent, 3000);
					getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				} else {
					Intent detailIntent = new Intent(getActivity(), DetailHtmlActivity.class);
					String title = mp.getTitle();
					// An empty page title falls back to the about_title string.
					if(TextUtils.isEmpty(title)){
						title = getString(R.string.about_title);
					}
					detailIntent.putExtra("title", title);
					detailIntent.putExtra("content", FragmentAppInfo.getAppInfo(getActivity(), mp));
					detailIntent.putExtra("use_contact", false);
					detailIntent.putExtra("config", DataSource.isEnableSettings());
					startActivityForResult(detailIntent, 3000);
		        }
            }
     	} catch (Exception e){
            Log.e("FragmentAppInfo", "onClick", e);
        }
	}
	
	/**
 	* Builds the HTML about page: content from the database followed by
 	* application version, library version, heap size and language.
 	*/
	public static String getAppInfo(Context context, MenuPage mp){
		String version = ContextUtils.getVersion(context);
		String libVersion = ContextUtils.getLibVersion();
		// Integer division drops the fraction: 196608 becomes "192 MB".
		String heap = String.valueOf(OSUtils.getVmHeapSize() / 1024) + " MB";
	    String content = null;
		String lng = DataSource.getLng();
	    String versionLabel = context.getResources().getString(R.string.version);
	    String libraryVersionLabel = context.getResources().getString(R.string.library_version);
	    DatabaseHelper databaseHelper = DatabaseManager.getHelper();

		List<Content> appInfo = null;
		// Stored content is read only for pages of type AppInfo; for a null page or any other
		// type, the result is just the footer.
		if(mp != null && mp.getPageType().equals(MenuPage.PageType.AppInfo)){
			appInfo = databaseHelper.loadContentListByParent(mp.getLinkId());
		}

        if(appInfo != null && appInfo.size() > 0){
        	// Only the first child's content is used; any later children are ignored.
        	content = appInfo.get(0).content;
        }

		StringBuilder bld = new StringBuilder();
		if(!TextUtils.isEmpty(content)) {
			bld.append(content);
		}
		// The footer is appended even when content is empty, so the returned HTML is never empty.
		bld.append("<br />");
		bld.append("<br />");
		bld.append("<p>");
		bld.append("<sup>").append(versionLabel).append(": ").append(version).append(" - Heap: ").append(heap).append(" Lng: ").append(lng).append("</sup>");
		bld.append("<br />");
		bld.append("<sup>").append(libraryVersionLabel).append(": ").append(libVersion).append("</sup>");
		bld.append("</p>");
		bld.append("<br />");
		// Ends with a link shown as an asterisk that points at an in-app URI.
		bld.append("<a href=\"mystay://module/31/0\">*</a><br />");
		
		 return bld.toString();
	}

}

/*
 * Builds a menu page whose layout container is filled with one button fragment for each visible
 * child MenuPage. newInstance stores the position, the MenuPage and its title and type name as
 * arguments. onCreateView gives the container an id derived from the position, then adds child
 * fragments through the child FragmentManager in a single transaction. Each child is tagged by its
 * page type and the page position, so a fragment already held under that tag is not added a second
 * time when the view is recreated.
 */
package cz.solvivel.mystay.ui.fragments.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.MyStayUtils;

import java.util.List;

public class FragmentPage  extends Fragment {
	
	/**
	 * Page index from the arguments, set in onCreateView and used for both the container id and
	 * the child fragment tags.
	 */
	public int mPosition;

    /**
     * Create a new instance of FragmentPage, providing "position"
     * as an argument.
     */
    public static FragmentPage newInstance(int position, MenuPage mp) {
    	FragmentPage fragment = new FragmentPage();

        // Supply type input as an argument.
        Bundle args = new Bundle();
		//default is page
		args.putInt("view_type", 0);
        args.putInt("view_position", position);
        args.putParcelable("view_menu_page", mp);
        
        if (mp != null)
        {
            args.putString("view_title", mp.getTitle());
            args.putString("view_page_type", mp.page_type_name);
        } else {
            args.putString("view_title", "");
            args.putString("view_page_type", "");        	
        }
        fragment.setArguments(args);

        return fragment;
    }
    
    /**
     * Looks the tag up in the given manager and returns true only when a fragment is found under
     * it.
     */
    public boolean existFragment(FragmentManager fm, String tag)
    {
    	boolean ret=false;
    	
    	Fragment f = fm.findFragmentByTag(tag);
		if (f != null)
		{
			ret=true;
		}
    	
		return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "fragment_page", R.layout.fragment_page);
        View rootView = inflater.inflate(layoutID, container, false);
        LinearLayout ll;
        TextView tv;
        
        mPosition = getArguments().getInt("view_position");
        String title = getArguments().getString("view_title");
        MenuPage page = getArguments().getParcelable("view_menu_page");
        
        // Each page gets its own container id so that ft.add targets this page's layout when
        // several pages exist at once; for position 2 the id is 10101012.
        int containerId=10101010+mPosition;
        ll=(LinearLayout) rootView.findViewById(R.id.container);
        ll.setId(containerId);
        
        tv = (TextView) rootView.findViewById(R.id.pageInfo);
        if (tv!=null)
        {
        	tv.setText( (TextUtils.isEmpty(title) ? "" : title));
        }
        
        if (page != null)
        {
            List<MenuPage> childs = null;
            FragmentManager fm;
            FragmentTransaction ft;
            
            //create fragments
            //getChildFragmentManager ... fragments into fragment
        	childs = page.getChildren();
            if (childs.size() > 0)
            {
            	fm = FragmentPage.this.getChildFragmentManager();
            	// The fragments already held by the child manager are listed here only for
            	// logging.
            	List<Fragment> frgs = fm.getFragments();
            	if (frgs!=null)
            	{
            		Log.i("FragmentPage", "### -BEGIN----");
            		for (Fragment f : frgs)
            		{
            			Log.i("FragmentPage", "### Fragment: "+f.getId()+" - "+f.getTag());
            		}
            		Log.i("FragmentPage", "### -END------");
            	}
            	ft = fm.beginTransaction();
            	//fragment button into page
            	for (MenuPage menuPage : childs) {
                    try {
                        MenuPage.PageType pt = menuPage.getPageType();
                        // For a child whose page type name is X on page 3 the tag is X:3; when a
                        // fragment already holds that tag the child is left as is.
                        String itemFragmentTag = pt.name()+":"+mPosition;
                        
                        if (!existFragment(fm, itemFragmentTag))
                        {
	                        if (menuPage.isHidden()) {
	                        	continue;
	                        }
	                        
	                        // A child that has children of its own is skipped when every one of
	                        // them is hidden; a child with no children counts as visible.
	                        boolean isAllChildHide = false;
	                        if (menuPage.getChildren() != null && menuPage.getChildren().size() > 0){
	                        	isAllChildHide = true;
	                        	for (int i = 0; i < menuPage.getChildren().size(); i++){
	                        		if (!menuPage.getChildren().get(i).isHidden()){
	                        			isAllChildHide = false;
	                        			break;
	                        		}
	                        	}
	                        }
	                        
	                        if (isAllChildHide){
	                        	continue;
	                        }
	                       
	                        // A null result means no fragment matches the child's page type, so it
	                        // is logged and nothing is added for that child.
	                        MyStayFragment fragment = MyStayUtils.selectFragment(menuPage);
	                        if (fragment != null)
	                        {
		                    	ft.add(containerId, fragment, itemFragmentTag);
			                } else {
			                	Log.w("FragmentPage", "onCreateView(): invalid page type: "+menuPage.getPageTypeName());
			                }
                        }
                    } catch (java.lang.InstantiationException e) {
                        // Exceptions are caught per child, so one failing child is logged and the
                        // loop moves on to the next; a NullPointerException is also sent to
                        // Crashlytics with the parent page title.
                        Log.e("FragmentPage", "Can't instantiate fragment", e);
                    } catch (IllegalAccessException e) {
                        Log.e("FragmentPage", "", e);
                    } catch (NullPointerException e) {
                        Log.e("FragmentPage", "child page: "+menuPage, e);
                        Crashlytics.log("MenuPage title: "+title);
                        Crashlytics.logException(e);
                    }
                }
            	// All added children are committed together, once per view creation, and only when
            	// the page has at least one child.
            	ft.commit();
            }
        }
        return rootView;
    }
    
}

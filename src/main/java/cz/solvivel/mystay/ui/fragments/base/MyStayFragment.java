/*
 * Base fragment for a menu button. It shows a MenuPage's title in a clickable frame. A click
 * either opens the page's URL or starts an activity whose class was passed in the arguments.
 * newInstance creates a subclass by reflection and stores the MenuPage and the activity class
 * name; onCreateView reads them back, loads the page content from the database and wires the
 * click. The fragment is registered on the event bus only between onResume and onPause.
 */
package cz.solvivel.mystay.ui.fragments.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.solvivel.mystay.BusProvider;
import cz.solvivel.mystay.MyStayMainOldActivity;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.WebViewOpener;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.tracker.MyStayTracker;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.FontUtils;

public class MyStayFragment extends Fragment implements View.OnClickListener {
    /**
     * The page this button represents, read from the arguments in onCreateView; it stays null if
     * the arguments hold none.
     */
    protected MenuPage mMenuPage;

    protected int layoutId;
    protected DatabaseHelper dbHelper;
    /**
     * Resolved from the stored class name; while it is null onClick only logs a warning.
     */
    private Class<? extends MyStayFragmentActivity> activityClass;

    public MyStayFragment() {
    	// The layout id is resolved in the constructor, before the fragment is attached, using the
    	// shared main activity instance when there is one.
    	Context context = MyStayMainOldActivity.getInstance();
    	if (context == null) {
    		context = getActivity();
    	}
        layoutId = MyStayFragmentActivity.getTemplateLayoutId(context, "fragment_button", R.layout.fragment_button);
    }

    public static <T extends MyStayFragment> T newInstance(
            MenuPage mp, Class<T> fragmentClass, Class<? extends MyStayFragmentActivity> activityClass)
            throws IllegalAccessException, java.lang.InstantiationException {
        // fragmentClass needs a public no-argument constructor, otherwise newInstance throws one
        // of the declared exceptions.
        T fragment = fragmentClass.newInstance();

        // Supply type input as an argument.
        Bundle args = new Bundle();
        args.putParcelable("fragment_type", mp);
        // The class is stored by name and turned back into a Class with Class.forName in
        // onCreateView.
        args.putString("class_type", activityClass.getName());

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = DatabaseManager.getHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onPause, so bus events reach this
        // fragment only while it is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layoutId, container, false);
        
        dbHelper = DatabaseManager.getHelper();

        try {
            mMenuPage = getArguments().getParcelable("fragment_type");
        } catch (RuntimeException e) {
            Log.e("MyStayFragment", "getParcelable()", e);
        }
        
        if (mMenuPage != null) {
            String className;
            try {
                className = getArguments().getString("class_type");
                if (className != null) {
                    activityClass = (Class<? extends MyStayFragmentActivity>) Class.forName(className);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            mMenuPage.loadContentFromDb(dbHelper);

            TextView buttonText = (TextView) rootView.findViewById(R.id.buttonText);
            
            if (buttonText != null && mMenuPage != null){
            	// Title wins over name; when both are empty the text keeps whatever the layout
            	// set.
            	if (!TextUtils.isEmpty(mMenuPage.title)) {
            		buttonText.setText(mMenuPage.title);
            	} else if (!TextUtils.isEmpty(mMenuPage.name)) {
            		buttonText.setText(mMenuPage.name);
            	}
            	FontUtils.styleFont(buttonText, getActivity().getAssets());
            }

            LinearLayout ram = (LinearLayout) rootView.findViewById(R.id.buttonFrame);
            // The MenuPage is carried on the frame's tag, which is where onClick reads it back.
            ram.setTag(mMenuPage);
            ram.setOnClickListener(this);
            
            if (rootView instanceof LinearLayout) {
	            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
	            layoutParams.gravity = Gravity.BOTTOM;
	            rootView.setLayoutParams(layoutParams);
            }
        }
        
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null && activityClass != null) {

            MenuPage mp = (MenuPage) v.getTag();

            // A page with a URL is handed to WebViewOpener as if a WebView were loading it; only
            // pages without a URL are tracked and opened as an activity.
            if (!TextUtils.isEmpty(mp.getUrl())) {

                WebViewOpener opener = new WebViewOpener(getActivity());
                opener.shouldOverrideUrlLoading(null, mp.getUrl(), null);
            } else {
                if (getActivity()!=null)  {
                	MyStayTracker.trackScreen(getActivity(), mp.getTitle());
                }

                Intent intent = new Intent(v.getContext(), activityClass);
                intent.putExtra("menu_page", mp);
                // The launched activity's result comes back with request code 3000, and the slide
                // transition is applied right after starting it.
                startActivityForResult(intent, 3000);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        } else {
            Log.w("MyStayFragment", "v.getTag() or activityClass is null");
        }
    }
}

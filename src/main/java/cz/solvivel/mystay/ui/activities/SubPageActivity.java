/*
 * Shows the submenu of a MenuPage passed as the "menu_page" parcel. For a child page (the
 * default), the first onResume adds one fragment per child into listContainer. Otherwise it opens
 * SingleActivity for the page's link id and closes. Between onResume and onPause it is registered
 * on the event bus, and update broadcasts hide the progress bar and report the result. A FINISH
 * result from a screen opened here is passed on to this screen's own caller, so a home tap unwinds
 * the whole chain.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cz.solvivel.mystay.BusProvider;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.background.BackgroundBitmaps;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.utils.MyStayUtils;

import java.util.List;

/**
 * Submenu Activity
 */
public class SubPageActivity extends MyStayFragmentActivity {

    /** The m page. */
    private MenuPage mMenuPage;

    /** The m child page. */
    private boolean mChildPage;

    /** The inicializovano. */
    private boolean mInitialized;

    /**
     * Static cache shared by all instances, sized by a percentage from DataSource when the class
     * loads.
     */
    private static BackgroundBitmaps bgBitmaps = new BackgroundBitmaps(DataSource.getBackgroundBitmapCacheSizePercent());

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mMenuPage = intent.getExtras().getParcelable("menu_page");
        // Defaults to true, so the child layout and the fragment list are used unless the caller
        // passes false.
        mChildPage = intent.getExtras().getBoolean("child_page", true);
        // pokud je to child, nic moc, jinak chceme otevřít SingleActivity

        int layoutID;
        if (mChildPage) {
            // Child and parent pages use different template names, each with its own default
            // layout.
            layoutID = getTemplateLayoutId(this, "activity_subpage", R.layout.activity_subpage);
        } else {
            layoutID = getTemplateLayoutId(this, "activity_subpage_parent", R.layout.activity_subpage_parent);
        }
        setContentView(layoutID);

        setOnClick(R.id.iconLeft, this);
        setOnClick(R.id.znak, this);
        setOnClick(R.id.backButton, this);

        setTextView(R.id.textTitle, mMenuPage.title);

        styleFont();

        // The child list is built in onResume, where the FragmentManager can be checked for
        // fragments restored after recreation.
        mInitialized = false;

    }

    /**
     * Exist fragment.
     * 
     * @param fm
     *            the fm
     * @param tag
     *            the tag
     * @return true, if successful
     */
    public boolean existFragment(FragmentManager fm, String tag) {
        // Used so that fragments the system restored are not added a second time.
        return fm.findFragmentByTag(tag) != null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume and unregistered in onPause; the pair must stay balanced.
        BusProvider.getInstance().register(this);

        // is task in progress, should be?
        setVisibility(R.id.updateProgressBar, UpdateService2.actionInProgress);

        // inicializace
        if (!mInitialized) {
            // Stays 0 in the loop, so a child of type X is tagged "X:0".
            int mPosition = 0;

            DatabaseHelper dbCtx = DatabaseManager.getHelper();

            // The first cached bitmap for the page's link id becomes the background; with none,
            // setBg supplies it.
            List<Bitmap> bitmaps = bgBitmaps.getBgBitmaps(this, dbCtx, mMenuPage.getLinkId());
            if (bitmaps!=null && !bitmaps.isEmpty() && bitmaps.get(0)!=null) {
                getBgImageView().setImageBitmap(bitmaps.get(0));
            } else {
                setBg();
            }

            if (mMenuPage != null) {
                // cizi?
                if (mChildPage) {
                    // children
                    List<MenuPage> items = mMenuPage.getChildren();

                    FragmentManager fm = getSupportFragmentManager();
                    if (fm != null) {
                        // All children are added in one transaction that is committed once, after
                        // the loop.
                        FragmentTransaction ft = fm.beginTransaction();

                        // jednotlivé itemy menu
                        try {
                            for (MenuPage itm : items) {
                                // typ
                                MenuPage.PageType pt = itm.getPageType();
                                // tag pro identifikator fragmentu
                                String tag = pt.name() + ":" + mPosition;
                                // pozor na přidávání už existujících fragmentů
                                if (!existFragment(fm, tag)) {
                                    // Children whose type yields no fragment are logged and
                                    // skipped. An exception from creating a fragment ends the
                                    // loop, but the fragments already added are still committed.
                                    MyStayFragment fragment = MyStayUtils.selectFragment(itm);
                                    if (fragment != null) {
                                        Log.d("SubPageActivity", "Adding fragment: type: " + pt.name() + ", title: " + itm.getTitle());
                                        ft.add(R.id.listContainer, fragment, tag);
                                    } else {
                                        Log.w("SubPageActivity", "onCreateView - neplatný typ stránky: " + itm.getPageTypeName());
                                    }
                                }
                            }
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        ft.commit();
                    }
                } else {
                    // A parent page shows SingleActivity instead, passing its link id as "page",
                    // and closes itself, so back from SingleActivity skips this screen.
                    Intent intent = new Intent(SubPageActivity.this, SingleActivity.class);
                    intent.putExtra("page", mMenuPage.getLinkId());
                    startActivity(intent);
                    finish();
                }
            }
            // Set after the work, so later resumes only refresh the bus registration and the
            // progress bar.
            mInitialized = true;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onReceiveBroadcast(Intent bundle) {
        Log.d("SubPageActivity", "onReceiveBroadcast(): " + bundle.getAction());
        UpdateService2.RequestType requestType = (UpdateService2.RequestType) bundle.getSerializableExtra("cz.solvivel.mystay.request_type");
        if (requestType != null) {
            switch (requestType) {
            case RELOAD_CURRENT_LANG:
            case UPDATE_CURRENT_LANG:
                // Both reload and update results hide the progress bar. The toast says finished
                // when data changed, in progress while the service still runs, and failed
                // otherwise.
                setVisibility(R.id.updateProgressBar, false);
                boolean updated = bundle.getBooleanExtra("cz.solvivel.mystay.updated", false);
                if (updated) {
                    Toast.makeText(this, R.string.update_finished, Toast.LENGTH_LONG).show();
                } else {
                    if (UpdateService2.actionInProgress) {
                        Toast.makeText(this, R.string.update_in_progress, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            default:
                break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content. Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // finish aktivity
            boolean fin = data.getBooleanExtra("FINISH", false);
            if (fin) {
                // Unlike SingleActivity, the FINISH flag is handed to this screen's caller, so
                // each level closes in turn.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("FINISH", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Back closes only this screen; the home icons return FINISH so the screens below close as
        // well.
        case R.id.backButton:
            finish();
            break;
        case R.id.iconLeft:
        case R.id.znak:
            Intent returnIntent = new Intent();
            returnIntent.putExtra("FINISH", true);
            setResult(RESULT_OK, returnIntent);
            finish();
            break;
        }
    }

    @Override
    public ImageView getBgImageView() {
        // Points the base class's background handling at this layout's bg image.
        return (ImageView)findViewById(R.id.bg);
    }
}

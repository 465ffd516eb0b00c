/*
 * Lists the user's planner events grouped under date rows, and lets the user add or open an event
 * in EventActivity. UpdateUI reads events through the database helper and builds a flat list of
 * header and event rows, which EventAdapter draws by switching between three row frames. The
 * optional menu page and content item extras drive the title, the background and an info button
 * that opens HelpActivity. onResume also opens that info screen once, tracked by the SHOW_PLANNER
 * config value. Any child screen returning FINISH=true makes this activity return the same flag
 * and close, so a close request travels back through each caller.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.models.Planner;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.ArrayUtils;
import cz.solvivel.mystay.utils.BitmapUtils;
import cz.solvivel.mystay.utils.DateUtils;
import cz.solvivel.mystay.utils.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class PlannerActivity extends MyStayFragmentActivity {
    private MenuPage mMenuPage;
    private Content mContentItem;
    private EventAdapter mAdapter;
    private DatabaseHelper dbCtx;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layoutID = getTemplateLayoutId(this, "activity_planner", R.layout.activity_planner);
        setContentView(layoutID);
        // The helper is taken once here and used for every later database read and write in this
        // activity.
        dbCtx = DatabaseManager.getHelper();

        Intent intent = getIntent();
        // The intent must carry extras; both "menu_page" and "content" are optional.
        if (intent.getExtras().containsKey("menu_page")) {
            mMenuPage = intent.getExtras().getParcelable("menu_page");
        }
        if (intent.getExtras().containsKey("content")) {
            mContentItem = intent.getExtras().getParcelable("content");
        }
        // The info button shows only when a content item arrived with the intent; updateContent
        // may change this later.
        setVisibility(R.id.btnInfo, mContentItem!=null);

        setOnClick(R.id.btnAdd, this);
        setOnClick(R.id.iconLeft, this);
        setOnClick(R.id.znak, this);
        setOnClick(R.id.backButton, this);
        setOnClick(R.id.btnInfo, this);

        TextView mTextTitle = (TextView)findViewById(R.id.textTitle);
        if (mTextTitle != null && mMenuPage != null) {
            mTextTitle.setText(mMenuPage.title);
            mTextTitle.setVisibility(View.VISIBLE);
        }

        // The adapter starts on an empty list; UpdateUI fills the rows from onResume.
        List<Planner> mEvents = new ArrayList<>();
        layoutID = getTemplateLayoutId(this, "segment_planner_row", R.layout.segment_planner_row);
        mAdapter = new EventAdapter(this, layoutID, R.id.titleEvent, mEvents);
        ListView mList = (ListView)findViewById(R.id.list);
        if (mList != null) {
            mList.setAdapter(mAdapter);
        }
		styleFont();

	}

    @Override
	public void onClick(View v) {
		final int viewId = v.getId();
		if (viewId==R.id.btnAdd) {
            Intent intent = new Intent(this, EventActivity.class);
            // Request code 1000 is shared by all child screens; onActivityResult checks only the
            // returned FINISH flag, never the code.
            startActivityForResult(intent, 1000);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else if (viewId==R.id.znak || viewId==R.id.iconLeft) {
            Intent resultData = new Intent();
            resultData.putExtra("FINISH", true);
            setResult(RESULT_OK, resultData);
            finish();
		} else if (viewId==R.id.btnRam) {
            // The row frame carries its Planner in its tag, set in EventAdapter.getView, so the
            // chosen event's id can be passed on.
            Planner plan = (Planner)v.getTag();
            Intent intent = new Intent(this, EventActivity.class);
            intent.putExtra("planner_id", plan._id);
            startActivityForResult(intent, 1000);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (viewId==R.id.btnInfo) {
            if (mContentItem != null) {
                openInfo();
            }
        } else if (viewId==R.id.backButton) {
            // Back closes only this screen and returns no FINISH flag, so the caller stays open.
            finish();
        }
	}

    public void openInfo() {
        if (mContentItem!=null) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("page_content", mContentItem.content);
            startActivityForResult(intent, 1000);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child that ended with FINISH=true makes this activity close too, passing the flag on
        // to its own caller.
        if (data!=null) {
            boolean fin = data.getBooleanExtra("FINISH", false);
            if (fin) {
                Intent resultData = new Intent();
                resultData.putExtra("FINISH", true);
                setResult(RESULT_OK, resultData);
                finish();
            }
        }
    }



    public void UpdateUI() {
        // Events without a plan come first under a "not planned" header, followed by the dated
        // events from loadPlanner.
        List<Planner> listNP = dbCtx.loadPlannerNoPlanned();
        List<Planner> list = dbCtx.loadPlanner(3);
        List<Planner> listH = new ArrayList<>();

        if (listNP.size() > 0) {
            String tmp = getResources().getString(R.string.not_planned);
            Planner noPlanLine = new Planner(tmp);
            listH.add(noPlanLine);
            for(Planner pl:listNP) {
                listH.add(pl);
            }
        }

        String lastDate = null;
        for(Planner pl:list) {
            // A new date header starts at each change of the calendar day; the first event always
            // opens one.
            if (!DateUtils.defaultDateFormat(pl.dt_start, this).equals(lastDate)) {
                lastDate = DateUtils.defaultDateFormat(pl.dt_start, this);
                // For example, events on Mon, Mon and Tue give: Mon header, event, event, Tue
                // header, event; the comparison uses the formatted date string, not the raw
                // timestamp.
                Planner datumLine = new Planner(DateUtils.defaultDateFormat(pl.dt_start, this));
                listH.add(datumLine);
                listH.add(pl);
            } else {
                listH.add(pl);
            }
        }

        if (mAdapter != null) {
            mAdapter.clear();
            // Old rows are removed before the new ones are added, so each call rebuilds the whole
            // list.
            DbUtils.AddAll(mAdapter, listH);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void updateContent() {
        // Without a menu page there is no parent link to look content up by.
        if (mMenuPage == null) {
            return;
        }
        List<Content> mContent = dbCtx.loadContentListByParent(mMenuPage.id_link, true);
        if (mContent != null && mContent.size() > 0) {
            // Only the first content item under the page is used, and the info button shows only
            // when its text is non-empty; a null or empty result leaves the earlier item and
            // button state unchanged.
            mContentItem = ArrayUtils.getFirst(mContent);
            setVisibility(R.id.btnInfo, mContentItem!=null && !TextUtils.isEmpty(mContentItem.getContent()));
        }
    }

	@Override
    protected void onResume() {
        super.onResume();

        // Request the page content if it is not available yet
        if (mMenuPage!=null && mContentItem==null) {
            updateContent();
            startLoadById(mMenuPage.id_link, UpdateService2.RequestType.UPDATE_SINGLE_PAGE);
        }

        updateContent();
        // The info screen opens automatically only while SHOW_PLANNER is 0; setting it to 1 right
        // after stops it opening on later resumes.
        if (dbCtx.getConfigValueI("SHOW_PLANNER",0) == 0) {
            openInfo();
            dbCtx.setConfigValueI("SHOW_PLANNER", 1);
        }

        // A background is set only when a menu page or a content item is present.
        if (mMenuPage!=null) {
            setBg();
        } else if (mContentItem!=null) {
            setBg();
        }

        // The list is rebuilt on every resume, so events changed in EventActivity appear on
        // return.
        UpdateUI();
    }
	
	@Override
	public ImageView getBgImageView() {
        return (ImageView)findViewById(R.id.bg);
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {

        boolean updated = intent.getBooleanExtra("cz.solvivel.mystay.updated", false);
        // After an update broadcast, the content is read again; the info screen may open here
        // while SHOW_PLANNER is still 0, but this path does not set the flag.
        if (updated) {
            updateContent();
            if (dbCtx.getConfigValueI("SHOW_PLANNER",0) == 0) {
                openInfo();
            }
        }

    }

    /**
     * Draws three row kinds from one layout (a date header, a gap row and an event row), chosen by
     * each row's datumLine and useGap flags.
     */
    public class EventAdapter extends ArrayAdapter<Planner> {
        public EventAdapter(Context context, int resource, int textViewResourceId,
                            List<Planner> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Only a missing row is inflated, and recycled rows are reused; this is why every
            // branch below sets the visibility of all three frames.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int layoutID = getTemplateLayoutId(getContext(), "segment_planner_row", R.layout.segment_planner_row);
                v = vi.inflate(layoutID, parent, false);
            }

            Planner rowData = getItem(position);
            ImageView iconNext = (ImageView)v.findViewById(R.id.iconNext);
            if (iconNext!=null) {
                int color1 = getResources().getColor(R.color.mystay_planner_text);
                // The arrow icon is tinted with the planner text colour each time a row is bound.
                iconNext.getDrawable().setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
                iconNext.invalidate();
            }

            TextView title = (TextView) v.findViewById(R.id.titleEvent);
            TextView popis = (TextView) v.findViewById(R.id.popisEvent);
            LinearLayout ram = (LinearLayout) v.findViewById(R.id.btnRam);
            LinearLayout gap = (LinearLayout) v.findViewById(R.id.btnRamGap);
            LinearLayout ramDatum = (LinearLayout) v.findViewById(R.id.btnRamDatum);
            TextView popisDatum = (TextView) v.findViewById(R.id.textDatum);

            BitmapUtils.setFontB(title, getAssets());
            BitmapUtils.setFontN(popis, getAssets());
            BitmapUtils.setFontB(popisDatum, getAssets());

            if(rowData.datumLine) {
                ramDatum.setVisibility(View.VISIBLE);
                ram.setVisibility(View.GONE);
                gap.setVisibility(View.GONE);
                popisDatum.setText(rowData.title);
            } else if (rowData.useGap) {
                ramDatum.setVisibility(View.GONE);
                ram.setVisibility(View.GONE);
                gap.setVisibility(View.VISIBLE);
            } else {
                ramDatum.setVisibility(View.GONE);
                ram.setVisibility(View.VISIBLE);
                gap.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(rowData.title)) {
                    title.setText(rowData.title);
                }
                // A negative dt_start hides the date text, but INVISIBLE keeps its space, so event
                // rows keep the same layout.
                if (rowData.dt_start>=0) {
                    String dt = DateUtils.formatDateTime(rowData.dt_start);
                    popis.setText(dt);
                    popis.setVisibility(View.VISIBLE);
                } else {
                    popis.setVisibility(View.INVISIBLE);
                }
                // Only event rows get a click listener; the tag lets onClick find which Planner
                // was chosen.
                ram.setOnClickListener(PlannerActivity.this);
                ram.setTag(rowData);
            }

            return v;
        }
    }
}

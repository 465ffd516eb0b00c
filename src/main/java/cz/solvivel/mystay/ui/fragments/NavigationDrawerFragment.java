/*
 * Shows location categories as a multiple-choice checked list, where the user toggles each one, or
 * all at once with the select button, and saves with the OK button. Each change sets the item's
 * valid flag and marks it dirty. OK writes only dirty items to the database and then posts an
 * EventNavigation on the bus. The rows come from setData, which must be called before onCreateView
 * for them to appear.
 */
package cz.solvivel.mystay.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import cz.solvivel.mystay.BusProvider;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.EventNavigation;
import cz.solvivel.mystay.models.LocationCategory;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends FragmentExt {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String	STATE_SELECTED_POSITION	= "selected_navigation_drawer_position";

	public static interface NavigationDrawerCallbacks {

		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);

	}

	private NavigationDrawerCallbacks	mCallbacks;

	private ListView					mDrawerListView;

	private List<LocationCategory>	mListData;
	private DrawerAdapter			mAdapter;

	/**
	 * Restored in onCreate, applied in onCreateView and written in onSaveInstanceState.
	 */
	private int						mCurrentSelectedPosition	= 0;

	/**
	 * Each bind sets the row's check from item.valid and stores the item as the text view's tag,
	 * so the click listener can reach it from the view.
	 */
	public class DrawerAdapter extends ArrayAdapter<LocationCategory> {
		public DrawerAdapter(Context context, int resource, int textViewResourceId, List<LocationCategory> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("DrawerAdapter", "--- getView");

			View v = convertView;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "drawer_row_ex", R.layout.drawer_row_ex);
				v = inflater.inflate(layoutID, parent, false);
			}

			LocationCategory itm = getItem(position);

			CheckedTextView tv = (CheckedTextView) v.findViewById(R.id.text1);
			if (tv != null) {
				tv.setText(itm.title);
				tv.setChecked(itm.valid);
				tv.setTag(itm);

				FontUtils.styleFont(tv, getActivity().getAssets());
			}

			return v;
		}
	}

	public static NavigationDrawerFragment newInstance() {
		NavigationDrawerFragment fragment = new NavigationDrawerFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs before onCreateView, so in selectItem mDrawerListView is still null and
		// only the position is recorded.
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
		}

		// Select either the default item (0) or the last selected item.
		selectItem(mCurrentSelectedPosition);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.butSelect) {
			// The tag is the string "1" or "2" naming the next action, and each press swaps text
			// and tag. Example: tag "1" makes every unchecked item valid and dirty, the button
			// reads unselect-all and the tag becomes "2". A non-numeric tag throws here.
			Integer val = Integer.parseInt((String) v.getTag());
			if (val == 1) {
				Button b = (Button) v;

				b.setText(R.string.map_unselect_all);

				b.setTag("2");

				for (LocationCategory itm : mListData) {
					// Only items whose state actually changes are marked dirty.
					if (!itm.valid) {
						itm.valid = true;
						itm.isDirty = true;
					}
				}
				mAdapter.notifyDataSetChanged();
			}
			else if (val == 2) {
				Button b = (Button) v;

				b.setText(R.string.map_select_all);

				b.setTag("1");

				for (LocationCategory itm : mListData) {
					if (itm.valid) {
						itm.valid = false;
						itm.isDirty = true;
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}
		else if (id == R.id.butOk) {
			// The database is written before the event is posted.
			storeSelectedItems();

			EventNavigation event = new EventNavigation();
			BusProvider.getInstance().post(event);
		}

	}

	/**
	 * Writes each dirty item's valid flag by id, fetching the helper if unset; isDirty is not
	 * cleared, so a later OK writes the same items again.
	 */
	public void storeSelectedItems() {
		for (LocationCategory itm : mListData) {
			if (itm != null && itm.isDirty) {
				if (dbHelper == null) {
					dbHelper = DatabaseManager.getHelper();
				}

				dbHelper.enableLocationCategory(itm.valid, itm.id);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "fragment_navigation_drawer", R.layout.fragment_navigation_drawer);
		View rootView = inflater.inflate(layoutID, container, false);

		setContent(rootView);

		setOnClick(R.id.butSelect, this);
		setOnClick(R.id.butOk, this);

		mDrawerListView = (ListView) rootView.findViewById(R.id.list);
		mDrawerListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles the row's own check and copies it to the tagged item; since getView
				// re-checks rows from valid, the view matches the model after scrolling.
				CheckedTextView tv = (CheckedTextView) view.findViewById(R.id.text1);
				if (tv != null) {
					LocationCategory itm = (LocationCategory) tv.getTag();

					tv.toggle();

					itm.valid = tv.isChecked();
					itm.isDirty = true;
				}
			}
		});

		// The adapter wraps whatever list mListData holds now; a later setData changes only
		// mListData, which onClick and storeSelectedItems read.
		if (mListData == null) {
			mListData = new ArrayList<LocationCategory>();
		}

		layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "drawer_row_ex", R.layout.drawer_row_ex);
		mAdapter = new DrawerAdapter(getActivity(), layoutID, R.id.text1, mListData);
		mDrawerListView.setAdapter(mAdapter);
		// setCheckedList then overwrites every row in range with its valid flag, so the saved
		// position stays checked only if its item is valid.
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

		setCheckedList();

		styleFont();

		return rootView;
	}

	public void setData(List<LocationCategory> list) {
		mListData = list;
	}

	/**
	 * Uses mDrawerListView, so it must run after onCreateView.
	 */
	public void setCheckedList() {
		for (int i = 0; i < mListData.size(); i++) {
			mDrawerListView.setItemChecked(i, mListData.get(i).valid);
		}
	}

	/**
	 * Always records the position; the list row is checked and the callbacks are notified only
	 * when each exists.
	 */
	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}

		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}
}

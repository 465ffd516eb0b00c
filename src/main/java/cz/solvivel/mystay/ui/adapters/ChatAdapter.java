/*
 * Renders chat messages in a list. Each row inflates one of two layouts depending on the message's
 * sender value: 0 gives the top-style segment and any other value the regular one. The adapter
 * tags the view with that value, then fills in the message, name and date in a font from the
 * assets.
 */
package cz.solvivel.mystay.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.Chat;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.BitmapUtils;

import java.util.List;

public class ChatAdapter extends ArrayAdapter<Chat> {
	private final Activity activity;
	
	public ChatAdapter(Activity activity, int resource, int textViewResourceId, List<Chat> objects) {
		super(activity, resource, textViewResourceId, objects);
		this.activity = activity;
	}


	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Chat rowData = getItem(position);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		// A recycled view is reused only when its tag passes this comparison with the row's sender
		// value; otherwise a view is inflated for that sender's layout, because the two layouts
		// differ.
		if (v == null || v.getTag() != Integer.valueOf(rowData.getWho())) { 
			if (rowData.getWho() == 0) {
				int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getContext(), "segment_chat_top", R.layout.segment_chat_top);
				v = inflater.inflate(layoutID, parent, false);
			} else {
				int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getContext(), "segment_chat", R.layout.segment_chat);
				v = inflater.inflate(layoutID, parent, false);
			}
			
			v.setTag(rowData.getWho());
		}
		
		TextView textMsg = (TextView) v.findViewById(R.id.textMsg);
		TextView textName = (TextView) v.findViewById(R.id.textName);
		TextView textDate = (TextView) v.findViewById(R.id.textDate);
		
		// The font is set on every bind, so recycled views get it too.
		BitmapUtils.setFontB(textMsg, activity.getAssets());
		BitmapUtils.setFontB(textName, activity.getAssets());
		BitmapUtils.setFontB(textDate, activity.getAssets());
		
		textMsg.setText(rowData.getMessage());
		textName.setText(rowData.getName(activity));
		textDate.setText(rowData.getDate());
		
		
		return v;
	}
	
}

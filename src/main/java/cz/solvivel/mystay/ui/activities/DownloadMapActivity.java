/*
 * Shows the map download screen from a template layout and sets this activity as the click
 * listener of its download, open and delete buttons; onClick has no body, so the clicks change
 * nothing.
 */
package cz.solvivel.mystay.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;

public class DownloadMapActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses MyStayFragmentActivity's static layout lookup, even though this class extends plain
		// Activity.
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(this, "activity_download_map", R.layout.activity_download_map);
		setContentView(layoutID);
		
		Button mBtnDownload = (Button)findViewById(R.id.download);
		// Each button is optional in the layout, so any button the layout lacks is skipped.
		if(mBtnDownload != null){
			mBtnDownload.setOnClickListener(this);
		}
		
		Button mBtnOpen = (Button)findViewById(R.id.open);
		if(mBtnOpen != null){
			mBtnOpen.setOnClickListener(this);
		}
		
		Button mBtnDelete = (Button)findViewById(R.id.delete);
		if(mBtnDelete != null){
			mBtnDelete.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View view) {
	}
}

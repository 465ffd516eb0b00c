/*
 * Shows fixed English instructions for saving an offline map in Google Maps, with a button that
 * hands the home coordinates to a map app. Clicking the button builds a geo URI from
 * DataSource.getHomeCoords and starts an ACTION_VIEW intent. The left icon closes the screen with
 * a FINISH result so that calling screens can close as well.
 */
package cz.solvivel.mystay.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;

import java.util.Locale;

public class OfflineHelpActivity extends MyStayFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int layoutID = getTemplateLayoutId(this, "activity_offline_help", R.layout.activity_offline_help);
        setContentView(layoutID);
        
        // The title text is hard-coded here rather than taken from string resources.
        setTextView(R.id.textTitle, "Offline map");
        setVisibility(R.id.textTitle, true);
		
        TextView tv1 = (TextView)findViewById(R.id.line1);
        TextView tv2 = (TextView)findViewById(R.id.line2);
        TextView tv3 = (TextView)findViewById(R.id.line3);
        TextView tv4 = (TextView)findViewById(R.id.line4);
        
        // Html.fromHtml renders the b tags as bold inside the plain TextViews.
        if(tv1!=null) tv1.setText(Html.fromHtml("<b>For downloading offline map please:<b>"));
        if(tv2!=null) tv2.setText(Html.fromHtml("<b>Click on the button below<b>"));
        if(tv3!=null) tv3.setText(Html.fromHtml("In open Application Google Maps "+
                "slide up from bottom of the screen, click on three dots located in the top right corner "+
                "and press button <b>Save offline map</b>. When the map appears, click on the SAVE button in "+
                "the bottom of the screen and Save the map or in case of older version of Google Plays services "+
                "slide up from bottom of the screen and press <b>Save map to use offline</b>"));
        if(tv4!=null) {
            tv4.setText(Html.fromHtml("After Saving offline map turn back to application and start to use maps."));
        }
        
		setOnClick(R.id.open_gm, this);
		setOnClick(R.id.iconLeft, this);
        
		styleFont();
	}

	@Override
	public void onClick(View v) {
		// Lets the base class handle the click before the screen-specific cases.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.open_gm:
			LatLng pos = DataSource.getHomeCoords();
			// Locale.ENGLISH keeps a dot as the decimal separator, because a comma from some
			// locales would break the URI. %f gives six decimals, so latitude 50.1 and longitude
			// 14.4 become "geo:50.100000,14.400000?z=12".
			String uri = String.format(Locale.ENGLISH, "geo:%f,%f?z=12", 
					pos.latitude, pos.longitude);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
			    Uri.parse(uri));
			// Any app that handles geo URIs may open it. If none is installed, startActivity
			// throws.
			startActivity(intent);
			break;
		case R.id.iconLeft:
			Intent resultData = new Intent();
        	resultData.putExtra("FINISH", true);
        	setResult(Activity.RESULT_OK, resultData);
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setBg();
	}

	@Override
	public void onReceiveBroadcast(Intent intent) {
		
	}
	
	@Override
	public ImageView getBgImageView() {
		return (ImageView)findViewById(R.id.bg);
	}

}

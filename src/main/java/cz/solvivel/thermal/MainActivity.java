/*
 * Hotel main screen whose layout follows the template from DataSource. onCreate asks for storage
 * permission, loads HotelResources metadata and the launch bundle, then builds the old or offer
 * views; onResume rechecks the template to refresh matching controls before opening the slideshow
 * and notify screen.
 */
package cz.solvivel.thermal;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import cz.solvivel.mystay.MyStayMainActivity;
import cz.solvivel.mystay.models.DataSource;

public class MainActivity extends MyStayMainActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        verifyStoragePermissions(this);

		initMetadata(new HotelResources());
		extractBundle();
        String template = DataSource.getTemplate();
        // Case is ignored, so "OLD" also picks the old layout; null or any other value takes the
        // offer path.
        if("old".equalsIgnoreCase(template)){
            initViews();
        } else {
            initOfferViews();
        }
	}

	@Override
	public Intent getGcmIntent(){
		return new Intent(this, MainActivity.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
        String template = DataSource.getTemplate();
        // Must match the branch in onCreate, or views that were never built get refreshed.
        if("old".equalsIgnoreCase(template)){
            changeIconColors();
			initMainButtons();
            initFlipper();
        } else {
            initOverlayMenu();
			initOffers();
        }
		openSlideshow();
		openNotifyScreen();
	}

    @Override
    public ImageView getBgImageView(){
        return null;
    }

}

/*
 * Describes a location category and maps its icon keyword to a drawable resource id.
 */
package cz.solvivel.mystay.models;

import android.text.TextUtils;

import cz.solvivel.mystay.R;

public class LocationCategory {
	
	/**
	 * Column names listed for category storage; of these, only id, title, lng, icon and valid have
	 * matching fields in this class.
	 */
	public static String[] tableLocationCategory = { "_id", "id", "id_parent", "title", "lng", "icon", "order_", "createDate", "valid" };
	
	public Integer id;
	public String title;
	public String lng;
	public String icon;	
	public Boolean valid;	
		
	public Boolean isDirty = false;
	
	
	/**
	 * Compares the keyword against fixed strings in order and returns the first match; "coffee"
	 * and "drink" share one drawable. Null, empty or unknown keywords, including a different case
	 * such as "Bus", return -1, so callers must test for -1 before using the result as a resource.
	 */
	static public int getIconResource(String icon){
				
		if(!TextUtils.isEmpty(icon)){
		
			if(icon.equals("restaurant"))return R.drawable.mystay_ico_restaurant;
			if(icon.equals("coffee"))return R.drawable.mystay_ico_coffee;
			if(icon.equals("doctor"))return R.drawable.mystay_ico_doctor_dentist;
			if(icon.equals("pharmacy"))return R.drawable.mystay_ico_pharmacy;
			if(icon.equals("money"))return R.drawable.mystay_ico_banknotes;
			if(icon.equals("shop"))return R.drawable.mystay_ico_shop_supermarket;
			if(icon.equals("bus"))return R.drawable.mystay_ico_nearest_stop;
			if(icon.equals("children"))return R.drawable.mystay_ico_children;
			
			if(icon.equals("drink"))return R.drawable.mystay_ico_coffee;
			if(icon.equals("golf"))return R.drawable.mystay_ico_golf;
			if(icon.equals("tennis"))return R.drawable.mystay_ico_tennis;
			if(icon.equals("bowling"))return R.drawable.mystay_ico_bowling;
			if(icon.equals("police"))return R.drawable.mystay_ico_police;
			if(icon.equals("ambulance"))return R.drawable.mystay_ico_ambulance;
			if(icon.equals("embassy"))return R.drawable.mystay_ico_embassy;
			
			if(icon.equals("post"))return R.drawable.mystay_ico_post;
		}

		return -1;
		
	}
		
}

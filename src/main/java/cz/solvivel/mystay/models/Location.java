/*
 * Plain holder for a map location's content, category, annotation media and coordinates, with
 * getTitle falling back to title2 when title is null or empty.
 */
package cz.solvivel.mystay.models;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

public class Location {
	
	public Integer id_content;
	public Integer fk_category;
	public Integer categoryId;	
	public String title;
	public String title2;
	public String content;
	public String categoryName;

	public String annotation_text;
	public String lng;
	public String icon;
	public String anotation_sound;
	public String annotation_image;
	public String annotation_image_thumb;

	public Float lat;
	public Float lon;
	
	public Long createDate;
	public Long date_public;
	
	public Boolean useDetail;
	
	public Boolean mMyLocation = false;
	
	public Object mData;
	
	public String getTitle(){
		return !TextUtils.isEmpty(title) ? title : title2;
	}
	
	/**
	 * lat and lon are boxed Floats, so a null coordinate throws NullPointerException when unboxed
	 * here.
	 */
	public LatLng getCoordsGoogle(){			
		return new LatLng(lat, lon);		
	}
	
}

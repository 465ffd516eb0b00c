/*
 * Holds a route point's latitude, longitude and title as strings plus two flags, built either from
 * a JSON object by Parse or from a Parcel. loadFromParcel and writeToParcel must handle the five
 * fields in the same order, lat, lon, title, active, then _new, or values land in the wrong
 * fields. getCoordsGoogle turns the string coordinates into a map LatLng when one is needed.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class ExtraDataRoute extends ExtraData {

	public String lon;
	public String lat;
	public String title;
	public boolean active;
	public boolean _new;

	public ExtraDataRoute(){};

    public ExtraDataRoute(Parcel in){
        loadFromParcel(in);
    }
    public static final Parcelable.Creator<ExtraDataRoute> CREATOR = new Parcelable.Creator<ExtraDataRoute>() {
        @Override
        public ExtraDataRoute createFromParcel(Parcel in) {
            return new ExtraDataRoute(in);
        }

        @Override
        public ExtraDataRoute[] newArray(int size) {
            return new ExtraDataRoute[size];
        }
    };

    /**
     * Keys that are absent leave fields at their defaults (null strings, false flags); a value
     * that cannot be read as the expected type makes the whole result null, so callers must check
     * for null.
     */
    public static ExtraDataRoute Parse(JSONObject obj){

        ExtraDataRoute ed = new ExtraDataRoute();

        try{
            if(obj.has("lat")) ed.lat = obj.getString("lat");
            if(obj.has("lon")) ed.lon = obj.getString("lon");
            if(obj.has("title")) ed.title = obj.getString("title");

            if(obj.has("active")) ed.active = obj.getBoolean("active");

            if(obj.has("new"))ed._new = obj.getBoolean("new");

        }catch(Exception e){
            ed = null;
        }

    return ed;
    }

    @Override
    public Content.ContentType getContentType(){
        return Content.ContentType.Route;
    }

    @Override
    public void loadFromParcel(Parcel par){

        lat = par.readString();
        lon = par.readString();
        title = par.readString();

        // Booleans travel as ints: 1 means true and any other value false.
        active = par.readInt() == 1;

        _new = par.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(lat);
        dest.writeString(lon);
        dest.writeString(title);

        dest.writeInt(active ? 1 : 0);
        dest.writeInt(_new ? 1 : 0);

    }


    public LatLng getCoordsGoogle(){
        double lat_double = 0;
        double lon_double = 0;

        // If either coordinate is null or not a number, the error is logged locally and to
        // Crashlytics, and any value not yet parsed stays 0; for example a valid lat with a null
        // lon yields (lat, 0).
        try {
            lat_double = Double.parseDouble(lat);
            lon_double = Double.parseDouble(lon);
        } catch (NumberFormatException | NullPointerException e) {
            Log.e("ExtraDataRoute", "getCoordsGoogle error: ", e);
            Crashlytics.log("parsing coordinates failed: lat: " + lat + ", lon: " + lon);
            Crashlytics.logException(e);
        }

        return new LatLng(lat_double, lon_double);
    }



    @Override
    public int describeContents() {
        return 0;
    }
}

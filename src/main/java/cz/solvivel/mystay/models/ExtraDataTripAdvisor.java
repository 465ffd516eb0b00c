/*
 * Stores a URL and an optional manager id, filled from JSON by Parse or restored from a Parcel in
 * the order url, then managerId.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ExtraDataTripAdvisor extends ExtraData {

    public String url;
    public Integer managerId;



    public ExtraDataTripAdvisor(){};

    public ExtraDataTripAdvisor(Parcel in){
        loadFromParcel(in);
    }
    public static final Parcelable.Creator<ExtraDataTripAdvisor> CREATOR = new Parcelable.Creator<ExtraDataTripAdvisor>() {
        @Override
        public ExtraDataTripAdvisor createFromParcel(Parcel in) {
            return new ExtraDataTripAdvisor(in);
        }

        @Override
        public ExtraDataTripAdvisor[] newArray(int size) {
            return new ExtraDataTripAdvisor[size];
        }
    };

    /**
     * managerId stays null when the key is missing, and a parcel keeps it null.
     */
    public static ExtraDataTripAdvisor Parse(JSONObject obj){

        // A managerId that cannot be read as an int makes Parse return null instead of a partly
        // filled object.
        ExtraDataTripAdvisor ed = new ExtraDataTripAdvisor();

        try{
            if(obj.has("managerId")) ed.managerId = obj.getInt("managerId");
            if(obj.has("url")) ed.url = obj.getString("url");

        }catch(Exception e){
            ed = null;
        }

        return ed;
    }

    @Override
    public Content.ContentType getContentType(){
        return Content.ContentType.Tripadvisor;
    }

    @Override
    public void loadFromParcel(Parcel par){

        url = par.readString();
        // readValue pairs with writeValue below, which stores a type tag ahead of the value, so
        // readValue can hand back either an Integer or null; reading it with readInt would not
        // match what was written.
        managerId = (Integer) par.readValue(null);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(url);
        dest.writeValue(managerId);

    }


    @Override
    public int describeContents() {
        return 0;
    }
}

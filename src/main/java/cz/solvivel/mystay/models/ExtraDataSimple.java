/*
 * Carries a single integer index, read from the JSON key "index" or from a Parcel, with -1 meaning
 * no index when built by the no-argument constructor.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ExtraDataSimple extends ExtraData{


    /**
     * Boxed, but writeToParcel unboxes it through writeInt, so it must not be null when the object
     * is written to a parcel.
     */
    public Integer index;


    public ExtraDataSimple(){

        index = -1;
    }


    public ExtraDataSimple(Parcel in){

        loadFromParcel(in);

    }


    public static final Parcelable.Creator<ExtraDataSimple> CREATOR = new Parcelable.Creator<ExtraDataSimple>() {
        @Override
        public ExtraDataSimple createFromParcel(Parcel in) {
            return new ExtraDataSimple(in);
        }

        @Override
        public ExtraDataSimple[] newArray(int size) {
            return new ExtraDataSimple[size];
        }
    };


    /**
     * A missing "index" key leaves the constructor's -1 in place; a value that cannot be read as
     * an int makes Parse return null.
     */
    public static ExtraDataSimple Parse(JSONObject obj){
        ExtraDataSimple ed = new ExtraDataSimple();

        try{
            if(obj.has("index")){
                ed.index = obj.getInt("index");
            }


        }catch (Exception ex){
            ed = null;
        }

        return ed;
    }

    @Override
    public Content.ContentType getContentType(){
        return Content.ContentType.Simple;
    }

    @Override
    public void loadFromParcel(Parcel par){

        index = par.readInt();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(index);

    }


    @Override
    public int describeContents() {
        return 0;
    }
}

/*
 * Wraps a single URL string so it can be passed through a Parcel and reported as Url content; url
 * is a public field and no JSON parser is declared here.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtraDataUrl extends ExtraData {

    public String url;

    public ExtraDataUrl(){};

    public ExtraDataUrl(Parcel in){
        loadFromParcel(in);
    }
    public static final Parcelable.Creator<ExtraDataUrl> CREATOR = new Parcelable.Creator<ExtraDataUrl>() {
        @Override
        public ExtraDataUrl createFromParcel(Parcel in) {
            return new ExtraDataUrl(in);
        }

        @Override
        public ExtraDataUrl[] newArray(int size) {
            return new ExtraDataUrl[size];
        }
    };


    @Override
    public Content.ContentType getContentType(){
        return Content.ContentType.Url;
    }

    @Override
    public void loadFromParcel(Parcel par){

        // readString and writeString accept null, so a null url survives the round trip as null.
        url = par.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags){

        dest.writeString(url);

    }


    @Override
    public int describeContents(){
        return 0;
    }
}

/*
 * Models one form field: its type string, label, name, text, placeholder and select options, plus
 * a picked date and time. Options travel as a single "label=value;" string: toOptions splits it
 * into InputOptions when reading a parcel and fromOptions joins them back when writing, so the
 * list, not the string, is what writeToParcel saves. getType maps the type string onto the
 * FormItemType enum, and the date and time setters fill Calendars that the string getters format
 * through DateUtils, showing "-" when unset.
 */
package cz.solvivel.mystay.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.solvivel.mystay.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Input implements Parcelable {

    public String type;
    public String label;
    public String name;
    public String text;
    public String placeholder;
    public String options;

    /**
     * Neither mDate nor mTime is written to the parcel, so a restored copy starts with both null.
     */
    public Calendar mDate;
    public Calendar mTime;

    public List<InputOptions> mListOptions = new ArrayList<>();

    public Input(){};

    public Input(Parcel in){
        loadFromParcel(in);
    }


    /**
     * Creates the Calendar on first use from the current moment, so fields not set here, such as
     * time of day, keep that moment's values; month follows Calendar's zero-based numbering.
     */
    public void setDate(int year, int month, int day){

        if (mDate == null){

            mDate = Calendar.getInstance();
        }

        mDate.set(Calendar.YEAR, year);
        mDate.set(Calendar.MONTH, month);
        mDate.set(Calendar.DAY_OF_MONTH, day);
    }


    /**
     * Seconds are zeroed, but milliseconds and the date part keep the values from the moment the
     * Calendar was first created.
     */
    public void setTime(int hour, int min){

        if (mTime == null){

            mTime = Calendar.getInstance();
        }

        mTime.set(Calendar.HOUR_OF_DAY, hour);
        mTime.set(Calendar.MINUTE, min);
        mTime.set(Calendar.SECOND, 0);
    }


    public Calendar getDate(){
        return mDate;
    }

    public void clearDate(){

        mDate = null;
    }

    public String getDateS(){

        return (mDate == null) ? "-" : DateUtils.formatDate(mDate.getTimeInMillis());
    }

    public String getTimeS(){
        return (mTime == null) ? "-" : DateUtils.formatTime(mTime.getTimeInMillis());
    }

    public String getDateDefaultS(Context ctx){
        return (mDate == null) ? "-" : DateUtils.defaultDateFormat(mDate.getTimeInMillis(), ctx);
    }

    public String getTimeDefaultS(Context ctx){
        return (mTime == null) ? "-" : DateUtils.defaultTimeFormat(mTime.getTimeInMillis(), ctx);
    }




    public void loadFromParcel(Parcel par){

        type = par.readString();
        label = par.readString();
        name = par.readString();
        text = par.readString();
        placeholder = par.readString();
        options = par.readString();

        // An empty or null options string leaves mListOptions null, not an empty list, so code
        // reading it must check for null.
        if (!TextUtils.isEmpty(options)){

            mListOptions = toOptions(options);

        }else {

            mListOptions = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){

        dest.writeString(type);
        dest.writeString(label);
        dest.writeString(name);
        dest.writeString(text);
        dest.writeString(placeholder);

        // The options string is rebuilt from mListOptions here and overwrites the field, so edits
        // made to the list reach the parcel; a null or empty list is written as null.
        if (mListOptions != null && mListOptions.size() > 0){

            options = fromOptions(mListOptions);

        }else {

            options = null;
        }

        dest.writeString(options);

    }


    /**
     * An entry is kept only if splitting on "=" gives exactly two parts: "Yes=1;No=0;bad" yields
     * two options, while "a=b=c" and "a=" are dropped. Null or empty input returns an empty list.
     */
    public static List<InputOptions> toOptions(String options){

        List<InputOptions> list = new ArrayList<>();

        if (!TextUtils.isEmpty(options)){

            final String[] zaznamy = options.split(";");

            if (zaznamy.length > 0){

                for (String s : zaznamy){

                    final String[] parts = s.split("=");

                    if (parts.length == 2){

                        final InputOptions opt = new InputOptions();
                        opt.label = parts[0];
                        opt.value = parts[1];

                        list.add(opt);
                    }



                }

            }

        }


        return list;
    }


    /**
     * Appends ";" after every entry, which toOptions tolerates because split drops trailing empty
     * strings; a label or value containing "=" or ";" would not come back the same.
     */
    public static String fromOptions(List<InputOptions> list){

        final StringBuilder sb = new StringBuilder();

        for (InputOptions io : list){

            sb.append(io.label).append("=").append(io.value).append(";");
        }

        return sb.toString();
    }






    public enum FormItemType{

        None("none"), Header("header"), Text("text"), Number("number"), Infotext("infotext"), Date("date"), Time("time"), Email("email"), Select("select"), Submit("submit");


        private String mValue;

        private FormItemType(String val){

            mValue = val;
        }

        /**
         * Matching is exact and case-sensitive, and any unknown string gives None; switching on a
         * null String throws, which getType avoids by checking first.
         */
        public static FormItemType parseStr(String val){

            FormItemType type = None;

            switch (val){

                case "header":
                    type = Header;
                    break;

                case "text":
                    type = Text;
                    break;

                case "number":
                    type = Number;
                    break;

                case "infotext":
                    type = Infotext;
                    break;

                case "date":
                    type = Date;
                    break;

                case "time":
                    type = Time;
                    break;

                case "email":
                    type = Email;
                    break;

                case "select":
                    type = Select;
                    break;

                case "submit":
                    type = Submit;
                    break;
            }

            return type;
        }
    }


    public FormItemType getType(){

        return (!TextUtils.isEmpty(type)) ? FormItemType.parseStr(type) : FormItemType.None;
    }


    public static final Creator<Input> CREATOR = new Creator<Input>() {
        @Override
        public Input createFromParcel(Parcel in) {
            return new Input(in);
        }

        @Override
        public Input[] newArray(int size) {
            return new Input[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}

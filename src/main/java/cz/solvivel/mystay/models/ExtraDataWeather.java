/*
 * Holds one day's forecast as strings (date, formatted date, icon name and URL, temperatures and
 * unit), filled from hyphenated JSON keys by Parse or restored from a Parcel in a fixed
 * eight-field order. Display helpers build on these fields: getDate parses the raw date,
 * getTodayDateFormated uses it to swap in Today or Tomorrow, and getTempFahrenheit rewrites a
 * Celsius temperature string into Fahrenheit.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import cz.solvivel.mystay.utils.DateUtils;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class ExtraDataWeather extends ExtraData {

    /**
     * Not written to the parcel, so a copy restored from one has it false.
     */
    public boolean mUnknown = false;

    public String date;
    public String date_formated;
    public String icon_name;
    public String icon_url;
    public String temp;
    public String temp_high;
    public String temp_low;
    public String temp_unit;



    public ExtraDataWeather(){};

    public ExtraDataWeather(Parcel in){
        loadFromParcel(in);
        mUnknown = false;
    }
    public static final Parcelable.Creator<ExtraDataWeather> CREATOR = new Parcelable.Creator<ExtraDataWeather>() {
        @Override
        public ExtraDataWeather createFromParcel(Parcel in) {
            return new ExtraDataWeather(in);
        }

        @Override
        public ExtraDataWeather[] newArray(int size) {
            return new ExtraDataWeather[size];
        }
    };



    /**
     * Missing keys leave fields null; a read error makes Parse return null rather than a
     * half-filled object.
     */
    public static ExtraDataWeather Parse(JSONObject obj){

        ExtraDataWeather ed = new ExtraDataWeather();

        try{
            if(obj.has("date")) ed.date = obj.getString("date");
            if(obj.has("date-formated")) ed.date_formated = obj.getString("date-formated");
            if(obj.has("icon-name")) ed.icon_name = obj.getString("icon-name");
            if(obj.has("icon-url")) ed.icon_url = obj.getString("icon-url");

            if(obj.has("temp")) ed.temp = obj.getString("temp");
            if(obj.has("temp-high")) ed.temp_high = obj.getString("temp-high");
            if(obj.has("temp-low")) ed.temp_low = obj.getString("temp-low");
            if(obj.has("temp-unit")) ed.temp_unit = obj.getString("temp-unit");

        }catch(Exception e){
            ed = null;
        }

        return ed;
    }

    @Override
    public Content.ContentType getContentType(){
        return Content.ContentType.Weather;
    }

    @Override
    public void loadFromParcel(Parcel par){

        date = par.readString();
        date_formated = par.readString();
        icon_name = par.readString();
        icon_url = par.readString();
        temp = par.readString();
        temp_high = par.readString();
        temp_low= par.readString();
        temp_unit= par.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(date);
        dest.writeString(date_formated);
        dest.writeString(icon_name);
        dest.writeString(icon_url);
        dest.writeString(temp);
        dest.writeString(temp_high);
        dest.writeString(temp_low);
        dest.writeString(temp_unit);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Returns null when date is null or empty; otherwise whatever DateUtils.parseUSDate produces.
     */
    public Calendar getDate(){
        return (!TextUtils.isEmpty(date)) ? DateUtils.parseUSDate(date) : null;
    }


    /**
     * Expects a whole-number Celsius string; for example "21" gives 21 * 1.8 + 32 = 69.8,
     * truncated by intValue to "69". A value such as "21.5" throws NumberFormatException.
     */
    private String convertCelsiusToFahrenheit(String degrees){

        Double t = Integer.parseInt(degrees) * 1.8 + 32;
        return Integer.toString(t.intValue());

    }

    /**
     * With the flag false, temp is returned unchanged.
     */
    public String getTempFahrenheit(boolean tempFahrenheit){

        String result = temp;

        if (tempFahrenheit){

            try{

                String tempWithoutC = "";
                result = "";

                // Only the text before "°C" is converted: "18 / 25°C" splits on "/" into "18 " and
                // " 25", each trimmed and converted, giving "64/77 °F". If temp lacks "°C",
                // tempWithoutC stays empty, split yields one empty string, parsing it throws, and
                // the catch returns temp unchanged; a null temp ends in the same catch.
                if (temp.contains("°C")){

                    int indexC = temp.indexOf("°C");
                    tempWithoutC = temp.substring(0, indexC);

                }

                String[] temps = tempWithoutC.split("/");

                for (int i = 0; i < temps.length; i++){

                    result = result.concat(convertCelsiusToFahrenheit(temps[i].trim()));

                    if (i < (temps.length-1)){
                        result = result.concat("/");
                    }else {
                        result = result.concat(" °F");
                    }

                }

            }catch (Exception e){
                Log.e("FragmentWeather", e.toString());
                result = temp;
            }

        }

        return result;
    }

    public String getTodayDateFormated(boolean todayDateFormat) {

        String result = date_formated;

        if(todayDateFormat) {

            Calendar today = Calendar.getInstance(Locale.getDefault());
            Calendar tomorrow = Calendar.getInstance(Locale.getDefault());
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);


            // getDate() is parsed afresh for each comparison; if the date matches neither today
            // nor tomorrow, date_formated is kept.
            if (DateUtils.compareDay(getDate(), today)){

                result = "Today";

            }else if (DateUtils.compareDay(getDate(), tomorrow)){

                result = "Tomorrow";
            }

        }

        return result;
    }


}

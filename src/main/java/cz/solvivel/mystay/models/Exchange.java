/*
 * Currency exchange entry that can pass between Android components as a Parcelable. Amount and
 * rate are kept as the raw strings received and are parsed to float on demand. writeToParcel and
 * loadFromParcel must keep the same field order, with preferred encoded as 1 or 0.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Exchange implements Parcelable
{
	public String country;
	public String currency;
	public String amount;
	public String code;
	public String exchange_rate;

	public Boolean preferred = false;
	public Integer preferred_index = -1;

	public Integer order;

	public static final Parcelable.Creator<Exchange> CREATOR
	= new Parcelable.Creator<Exchange>() {
		public Exchange createFromParcel(Parcel in) {
			return new Exchange(in);
		}

		public Exchange[] newArray(int size) {
			return new Exchange[size];
		}
	};

	public Exchange()
	{}

	public Exchange(Parcel in)
	{
		loadFromParcel(in);
	}

	public void loadFromParcel(Parcel par)
	{
		country = par.readString();
		currency = par.readString();
		amount = par.readString();
		code = par.readString();
		exchange_rate = par.readString();
		// Any int other than 1 reads back as false.
		preferred = par.readInt() == 1;
		preferred_index = par.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(country);
		dest.writeString(currency);
		dest.writeString(amount);
		dest.writeString(code);
		dest.writeString(exchange_rate);
		dest.writeInt(preferred ? 1 : 0);
		dest.writeInt(preferred_index);
	}

	/**
	 * Parses amount; empty, null or unparseable text yields 0. For example, "12.5" gives 12.5f and
	 * "abc" gives 0f.
	 */
	public float getAmount()
	{
		float result = 0f;
		try {
			if(!TextUtils.isEmpty(amount)) {
				result = Float.parseFloat(amount);
			}
		} catch(Exception ignore) {}
		return result;
	}

	/**
	 * Applies the same parsing rule as getAmount to exchange_rate.
	 */
	public float getExchangeRate()
	{
		float result = 0f;
		try {
			if(!TextUtils.isEmpty(exchange_rate)) {
				result = Float.parseFloat(exchange_rate);
			}
		} catch(Exception ignore) {}
		return result;
	}
}

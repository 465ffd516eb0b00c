/*
 * Builds an exchange-rate content item from JSON and carries it across Android parcels. Parse
 * first reads the optional "favorites" array of currency codes into a map from code to position.
 * It then turns each object in "exchange" into an Exchange whose preferred flag and
 * preferred_index come from that map, so favorite currencies can be sorted ahead of the rest.
 * writeToParcel and loadFromParcel move the date and then the list, in that order.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtraDataExchange extends ExtraData {
	/* EXTRA DATA JSON keys */
	public String date;
	/**
	 * The field initializer creates this list before any constructor body runs, so loadFromParcel,
	 * called from the Parcel constructor, fills a list that already exists.
	 */
	public List<Exchange> exchange = new ArrayList<Exchange>();

	// ----------------------------------------------------------------------
	// CONSTRUCTOR
	// ----------------------------------------------------------------------
	public ExtraDataExchange() {
		super();
		// none to do
	}

	public ExtraDataExchange(Parcel in) {
		super();
		this.loadFromParcel(in);
	}

	// ----------------------------------------------------------------------
	// OVERRIDE INTERFACE
	// ----------------------------------------------------------------------
	/**
	 * Veřejná statická metoda pro naplnění data class daty z JSONObjektu
	 */
	public static ExtraDataExchange Parse(JSONObject obj) {
		ExtraDataExchange ed = new ExtraDataExchange();
		// Because put replaces an earlier value, a code listed twice keeps its last position; for
		// example, ["EUR","USD","EUR"] maps EUR to 2.
		HashMap<String, Integer> favMap = new HashMap<String, Integer>();
		try {
			if (obj.has("date"))
				ed.date = obj.getString("date");
			
			// Favorites must be read before the exchange list, because each entry looks up its
			// code in the finished map.
			if(obj.has("favorites")) {
				JSONArray array = obj.getJSONArray("favorites");
				if(array != null) {
					for(int i = 0; i < array.length(); i++) {
						String fav = array.getString(i);
						
						// udaj, ktery je drive v seznamu, priorita zobrazeni
						favMap.put(fav, i);
					}
				}
			}
			
			if (obj.has("exchange")) {
				JSONArray array = obj.getJSONArray("exchange");
				if(array != null)
				{
					for(int i = 0; i < array.length(); i++)
					{
						JSONObject jsonEx = array.getJSONObject(i);
						if(jsonEx != null)
						{
							Exchange ex = new Exchange();
							
							if (jsonEx.has("country"))
								ex.country = jsonEx.getString("country");
							if (jsonEx.has("currency"))
								ex.currency = jsonEx.getString("currency");
							if (jsonEx.has("amount"))
								ex.amount = jsonEx.getString("amount");
							if (jsonEx.has("code"))
								ex.code = jsonEx.getString("code");
							if (jsonEx.has("exchange_rate"))
								ex.exchange_rate = jsonEx.getString("exchange_rate");
							
							// With favorites ["EUR","USD"], an entry with code USD gets
							// preferred_index 1, while GBP is not listed and gets 10000, which
							// places it after every favorite as long as there are fewer than 10000
							// favorites.
							if (favMap.containsKey(ex.code)) {
								ex.preferred = true;
								ex.preferred_index = favMap.get(ex.code);
							} else {
								ex.preferred = false;
								// vysoky index, aby se oblibene udaje dostaly nahoru seznamu
								ex.preferred_index = 10000;
							}
							
							ed.exchange.add(ex);
						}
					}
				}			
			}
		} catch (Exception e) {
			// Any failure, such as a null obj or a non-object element in "exchange", discards
			// everything parsed so far and makes Parse return null, so callers must check the
			// result.
			ed = null;
		}
		return ed;
	}

	@Override
	public Content.ContentType getContentType() {
		return Content.ContentType.Exchange;
	}

	// ----------------------------------------------------------------------
	// PARCELABLE
	// ----------------------------------------------------------------------
	@Override
	public void loadFromParcel(final Parcel par) {
		date = par.readString();
		// Fills the existing list through Exchange.CREATOR; this read must follow the date read to
		// match writeToParcel.
		par.readTypedList(exchange, Exchange.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(date);
		dest.writeTypedList(exchange);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// ----------------------------------------------------------------------
	// CREATOR
	// ----------------------------------------------------------------------
	public static final Parcelable.Creator<ExtraDataExchange> CREATOR = new Parcelable.Creator<ExtraDataExchange>() {
		public ExtraDataExchange createFromParcel(Parcel in) {
			return new ExtraDataExchange(in);
		}

		public ExtraDataExchange[] newArray(int size) {
			return new ExtraDataExchange[size];
		}
	};
}

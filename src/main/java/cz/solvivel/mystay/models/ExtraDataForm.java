/*
 * Describes a form content item: a target email, a subject, a comma-joined list of required
 * user-card fields, and an ordered list of Input fields that may each carry label/value options.
 * Parse builds it from JSON and hands each options array to parseOptions. The Parcelable methods
 * write and read the four fields in one fixed order. There is no Parcel constructor, so CREATOR
 * builds an empty instance and fills it with loadFromParcel.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraDataForm extends ExtraData {
	public String email;
	private String requiredUserCardFields;
	public String subject;
	public List<Input> inputs = new ArrayList<Input>();

	/**
	 * Veřejná statická metoda pro naplnění data class daty z JSONObjektu
	 */
	public static ExtraDataForm Parse(JSONObject obj) {
		ExtraDataForm ed = new ExtraDataForm();
		try {
			if (obj.has("email"))
				ed.email = obj.getString("email");
			if(obj.has("subject"))
				ed.subject = obj.getString("subject");
			// Errors here are caught locally and only logged, so a malformed "required" value
			// leaves requiredUserCardFields null while the rest of the form still parses.
			if(obj.has("required")) {
				try {
					JSONArray arr = obj.getJSONArray("required");
					if (arr != null) {
						Log.d("ExtraDataForm", "required usercard fields: " + arr);
						// JSONArray.join quotes string elements, so ["name","phone"] becomes
						// "name","phone" with the quote characters kept in the stored string.
						ed.requiredUserCardFields = arr.join(",");
					}

				} catch (JSONException je) {
					Log.e("ExtraDataForm", "error while parsing required usercard fields: " + je.getMessage());
				}
			}
			if (obj.has("inputs")) {
				JSONArray pole = obj.getJSONArray("inputs");
				if (pole != null) {
					if (pole.length() > 0) {
						for (int i = 0; i < pole.length(); i++) {
							JSONObject inputObj = pole.getJSONObject(i);
							if (inputObj != null) {
								Input itm = new Input();
								if (inputObj.has("type"))
									itm.type = inputObj.getString("type");
								if (inputObj.has("label"))
									itm.label = inputObj.getString("label");
								if (inputObj.has("name"))
									itm.name = inputObj.getString("name");
								if (inputObj.has("text"))
									itm.text = inputObj.getString("text");
								if (inputObj.has("placeholder"))
									itm.placeholder = inputObj.getString("placeholder");
								// An options array that is empty yields null rather than an empty
								// list.
								if (inputObj.has("options")) {
									JSONArray array = inputObj.getJSONArray("options");
									if (array != null && array.length() > 0) {
										itm.mListOptions = parseOptions(array);
									}
									else
										itm.mListOptions = null;
								}
								ed.inputs.add(itm);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any other failure, such as a non-object element in "inputs" or a null obj, discards
			// the whole form and returns null.
			ed = null;
		}
		return ed;
	}

	/**
	 * Returns one InputOptions for each object element, in array order. An element that cannot be
	 * read as an object is logged and skipped without stopping the loop. A missing "label" or
	 * "value" is passed to InputOptions as null.
	 */
	public static List<InputOptions> parseOptions(JSONArray array) {
		List<InputOptions> list = new ArrayList<InputOptions>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject value = array.getJSONObject(i);
				if (value != null) {
					String lab = null, val = null;
					if (value.has("label"))
						lab = value.getString("label");
					if (value.has("value"))
						val = value.getString("value");
					InputOptions opt = new InputOptions(lab, val);
					list.add(opt);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return list;
	}
	
	@Override
	public Content.ContentType getContentType() {
		return Content.ContentType.Gallery;
	}

	@Override
	public void loadFromParcel(Parcel par) {
		// The read order must match writeToParcel.
		email = par.readString();
		par.readTypedList(inputs, Input.CREATOR);
		subject = par.readString();
		requiredUserCardFields = par.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(email);
		dest.writeTypedList(inputs);
		dest.writeString(subject);
		dest.writeString(requiredUserCardFields);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ExtraDataForm> CREATOR = new Parcelable.Creator<ExtraDataForm>() {
		public ExtraDataForm createFromParcel(Parcel in) {
			ExtraDataForm form = new ExtraDataForm();
			form.loadFromParcel(in);
			return form;
		}

		public ExtraDataForm[] newArray(int size) {
			return new ExtraDataForm[size];
		}
	};

	/**
	 * Returns the string that Parse built or that a parcel restored; it is null when "required"
	 * was absent or failed to parse.
	 */
	public String getRequiredUsercardFields() {
		return requiredUserCardFields;
	}

	public void setRequiredUserCardFields(String requiredUserCardFields) {
		this.requiredUserCardFields = requiredUserCardFields;
	}
}

/*
 * Holds the answer choices of a question item, each one a Question with a text and a correct flag,
 * in JSON order. Parse builds the list from the "answers" array. The Parcelable methods move the
 * list as a typed list through Question.CREATOR.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtraDataQuestion extends ExtraData {
	/* EXTRA DATA JSON keys */
	public List<Question> mAnswers = new ArrayList<Question>();

	// ----------------------------------------------------------------------
	// CONSTRUCTOR
	// ----------------------------------------------------------------------
	public ExtraDataQuestion() {
		super();
		// none to do
	}

	public ExtraDataQuestion(Parcel in) {
		super();
		this.loadFromParcel(in);
	}

	// ----------------------------------------------------------------------
	// OVERRIDE INTERFACE
	// ----------------------------------------------------------------------
	/**
	 * Veřejná statická metoda pro naplnění data class daty z JSONObjektu
	 */
	public static ExtraDataQuestion Parse(JSONObject obj) {
		ExtraDataQuestion ed = new ExtraDataQuestion();
		try {
			// A missing "answers" key yields an empty list rather than null.
			if (obj.has("answers")) {
				JSONArray array = obj.getJSONArray("answers");
				if(array != null)
				{
					for(int i = 0; i < array.length(); i++)
					{
						JSONObject jsonAnswer = array.getJSONObject(i);
						if(jsonAnswer != null)
						{
							Question answer = new Question();
							
							if (jsonAnswer.has("text"))
								answer.text = jsonAnswer.getString("text");
							// When "correct" is absent, the flag keeps whatever value a new
							// Question starts with.
							if (jsonAnswer.has("correct"))
								answer.correct = jsonAnswer.getBoolean("correct");
							
							ed.mAnswers.add(answer);
						}
					}
				}			
			}
		} catch (Exception e) {
			// Any bad element, for example a string where an object is expected, discards all
			// answers read so far and makes Parse return null.
			ed = null;
		}
		return ed;
	}

	@Override
	public Content.ContentType getContentType() {
		return Content.ContentType.Question;
	}

	// ----------------------------------------------------------------------
	// PARCELABLE
	// ----------------------------------------------------------------------
	@Override
	public void loadFromParcel(Parcel par) {
		// Must pair with writeTypedList below; Question.CREATOR rebuilds each element from the
		// parcel.
		par.readTypedList(mAnswers, Question.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(mAnswers);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// ----------------------------------------------------------------------
	// CREATOR
	// ----------------------------------------------------------------------
	public static final Parcelable.Creator<ExtraDataQuestion> CREATOR = new Parcelable.Creator<ExtraDataQuestion>() {
		public ExtraDataQuestion createFromParcel(Parcel in) {
			return new ExtraDataQuestion(in);
		}

		public ExtraDataQuestion[] newArray(int size) {
			return new ExtraDataQuestion[size];
		}
	};
}

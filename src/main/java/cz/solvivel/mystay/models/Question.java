package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One answer of a quiz question (table Question): its text and whether it is correct, with the
 * state of the quiz screen: which answer was tapped and whether the result is revealed.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
public class Question implements Parcelable
{
	public static String[] tableColumns = new String[] { "_id",
														 "id_content",
														 "text",
														 "correct",
														 "order_",
														 "createDate", "valid" };

	public String text;
	public boolean correct;
	public boolean showResult;

	private boolean selected;

	public static final Parcelable.Creator<Question> CREATOR
	= new Parcelable.Creator<Question>() {
		public Question createFromParcel(Parcel in) {
			return new Question(in);
		}

		public Question[] newArray(int size) {
			return new Question[size];
		}
	};

	public Question()
	{}

	public Question(Parcel in)
	{
		text = in.readString();
		correct = in.readInt() == 1;
		selected = in.readInt() == 1;
		showResult = in.readInt() == 1;
	}

	public void setSelected()
	{
		selected = true;
	}

	public boolean getSelected()
	{
		return selected;
	}

	public void showResult(boolean show)
	{
		showResult = show;
	}

	public boolean getResult()
	{
		return showResult;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(text);
		dest.writeInt(correct ? 1 : 0);
		dest.writeInt(selected ? 1 : 0);
		dest.writeInt(showResult ? 1 : 0);
	}
}

package cz.solvivel.mystay.models;

/**
 * One option of a select input of a form: the label shown and the value sent.
 */
public class InputOptions
{
	public String label;
	public String value;

	public InputOptions()
	{}

	public InputOptions(String label, String value)
	{
		this.label = label;
		this.value = value;
	}

	/**
	 * The spinner's drop-down list shows an option through its text.
	 */
	@Override
	public String toString()
	{
		return label;
	}
}

/*
 * Named config entry that holds either a string or a long value, plus a language code. Each
 * constructor overload sets one kind of value and leaves the other null. The getters read back
 * whichever kind was stored.
 */
package cz.solvivel.mystay.models;

public class Config
{
	public static String[] tableColumns = new String[] {"_id","value_id", "value_name", "value_str",
			"value_int", "lng", "createDate", "valid"};

	public Integer _id = -1;
	public Integer value_id;
	public String value_name;
	public String value_str;
	public Long value_int;
	public Long createDate;

	private String lang;


	public String getValueS()
	{
		return value_str;
	}
	public Integer getValueI()
	{
		// Throws NullPointerException for an entry built with a string value, since value_int
		// stays null; a long beyond the int range is truncated.
		return value_int.intValue();
	}

	public Double getValueD()
	{
		// Parses value_str, so a null or non-numeric string throws instead of returning a value.
		return Double.valueOf(value_str);
	}

	public Config(){}

	public Config(String name, int valueInt, String lang)
	{
		this.value_name = name;
		this.value_int = Long.valueOf(valueInt);
		this.lang = lang;
	}

	public Config(String name, String valueString, String lang)
	{
		this.value_name = name;
		this.value_str = valueString;
		this.lang = lang;
	}

	public Config(String name, long valueLong, String lang)
	{
		this.value_name = name;
		this.value_int = valueLong;
		this.lang = lang;
	}

	public String getLang()
	{
		return lang;
	}

	public void setLang(String lang)
	{
		this.lang = lang;
	}
}

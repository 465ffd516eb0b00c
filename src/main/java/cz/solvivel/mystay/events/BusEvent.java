/*
 * Event object holding an int value; the no-argument constructor sets it to -1.
 */
package cz.solvivel.mystay.events;

public class BusEvent
{
	private int value;
	private String valueS;
	
	public BusEvent()
	{
		value = -1;
		valueS = null;
	}
	public BusEvent(int val)
	{
		value = val;
		valueS = null;
	}
}

/*
 * Holds one ResultOperation, either ResultClose or ResultAgain, fixed when the object is built.
 */
package cz.solvivel.mystay.events;

public class EventQuestionResult
{
	public enum ResultOperation
	{
		ResultClose,
		ResultAgain,
	}

	public ResultOperation mOperation;

	public EventQuestionResult(ResultOperation operation)
	{
		mOperation	= operation;
	}
}

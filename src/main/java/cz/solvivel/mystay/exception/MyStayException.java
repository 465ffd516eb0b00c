/*
 * Message-only exception that extends Throwable directly, so catch blocks for Exception do not
 * catch it.
 */
package cz.solvivel.mystay.exception;

public class MyStayException extends Throwable
{
	public MyStayException(String message)
	{
		super(message);
	}

}

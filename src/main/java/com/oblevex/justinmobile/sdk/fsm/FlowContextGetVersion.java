package com.oblevex.justinmobile.sdk.fsm;

import au.com.ds.ef.StatefulContext;

import com.oblevex.justinmobile.sdk.exceptions.SaltoException;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Context of the flow that connects and reads the lock's protocol version.
 */
public class FlowContextGetVersion extends StatefulContext {

	public StopWatch timer;
	// The failure that the next disconnect event reports
	public SaltoException exception;
	// For example "0100"
	public String lockProtocolVersion;

	/**
	 * Forgets what an earlier run left.
	 */
	public void cleanup() {
		timer = null;
		exception = null;
		lockProtocolVersion = null;
	}
}

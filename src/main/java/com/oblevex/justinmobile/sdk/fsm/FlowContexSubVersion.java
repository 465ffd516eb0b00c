package com.oblevex.justinmobile.sdk.fsm;

import au.com.ds.ef.StatefulContext;

/**
 * Context of the version 0100 key exchange flow.
 */
public class FlowContexSubVersion extends StatefulContext {

	// The lock's random as 32 hex digits
	public String receivedRandom;
	// The lock's answer code from its "05" reply
	public int authResult;

	/**
	 * Forgets what an earlier run left.
	 */
	public void cleanup() {
		receivedRandom = null;
		authResult = 0;
	}
}

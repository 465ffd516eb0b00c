package com.oblevex.justinmobile.sdk.fsm;

import au.com.ds.ef.EventEnum;
import au.com.ds.ef.StateEnum;

/**
 * States and events of the lock opening flows (protocol version and version 0100 key exchange).
 */
public class SaltoAccessFlow {

	public enum States implements StateEnum {
		IDLE,
		CONNECTING,
		CONNECTED_WITH_SERVICES,
		READ_PROTOCOL_INFO,
		HANDLE_PROTOCOL_VERSION,
		ENABLE_INDICATION,
		WRITE_IDD_AND_AT,
		READ_RANDOM_NONCE,
		WRITE_SIGNED_RANDOM,
		PROCESS_OK
	}

	public enum Events implements EventEnum {
		connectedWithServices,
		readProtocolInfo,
		receivedProtocolInfo,
		disconnect,
		unexpectedResponse,
		enableIndication,
		writeIddAndAt,
		writeIddAndAtAck,
		writeRandomSigned,
		writeRandomSignedAck
	}
}

package com.obladex.plugin;

/**
 * The state of the link to the motor controller board.
 */
public enum ConnectionState {
	SHUTDOWN, SIMULATION, CONNECTED, CONTROLLER_FOUND, NO_PORT_SPECIFIED, DEVICE_NOT_FOUND, DEVICE_NOT_RESPONDING, DEVICE_INVALID, DEVICE_BUSY, ACCESS_DENIED;

	/** True for the states in which the board or its simulator answers: SIMULATION and CONNECTED. */
	public boolean isOnline() {
		return this == SIMULATION || this == CONNECTED;
	}
}

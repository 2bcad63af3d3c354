/*
 * Declares the operations a motor controller provides: reporting and setting its connection state,
 * queuing moves and starting or stopping their execution, jogging, homing, and aborts. It also
 * covers reading positions, probe and home inputs, driving digital and analog outputs, and MPG
 * targets. Most per-motor calls take an int motorID, while getMotorPosition and getProbePosition
 * return arrays. MotorState lists the states getMotorState can report.
 */
package com.obladex.motorcontroller;

import com.obladex.plugin.ConnectionState;

public interface MotorController {

	public int getNumberOfMotors();
	
	public boolean isHoming(int motorID);
	public MotorState getMotorState(int motorID);
	public String getVersion();
	
	public ConnectionState getConnectionState();
	
	public void setConnectionState(ConnectionState state);
	
	/**
	 * queueMove declares a checked Exception, so every caller must catch it or pass it on.
	 */
	public void queueMove(int[] buffer) throws Exception;
	
	public void startRunning();
	public void stopRunning();

	public boolean startJogging(int motorID, boolean direction) throws Exception;
	public void stopJogging(int motorID) throws Exception;
	
	public void startHoming(int motorID, int mode);
	public void stopHoming(int motorID);
	
	public void abortAll();
	/**
	 * flush declares InterruptedException, so callers must handle the thread being interrupted
	 * during this call.
	 */
	public void flush() throws InterruptedException;
	public void emergencyStop();

	public void setPosition(int motorID, int position);
	
	public int[] getMotorPosition();
	public int[] getProbePosition();
	public boolean getProbeTriggered();
	public boolean getProbeInput();
	public boolean getHomeInput(int motorID);
	public boolean isPositionReset(int motorID);
	
	public void armProbe(boolean arm);
	
	public void setDigitalOutput(int bitIndex, boolean bitValue);
	public boolean getDigitalOutput(int bitIndex);
	public boolean getDigitalInput(int bitIndex);
	
	public void setAnalogOutput(int index, int value);
	public int getAnalogOutput(int index);
	public int getAnalogInput(int index);
	
	public double getVelocityFactor();
	public int getMaxTravel();
	
	public void setPairXA(boolean val);
	
	public int getMaxVelo();
	
	public void setMpgTarget(int motorID, int target, int motorVelo);
	
	public void setMpgTargetSpeed(int motorID, int motorVelo);
	
	public boolean isInMpgMode(int motorID);
	
	/**
	 * The states a motor can be in, from OFFLINE and READY through the active states RUNNING,
	 * HOMING and JOGGING.
	 */
	public static enum MotorState {OFFLINE, READY, BUSY, TIMEOUT, RUNNING, HOMING, JOGGING}

}

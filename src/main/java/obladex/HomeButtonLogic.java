/*
 * Drives the Home buttons as a per-button state machine. A first press checks that the controller
 * is connected, is paused or stopped, and has every requested axis enabled. It then starts homing
 * each axis, or only resets the position where no home switch is configured, and shows STOP. A
 * polling task watches the motors and restores the button once none is homing. A second press
 * while homing asks each homing axis to stop.
 */
package obladex;

import com.obladex.motorcontroller.MotorController;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Button;

import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;

import java.util.HashMap;
import java.util.Map;

import motorcontrol.MachiningState;

public class HomeButtonLogic {
	/**
	 * Maps each button to its state (0, 1 or 2). A HashMap accepts a null key, so all calls made
	 * without a button share one entry. The map is created on first use.
	 */
	static Map<Button, Integer> m_HomeButtonState;

	// States
	// 0 - Not run, just entering
	// 1 - homing started
	// 2 - stop of homing requested, waiting for it to finish

	public static void doHomeAction(final Button button, final int ... axes) {
		if(!Main.m_Main.m_MachController.isConnected()) {
			Main.m_MainWindow.setButtonErrorAndBeep("Motor controller not connected");
			return;
		}
		MachiningState machining_state = Main.m_Main.m_MachController.m_MachState.getMachiningState();
		if(machining_state != MachiningState.PAUSED && machining_state != MachiningState.STOPPED) { //Can only start in pause or idle
			Main.m_MainWindow.setButtonErrorAndBeep("Homing available only when the system is ins PAUSE or STOP state");
			return;
		}
		// Every axis is checked before any is started, so one disabled axis stops the whole
		// action.
		for(int i=0;i<axes.length;i++) {
			final int axis = axes[i];
			if(!Main.m_Main.m_MachController.m_MachState.isAxisEnabled(axis)) {
				String axis_letter = Interpreter.getAxisLetter(axis); 
				Main.m_MainWindow.setButtonErrorAndBeep("Axis '" + axis_letter + "' is not configured for use");
				return;
			}
		}
		
		if(m_HomeButtonState == null)
			m_HomeButtonState = new HashMap<>();
		
		Integer state = m_HomeButtonState.get(button);
		if(state == null || state == 0) {
			String orig_text = (button != null) ? button.getText() : null;
			m_HomeButtonState.put(button, 1);
			for(int i=0;i<axes.length;i++) {
				try {
					final int axis = axes[i];
					// Converts the stored home offset to steps, rounding by adding 0.5 before the
					// cast. For example, 1.25 × 400 = 500, plus 0.5 is 500.5, which gives 500.
					final int homing_offset = (int)(Main.m_Main.m_MachController.m_MachState.getParamDouble(MachParam.MOTOR_HOME_POSITION_OFFSET, axis) * Main.m_Main.m_MachController.m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis) + 0.5);
					if(Main.m_Main.m_MachController.getMachState().getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, axis) < 0) { //If axis has no homing switch - reset current position
						Main.m_Main.m_MachController.resetPosition(axis, homing_offset);
					}
					else {
						Main.m_Main.m_MachController.startHoming(axis, homing_offset);
					}
				}
				catch(IllegalArgumentException e) {
					Main.m_MainWindow.setButtonErrorAndBeep(e.getMessage());
				}
				catch(Exception e) {
					e.printStackTrace();
					Main.m_MainWindow.setButtonErrorAndBeep("EXCEPTION " + e.getClass().getSimpleName() + " press F12 for console");
				}
			}
			// Polls the motor of every axis. While any motor reports HOMING, it reschedules itself
			// on the UI thread. Otherwise it restores the text and returns the state to 0, which
			// re-enables a fresh start.
			Runnable check_button = new Runnable() {
				public void run() {
					boolean still_homing = false;
					for(int i=0;i<axes.length;i++) {
						int axis = axes[i];
						int motor = Main.m_Main.m_MachController.motorFromAxis(axis);
						if(Main.m_Main.m_MachController.getMotorController().getMotorState(motor) == MotorController.MotorState.HOMING) {
							still_homing = true;
						}
					}
					if(still_homing) {
						UWKit.scheduleInEDT(100, 0, this);
					}
					else {
						if(button != null)
							button.setText(orig_text);
						m_HomeButtonState.put(button, 0);
					}
				}
			};
			if(button != null)
				button.setText("STOP");
			// The first check runs at once. Axes that were only reset are never HOMING, so the
			// button can be restored immediately.
			check_button.run();
		}
		else if(state == 1) {
			// State 2 ignores further presses until the poll sees that homing has ended and sets
			// the state back to 0.
			m_HomeButtonState.put(button, 2);
			for(int i=0;i<axes.length;i++) {
				int axis = axes[i];
				try {
					if(Main.m_Main.m_MachController.isHoming(axis))
						Main.m_Main.m_MachController.stopHoming(axis);
				}
				catch(IllegalArgumentException e) {
					Main.m_MainWindow.setButtonErrorAndBeep(e.getMessage());
				}
				catch(Exception e) {
					e.printStackTrace();
					Main.m_MainWindow.setButtonErrorAndBeep("EXCEPTION " + e.getClass().getSimpleName() + " press F12 for console");
				}
			}
		}
	}
}

package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.ActionListener;

import obladex.gcode.MachState;

import java.util.LinkedHashMap;

import motorcontrol.MachController;
import motorcontrol.MachiningState;

/**
 * The named actions that buttons, shortcut keys, the pendant and plugins run: jogs, spindle and
 * feed overrides and the machining controls. Each reaches the machine controller of Main.
 */
public class UserActions {
	/**
	 * An action with a press and a release job; a click (onAction) is a press then a release.
	 */
	public abstract static class Action implements ActionListener {
		public abstract void callOnPressed();
		public abstract void callOnReleased();

		@Override
		public void onAction() {
			callOnPressed();
			callOnReleased();
		}
	}

	public Action m_Action_JOG_X_PLUS, m_Action_JOG_X_MINUS, m_Action_JOG_Y_PLUS, m_Action_JOG_Y_MINUS;
	public Action m_Action_JOG_Z_PLUS, m_Action_JOG_Z_MINUS, m_Action_JOG_A_PLUS, m_Action_JOG_A_MINUS;
	public Action m_Action_SPINDLE_PLUS, m_Action_SPINDLE_MINUS, m_Action_OVERRIDE_PLUS, m_Action_OVERRIDE_MINUS;
	public Action m_Action_AUTO_RUN, m_Action_RUN, m_Action_HOLD, m_Action_STOP, m_Action_REVERSE, m_Action_STEP;

	private final Main m_Main;
	/**
	 * By name, in the order the shortcut action lists show them.
	 */
	private final LinkedHashMap<String, Action> m_Actions = new LinkedHashMap<String, Action>();

	public UserActions(Main main) {
		m_Main = main;
		m_Actions.put("JOG_X_PLUS", m_Action_JOG_X_PLUS = newJog(0, true));
		m_Actions.put("JOG_X_MINUS", m_Action_JOG_X_MINUS = newJog(0, false));
		m_Actions.put("JOG_Y_PLUS", m_Action_JOG_Y_PLUS = newJog(1, true));
		m_Actions.put("JOG_Y_MINUS", m_Action_JOG_Y_MINUS = newJog(1, false));
		m_Actions.put("JOG_Z_PLUS", m_Action_JOG_Z_PLUS = newJog(2, true));
		m_Actions.put("JOG_Z_MINUS", m_Action_JOG_Z_MINUS = newJog(2, false));
		m_Actions.put("JOG_A_PLUS", m_Action_JOG_A_PLUS = newJog(3, true));
		m_Actions.put("JOG_A_MINUS", m_Action_JOG_A_MINUS = newJog(3, false));
		m_Actions.put("SPINDLE_PLUS", m_Action_SPINDLE_PLUS = newPress(() -> stepSpindleOverride(1)));
		m_Actions.put("SPINDLE_MINUS", m_Action_SPINDLE_MINUS = newPress(() -> stepSpindleOverride(-1)));
		m_Actions.put("OVERRIDE_PLUS", m_Action_OVERRIDE_PLUS = newPress(() -> stepFeedOverride(0.1)));
		m_Actions.put("OVERRIDE_MINUS", m_Action_OVERRIDE_MINUS = newPress(() -> stepFeedOverride(-0.1)));
		m_Actions.put("AUTO_RUN", m_Action_AUTO_RUN = newPress(this::autoZero));
		m_Actions.put("RUN", m_Action_RUN = newPress(this::run));
		m_Actions.put("HOLD", m_Action_HOLD = newPress(() -> controller().hold()));
		m_Actions.put("STOP", m_Action_STOP = newPress(() -> controller().stop()));
		m_Actions.put("REVERSE", m_Action_REVERSE = newPress(() -> controller().setRunReverse(!controller().getRunReverse())));
		m_Actions.put("STEP", m_Action_STEP = newPress(() -> controller().setSingleStepMode(!controller().getSingleStepMode())));
	}

	public Action getActionByName(String name) {
		return m_Actions.get(name);
	}

	public String[] getActionNames() {
		return m_Actions.keySet().toArray(new String[0]);
	}

	private MachController controller() {
		return m_Main.m_MachController;
	}

	private static Action newPress(Runnable job) {
		return new Action() {
			public void callOnPressed() {
				job.run();
			}

			public void callOnReleased() {
			}
		};
	}

	/**
	 * Press starts a jog in the jog mode (15168) the controller reads, release stops it.
	 */
	private Action newJog(int axis, boolean positive) {
		return new Action() {
			public void callOnPressed() {
				controller().startJogging(axis, positive);
			}

			public void callOnReleased() {
				controller().stopJogging(axis);
			}
		};
	}

	/**
	 * Moves the override speed one step (SPINDLE_SPEED_STEP, 1000 when unset) from the speed
	 * shown: the override speed while override is on, the programmed speed otherwise.
	 */
	private void stepSpindleOverride(int direction) {
		MachState ms = controller().getMachState();
		double step = ms.getParamDouble(MachParam.SPINDLE_SPEED_STEP);
		if (step == 0) {
			step = 1000;
		}
		double speed = ms.getParamBoolean(MachParam.SPINDLE_OVERRIDE_ON) ? ms.getParamDouble(MachParam.SPINDLE_OVERRIDE_SPEED) : ms.getParamDouble(MachParam.SPINDLE_SPEED);
		ms.setParam(MachParam.SPINDLE_OVERRIDE_SPEED, Math.max(0, speed + direction * step));
		ms.setParam(MachParam.SPINDLE_OVERRIDE_ON, true);
	}

	/**
	 * Moves the feed override factor by delta from the factor in force (1.0 while override is
	 * off), in tenths and not below 0.1.
	 */
	private void stepFeedOverride(double delta) {
		MachState ms = controller().getMachState();
		double factor = ms.getParamBoolean(MachParam.FEED_OVERRIDE_ON) ? ms.getParamDouble(MachParam.FEED_OVERRIDE) : 1.0;
		ms.setParam(MachParam.FEED_OVERRIDE, Math.max(0.1, Math.round((factor + delta) * 10) / 10.0));
		ms.setParam(MachParam.FEED_OVERRIDE_ON, true);
	}

	/**
	 * Before a run starts from STOPPED, sets the work offset of every enabled axis whose auto zero
	 * is on so that its local position reads 0. A paired A axis is left to X.
	 */
	private void autoZero() {
		MachController mc = controller();
		if (!mc.isConnected() || mc.getMachiningState() != MachiningState.STOPPED) {
			return;
		}
		MachState ms = mc.getMachState();
		mc.syncMachStateWithMotorPositions();
		for (int axis = 0; axis < 6; axis++) {
			if (ms.isAxisEnabled(axis) && ms.getParamBoolean(MachParam.MOTOR_AUTO_ZERO_OFFSET, axis) && !(axis == 3 && mc.isPairXA())) {
				ms.setWorkOffsetFromLocal(axis, 0);
			}
		}
	}

	/**
	 * Starts the loaded program from its start when STOPPED and resumes it when on HOLD. While a
	 * compile is open (the auto zero's new work offsets recompile the program) the start waits
	 * for its result to be loaded.
	 */
	private void run() {
		MachController mc = controller();
		if (!mc.isConnected()) {
			Main.m_MainWindow.setButtonErrorAndBeep("Motor controller not connected");
			return;
		}
		if (m_Main.m_Compiler.isCompiling()) {
			UWKit.scheduleInEDT(50, 0, this::run);
			return;
		}
		MachiningState state = mc.getMachiningState();
		if (state == MachiningState.STOPPED || state == MachiningState.PAUSED) {
			mc.startCycle(state == MachiningState.STOPPED);
		}
	}
}

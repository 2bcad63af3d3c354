package motorcontrol;

/**
 * What the machine controller is doing with the loaded program.
 */
public enum MachiningState {
	STOPPED, START_LOADING, LOADING, RUNNING, PAUSED;

	public static boolean isRunState(MachiningState state) {
		return state == RUNNING;
	}

	public static boolean isHoldState(MachiningState state) {
		return state == PAUSED;
	}

	public static boolean isStopState(MachiningState state) {
		return state == STOPPED;
	}
}

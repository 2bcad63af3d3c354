package obladex;

import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.Variable;

/**
 * Stand-in for the game controller driver, which is not part of the program: nothing creates a
 * Joystick, so Main.m_Joystick stays null. Its shift lock is a plain variable that starts off.
 */
public class Joystick {
	private final SimpleVariable m_ShiftLock = new SimpleVariable(false);

	public Variable getShiftLockVariable() {
		return m_ShiftLock;
	}
}

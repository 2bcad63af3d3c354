package toad4;

import obladex.gcode.MachState;

/**
 * The driver of the Toad4 board: four motors, one per axis X, Y, Z, A. With X paired with A, motor 3 (A) gets the
 * same commands as motor 0 (X).
 */
public class Toad4MotorController extends ToadMotorController {
	private volatile boolean m_PairXA;

	public Toad4MotorController(MachState state) {
		super(state, 4);
	}

	@Override
	public void setPairXA(boolean val) {
		m_PairXA = val;
	}

	@Override
	protected int slaveOf(int motor) {
		return m_PairXA && motor == 0 ? 3 : -1;
	}

	@Override
	protected int axisOf(int motor) {
		return motor;
	}
}

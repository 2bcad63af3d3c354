package brivatro;

import com.obladex.plugin.ConnectionState;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import toad4.ToadMotorController;

/**
 * The driver of the Plus board: the messages of the Toad4, with each axis driving a master motor and optionally a
 * slave motor (parameters 0x8000000a and 0x8000000b of the axis, -1 for none). The slave gets the same commands as
 * its master; the motor count comes from the board.
 */
public class BrivaTroMotorController extends ToadMotorController {
	/**
	 * The link to a board: 64-byte messages each way.
	 */
	public interface ToadPlusCommInterface {
		public ConnectionState tryToOpenDevice();

		public ConnectionState tryToCloseDevice();

		public byte[] sendMessage(byte[] message);
	}

	public BrivaTroMotorController(MachState state) {
		super(state, 6);
	}

	/** Pairing is set up with the master and slave motors of the axes. */
	@Override
	public void setPairXA(boolean val) {
	}

	@Override
	protected int slaveOf(int motor) {
		int axis = axisWithMaster(motor);
		return axis < 0 ? -1 : m_MachState.getParamInt(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, axis);
	}

	@Override
	protected int axisOf(int motor) {
		int axis = axisWithMaster(motor);
		for (int a = 0; a < 6 && axis < 0; a++) {
			if (m_MachState.getParamInt(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, a) == motor) axis = a;
		}
		return axis < 0 ? motor : axis;
	}

	private int axisWithMaster(int motor) {
		for (int a = 0; a < 6; a++) {
			if (m_MachState.getParamInt(MachParam.MOTOR_MASTER_MOTOR_OFFSET, a) == motor) return a;
		}
		return -1;
	}
}

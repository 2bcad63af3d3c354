/*
 * Runs two motor controller implementations in simulation and checks three things: queued moves
 * land on exact motor positions, an abort freezes the position reached partway through a move, and
 * a request to connect without a usable port is replaced by the reason. Each simulated test ends
 * by setting SHUTDOWN on every controller it created.
 */
package brivatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import toad4.Toad4MotorController;

public class MotorControllerTest {

	/**
	 * Switches the controller to SIMULATION and asserts that it stayed there before handing it
	 * back, so the tests below run without a device.
	 */
	private static MotorController simulated(MotorController mc) {
		mc.setConnectionState(ConnectionState.SIMULATION);
		assertEquals(ConnectionState.SIMULATION, mc.getConnectionState());
		return mc;
	}

	@Test(timeout = 10000)
	public void queuedMovesEndWhereAskedOnTheSimulator() throws Exception {
		// The Toad4 with X paired to A: motor 3 follows motor 0 whatever its own entry says.
		Toad4MotorController toad4 = (Toad4MotorController) simulated(new Toad4MotorController(new MachState()));
		toad4.setPairXA(true);
		toad4.queueMove(new int[] { 300, 9000, -200, 6000, 0, 0, 50, 3000 });
		toad4.queueMove(new int[] { -100, 9000, 40000, 60000, 7, 100, 0, 0 });
		toad4.flush();
		// The even entries of each move are relative steps per motor. Motor 0 sums 300 - 100 =
		// 200, motor 1 sums -200 + 40000 = 39800 and motor 2 sums 0 + 7 = 7. Motor 3 alone would
		// reach 50 + 0 = 50, but it reports motor 0's 200.
		assertArrayEquals(new int[] { 200, 39800, 7, 200 }, toad4.getMotorPosition());
		toad4.setConnectionState(ConnectionState.SHUTDOWN);

		MotorController plus = simulated(new BrivaTroMotorController(new MachState()));
		plus.queueMove(new int[] { 123, 5000, 0, 0, -456, 9000, 789, 12000 });
		plus.flush();
		// Without pairing, each motor keeps its own entry, so motor 1, given 0 steps, stays at 0.
		assertArrayEquals(new int[] { 123, 0, -456, 789 }, plus.getMotorPosition());
		plus.setConnectionState(ConnectionState.SHUTDOWN);
	}

	@Test(timeout = 10000)
	public void abortKeepsThePositionReached() throws Exception {
		MotorController mc = simulated(new Toad4MotorController(new MachState()));
		mc.queueMove(new int[] { 30000, 3000, 0, 0, 0, 0, 0, 0 });
		// Gives the 30000-step move time to get under way, so the abort lands partway through it.
		Thread.sleep(300);
		mc.abortAll();
		mc.flush();
		int stopped = mc.getMotorPosition()[0];
		assertTrue(stopped > 0 && stopped < 30000);
		// The position must still match 50 ms later, so the abort ended the motion instead of
		// slowing it.
		Thread.sleep(50);
		assertEquals(stopped, mc.getMotorPosition()[0]);
		mc.queueMove(new int[] { 100, 3000, 0, 0, 0, 0, 0, 0 });
		mc.flush();
		// The next move starts from the stopped position, not from the aborted target.
		assertEquals(stopped + 100, mc.getMotorPosition()[0]);
		mc.setConnectionState(ConnectionState.SHUTDOWN);
	}

	@Test
	public void commPortStates() {
		MachState state = new MachState();
		MotorController mc = new Toad4MotorController(state);
		// An empty port name gives NO_PORT_SPECIFIED, and a name that cannot be opened gives
		// DEVICE_NOT_FOUND. In both cases the requested CONNECTED is replaced by the reason.
		state.setString(MachParam.COM_PORT_NAME, "");
		mc.setConnectionState(ConnectionState.CONNECTED);
		assertEquals(ConnectionState.NO_PORT_SPECIFIED, mc.getConnectionState());
		state.setString(MachParam.COM_PORT_NAME, "/dev/no-such-toad-port");
		mc.setConnectionState(ConnectionState.CONNECTED);
		assertEquals(ConnectionState.DEVICE_NOT_FOUND, mc.getConnectionState());
	}
}

/*
 * A stand-in for the Toad board, for a machine that has none: it opens one end of a pseudo-terminal pair (socat makes
 * the pair, see standin-board.sh), reads the program's 64-byte messages and answers each through the program's board
 * simulator, brivatro.BrivaTroSimulator2. Its home switches behave as the default motor settings describe. Run it
 * with the program's jar on the class path:
 *   java -cp target/obladex.jar stubs/ToadStandIn.java /tmp/toad-board
 */

import java.io.FileInputStream;
import java.io.FileOutputStream;

import brivatro.BrivaTroSimulator2;
import obladex.gcode.MachState;

public class ToadStandIn {
	public static void main(String[] args) throws Exception {
		MachState state = new MachState();
		BrivaTroSimulator2 board = new BrivaTroSimulator2(state);
		for (int i = 0; i < 4; i++) {
			board.setPolarities(i, state.getParamInt(0x80000004, i) == 1, state.getParamInt(0x80000005, i) == 0);
		}
		board.tryToOpenDevice();
		try (FileInputStream in = new FileInputStream(args[0]); FileOutputStream out = new FileOutputStream(args[0])) {
			byte[] message = new byte[64];
			while (true) {
				for (int n = 0; n < 64;) {
					int read = in.read(message, n, 64 - n);
					if (read < 0) return;
					n += read;
				}
				out.write(board.sendMessage(message));
			}
		}
	}
}

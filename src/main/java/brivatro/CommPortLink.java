package brivatro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import com.obladex.plugin.ConnectionState;

/**
 * The link to a board on a serial port or pseudo-terminal, read and written as a file: 64-byte messages each way.
 */
public class CommPortLink implements BrivaTroMotorController.ToadPlusCommInterface {
	private static final long TIMEOUT_NS = 1000000000L;

	private final String m_PortName;
	private FileInputStream m_In;
	private FileOutputStream m_Out;

	public CommPortLink(String portName) {
		m_PortName = portName.trim();
	}

	@Override
	public ConnectionState tryToOpenDevice() {
		if (m_PortName.isEmpty()) return ConnectionState.NO_PORT_SPECIFIED;
		File port = new File(m_PortName);
		if (!port.exists()) return ConnectionState.DEVICE_NOT_FOUND;
		try {
			m_In = new FileInputStream(port);
			m_Out = new FileOutputStream(port);
		} catch (IOException e) {
			return ConnectionState.ACCESS_DENIED;
		}
		return ConnectionState.CONNECTED;
	}

	@Override
	public ConnectionState tryToCloseDevice() {
		try {
			if (m_In != null) m_In.close();
			if (m_Out != null) m_Out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ConnectionState.SHUTDOWN;
	}

	/**
	 * Drops stale input, sends the message and waits up to a second for the reply: null when nothing came, a shorter
	 * array when only part of it came.
	 */
	@Override
	public byte[] sendMessage(byte[] message) {
		try {
			byte[] reply = new byte[64];
			while (m_In.available() > 0) m_In.read(reply);
			m_Out.write(message);
			int n = 0;
			long end = System.nanoTime() + TIMEOUT_NS;
			while (n < 64) {
				boolean late = System.nanoTime() >= end;
				int available = m_In.available();
				if (available > 0) n += m_In.read(reply, n, Math.min(available, 64 - n));
				else if (late) break;
				else LockSupport.parkNanos(100000);
			}
			return n == 0 ? null : Arrays.copyOf(reply, n);
		} catch (IOException e) {
			return null;
		}
	}
}

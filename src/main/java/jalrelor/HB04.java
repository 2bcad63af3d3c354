/*
 * Connects to a USB HID jog pendant and turns its reports into machine actions. One background
 * thread polls for the device by vendor and product id, opens it and routes input reports to
 * onInputReport. That method raises press and release shortcut events and moves an axis's MPG
 * target by the wheel delta. A second thread keeps sending display values through setData as
 * output reports, and a third prints feature reports. The open flag and device handle are volatile
 * because these threads share them; mainx is a standalone variant that only logs.
 */
package jalrelor;

import com.obladex.gcode.MachParam;
import com.obladex.gcode.MachState;
import com.obladex.motorcontroller.MotorController;

import obladex.ShortcutManager;

import java.util.Hashtable;

import io.github.jna4usb.purejavahidapi.DeviceRemovalListener;
import io.github.jna4usb.purejavahidapi.HidDevice;
import io.github.jna4usb.purejavahidapi.HidDeviceInfo;
import io.github.jna4usb.purejavahidapi.InputReportListener;
import io.github.jna4usb.purejavahidapi.PureJavaHidApi;

public class HB04
{
	/**
	 * Shared by all instances and filled once by the static block: maps a button code to the name
	 * used in the "HB04:" shortcut event; codes without an entry change state but raise no event.
	 */
	private static Hashtable<Integer, String> m_ButtonMapping = new Hashtable<Integer, String>();
	/**
	 * Indexed by the unsigned button code read from a report, so 256 slots cover every byte value.
	 */
	private boolean[] m_ButtonPressed = new boolean[256];
	
	private MotorController m_MotorController;
	private ShortcutManager m_ShortcutManager;


	private static void init(String name, int code)
	{
		m_ButtonMapping.put(code, name);
	}
	
	static
	{
		init("RESET", 0x17);
		init("Stop", 0x16);
		init("Goto Origin", 0x01);
		init("Start/Pause", 0x02);
		init("Rewind", 0x03);
		init("Probe-Z", 0x04);
		init("Spindle", 0x0c);
		init("= 1/2", 0x06);
		init("= 0", 0x07);
		init("Safe-Z", 0x08);
		init("Set Origin", 0x09);
		init("Macro-1", 0x0a);
		init("Macro-2", 0x0b);
		init("Macro-3", 0x05);
		init("Step/++", 0x0d);
		init("MPG/model", 0x0e);
		init("Macro-6", 0x0f);
		init("Macro-7", 0x10);
	}

	private MachState m_MachState;

	// the code below tries to find and connect to the HB-04 and keeps out of the way if it can't or until the device is removed

	volatile boolean m_DeviceOpen = false;
	volatile HidDevice dev;

	static byte[] dataOut = new byte[] {};

	/**
	 * Fills data from index 0 to 36, so data needs at least 37 bytes; index 2 is left untouched.
	 * Each value takes four little-endian bytes: a 16-bit integer part, then the fraction in
	 * ten-thousandths with bit 15 as the sign. Example: -2.5 gives intPart 2 as 02 00, and
	 * fraction 5000 | 0x8000 = 0x9388 as 88 93. An integer part above 65535 keeps only its low 16
	 * bits.
	 */
	static void setData(byte[] data, double[] dros)
	{
		data[0] = (byte)0xFE;
		data[1] = (byte)0xFD;
		int rptr = 3; // start data field
		// six values, each as integer part and fraction in 1/10000 with the sign in bit 15
		for (int idx = 0; idx < 6; idx++)
		{
			double v = dros[idx];
			int sign = 0;
			if (v < 0)
			{
				sign = 1;
				v = -v;
			}
			int intPart = (int)v;
			int fraction = (int)(v*10000 % 10000);
			if (sign != 0)
				fraction |= 1<<15;
			data[rptr++] = (byte)(intPart);
			data[rptr++] = (byte)(intPart >> 8);
			data[rptr++] = (byte)(fraction);
			data[rptr++] = (byte)(fraction >> 8);
		}
		// After the 24 value bytes, four 16-bit words 1, 2, 3 and 4 follow, then the bytes 0 and
		// 3, so rptr ends at 37.
		for (int idx = 0; idx < 4; idx++)
		{
			int v = idx+1;
			data[rptr++] = (byte)(v);
			data[rptr++] = (byte)(v >> 8);
		}
		data[rptr++] = 0;
		data[rptr++] = 3;
	}
	

	static int cnt = 0;
	private int mpgTarget;


	/**
	 * Runs on the HID library's listener thread. dt is the time in seconds since the previous
	 * report; before the first report m_T0 is 0, so the first dt is the raw nanoTime in seconds.
	 */
	private void onInputReport(HidDevice dev, byte reportId, byte[] reportData, int reportLength)
	{
        long t1 = System.nanoTime();
        double dt = (t1-m_T0)/1000000000.0;

		// A report lists at most two held buttons, so the new state starts from the old one with
		// both reported codes set. Every old code not in the report is then cleared below.
		// Example: old {0x02}, report 0x04 and 0x00 gives a release of "Start/Pause" and a press
		// of "Probe-Z".
		boolean[] newButtonState = m_ButtonPressed.clone();
		
		int buttonCode1 = reportData[DATA_OFFSET_BUTTON_1] & 255;
		int buttonCode2 = reportData[DATA_OFFSET_BUTTON_2] & 255;
		newButtonState[buttonCode1] = true;
		newButtonState[buttonCode2] = true;
		
		// Starts at 1, so code 0, which an empty button slot reports, never produces an event.
		for (int buttonCode = 1; buttonCode < newButtonState.length; buttonCode++)
		{
			if (m_ButtonPressed[buttonCode] && (buttonCode != buttonCode1) && (buttonCode != buttonCode2))
				newButtonState[buttonCode] = false;
			if (m_ButtonPressed[buttonCode] != newButtonState[buttonCode])
			{
				m_ButtonPressed[buttonCode] = newButtonState[buttonCode];
				String buttonName = m_ButtonMapping.get(buttonCode);
				if (buttonName != null)
					m_ShortcutManager.dispatchShortcutEvent(m_ButtonPressed[buttonCode], "HB04:"+buttonName);
			}
		}
		
		byte wheelDelta = reportData[DATA_OFFSET_WHEEL_DELTA];
		int axisId = -1;
		// Only the X, Y, Z and A wheel modes select an axis; the spindle and feed modes leave
		// axisId at -1, so wheel turns in those modes move nothing.
		if (wheelDelta != 0)
		{
			byte wheelMode = reportData[DATA_OFFSET_WHEEL_MODE];
			switch (wheelMode)
			{
				case WHEEL_MODE_X: axisId = 0; break;
				case WHEEL_MODE_Y: axisId = 1; break;
				case WHEEL_MODE_Z: axisId = 2; break;
				case WHEEL_MODE_A: axisId = 3; break;
			}
		}

		if (axisId >= 0)
		{
			// move the MPG target by the wheel delta scaled with the axis parameter 0x20000004
			int [] motorPos = m_MotorController.getMotorPosition();
			int pos = motorPos[axisId];
			// Outside MPG mode the target is resynced to the motor position, so a new jog starts
			// from where the axis really is.
			if (!m_MotorController.isInMpgMode(axisId))
			{
				mpgTarget = pos;
			}
			double stepsPerTick = m_MachState.getParamDouble(MachParam.JOG_MIN_CRAWL_OFFSET, axisId);
			// maxStep works out to twice |dstep| for any dt above zero. Example: delta 3 and 0.5
			// steps per tick give dstep 1.5 and maxStep 3.0. If the target already lies more than
			// maxStep from the position, the step is replaced by maxStep with the sign of that
			// offset.
			double dstep = wheelDelta * stepsPerTick;
			double maxStep = Math.abs(dstep/dt)*dt*2.0;
			double targetOffset = mpgTarget - pos;
			if (Math.abs(targetOffset) > maxStep)
			{
				dstep = Math.signum(targetOffset)*maxStep;
			}
			// The compound assignment truncates the double sum back to the int target.
			mpgTarget += dstep;
			m_MotorController.setMpgTarget(axisId, mpgTarget, 0);
		}
		
		// Stored last so that the next report measures dt from this one.
		m_T0 = t1;
	}


	/**
	 * Byte positions inside the input report data.
	 */
	private static final int DATA_OFFSET_BUTTON_1 = 1;
	private static final int DATA_OFFSET_BUTTON_2 = 2;
	private static final int DATA_OFFSET_WHEEL_MODE = 3;
	private static final int DATA_OFFSET_WHEEL_DELTA = 4;


	/**
	 * Wheel selector values found at DATA_OFFSET_WHEEL_MODE.
	 */
	private static final int WHEEL_MODE_X = 0x11;
	private static final int WHEEL_MODE_Y = 0x12;
	private static final int WHEEL_MODE_Z = 0x13;
	private static final int WHEEL_MODE_A = 0x18;
	private static final int WHEEL_MODE_SPINDLE = 0x14;
	private static final int WHEEL_MODE_FEED = 0x15;

	// last feature report printed, to print only changed reports
	
	byte[] oldData = null;

	/**
	 * Busy-polls feature report 1 while a device is set and sleeps 100 ms while none is. It prints
	 * the report in hex the first time its bytes differ from oldData, then returns, which ends the
	 * thread.
	 */
	private void runOnBackgroundListenToFeatureReports()
	{
		while (true)
		{
			byte[] data = new byte[132];
			data[0] = 1;
			int numGot;
			if (dev != null && (numGot = dev.getFeatureReport(data, data.length)) >= 0)
			{
				int idx = 0;
				for (; idx < numGot; idx++)
					if ((oldData == null) || (data[idx] != oldData[idx]))
					{
						byte reportId = data[0];
						String msg = String.format("getFeatureReport: id %d len %d data ", reportId, numGot);
						for (idx = 0; idx < numGot; idx++)
						{
							msg += String.format("%02X ", data[idx]);
						}
						System.out.println(msg);
						oldData = new byte[data.length];
						System.arraycopy(data, 0, oldData, 0, data.length);
						return;
					}
			}
			else if (dev == null)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Every 100 ms this packs the six values into 42 bytes and sends them as six 8-byte output
	 * reports. Each report holds the byte 6 followed by one 7-byte slice. The values start at zero
	 * and grow by (index+1)/1000 on each pass, and nothing is sent while dev is null.
	 */
	private void runOnBackgroundUpdateDros()
	{
		double[] dros = new double[6];
		while (true)
		{
			byte[] data = new byte[7*6];
			setData(data, dros);
			for (int ofs = 0; ofs < data.length; ofs += 7)
			{
				byte[] data2 = new byte[1+7];
				System.arraycopy(data, ofs, data2, 1, 7);
				data2[0] = 6;
				if (dev != null) 
					dev.setOutputReport((byte)0, data2, 8);
			}
			for (int v = 0; v < dros.length; ++v) dros[v] += (v+1)*1e-3;
			try
			{
				Thread.sleep(100);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private long m_T0;
	private double m_Speed;
	
	/**
	 * Enumerates every second until a device with the matching vendor and product id appears, then
	 * opens it and attaches the listeners. m_DeviceOpen is set before opening so the loop stops
	 * enumerating. The removal listener clears it, and the loop then searches again. Any
	 * Throwable, including a failed open, ends this thread after printing its trace.
	 */
	private void runOnBackgroundTryingToKeepTheDeviceOpen()
	{
		try
		{
			while(true)
			{
				if (!m_DeviceOpen)
				{
					HidDeviceInfo devInfo = null;
					for (HidDeviceInfo devEnum: PureJavaHidApi.enumerateDevices())
					{
						if ((devEnum.getVendorId() == 0x10CE) && (devEnum.getProductId() == (short)0xEB70))
						{
							devInfo = devEnum;
							break;
						}
					}
					if (devInfo == null)
					{
						Thread.sleep(1000);
					}
					else
					{
						System.out.println("WHB04 found");
						
						m_DeviceOpen = true;

						dev = PureJavaHidApi.openDevice(devInfo);

						dev.setDeviceRemovalListener(new DeviceRemovalListener()
						{
							@Override
							public void onDeviceRemoval(HidDevice source)
							{
								System.out.println("device removed");
								m_DeviceOpen = false;
							}
						});

						dev.setInputReportListener((source, reportId, data, length) -> onInputReport(source, reportId, data, length));
					}
				}
				
				Thread.sleep(10);
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * The fields are assigned before the threads start, so each thread sees them; the threads run
	 * forever and are never stopped.
	 */
	public HB04(MachState machState, MotorController mctl, ShortcutManager sm)
	{
		m_MachState = machState;
		m_MotorController = mctl;
		
		m_ShortcutManager = sm;

		new Thread(() -> { runOnBackgroundTryingToKeepTheDeviceOpen(); }).start();

		new Thread(() -> { runOnBackgroundListenToFeatureReports(); }).start();
		
		// this thread sits in a sleep loop and just updates the DROs
		new Thread(() -> { runOnBackgroundUpdateDros(); }).start();
	}

	/**
	 * Standalone diagnostic that follows the same detect-and-open loop but only logs. The
	 * one-element array is a mutable flag the anonymous listeners and threads can share. When the
	 * device is removed, the feature-report and display threads leave their loops, and the outer
	 * loop opens the device again.
	 */
	public static void mainx(String[] args)
	{
		boolean[] deviceOpen = new boolean[] { false };
		try
		{
			while(true)
			{
				if (!deviceOpen[0])
				{
					HidDeviceInfo devInfo = null;
					System.out.println("scanning");
					for (HidDeviceInfo devEnum: PureJavaHidApi.enumerateDevices())
					{
						if ((devEnum.getVendorId() == 0x10CE) && (devEnum.getProductId() == (short)0xEB70))
						{
							devInfo = devEnum;
							break;
						}
					}
					if (devInfo == null)
					{
						System.out.println("device not found");
						Thread.sleep(1000);
					}
					else
					{
						System.out.println("device found");
						
						deviceOpen[0] = true;

						HidDevice dev = PureJavaHidApi.openDevice(devInfo);

						dev.setDeviceRemovalListener(new DeviceRemovalListener()
						{
							@Override
							public void onDeviceRemoval(HidDevice source)
							{
								System.out.println("device removed");
								deviceOpen[0] = false;
							}
						});

						// Prints a report as unsigned decimals only when some byte differs from
						// the last printed report.
						dev.setInputReportListener(new InputReportListener()
						{
							byte[] oldData = null;

							@Override
							public void onInputReport(HidDevice source, byte reportId, byte[] data, int reportLength)
							{
								{
									int idx = 0;
									for (; idx < reportLength; idx++)
										if ((oldData == null) || (data[idx] != oldData[idx]))
										{
											System.out.printf("onInputReport: id %d len %d data ", reportId, reportLength);
											for (idx = 0; idx < reportLength; idx++)
											{
												System.out.printf("%3d ", 255 & data[idx]);
											}
											System.out.println();
											oldData = new byte[data.length];
											System.arraycopy(data, 0, oldData, 0, data.length);
											break;
										}
								}
							}
						});
						
						new Thread(new Runnable()
						{
							byte[] oldData = null;
							@Override
							public void run()
							{
								while (deviceOpen[0])
								{
									byte[] data = new byte[130+2];
									data[0] = 1;
									int numGot;
									if ((numGot = dev.getFeatureReport(data, data.length)) >= 0)
									{
										int idx = 0;
										for (; idx < numGot; idx++)
											if ((oldData == null) || (data[idx] != oldData[idx]))
										{
											byte reportId = data[0];
											System.out.printf("getFeatureReport: id %d len %d data ", reportId, numGot);
											for (idx = 0; idx < numGot; idx++)
											{
												System.out.printf("%02X ", data[idx]);
											}
											System.out.println();
											oldData = new byte[data.length];
											System.arraycopy(data, 0, oldData, 0, data.length);
											return;
										}
									}
								}
							}
						}).start();

						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								// Unlike the instance thread, this one starts at 1 to 6, adds
								// 0.001 to every value and waits one second between passes.
								double[] dros = new double[] { 1, 2, 3, 4, 5, 6 };
								while (deviceOpen[0])
								{
									byte[] data = new byte[7*6];
									setData(data, dros);
									for (int ofs = 0; ofs < data.length; ofs += 7)
									{
										byte[] data2 = new byte[1+7];
										System.arraycopy(data, ofs, data2, 1, 7);
										data2[0] = 6;
										dev.setOutputReport((byte)0, data2, 8);
									}
									for (int v = 0; v < dros.length; ++v) dros[v] += 1e-3;
									try
									{
										Thread.sleep(1000);
									}
									catch (Exception ex)
									{
										ex.printStackTrace();
									}
								}
							}
						}).start();
					}
				}
				
				Thread.sleep(10);
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
}

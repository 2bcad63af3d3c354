package obladex.gcode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;

import motorcontrol.MachiningState;

/**
 * The machine's parameters, one variable per parameter number, with the work offsets and the
 * settings file. Lengths are held in mm; the unit 15141 (1.0 mm, 25.4 inch) scales what is shown.
 * A variable keeps the kind of its default (Integer, Double, Boolean or String) whatever is written.
 */
public class MachState implements com.obladex.gcode.MachState
{
	/** Position of each axis (X Y Z A B C) in machine coordinates, kept current by MachController. */
	public double[] m_AxisPosition = new double[6];
	/** The same position in local (work) coordinates: axisToLocal(m_AxisPosition). */
	public double[] m_LocalPosition = new double[6];

	private final TreeMap<Integer, SimpleVariable> m_Vars = new TreeMap<Integer, SimpleVariable>();
	private final Map<Integer, Object> m_Defaults = new ConcurrentHashMap<Integer, Object>();
	private final Map<Integer, NumericVariable> m_Scaled = new HashMap<Integer, NumericVariable>();
	private final SimpleVariable m_LengthUnit = new SimpleVariable("mm");
	private volatile MachiningState m_MachiningState = MachiningState.STOPPED;
	private Runnable m_RecompileCallback;

	public MachState()
	{
		def(MachParam.PARAM_5220_WORK_OFFSET_NO, 1);
		def(MachParam.ACTIVE_PLANE, MachParam.G17_XYPlane);
		def(MachParam.SPINDLE_DIRECTION, MachParam.M3_SpindleClockwise);
		def(MachParam.FEED_OVERRIDE, 1.0);
		def(MachParam.LENGTH_COMPENSATION, 0);
		def(MachParam.UNIT_SIZE, 1.0);
		def(MachParam.CURRENT_TOOL, 0);
		def(MachParam.MAX_ACCELERATION, 500.0);
		def(MachParam.MAX_VELOCITY, 50.0);
		def(MachParam.SPINDLE_SPEED_STEP, 1000.0);
		def(MachParam.JOG_KEYS_MODE, MachParam.JogKeysModeXYZ);
		def(MachParam.JOG_MODE, MachParam.JogModeFast);
		for (int p : new int[] { MachParam.COOLANT_ON, MachParam.SPINDLE_ON, MachParam.FEED_OVERRIDE_ON, MachParam.SPINDLE_OVERRIDE_ON,
				MachParam.FEED_IN_UNITS_PER_MINUTE, MachParam.X_PAIRED_WITH_A, MachParam.PAUSE_AT_M1, MachParam.AUTO_SPINDLE_OFF,
				MachParam.AUTO_COOLANT_OFF, MachParam.TOAD4_COMM_LOG_ENABLE })
			def(p, false);
		def(MachParam.SCREEN_UPDATE_RATE, 20);
		def(MachParam.DISPLAY_FORMAT, "0.000");
		def(MachParam.FILEDIALOG_START_DIRECTORY, System.getProperty("user.home"));
		def(MachParam.MOTOR_TEST_ACCELERATION, 100.0);
		def(MachParam.MOTOR_TEST_TOP_VELOCITY, 10.0);
		def(MachParam.NUMBER_OF_SHORTCUTS, 0);
		def(MachParam.MOTOR_TEST_DIRECTION, 1);
		def(MachParam.MOTOR_TEST_JERK, 1000.0);
		def(MachParam.EXPORT_FORMAT, ".csv");
		def(MachParam.CSV_NUMBER_FORMAT, "0.000");
		def(MachParam.CSV_LIST_ITEM_SEPARATOR, ",");
		def(MachParam.MOTOR_CONTROLLER, 0);
		for (int axis = 0; axis < 6; axis++)
		{
			Object[] motor = { 0, 0.0, 800.0, axis < 4, 1, 1, -1000.0, 1000.0, false, false, axis < 4 ? axis : -1, -1, 2.0, 20.0, 200.0, 1.0 };
			for (int field = 0; field < motor.length; field++)
				def(number(MachParam.MASK_MOTOR | field, axis), motor[field]);
			Object[] jog = { 2.0, 20.0, 200.0, 0.1, 0.01 };
			for (int field = 0; field < jog.length; field++)
				def(number(MachParam.MASK_JOG | field, axis), jog[field]);
		}
		getVariable(MachParam.UNIT_SIZE).addObserver(v -> m_LengthUnit.setValue(getParamDouble(MachParam.UNIT_SIZE) == 1.0 ? "mm" : "inch"));
	}

	/** A copy of other's values (used for Main.m_ActualMachState). */
	public MachState(MachState other)
	{
		this();
		copyFrom(other);
	}

	public void copyFrom(MachState other)
	{
		for (Map.Entry<Integer, SimpleVariable> e : other.vars().entrySet())
			getVariable(e.getKey()).setValue(e.getValue().getValue());
	}

	/** A copy of the variables by parameter number, to go through while others may add some. */
	private synchronized Map<Integer, SimpleVariable> vars()
	{
		return new TreeMap<Integer, SimpleVariable>(m_Vars);
	}

	/**
	 * The parameter number of a grouped id (mask | field) with an index (axis, tool - 1, shortcut):
	 * base + index * stride + field. A plain number is param + index.
	 */
	static int number(int id, int index)
	{
		int field = id & ~MachParam.MASK_ALL, base, stride, count;
		switch (id & MachParam.MASK_ALL)
		{
		case 0:
			return id + index;
		case MachParam.MASK_MOTOR:
			base = MachParam.MOTOR_CONFIG_BASE; stride = MachParam.MOTOR_CONFIG_STRIDE; count = 6;
			break;
		case MachParam.MASK_TOOL:
			base = MachParam.TOOL_CONFIG_BASE; stride = MachParam.TOOL_CONFIG_STRIDE; count = 255;
			break;
		case MachParam.MASK_JOG:
			base = MachParam.JOG_CONFIG_BASE; stride = MachParam.JOG_CONFIG_STRIDE; count = 6;
			break;
		case MachParam.MASK_SHORTCUT:
			base = MachParam.SHORTCUTS_BASE; stride = MachParam.SHORTCUTS_STRIDE; count = MachParam.MAX_NUMBER_OF_SHORTCUTS;
			break;
		default:
			throw new IllegalArgumentException("Unknown parameter 0x" + Integer.toHexString(id));
		}
		if (index < 0 || index >= count || field >= stride)
			throw new IllegalArgumentException("Index " + index + " is out of range for parameter 0x" + Integer.toHexString(id));
		return base + index * stride + field;
	}

	private static boolean isString(int param)
	{
		return (param >= MachParam.DISPLAY_FORMAT && param <= MachParam.COM_PORT_NAME)
				|| (param >= MachParam.MACRO_FILE_NAME_BASE_OBSOLETE && param < MachParam.MACRO_FILE_NAME_BASE_OBSOLETE + MachParam.NUMBER_OF_MACRO_FILE_NAMES_OBSOLETE)
				|| (param >= MachParam.EXPORT_FORMAT && param <= MachParam.CSV_LIST_ITEM_SEPARATOR)
				|| (param >= MachParam.SHORTCUTS_BASE && param < MachParam.SHORTCUTS_BASE + MachParam.MAX_NUMBER_OF_SHORTCUTS * MachParam.SHORTCUTS_STRIDE)
				|| (param >= MachParam.MACRO_FILE_NAME_BASE && param < MachParam.MACRO_FILE_NAME_BASE + MachParam.NUMBER_OF_MACRO_FILE_NAMES);
	}

	private synchronized SimpleVariable def(int param, Object value)
	{
		SimpleVariable var = (value instanceof Number) ? new NumParam(param, (Number) value) : new Param(param, value);
		m_Vars.put(param, var);
		m_Defaults.put(param, value);
		return var;
	}

	/** The variable of a parameter number; one not met before is made holding 0.0 (or "" for a text). */
	public synchronized SimpleVariable getVariable(int param)
	{
		SimpleVariable var = m_Vars.get(param);
		return var != null ? var : def(param, isString(param) ? "" : (Object) 0.0);
	}

	public SimpleVariable getVariable(int id, int index)
	{
		return getVariable(number(id, index));
	}

	public NumericVariable getNumericVariable(int param)
	{
		return (NumericVariable) getVariable(param);
	}

	public NumericVariable getNumericVariable(int id, int index)
	{
		return (NumericVariable) getVariable(id, index);
	}

	/** The parameter shown divided by the unit 15141 and written back multiplied by it. */
	public synchronized NumericVariable getScaledVariable(int param)
	{
		return m_Scaled.computeIfAbsent(param, p -> UWKit.divide(getVariable(p), getVariable(MachParam.UNIT_SIZE)));
	}

	public NumericVariable getScaledVariable(int id, int index)
	{
		return getScaledVariable(number(id, index));
	}

	private static double toDouble(Object value)
	{
		return (value instanceof Number) ? ((Number) value).doubleValue() : Boolean.TRUE.equals(value) ? 1 : 0;
	}

	/** value as the kind of kind: Numbers and Booleans turn into each other, anything into a String. */
	private static Object convert(Object kind, Object value)
	{
		if (value instanceof Number || value instanceof Boolean)
		{
			if (kind instanceof Integer)
				return (int) Math.rint(toDouble(value));
			if (kind instanceof Double)
				return toDouble(value);
			if (kind instanceof Boolean)
				return toDouble(value) != 0;
		}
		return (kind instanceof String && value != null) ? value.toString() : value;
	}

	public double getParamDouble(int param)
	{
		return toDouble(getVariable(param).getValue());
	}

	public double getParamDouble(int id, int index)
	{
		return getParamDouble(number(id, index));
	}

	public int getParamInt(int param)
	{
		return (int) getParamDouble(param);
	}

	public int getParamInt(int id, int index)
	{
		return getParamInt(number(id, index));
	}

	public boolean getParamBoolean(int param)
	{
		Object value = getVariable(param).getValue();
		return (value instanceof Boolean) ? (Boolean) value : toDouble(value) != 0;
	}

	public boolean getParamBoolean(int id, int index)
	{
		return getParamBoolean(number(id, index));
	}

	public String getParamString(int param)
	{
		Object value = getVariable(param).getValue();
		return value == null ? "" : value.toString();
	}

	public String getParamString(int id, int index)
	{
		return getParamString(number(id, index));
	}

	/** Throws InvalidValueException when the parameter's validator refuses the value. */
	public void setParam(int param, Object value)
	{
		getVariable(param).setValue(value);
	}

	public void setParam(int id, int index, Object value)
	{
		setParam(number(id, index), value);
	}

	public void setString(int param, String value)
	{
		setParam(param, value);
	}

	public SimpleVariable getDroFormatVariable()
	{
		return getVariable(MachParam.DISPLAY_FORMAT);
	}

	/** "mm" or "inch", following the unit 15141. */
	public Variable getLengthUnit()
	{
		return m_LengthUnit;
	}

	/** A length or speed in mm shown in the user's unit with the DRO pattern, such as "2.000 inch". */
	public String formatToUserUnits(double value)
	{
		return new DecimalFormat(getParamString(MachParam.DISPLAY_FORMAT)).format(value / getParamDouble(MachParam.UNIT_SIZE)) + " " + m_LengthUnit.getValue();
	}

	public boolean isAxisEnabled(int axis)
	{
		return getParamBoolean(MachParam.MOTOR_MACH_ENABLED_OFFSET, axis);
	}

	public MachiningState getMachiningState()
	{
		return m_MachiningState;
	}

	public void setMachiningState(MachiningState state)
	{
		m_MachiningState = state;
	}

	/** The first parameter of work offset n (1 is G54 at 5221). */
	public static int workOffsetBase(int n)
	{
		return MachParam.PARAM_5221_WORK_OFFSET_1 + (n - 1) * MachParam.WORK_OFFSET_STRIDE;
	}

	/** The first parameter of the active work offset 5220. */
	public int getWorkOffsetBaseIndex()
	{
		return workOffsetBase(getParamInt(MachParam.PARAM_5220_WORK_OFFSET_NO));
	}

	/** Machine to local coordinates: minus the active work offset (the G43 tool length is the compiler's). */
	public double[] axisToLocal(double[] axisPosition)
	{
		return shift(axisPosition, -1);
	}

	public double[] localToAxis(double[] localPosition)
	{
		return shift(localPosition, 1);
	}

	private double[] shift(double[] position, int sign)
	{
		int base = getWorkOffsetBaseIndex();
		double[] result = new double[position.length];
		for (int i = 0; i < position.length; i++)
			result[i] = position[i] + sign * getParamDouble(base + i);
		return result;
	}

	/** Sets m_AxisPosition and fills m_LocalPosition from it. */
	public void setAxisPosition(double[] axisPosition)
	{
		System.arraycopy(axisPosition, 0, m_AxisPosition, 0, Math.min(axisPosition.length, 6));
		System.arraycopy(axisToLocal(m_AxisPosition), 0, m_LocalPosition, 0, 6);
	}

	/** Sets the active work offset of axis so that the axis position then reads value locally. */
	public void setWorkOffsetFromLocal(int axis, double value)
	{
		setParam(getWorkOffsetBaseIndex() + axis, m_AxisPosition[axis] - value);
		setAxisPosition(m_AxisPosition);
	}

	/** Called when a parameter the compiled program's positions rest on changes. */
	public void setRecompileCallback(Runnable callback)
	{
		m_RecompileCallback = callback;
	}

	private void changed(int param, Object oldValue, Object newValue)
	{
		Runnable callback = m_RecompileCallback;
		boolean positional = (param >= MachParam.PARAM_5220_WORK_OFFSET_NO && param <= 5400) || param == MachParam.RADIUS_COMPENSATION || param == MachParam.LENGTH_COMPENSATION || param == MachParam.UNIT_SIZE
				|| (param >= MachParam.TOOL_CONFIG_BASE && param < MachParam.TOOL_CONFIG_BASE + 255 * MachParam.TOOL_CONFIG_STRIDE);
		if (callback != null && positional && !Objects.equals(oldValue, newValue))
			callback.run();
	}

	/** Writes a "number=value" line for each parameter that differs from its default. */
	public void save(String fileName) throws IOException
	{
		try (BufferedWriter out = Files.newBufferedWriter(Paths.get(fileName), StandardCharsets.UTF_8))
		{
			for (Map.Entry<Integer, SimpleVariable> e : vars().entrySet())
			{
				Object value = e.getValue().getValue();
				if (!Objects.equals(value, m_Defaults.get(e.getKey())) && value != null)
				{
					out.write(e.getKey() + "=" + value.toString().replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"));
					out.newLine();
				}
			}
		}
	}

	/** Reads what save wrote; a line that is garbled or holds a refused value is skipped. */
	public void load(String fileName) throws IOException
	{
		try (BufferedReader in = Files.newBufferedReader(Paths.get(fileName), StandardCharsets.UTF_8))
		{
			for (String line; (line = in.readLine()) != null;)
			{
				try
				{
					int eq = line.indexOf('=');
					int param = Integer.parseInt(line.substring(0, eq).trim());
					String text = line.substring(eq + 1);
					SimpleVariable var = getVariable(param);
					Object kind = m_Defaults.get(param);
					if (kind instanceof String)
					{
						StringBuilder s = new StringBuilder();
						for (int i = 0; i < text.length(); i++)
						{
							char c = text.charAt(i);
							if (c == '\\' && ++i < text.length())
								c = text.charAt(i) == 'n' ? '\n' : text.charAt(i) == 'r' ? '\r' : text.charAt(i);
							s.append(c);
						}
						var.setValue(s.toString());
					}
					else if (kind instanceof Boolean)
					{
						if (!text.matches("true|false"))
							throw new IllegalArgumentException(line);
						var.setValue(Boolean.valueOf(text));
					}
					else
					{
						var.setValue(Double.valueOf(text.trim()));
					}
				}
				catch (RuntimeException e)
				{
					// garbled line or refused value: skipped
				}
			}
		}
	}

	/** A number parameter; a written Number or Boolean is turned into the kind of its default. */
	private class NumParam extends NumericVariable
	{
		private final int m_Param;

		NumParam(int param, Number value)
		{
			super(value);
			m_Param = param;
		}

		@Override
		public void setValue(Object value)
		{
			Object old = getValue();
			super.setValue(convert(old, value));
			changed(m_Param, old, getValue());
		}
	}

	/** A Boolean or String parameter; a written value is turned into the kind of its default. */
	private class Param extends SimpleVariable
	{
		private final int m_Param;

		Param(int param, Object value)
		{
			super(value);
			m_Param = param;
		}

		@Override
		public void setValue(Object value)
		{
			Object old = getValue();
			super.setValue(convert(old, value));
			changed(m_Param, old, getValue());
		}
	}
}

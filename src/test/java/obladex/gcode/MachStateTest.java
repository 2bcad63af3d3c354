/*
 * Checks MachState's parameter store. The tests cover grouped ids for per-index settings, setParam
 * keeping each value's kind while calling the recompile callback, and the mapping between axis and
 * local positions through work offsets. They also cover values scaled to the user's length unit,
 * validators that refuse bad values, and a save/load round trip through a text file. Each test
 * builds its own MachState.
 */
package obladex.gcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

import com.obladex.uwk.InvalidValueException;
import com.obladex.uwk.NumericVariable;

public class MachStateTest
{
	@Test
	public void groupedIdsSitAtBasePlusIndexTimesStridePlusField()
	{
		MachState state = new MachState();
		// For example, motor index 1 of the step-ratio field is 17000 + 1*32 + 2. Tool 2's length
		// is 14000 + 2*2 + 1 = 14005, and jog crawl for index 5 is 15400 + 5*15 + 3 = 15478.
		assertSame(state.getVariable(17000 + 32 + 2), state.getVariable(MachParam.MOTOR_STEP_RATIO_OFFSET, 1));
		assertSame(state.getVariable(14000 + 2 * 2 + 1), state.getVariable(MachParam.TOOL_CONFIG_LENGTH_OFFSET, 2));
		assertSame(state.getVariable(15400 + 15 * 5 + 3), state.getVariable(MachParam.JOG_CRAWL_OFFSET, 5));
		// A string parameter that was never set reads as "".
		assertEquals("", state.getParamString(MachParam.SHORTCUTS_ACTION_NAME_OFFSET, 3));
		// Indices -1 and 255 for tools and 6 for motors lie outside the accepted ranges and must
		// throw.
		for (int[] bad : new int[][] { { MachParam.TOOL_CONFIG_LENGTH_OFFSET, -1 }, { MachParam.TOOL_CONFIG_LENGTH_OFFSET, 255 }, { MachParam.MOTOR_STEP_RATIO_OFFSET, 6 } })
		{
			try
			{
				state.getVariable(bad[0], bad[1]);
				fail("index " + bad[1] + " accepted");
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	@Test
	public void setParamKeepsTheKindAndTellsRecompileOncePerPositionChange()
	{
		MachState state = new MachState();
		int[] calls = { 0 };
		state.setRecompileCallback(() -> calls[0]++);
		// A double written to an integer parameter is stored as Integer 3, and 1.0 to a boolean
		// parameter as TRUE.
		state.setParam(MachParam.CURRENT_TOOL, 3.0);
		assertEquals(Integer.valueOf(3), state.getVariable(MachParam.CURRENT_TOOL).getValue());
		state.setParam(MachParam.SPINDLE_ON, 1.0);
		assertEquals(Boolean.TRUE, state.getVariable(MachParam.SPINDLE_ON).getValue());
		assertEquals(1, state.getParamInt(MachParam.SPINDLE_ON));
		// Changing the tool or spindle does not ask for a recompile.
		assertEquals(0, calls[0]);
		state.setParam(MachParam.LENGTH_COMPENSATION, 3);
		state.setParam(MachParam.LENGTH_COMPENSATION, 3.0);
		state.setParam(MachParam.TOOL_CONFIG_LENGTH_OFFSET, 2, 4.0);
		state.setParam(5230, 1);
		// Setting length compensation to 3 calls once; writing 3.0 again is no change. The tool
		// length and 5230 writes add one call each, for 3 in all.
		assertEquals(3, calls[0]);
	}

	@Test
	public void workOffsetAloneMakesTheLocalPosition()
	{
		MachState state = new MachState();
		state.setParam(MachParam.TOOL_CONFIG_LENGTH_OFFSET, 1, 5.0); // tool 2 is 5 long, its length compensation on: the compiler's alone
		state.setParam(MachParam.LENGTH_COMPENSATION, 2);
		state.setParam(5221, 10.0);
		state.setAxisPosition(new double[] { 30, 20, 30, 0 });
		// Local X is 30 minus the offset 10 = 20. Z stays 30, since the tool length is not
		// subtracted here.
		assertEquals(20, state.m_LocalPosition[0], 1e-9);
		assertEquals(30, state.m_LocalPosition[2], 1e-9);

		state.setWorkOffsetFromLocal(2, 1.0);
		// To make local Z read 1 at axis Z 30, the offset becomes 30-1 = 29.
		assertEquals(29, state.getParamDouble(5223), 1e-9);
		assertEquals(1, state.m_LocalPosition[2], 1e-9);

		state.setParam(5220, 2);
		// Selector value 2 moves the offset base to 5241.
		assertEquals(5241, state.getWorkOffsetBaseIndex());
		state.setWorkOffsetFromLocal(0, -3);
		// Local X -3 at axis X 30 needs an offset of 33.
		assertEquals(33, state.getParamDouble(5241), 1e-9);
		double[] local = state.axisToLocal(new double[] { 40, 0, 10 });
		// Axis X 40 gives 40-33 = 7. Z keeps 10 because this set's Z offset is 0, and localToAxis
		// reverses the mapping.
		assertEquals(7, local[0], 1e-9);
		assertEquals(10, local[2], 1e-9);
		assertEquals(10, state.localToAxis(local)[2], 1e-9);
	}

	@Test
	public void scaledFieldsShowAndWriteInTheUserUnit()
	{
		MachState state = new MachState();
		NumericVariable velocity = state.getScaledVariable(MachParam.MAX_VELOCITY);
		state.setParam(MachParam.UNIT_SIZE, 25.4);
		assertEquals("inch", state.getLengthUnit().getValue());
		// The stored 50 shows as 50/25.4 in inches, and writing 2 stores 2*25.4 = 50.8.
		assertEquals(50 / 25.4, velocity.doubleValue(), 1e-9);
		velocity.setValue(2L);
		assertEquals(50.8, state.getParamDouble(MachParam.MAX_VELOCITY), 1e-9);
		assertEquals("2.000 inch", state.formatToUserUnits(50.8));
	}

	@Test
	public void validatorsRefuseValuesThatWouldBreakAJob()
	{
		MachState state = new MachState();
		ParameterValidators.initValidators(state);
		// Refused values: zero max velocity, a negative step ratio for motor 3, a malformed
		// display format, the separator "x", tool 256 and offset selector 10.
		Object[][] bad = { { MachParam.MAX_VELOCITY, 0.0 }, { 17000 + 3 * 32 + 2, -800.0 }, { MachParam.DISPLAY_FORMAT, "0.0.0" },
				{ MachParam.CSV_LIST_ITEM_SEPARATOR, "x" }, { MachParam.CURRENT_TOOL, 256 }, { 5220, 10 } };
		for (Object[] b : bad)
		{
			Object before = state.getVariable((Integer) b[0]).getValue();
			try
			{
				state.setParam((Integer) b[0], b[1]);
				fail(b[0] + " took " + b[1]);
			}
			catch (InvalidValueException expected)
			{
			}
			// A refused write leaves the old value in place.
			assertEquals(before, state.getVariable((Integer) b[0]).getValue());
		}
		try
		{
			state.getScaledVariable(MachParam.JOG_HI_VELOCITY_OFFSET, 0).setValue(-1.0);
			fail("scaled jog velocity took -1");
		}
		catch (InvalidValueException expected)
		{
		}
		// A valid separator is still accepted after the refusals.
		state.setParam(MachParam.CSV_LIST_ITEM_SEPARATOR, ";");
	}

	@Test
	public void saveThenLoadGivesBackValuesOfEachKindAndSkipsGarbledLines() throws Exception
	{
		MachState state = new MachState();
		state.setParam(MachParam.DISPLAY_FORMAT, "0.00");
		// A value with a backslash and a line break must survive the file round trip.
		state.setString(MachParam.MACRO_FILE_NAME_BASE_OBSOLETE, "C:\\gcode\nx.ngc");
		state.setParam(MachParam.CURRENT_TOOL, 7);
		state.setParam(MachParam.COOLANT_ON, true);
		state.setParam(MachParam.MOTOR_MACH_ENABLED_OFFSET, 0, false);
		state.setParam(MachParam.TOOL_CONFIG_LENGTH_OFFSET, 6, 12.5);
		state.setParam(5230, -1.25);
		File file = File.createTempFile("machstate", ".txt");
		file.deleteOnExit();
		state.save(file.getPath());
		// Appends a line without '=' and two lines whose values do not parse; load must skip them
		// and keep the rest.
		Files.write(file.toPath(), "garbage\n15149=abc\n15124=maybe\n".getBytes(), StandardOpenOption.APPEND);

		MachState loaded = new MachState();
		loaded.load(file.getPath());
		assertEquals("0.00", loaded.getParamString(MachParam.DISPLAY_FORMAT));
		assertEquals("C:\\gcode\nx.ngc", loaded.getParamString(MachParam.MACRO_FILE_NAME_BASE_OBSOLETE));
		assertEquals(Integer.valueOf(7), loaded.getVariable(MachParam.CURRENT_TOOL).getValue());
		assertEquals(Boolean.TRUE, loaded.getVariable(MachParam.COOLANT_ON).getValue());
		// Disabling motor 0 shows up as axis 0 disabled, while axis 1 keeps its default.
		assertTrue(!loaded.isAxisEnabled(0) && loaded.isAxisEnabled(1));
		assertEquals(12.5, loaded.getParamDouble(MachParam.TOOL_CONFIG_LENGTH_OFFSET, 6), 0);
		assertEquals(-1.25, loaded.getParamDouble(5230), 0);
		// A parameter the test never touched comes back at its value of 50.
		assertEquals(50.0, loaded.getParamDouble(MachParam.MAX_VELOCITY), 0);
	}
}

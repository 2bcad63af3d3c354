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
		assertSame(state.getVariable(17000 + 32 + 2), state.getVariable(0x80000002, 1));
		assertSame(state.getVariable(14000 + 2 * 2 + 1), state.getVariable(0x40000001, 2));
		assertSame(state.getVariable(15400 + 15 * 5 + 3), state.getVariable(0x20000003, 5));
		assertEquals("", state.getParamString(0x10000001, 3));
		for (int[] bad : new int[][] { { 0x40000001, -1 }, { 0x40000001, 255 }, { 0x80000002, 6 } })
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
		state.setParam(15147, 3.0);
		assertEquals(Integer.valueOf(3), state.getVariable(15147).getValue());
		state.setParam(15126, 1.0);
		assertEquals(Boolean.TRUE, state.getVariable(15126).getValue());
		assertEquals(1, state.getParamInt(15126));
		assertEquals(0, calls[0]);
		state.setParam(15137, 3);
		state.setParam(15137, 3.0);
		state.setParam(0x40000001, 2, 4.0);
		state.setParam(5230, 1);
		assertEquals(3, calls[0]);
	}

	@Test
	public void workOffsetAloneMakesTheLocalPosition()
	{
		MachState state = new MachState();
		state.setParam(0x40000001, 1, 5.0); // tool 2 is 5 long, its length compensation on: the compiler's alone
		state.setParam(15137, 2);
		state.setParam(5221, 10.0);
		state.setAxisPosition(new double[] { 30, 20, 30, 0 });
		assertEquals(20, state.m_LocalPosition[0], 1e-9);
		assertEquals(30, state.m_LocalPosition[2], 1e-9);

		state.setWorkOffsetFromLocal(2, 1.0);
		assertEquals(29, state.getParamDouble(5223), 1e-9);
		assertEquals(1, state.m_LocalPosition[2], 1e-9);

		state.setParam(5220, 2);
		assertEquals(5241, state.getWorkOffsetBaseIndex());
		state.setWorkOffsetFromLocal(0, -3);
		assertEquals(33, state.getParamDouble(5241), 1e-9);
		double[] local = state.axisToLocal(new double[] { 40, 0, 10 });
		assertEquals(7, local[0], 1e-9);
		assertEquals(10, local[2], 1e-9);
		assertEquals(10, state.localToAxis(local)[2], 1e-9);
	}

	@Test
	public void scaledFieldsShowAndWriteInTheUserUnit()
	{
		MachState state = new MachState();
		NumericVariable velocity = state.getScaledVariable(15149);
		state.setParam(15141, 25.4);
		assertEquals("inch", state.getLengthUnit().getValue());
		assertEquals(50 / 25.4, velocity.doubleValue(), 1e-9);
		velocity.setValue(2L);
		assertEquals(50.8, state.getParamDouble(15149), 1e-9);
		assertEquals("2.000 inch", state.formatToUserUnits(50.8));
	}

	@Test
	public void validatorsRefuseValuesThatWouldBreakAJob()
	{
		MachState state = new MachState();
		ParameterValidators.initValidators(state);
		Object[][] bad = { { 15149, 0.0 }, { 17000 + 3 * 32 + 2, -800.0 }, { 15300, "0.0.0" },
				{ 15352, "x" }, { 15147, 256 }, { 5220, 10 } };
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
			assertEquals(before, state.getVariable((Integer) b[0]).getValue());
		}
		try
		{
			state.getScaledVariable(0x20000001, 0).setValue(-1.0);
			fail("scaled jog velocity took -1");
		}
		catch (InvalidValueException expected)
		{
		}
		state.setParam(15352, ";");
	}

	@Test
	public void saveThenLoadGivesBackValuesOfEachKindAndSkipsGarbledLines() throws Exception
	{
		MachState state = new MachState();
		state.setParam(15300, "0.00");
		state.setString(15310, "C:\\gcode\nx.ngc");
		state.setParam(15147, 7);
		state.setParam(15124, true);
		state.setParam(0x80000003, 0, false);
		state.setParam(0x40000001, 6, 12.5);
		state.setParam(5230, -1.25);
		File file = File.createTempFile("machstate", ".txt");
		file.deleteOnExit();
		state.save(file.getPath());
		Files.write(file.toPath(), "garbage\n15149=abc\n15124=maybe\n".getBytes(), StandardOpenOption.APPEND);

		MachState loaded = new MachState();
		loaded.load(file.getPath());
		assertEquals("0.00", loaded.getParamString(15300));
		assertEquals("C:\\gcode\nx.ngc", loaded.getParamString(15310));
		assertEquals(Integer.valueOf(7), loaded.getVariable(15147).getValue());
		assertEquals(Boolean.TRUE, loaded.getVariable(15124).getValue());
		assertTrue(!loaded.isAxisEnabled(0) && loaded.isAxisEnabled(1));
		assertEquals(12.5, loaded.getParamDouble(0x40000001, 6), 0);
		assertEquals(-1.25, loaded.getParamDouble(5230), 0);
		assertEquals(50.0, loaded.getParamDouble(15149), 0);
	}
}

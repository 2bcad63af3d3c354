/*
 * Checks that the static tool lookups read tool n from slot n - 1 of the state given to the
 * controller, and that they throw IllegalArgumentException for tool numbers outside 1 to 255.
 */
package com.obladex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obladex.gcode.MachParam;

import obladex.Main;
import obladex.gcode.MachState;

import org.junit.Test;

public class OblaDexTest {
	@Test
	public void toolDiameterAndLengthForToolsOneTo255() {
		MachState state = new MachState();
		state.setParam(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, 0, 3.0);
		state.setParam(MachParam.TOOL_CONFIG_LENGTH_OFFSET, 0, 40.0);
		state.setParam(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, 254, 12.5);
		state.setParam(MachParam.TOOL_CONFIG_LENGTH_OFFSET, 254, 75.0);
		// The lookups go through the static main instance's controller, so one is installed here
		// with the configured state.
		OblaDex.m_Main = new Main();
		OblaDex.m_Main.m_MachController = new motorcontrol.MachController(state, new MachState(state));
		assertEquals(3.0, OblaDex.getToolDiameter(1), 0);
		assertEquals(40.0, OblaDex.getToolLength(1), 0);
		assertEquals(12.5, OblaDex.getToolDiameter(255), 0);
		assertEquals(75.0, OblaDex.getToolLength(255), 0);
		// 0 and 256 lie one step outside the range on each side, and both lookups must throw for
		// each of them.
		for (int tool : new int[] { 0, 256 }) {
			try {
				OblaDex.getToolDiameter(tool);
				fail("diameter of tool " + tool);
			} catch (IllegalArgumentException e) {
			}
			try {
				OblaDex.getToolLength(tool);
				fail("length of tool " + tool);
			} catch (IllegalArgumentException e) {
			}
		}
	}
}

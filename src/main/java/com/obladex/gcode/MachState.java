package com.obladex.gcode;

import com.obladex.uwk.Variable;

/**
 * The machine's parameters as plugins see them. A grouped id (a MachParam mask with a field
 * number) is read with an index: the axis, tool - 1 or shortcut number.
 */
public interface MachState {
	public Variable getVariable(int param);

	public Variable getVariable(int id, int index);

	public double getParamDouble(int param);

	public double getParamDouble(int id, int index);
}

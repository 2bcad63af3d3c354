package com.obladex.plugin;

import com.obladex.gcode.MachState;

/**
 * The machine controller as plugins see it.
 */
public interface MachController {
	public MachState getMachState();
}

/*
 * Gives plugins static access to the running application through the shared m_Main reference.
 * Machine-state reads go through m_Main.m_MachController.getMachState(). Actions are looked up by
 * name in m_Main.m_Actions. Home requests go to HomeButtonLogic. m_Main must be assigned before
 * any method that reads it is called.
 */
package com.obladex.plugin;

import com.obladex.gcode.MachParam;
import com.obladex.gcode.MachState;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.Button;

import obladex.HomeButtonLogic;
import obladex.Main;
import obladex.plugins.PluginManager;

public class OblaDex {
	/**
	 * Static and null until assigned; every method except doHomeAction dereferences it, so calling
	 * them earlier throws NullPointerException.
	 */
	public static Main m_Main;
	
	public static MachState getMachState() {
		return m_Main.m_MachController.getMachState();
	}
	
	public static String getPluginName(Plugin plugin){
		PluginManager pluginManager = m_Main.m_PluginManager;
		return PluginManager.getPluginName(plugin);
	}
	
	public static Variable getVariable(int totalIndex) {
		return m_Main.m_MachController.getMachState().getVariable(totalIndex);
	}
	
	/**
	 * Accepts tool numbers 1 to 255 and looks them up by zero-based index, so tool 3 reads index 2
	 * of the diameter parameter.
	 */
	public static double getToolDiameter(int toolNumber) {
		if ((toolNumber < 1) || (toolNumber > 255)) throw new IllegalArgumentException();
		
		return m_Main.m_MachController.getMachState().getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, (toolNumber - 1));
	}
	
	/**
	 * Same range rule and index shift as getToolDiameter, applied to the length parameter.
	 */
	public static double getToolLength(int toolNumber) {
		if ((toolNumber < 1) || (toolNumber > 255)) throw new IllegalArgumentException();
		
		return m_Main.m_MachController.getMachState().getParamDouble(MachParam.TOOL_CONFIG_LENGTH_OFFSET, (toolNumber - 1));		
	}
	
	/**
	 * isPressed selects between the action's pressed and released callbacks.
	 */
	public static void executeAction(String actionName, boolean isPressed) {
		if (isPressed) {
			m_Main.m_Actions.getActionByName(actionName).callOnPressed();
		} else {
			m_Main.m_Actions.getActionByName(actionName).callOnReleased();
		}
	}
	
	public static void doHomeAction(Button button, int... axes) {
		HomeButtonLogic.doHomeAction(button, axes);
	}

}

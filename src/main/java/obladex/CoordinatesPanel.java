/*
 * Builds a grid of read-only number fields, six axis rows by four columns, under a title row. Each
 * change notification from main refills every field from the machine state, with each value
 * divided by the unit size parameter.
 */
package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;

import obladex.gcode.Interpreter;
import obladex.gcode.MachState;

/**
 * The Coordinates view: per axis the machine position, the active work offset, the tool length
 * offset (Z) and the local position, in the display unit.
 */
public class CoordinatesPanel {
	public static Layout newOffsetsPanel(Main main, MachState state) {
		Layout panel = UWKit.newTitledLayout("Coordinates", "wrap 5");
		String[] titles = { "", "Machine", "Work offset", "Tool length", "Local" };
		for (String title : titles) {
			panel.add(UWKit.newLabel(title));
		}
		// values[axis][column]: machine, work offset, tool length, local
		NumericVariable[][] values = new NumericVariable[6][4];
		for (int axis = 0; axis < 6; axis++) {
			panel.add(UWKit.newLabel("!" + Interpreter.getAxisLetter(axis)), "right");
			for (int col = 0; col < 4; col++) {
				values[axis][col] = new NumericVariable(0.0);
				TextField field = UWKit.newTextField(values[axis][col], 16, 8, state.getDroFormatVariable(), null);
				field.setEditable(false);
				// Column 2 (tool length) stays visible only on the axis 2 row; the other rows hide
				// that field.
				field.setVisible(col != 2 || axis == 2);
				panel.add(field, "growx");
			}
		}
		main.addChangeListener(arg -> {
			double unit = state.getParamDouble(MachParam.UNIT_SIZE);
			// The work offset parameter for an axis sits at base plus the axis index, so axis 3
			// reads base + 3.
			int base = state.getWorkOffsetBaseIndex();
			int tool = state.getParamInt(MachParam.LENGTH_COMPENSATION);
			for (int axis = 0; axis < 6; axis++) {
				// A unit size of 25.4 turns a position of 50.8 into 2.0.
				values[axis][0].setValue(state.m_AxisPosition[axis] / unit);
				values[axis][1].setValue(state.getParamDouble(base + axis) / unit);
				// Tool numbers count from 1, and 0 shows 0.0; tool 3 reads length offset entry 2.
				values[axis][2].setValue((axis == 2 && tool > 0) ? state.getParamDouble(MachParam.TOOL_CONFIG_LENGTH_OFFSET, tool - 1) / unit : 0.0);
				values[axis][3].setValue(state.m_LocalPosition[axis] / unit);
			}
		});
		return panel;
	}
}

/*
 * Builds the machine setup page as a scroll layout. A titled settings layout of labels, fields, a
 * combo box and check boxes is bound to variables of the controller's machine state. It sits above
 * the shortcut layout and the comm test panel.
 */
package obladex;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Layout;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

/**
 * The Mach Setup view: the settings no other view sets, the keyboard/joystick shortcuts and the
 * system info, scrolling when the window is small.
 */
public class MachineSetupPanel {
	public static Layout newMachineSetupPanel(Main main) {
		// Each widget below is bound to a variable of this state, looked up by its MachParam key.
		MachState state = main.m_MachController.getMachState();
		Layout settings = UWKit.newTitledLayout("Settings", "wrap 4");
		settings.add(UWKit.newLabel("Motor controller:"), "right");
		// The combo box offers two board names and pairs each with a number, 0 or 1, for
		// MOTOR_CONTROLLER.
		settings.add(UWKit.newComboBox(state.getVariable(MachParam.MOTOR_CONTROLLER), "Toad4", 0, "Toad Plus", 1));
		settings.add(UWKit.newLabel("Comm port:"), "right");
		settings.add(UWKit.newTextField(state.getVariable(MachParam.COM_PORT_NAME), 16, 12));
		settings.add(UWKit.newLabel("DRO pattern:"), "right");
		settings.add(UWKit.newTextField(state.getVariable(MachParam.DISPLAY_FORMAT), 16, 8));
		settings.add(UWKit.newLabel("Screen updates/s:"), "right");
		settings.add(UWKit.newTextField(state.getVariable(MachParam.SCREEN_UPDATE_RATE), 16, 4, "0", null));
		settings.add(UWKit.newLabel("CSV file extension:"), "right");
		settings.add(UWKit.newTextField(state.getVariable(MachParam.EXPORT_FORMAT), 16, 8));
		settings.add(UWKit.newLabel("CSV number format:"), "right");
		settings.add(UWKit.newTextField(state.getVariable(MachParam.CSV_NUMBER_FORMAT), 16, 8));
		settings.add(UWKit.newLabel("CSV separator:"), "right");
		settings.add(UWKit.newTextField(state.getVariable(MachParam.CSV_LIST_ITEM_SEPARATOR), 16, 2));
		// The check boxes carry their own text, so each is added with "skip" where the label/field
		// pairs put a label.
		settings.add(UWKit.newCheckBox(state.getVariable(MachParam.TOAD4_COMM_LOG_ENABLE), "Comm log"), "skip");
		settings.add(UWKit.newCheckBox(state.getVariable(MachParam.AUTO_SPINDLE_OFF), "Spindle off at program end"), "skip");
		settings.add(UWKit.newCheckBox(state.getVariable(MachParam.AUTO_COOLANT_OFF), "Coolant off at program end"), "skip");

		Layout page = UWKit.newLayout("");
		page.add(settings, "span 2,wrap");
		// Both calls read static fields of Main, so the shortcut manager and the main window must
		// be set before this runs, or they fail with a NullPointerException; the two panels share
		// the row under the settings, aligned to its top.
		page.add(Main.m_ShortCutManager.getLayout(main), "top");
		page.add(Main.m_MainWindow.newCommTestPanel(main), "top");
		Layout scroll = UWKit.newScrollLayout();
		scroll.add(page);
		return scroll;
	}
}

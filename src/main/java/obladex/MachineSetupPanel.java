package obladex;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Layout;

import obladex.gcode.MachState;

/**
 * The Mach Setup view: the settings no other view sets, the keyboard/joystick shortcuts and the
 * system info, scrolling when the window is small.
 */
public class MachineSetupPanel {
	public static Layout newMachineSetupPanel(Main main) {
		MachState state = main.m_MachController.getMachState();
		Layout settings = UWKit.newTitledLayout("Settings", "wrap 4");
		settings.add(UWKit.newLabel("Motor controller:"), "right");
		settings.add(UWKit.newComboBox(state.getVariable(15355), "Toad4", 0, "Toad Plus", 1));
		settings.add(UWKit.newLabel("Comm port:"), "right");
		settings.add(UWKit.newTextField(state.getVariable(15302), 16, 12));
		settings.add(UWKit.newLabel("DRO pattern:"), "right");
		settings.add(UWKit.newTextField(state.getVariable(15300), 16, 8));
		settings.add(UWKit.newLabel("Screen updates/s:"), "right");
		settings.add(UWKit.newTextField(state.getVariable(15297), 16, 4, "0", null));
		settings.add(UWKit.newLabel("CSV file extension:"), "right");
		settings.add(UWKit.newTextField(state.getVariable(15350), 16, 8));
		settings.add(UWKit.newLabel("CSV number format:"), "right");
		settings.add(UWKit.newTextField(state.getVariable(15351), 16, 8));
		settings.add(UWKit.newLabel("CSV separator:"), "right");
		settings.add(UWKit.newTextField(state.getVariable(15352), 16, 2));
		settings.add(UWKit.newCheckBox(state.getVariable(15295), "Comm log"), "skip");
		settings.add(UWKit.newCheckBox(state.getVariable(15174), "Spindle off at program end"), "skip");
		settings.add(UWKit.newCheckBox(state.getVariable(15175), "Coolant off at program end"), "skip");

		Layout page = UWKit.newLayout("");
		page.add(settings, "span 2,wrap");
		page.add(Main.m_ShortCutManager.getLayout(main), "top");
		page.add(Main.m_MainWindow.newCommTestPanel(main), "top");
		Layout scroll = UWKit.newScrollLayout();
		scroll.add(page);
		return scroll;
	}
}

package com.obladex.plugin;

import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Widget;

/**
 * The class a plugin extends. The program calls onInit and onLoad once at start, onSave on Save and
 * onAction from a user button; a view method that returns non-null replaces that built-in view.
 */
public abstract class Plugin {
	protected MachController m_MachController;

	public void setMachController(MachController machController) {
		m_MachController = machController;
	}

	public void onInit() {
	}

	/**
	 * dataPath is the plugin's data file (its directory exists), or null for the built-in plugin.
	 */
	public void onLoad(String dataPath) {
		onLoad();
	}

	public void onLoad() {
	}

	public void onLoadDocument() {
	}

	public void onSave(String dataPath) {
	}

	public void onAction(Button button) {
	}

	public Widget onCreateMachView() { return null; }
	public Layout onCreateCoordinatesView() { return null; }
	public Layout onCreateWorkOffsetsView() { return null; }
	public Layout onCreateToolSetupView() { return null; }
	public Layout onCreateAxisSetupView() { return null; }
	public Layout onCreateMachSetupView() { return null; }
	public Layout onCreateViewButtons(Variable viewName, CardLayout viewCards) { return null; }
	/** Lets every plugin add its own buttons to the view buttons. */
	public void onAddViewButtons(Layout viewButtons, Variable viewName, CardLayout viewCards) { }
	public Layout onCreateDROPanel() { return null; }
	public Layout onCreateJogPanel() { return null; }
	public Layout onCreateUserFuncPanel() { return null; }
	public Layout onCreateSpindlePanel() { return null; }
	public Layout onCreateFeedPanel() { return null; }
	public Layout onCreateMachControlButtons() { return null; }
	public Layout onCreateMachControlsPanel() { return null; }
}

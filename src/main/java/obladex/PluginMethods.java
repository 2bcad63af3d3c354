/*
 * Keeps the plugins passed to registerMethods in a list and routes MainWindow's view requests to
 * them. Each onCreate method goes through first, which asks the plugins in list order and stops at
 * the first non-null answer, so plugins after that one are not asked. onAddViewButtons instead
 * calls every plugin on the same layout.
 */
package obladex;

import com.obladex.plugin.Plugin;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Widget;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * Asks the registered plugins, in registration order, for the views MainWindow builds: the first
 * non-null answer wins, and null tells MainWindow to build its own.
 */
public class PluginMethods
{
	/**
	 * List order is the asking order; a plugin registered twice is asked twice.
	 */
	private ArrayList<Plugin> m_Plugins = new ArrayList<Plugin>();

	public void registerMethods(Plugin plugin)
	{
		m_Plugins.add(plugin);
	}

	/**
	 * Returns null when no plugin is registered or every one answers null; an exception thrown by
	 * a plugin ends the search and reaches the caller.
	 */
	private <T> T first(Function<Plugin, T> method)
	{
		for (Plugin plugin : m_Plugins)
		{
			T answer = method.apply(plugin);
			if (answer != null)
				return answer;
		}
		return null;
	}

	public Widget onCreateMachView() { return first(Plugin::onCreateMachView); }
	public Layout onCreateCoordinatesView() { return first(Plugin::onCreateCoordinatesView); }
	public Layout onCreateWorkOffsetsView() { return first(Plugin::onCreateWorkOffsetsView); }
	public Layout onCreateToolSetupView() { return first(Plugin::onCreateToolSetupView); }
	public Layout onCreateAxisSetupView() { return first(Plugin::onCreateAxisSetupView); }
	public Layout onCreateMachSetupView() { return first(Plugin::onCreateMachSetupView); }
	/**
	 * Both arguments are captured by the lambda, so every plugin asked gets the same viewName and
	 * viewCards.
	 */
	public Layout onCreateViewButtons(Variable viewName, CardLayout viewCards) { return first(p -> p.onCreateViewButtons(viewName, viewCards)); }
	public Layout onCreateDROPanel() { return first(Plugin::onCreateDROPanel); }
	public Layout onCreateJogPanel() { return first(Plugin::onCreateJogPanel); }
	public Layout onCreateUserFuncPanel() { return first(Plugin::onCreateUserFuncPanel); }
	public Layout onCreateSpindlePanel() { return first(Plugin::onCreateSpindlePanel); }
	public Layout onCreateFeedPanel() { return first(Plugin::onCreateFeedPanel); }
	public Layout onCreateMachControlButtons() { return first(Plugin::onCreateMachControlButtons); }
	public Layout onCreateMachControlsPanel() { return first(Plugin::onCreateMachControlsPanel); }

	/** Every plugin adds its buttons. */
	public void onAddViewButtons(Layout viewButtons, Variable viewName, CardLayout viewCards)
	{
		// No answer ends this loop, so with two plugins both add their buttons, the
		// first-registered first.
		for (Plugin plugin : m_Plugins)
			plugin.onAddViewButtons(viewButtons, viewName, viewCards);
	}
}

package eazycam;

/** The built-in plugin PluginManager always adds; it gives no views of its own. */
public class Plugin extends com.obladex.plugin.Plugin {
}

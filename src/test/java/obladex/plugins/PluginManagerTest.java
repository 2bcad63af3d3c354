/*
 * Builds a plugin folder in a temporary home and points user.home at it. PluginManager then
 * compiles, finds and instantiates the sources, and the plugin records its onInit and onLoad calls
 * in a system property. A hand-built PluginClassLoader on the same folders then checks what a
 * second start finds. The second test registers plugins with PluginMethods and checks which DRO
 * panel view it returns.
 */
package obladex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.obladex.plugin.Plugin;
import com.obladex.uwk.widgets.Layout;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;

import obladex.PluginMethods;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plugins as a user writes them: compiled at start, found, instantiated and asked for views.
 */
public class PluginManagerTest
{
	/**
	 * The folder is deleted after each test.
	 */
	@Rule
	public TemporaryFolder m_Temp = new TemporaryFolder();

	@Test
	public void pluginSourceIsCompiledFoundAndInitialized() throws Exception
	{
		File home = m_Temp.getRoot();
		File dir = new File(home, "OblaDex/plugins/hello");
		dir.mkdirs();
		// Hello extends an abstract sibling class; neither that nor a plain helper class is a plugin.
		Files.writeString(new File(dir, "Base.java").toPath(),
			"public abstract class Base extends com.obladex.plugin.Plugin {}");
		Files.writeString(new File(dir, "Util.java").toPath(), "public class Util {}");
		// onInit sets "init" and onLoad appends " load" and its argument, so the property records
		// both the call order and the argument.
		Files.writeString(new File(dir, "Hello.java").toPath(),
			"public class Hello extends Base {\n"
			+ " public void onInit() { System.setProperty(\"hello\", \"init\"); }\n"
			+ " public void onLoad(String p) { System.setProperty(\"hello\", System.getProperty(\"hello\") + \" load \" + p); }\n"
			+ "}");
		String oldHome = System.getProperty("user.home");
		// PluginManager finds its folders under user.home. The old value is restored in the
		// finally block.
		System.setProperty("user.home", home.getPath());
		try
		{
			PluginManager manager = new PluginManager();
			manager.loadPluginClasses();
			manager.instantiatePlugins(null, new PluginMethods(), null);

			Plugin hello = manager.getPlugin("hello/Hello");
			assertEquals("Hello", hello.getClass().getName());
			// A plugin's name is its folder and class, "hello/Hello".
			assertEquals("hello/Hello", PluginManager.getPluginName(hello));
			String dataPath = home.getPath() + "/OblaDex/plugins-data/hello/Hello";
			assertEquals(dataPath, PluginManager.getPluginDataFilePath(hello));
			// onInit runs before onLoad, which receives the plugin's data file path.
			assertEquals("init load " + dataPath, System.getProperty("hello"));
			ArrayList<String> names = new ArrayList<String>();
			for (Plugin plugin : manager.getPlugins())
				names.add(plugin.getClass().getName());
			// Neither the abstract Base nor Util is listed, and the built-in eazycam.Plugin
			// follows Hello.
			assertEquals("[Hello, eazycam.Plugin]", names.toString());
			assertEquals("eazycam.Plugin", manager.getPlugin("eazycam.Plugin").getClass().getName());

			// At the next start the cached classes are reused; only the concrete plugin is found.
			String base = home.getPath() + "/OblaDex/";
			// The loader takes the sources, cached classes and data folders plus the "hello/"
			// prefix.
			PluginClassLoader cl = new PluginClassLoader(base + "plugins/", base + "plugins-cached/", base + "plugins-data/", "hello/");
			manager.scanForPluginClasses(cl, dir.getPath() + "/");
			for (String source : cl.getJavaFiles())
				manager.compilePlugin(cl, source);
			// With the cached classes, Hello is the single plugin class found.
			assertEquals("[class Hello]", cl.findPluginClasses().toString());
		}
		finally
		{
			System.setProperty("user.home", oldHome);
			System.clearProperty("hello");
		}
	}

	/**
	 * Returns a plugin whose DRO panel is the given view, which may be null.
	 */
	private static Plugin droPlugin(final Layout view)
	{
		return new Plugin()
		{
			@Override
			public Layout onCreateDROPanel()
			{
				return view;
			}
		};
	}

	@Test
	public void firstPluginViewWinsElseNull()
	{
		// A Layout proxy whose methods all return null, used only as a distinct object.
		Layout view = (Layout)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Layout.class}, (p, m, a) -> null);
		PluginMethods methods = new PluginMethods();
		methods.registerMethods(new eazycam.Plugin());
		// The eazycam plugin offers no DRO panel, so the result is null.
		assertNull(methods.onCreateDROPanel());
		methods.registerMethods(droPlugin(view));
		methods.registerMethods(droPlugin(null));
		methods.registerMethods(droPlugin((Layout)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Layout.class}, (p, m, a) -> null)));
		// The first non-null view wins; a later null or a later other view does not replace it.
		assertSame(view, methods.onCreateDROPanel());
		// No registered plugin supplies a jog panel, so the result is null.
		assertNull(methods.onCreateJogPanel());
	}
}

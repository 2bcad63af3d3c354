package obladex.plugins;

import com.obladex.plugin.Plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.jar.JarFile;

/**
 * Loads the classes and resources of one plugin directory (home dir, e.g. "hello/"): its compiled
 * classes under the cache directory, class files and resources in the plugin directory itself, and
 * its jars. The parent is the program's class loader, so plugins see the program's classes.
 */
public class PluginClassLoader extends ClassLoader
{
	private String m_PluginsDir;
	private String m_CacheDir;
	private String m_DataDir;
	private String m_HomeDir;
	private LinkedHashSet<String> m_JavaFiles = new LinkedHashSet<String>();
	private LinkedHashSet<String> m_ClassFiles = new LinkedHashSet<String>();
	private LinkedHashSet<String> m_Jars = new LinkedHashSet<String>();

	public PluginClassLoader(String pluginsDir, String cacheDir, String dataDir, String homeDir)
	{
		super(PluginManager.class.getClassLoader());
		m_PluginsDir = pluginsDir;
		m_CacheDir = cacheDir;
		m_DataDir = dataDir;
		m_HomeDir = homeDir;
	}

	public void addJavaFile(String path)
	{
		m_JavaFiles.add(path);
	}

	public void addClassFile(String path)
	{
		m_ClassFiles.add(path);
	}

	public void addJarFile(String path)
	{
		m_Jars.add(path);
	}

	public String[] getJavaFiles()
	{
		return m_JavaFiles.toArray(new String[0]);
	}

	public String[] getJars()
	{
		return m_Jars.toArray(new String[0]);
	}

	/**
	 * Loads every added class file, its name taken from its path below the cache or plugin
	 * directory, and returns the concrete Plugin subclasses among them.
	 */
	public LinkedList<Class> findPluginClasses()
	{
		LinkedList<Class> plugins = new LinkedList<Class>();
		for (String path : m_ClassFiles)
		{
			String root = path.startsWith(m_CacheDir + m_HomeDir) ? m_CacheDir + m_HomeDir : m_PluginsDir + m_HomeDir;
			String name = path.substring(root.length(), path.length() - 6).replace(File.separatorChar, '.');
			try
			{
				Class c = loadClass(name);
				if (Plugin.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()) && !plugins.contains(c))
					plugins.add(c);
			}
			catch (ClassNotFoundException | LinkageError ex)
			{
				System.err.println("...cannot load plugin class '" + path + "': " + ex);
			}
		}
		return plugins;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException
	{
		URL url = findResource(name.replace('.', '/') + ".class");
		if (url == null)
			throw new ClassNotFoundException(name);
		try (InputStream is = url.openStream())
		{
			byte[] bytes = is.readAllBytes();
			return defineClass(name, bytes, 0, bytes.length);
		}
		catch (java.io.IOException ex)
		{
			throw new ClassNotFoundException(name, ex);
		}
	}

	/**
	 * Looks in the compiled classes, then the plugin directory, then the jars.
	 */
	@Override
	protected URL findResource(String name)
	{
		try
		{
			for (String dir : new String[] {m_CacheDir + m_HomeDir, m_PluginsDir + m_HomeDir})
			{
				File file = new File(dir + name);
				if (file.isFile())
					return file.toURI().toURL();
			}
			for (String jar : m_Jars)
			{
				try (JarFile jarFile = new JarFile(jar))
				{
					if (jarFile.getEntry(name) != null)
						return new URL("jar:" + new File(jar).toURI() + "!/" + name);
				}
			}
		}
		catch (java.io.IOException ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	public String getPluginHomeDir()
	{
		return m_HomeDir;
	}

	public String getPluginsDirPath()
	{
		return m_PluginsDir;
	}

	public String getDataDirPath()
	{
		return m_DataDir;
	}
}

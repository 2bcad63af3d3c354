/*
 * Finds, compiles, loads and instantiates plugins kept in a per-user folder tree. A new instance
 * creates the plugin and cache folders. loadPluginClasses then gives each plugin subfolder its own
 * PluginClassLoader, compiles stale or missing .java files into the cache, and collects plugin
 * classes, with the built-in plugin added last. instantiatePlugins creates each collected class,
 * registers its methods and initializes it. Plugins that initialize without error are stored by
 * name, along with a string dictionary and an optional resource loader class kept per plugin
 * class. getCallingPluginsClass finds the calling plugin by matching stack frames against the
 * loaders of these stored plugins.
 */
package obladex.plugins;

import com.obladex.plugin.MachController;
import com.obladex.plugin.Plugin;

import obladex.Dictionary;
import obladex.Main;
import obladex.PluginMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class PluginManager
{
	private String m_LastInitError;
	/**
	 * Keyed by getPluginName, so two plugins with the same canonical name in different home
	 * folders get separate entries; insertion order is kept.
	 */
	private LinkedHashMap<String, Plugin>			m_Plugins = new LinkedHashMap<String, Plugin>();
	private LinkedList<PluginClassLoader>			m_PluginClassLoaders = new LinkedList<PluginClassLoader>();
	private String									m_PluginsDir;
	private String									m_CacheDir;
	private String									m_DataDir;
	/**
	 * Filled by loadPluginClasses and read by instantiatePlugins.
	 */
	private LinkedList<Class>						m_PluginClasses = new LinkedList<>();
	private Hashtable<Class, Dictionary>			m_Dictionaries = new Hashtable<Class, Dictionary>();
	private Hashtable<Class, Class>					m_ResourceLoaders = new Hashtable<Class, Class>();

	public String getPluginsDir()
	{
		return m_PluginsDir;
	}

	public Dictionary getDictionary(Class c)
	{
		return m_Dictionaries.get(c);
	}

	public Class getResourceLoaderClass(Class c)
	{
		return m_ResourceLoaders.get(c);
	}

	public String getLastInitError()
	{
		return m_LastInitError;
	}
	
	/**
	 * Builds an anonymous plugin that only logs its class name on load and does nothing for a
	 * loaded document.
	 */
	private Plugin createPlugin()
	{
		return new Plugin()
		{
			@Override
			public void onLoad()
			{
				System.out.println("Load plugin " + getClass().getName());
			}
			
			@Override
			public void onLoadDocument()
			{
			}
		};
	}

	/**
	 * Copy the JAR that stores the general classes available to plugins into the cache directory.
	 * @return the path of the copied JAR, or "" on error
	 */
	private String installPluginClassesJar()
	{
		// The JAR is read from the resources beside Main and written over any earlier copy with a
		// 128 KiB buffer. If the resource is missing, nothing is written, yet the destination path
		// is still returned.
		try
		{
			String filename = "OblaDex-plugin-classes.jar";
			String destFileName = m_CacheDir + filename;
			try (InputStream is = Main.class.getResourceAsStream(filename))
			{
				if (is != null)
				{
					byte[] buf = new byte[128*1024];
					try (FileOutputStream fos = new FileOutputStream(destFileName))
					{
						int count;
						while ((count = is.read(buf)) > 0) {
							fos.write(buf, 0, count);
						}
					}
				}
			}
			return destFileName;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return "";
		}
	}
	
    /**
     * Compile a java file to cache directory.
     * @param sourcePath
     * @return false if an exception occurred, true otherwise
     * @throws NoClassDefFoundError
     */
    public boolean compilePlugin(PluginClassLoader cl, String sourcePath) throws NoClassDefFoundError
    {
        // sourcePath must start with m_PluginsDir followed by the plugin home dir, because that
        // prefix is cut off by length. E.g. plugins "/u/OblaDex/plugins/", home "foo/", source
        // ".../plugins/foo/a/B.java" gives "a/B.java", then "a/B.class" under cache + "foo/".
        try
        {
			// A name without the five-character ".java" suffix would make the suffix swap below
			// cut the wrong characters.
			if (!sourcePath.endsWith(".java"))
				throw new IllegalArgumentException(".java file expected");
			String rootDir = m_PluginsDir;
			String relSourcePath = sourcePath.substring(rootDir.length() + cl.getPluginHomeDir().length());
			String classFileOnly = relSourcePath.substring(0, relSourcePath.length()-5)+".class";
			String classFileName = m_CacheDir +  cl.getPluginHomeDir() + classFileOnly;
			File sourceFile = new File(sourcePath);
			File destFile = new File(classFileName);
			// A cached class file counts as fresh only when it is strictly newer than the source.
			if (destFile.exists())
			{
				if (destFile.lastModified() > sourceFile.lastModified())
				{
					cl.addClassFile(m_CacheDir + cl.getPluginHomeDir() + classFileOnly);
					return true;
				}
				System.out.println("...class file for '"+sourcePath+"' is stale, compiling from source...");
			}
			else
				System.out.println("...class file  for '"+sourcePath+"' missing, compiling from source...");
			// The JAR is copied again before every compile so the classpath entry below always
			// points at a present file.
			String classPathOverride = installPluginClassesJar();
			new File(m_CacheDir + cl.getPluginHomeDir()).mkdirs();

            // Get current path
            String path = System.getProperty("java.class.path") + File.pathSeparator + classPathOverride;
            // Add jar files
            for (String jar : cl.getJars())
            	path += File.pathSeparator + jar;
            // The -sourcepath of the plugin's own folder lets the compiler find the plugin's other
            // sources that this file references.
            String[] optionAry = new String[]
            {
            	"-source", "1.8", // for the compiler
            	"-target", "1.8", // for the VM the classes will be executed on
            	"-d", m_CacheDir + cl.getPluginHomeDir(),
            	"-sourcepath", cl.getPluginsDirPath() + cl.getPluginHomeDir(),
            	"-classpath", path
            };

            // Get a compiler tool
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
			Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjectsFromFiles(Arrays.asList(sourceFile));
			boolean success = compiler.getTask(null, fileManager, null, Arrays.asList(optionAry), null, compilationUnits).call();
			fileManager.close();
            if (success)
            {
            	System.out.println("...... compiled OK");
    			cl.addClassFile(m_CacheDir + cl.getPluginHomeDir() + classFileOnly);
            }
            else
            {
            	System.err.println("...FAILED!");
            }
            
            // Reached even when compilation fails: the failure is only printed, and false is
            // returned only when an exception is thrown.
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Example with a slash separator: "a/B.class" and "a/B.java" both give "a.B". The separator is
     * escaped with a backslash so that it matches literally in the regex.
     */
    private String fileToClassName(String fname)
    {
		String tstr;
		if (fname.endsWith(".class"))
		{
			tstr = fname.substring(0, fname.length()-6);
		}
		else if (fname.endsWith(".java"))
		{
			tstr = fname.substring(0, fname.length()-5);
		}
		else
			tstr = fname;
		return tstr.replaceAll("\\"+File.separator, ".");
    }
    
    /**
     * Example with a slash separator: "a.B" gives "a/B.class".
     */
    private String classToFileName(String className)
    {
    	return className.replaceAll("\\.", File.separator) + ".class";
    }

    /**
     * dir must end with a separator, because entry names are appended to it directly. The method
     * recurses into subfolders, skips names starting with a dot and ignores files other than
     * .java, .class and .jar. An unreadable or missing dir returns without adding anything.
     */
    public void scanForPluginClasses(PluginClassLoader cl, String dir)
    {
		String[] files = new File(dir).list();
		if (files == null) return;
		for (String sub: files)
		{
			if (sub.startsWith(".")) continue;
			String subFile = dir+sub;
			File fsub = new File(subFile);
			if (fsub.isDirectory())
				scanForPluginClasses(cl, subFile+File.separator);
			else if (subFile.endsWith(".java"))
				cl.addJavaFile(subFile);
			else if (subFile.endsWith(".class"))
				cl.addClassFile(subFile);
			else if (subFile.endsWith(".jar"))
			{
				cl.addJarFile(subFile);
			}
		}
    }

	/**
	 * The caller is found from the current stack, so this works only when a frame of an
	 * instantiated plugin is on it.
	 */
	public void setResourceClass(Class resourceLoaderClass)
	{
		Class callingClass = getCallingPluginsClass();
		if (callingClass == null)
			throw new IllegalArgumentException("setResourceLoaderClass can only be called from within a plugin");
		setResourceLoaderClass(callingClass, resourceLoaderClass);
	}

	public void setResourceLoaderClass(Class callingClass, Class resourceLoaderClass)
	{
		m_ResourceLoaders.put(callingClass, resourceLoaderClass);
	}

	public Plugin getPlugin(String canonicalClassName)
	{
		return m_Plugins.get(canonicalClassName);
	}

    /**
     * Each class is created through its no-argument constructor. It then gets the controller, a
     * dictionary loaded from its strings.properties and its registered methods before onInit and
     * onLoad run. A plugin joins m_Plugins only if both calls return normally. An
     * IllegalArgumentException records just its message as the last init error, and other
     * exceptions are printed too. Reflection or cast failures are caught by the outer handler, and
     * the loop goes on. A duplicate canonical name only triggers a warning.
     */
    public void instantiatePlugins(String compileDir, PluginMethods pluginMethods, MachController mctl)
    {
    	for (Class cls: m_PluginClasses)
    	{
    		try
    		{
    			System.out.println("Instantiating plugin: '"+getPluginName(cls)+"'");
				for (Plugin loadedPlugin: m_Plugins.values())
				{
					if (loadedPlugin.getClass().getCanonicalName().equals(cls.getCanonicalName()))
					{
						System.err.println("...PLUGIN WARNING: plugin with class name '"+cls.getCanonicalName()+"' already loaded");
					}
				}
				
		        // create an instance through the plugin class's no-argument constructor
    			Plugin plugin = (Plugin)cls.getConstructor().newInstance();
    			plugin.setMachController(mctl);
    			
    			Dictionary dict = new Dictionary("...did not");
    			dict.load(plugin.getClass(), "strings.properties");
    			m_Dictionaries.put(plugin.getClass(), dict);
    			
    			pluginMethods.registerMethods(plugin);

    			try
    			{
	    			plugin.onInit();
	    			plugin.onLoad(getPluginDataFilePath(plugin));
	    			m_Plugins.put(getPluginName(plugin), plugin);
    			}
    			catch (IllegalArgumentException ex)
    			{
    				m_LastInitError = getPluginName(plugin) + " " + ex.getMessage();
    			}
    			catch (Exception ex)
    			{
    				ex.printStackTrace(System.err);
    				System.err.println("...failed to initialize: "+ex.getClass().getSimpleName()+" "+ex.getMessage());
    				m_LastInitError = getPluginName(plugin) + ex.getClass().getSimpleName()+" "+ex.getMessage();
    			}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Returns null for classes not loaded by a PluginClassLoader. Otherwise it creates the data
     * folder of the plugin's home and returns that folder followed by the canonical class name,
     * for example data folder + "foo/" + "a.B".
     */
    public static String getPluginDataFilePath(Plugin plugin)
    {
    	if (!(plugin.getClass().getClassLoader() instanceof PluginClassLoader))
    		return null;
		PluginClassLoader pcl = (PluginClassLoader)plugin.getClass().getClassLoader();
    	String path = pcl.getDataDirPath()+pcl.getPluginHomeDir();
    	new File(path).mkdirs();
    	return path+plugin.getClass().getCanonicalName();
    }

    /**
     * A class from another loader makes the cast throw, and null is returned.
     */
    public static String getPluginHomeDir(Plugin plugin)
    {
    	try
    	{
	    	PluginClassLoader pcl = (PluginClassLoader)plugin.getClass().getClassLoader();
	    	return pcl.getPluginHomeDir();
    	}
    	catch (Exception ex)
    	{
    		return null;
    	}
    }

    public static String getPluginHomeDirPath(Plugin plugin)
    {
    	try
    	{
	    	PluginClassLoader pcl = (PluginClassLoader)plugin.getClass().getClassLoader();
	    	return pcl.getPluginsDirPath()+pcl.getPluginHomeDir();
    	}
    	catch (Exception ex)
    	{
    		return null;
    	}
    }

	public static String getPluginName(Plugin plugin)
	{
		return getPluginName(plugin.getClass());
	}
	
	/**
	 * Example: home "foo/" and class a.B give "foo/a.B".
	 */
	public static String getPluginName(Class pc)
	{
		ClassLoader cl = pc.getClassLoader();
		if (!(cl instanceof PluginClassLoader))
			// the only plugin without its own plugin classloader is the built in build-controller
			return pc.getCanonicalName();
    	PluginClassLoader pcl = (PluginClassLoader)cl;
    	return pcl.getPluginHomeDir() + pc.getCanonicalName();
	}
    
    
    /**
     * Everything lives under ~/OblaDex/. The data directory is not created here but when
     * getPluginDataFilePath is called.
     */
    public PluginManager()
    {
		final String baseDir = System.getProperty("user.home") + File.separator + "OblaDex" + File.separator;
    	m_PluginsDir = baseDir + "plugins" + File.separator;
    	m_CacheDir = baseDir + "plugins-cached" + File.separator;
    	m_DataDir = baseDir + "plugins-data" + File.separator;

		// A failure is only reported; construction goes on and later file access in that folder
		// will fail.
		if ((!(new File(m_PluginsDir)).exists()) && !((new File(m_PluginsDir)).mkdirs()))
			System.err.println("Failed to create '"+m_PluginsDir+"'");

		if ((!(new File(m_CacheDir)).exists()) && !((new File(m_CacheDir)).mkdirs()))
			System.err.println("Failed to create '"+m_CacheDir+"'");
    }
    
    /**
     * Must run before instantiatePlugins, which reads m_PluginClasses. Only subfolders become
     * plugins: files lying directly in the plugins folder are ignored. A subfolder whose loader
     * cannot be created is skipped after its trace is printed.
     */
    public void loadPluginClasses() 
    {
		System.out.println("Scan for plugins in '" + m_PluginsDir + "'");
		// Scan for any .java or .class files
		String[] subDirs = (new File(m_PluginsDir)).list();
		if (subDirs != null)
			for (String subDir: subDirs)
			{
				if (subDir.startsWith(".")) continue;
				if (!((new File(m_PluginsDir+subDir)).isDirectory())) continue;
				try
				{
					PluginClassLoader cl = new PluginClassLoader(m_PluginsDir, m_CacheDir, m_DataDir, subDir+File.separator);
					m_PluginClassLoaders.add(cl);
		    		scanForPluginClasses(cl, m_PluginsDir+subDir+File.separator);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

		// Compile any plugins found
		for (PluginClassLoader cl: m_PluginClassLoaders)
		{
			String[] javaFileClasses = cl.getJavaFiles();
			for (String javaClass: javaFileClasses)
				compilePlugin(cl, javaClass);
		}
    	
		// Find the plugin classes of each plugin class loader
		for (PluginClassLoader cl: m_PluginClassLoaders)
		{
			m_PluginClasses.addAll(cl.findPluginClasses());
		}
		// finally, add the built controller plugin
		m_PluginClasses.add(eazycam.Plugin.class);
    }
    
    public Collection<Plugin> getPlugins()
    {
    	return m_Plugins.values();
    }
    
    /**
     * Walks from the outermost frame inward. Frames whose class this manager's own loader can load
     * are skipped. For any other frame, the loader of each stored plugin is tried, and the first
     * class found is returned. The result is null when no frame matches or when no plugin has been
     * stored yet.
     */
    public Class getCallingPluginsClass()
    {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		Class callingPluginClass = null;
        ClassLoader ourCL = getClass().getClassLoader();
		stackScan:
		for (int i = stackTrace.length-1; i >= 0; i--)
		{
			String className = stackTrace[i].getClassName();
			try
			{
				// calling class is part of this class loader?
				ourCL.loadClass(className);
			}
			catch (ClassNotFoundException ex)
			{
				// calling class not part of this class loader, might be part of a plugin
				for (Plugin plugin: m_Plugins.values())
				{
					try
					{
						ClassLoader cl = plugin.getClass().getClassLoader();
						callingPluginClass = cl.loadClass(className);
						break stackScan;
					}
					catch (ClassNotFoundException ignored)
					{
					}
				}
			}
		}
		return callingPluginClass;
    }
}

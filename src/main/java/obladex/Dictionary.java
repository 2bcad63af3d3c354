package obladex;

import java.io.InputStream;
import java.util.Properties;

/**
 * A plugin's strings, read from its strings.properties when it has one.
 */
public class Dictionary
{
	private String m_Name;
	private Properties m_Strings = new Properties();

	public Dictionary(String name)
	{
		m_Name = name;
	}

	/**
	 * Reads resourceName found next to class c (its package, through its class loader); a missing
	 * resource leaves the dictionary empty.
	 */
	public void load(Class<?> c, String resourceName)
	{
		try (InputStream is = c.getResourceAsStream(resourceName))
		{
			if (is != null)
				m_Strings.load(is);
		}
		catch (Exception ex)
		{
			System.err.println("Dictionary '" + m_Name + "' failed to read " + resourceName + " of " + c.getName() + ": " + ex);
		}
	}
}

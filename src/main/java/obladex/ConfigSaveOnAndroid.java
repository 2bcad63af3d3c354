package obladex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Keeps a copy of the saved settings file next to it (Android only).
 */
public class ConfigSaveOnAndroid {
	public static void saveConfigToFileSystem(Main main) {
		try {
			Files.copy(Paths.get(Main.m_ConfigFile), Paths.get(Main.m_ConfigFile + ".bak"), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException exc) {
			throw new UncheckedIOException(exc);
		}
	}
}

/*
 * Runs user macro files from numbered buttons and keyboard keys. Each button index maps to a path
 * stored in parameter MACRO_FILE_NAME_BASE + index, relative to the plugins directory.
 * getUserButtonParameters reads the button caption and key from the file's leading comments, and
 * updateButton applies them and records the key in the shared key map. executeUserMacroFile
 * resolves the path and dispatches by extension to a Java plugin, a batch or shell script, or
 * G-code. A long press opens a file dialog to choose the file, and the shared m_SkipAction flag
 * stops that same press from also running the macro.
 */
package obladex;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.FileDialogCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.Hashtable;

import obladex.gcode.MachParam;

public class UserButtons
{
    /**
     * Set when a long press has just assigned a file, so the action that follows the same press
     * skips running the macro; cleared at the start of each press and shared by all buttons.
     */
    static boolean m_SkipAction;
    /**
     * Maps a key string to {Button, Integer index}; it holds at most one entry per index, and a
     * key used by two buttons keeps only the later one, since put replaces it.
     */
    static Hashtable<String, Object[]> m_KeyToActionMap = new Hashtable<String, Object[]>();
    
    /**
     * Returns true only when the window has focus and the key is bound, so the caller can tell
     * whether the key was consumed; the macro then runs exactly as a click on that button would
     * run it.
     */
    static boolean executeUserButtonFromKey(boolean hasFocus, String key)
    {
        if (hasFocus) {
            Object[] actionData = m_KeyToActionMap.get(key);
            if (actionData != null) {
                executeUserMacroFile((Button)actionData[0], (Integer)actionData[1]);
                return true;
            }
        }
        return false;
    }

    static void updateButton(Button button, int index)
    {
        String[] userButtonParameters = getUserButtonParameters(index);
        button.setText(userButtonParameters[0]);
        // Drops this index's previous binding first, so a changed key does not leave the old key
        // still firing this button. A file without a key line binds the empty string.
        m_KeyToActionMap.values().removeIf(actionData -> (Integer) actionData[1] == index);
        m_KeyToActionMap.put(userButtonParameters[1], new Object[] {button, index});
    }

    static String[] getUserButtonParameters(int index)
    {
        // The stored value is a URI relative to the plugins directory, as written by the file
        // dialog in createButton.
        String file = Main.m_Main.m_MachController.getMachState().getParamString(MachParam.MACRO_FILE_NAME_BASE + index);
        String buttonText = "";
        String keyValue = "";
        if (!file.isEmpty()) {
            URI relURI = URI.create(file);
            URI absURI = new File(Main.m_Main.m_PluginManager.getPluginsDir()).toURI().normalize().resolve(relURI);
            String absPath = absURI.getPath();
            try {
                // Read "button=" and "key=" settings from the leading comment lines of the file
                try (BufferedReader reader = new BufferedReader(new FileReader(new File(absPath))))
                {
                    String line;
                    // Only the leading comment block counts: the loop stops at the first non-empty
                    // line that is not a comment. E.g. the lines '; button=Zero\nAll' and '#
                    // key=F5' give a two-line caption, because a literal backslash-n becomes a
                    // line break, and the key F5.
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty())
                            continue;
                        if (line.startsWith(";"))
                            line = line.substring(1);
                        else
                        if (line.startsWith("#"))
                            line = line.substring(1);
                        else
                        if (line.equals("REM"))
                            line = line.substring(3);
                        else
                        if (line.startsWith("REM ")) // Windows bat file comment
                            line = line.substring(4);
                        else
                        if (line.startsWith("//"))
                            line = line.substring(2);
                        else
                            break;
                        int eqIndex = line.indexOf("=");
                        if (eqIndex >= 0) {
                            String param = line.substring(0, eqIndex).trim();
                            // Later lines override earlier ones, and any setting other than button
                            // and key is ignored.
                            if ("button".equals(param))
                                buttonText = line.substring(eqIndex + 1).trim().replace("\\n", "\n");
                            if ("key".equals(param))
                                keyValue = line.substring(eqIndex + 1).trim();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                // Catches other failures, such as a malformed stored URI from URI.create; either
                // way the defaults are kept, so an unreadable file yields an empty caption and an
                // empty key.
                ex.printStackTrace();
            }
        }
        return new String[] {buttonText, keyValue};
    }

    public static Button createButton(int index)
    {
        final Button button = UWKit.newButton("push", "");
        updateButton(button, index);
        // A press starts a scheduled task; if the button is released before it runs, cancel is set
        // and the task does nothing, so only a long press opens the file dialog.
        button.addButtonListener(new Button.ButtonListener()
        {
            // Each button gets its own listener instance, so this flag is per button.
            boolean cancel;
            
            @Override
            public void buttonPressed(final Button button)
            {
                m_SkipAction = false;
                cancel = false;
                UWKit.scheduleInEDT(1000, 0,
                new Runnable()
                {
                    public void run()
                    {
                        if (!cancel) {
                            UWKit.showFileDialog(Main.m_Main.m_MachController.getMachState().getParamString(MachParam.FILEDIALOG_START_DIRECTORY), false, new FileDialogCallback()
                            {
                                public void onFileSelected(String path)
                                {
                                    // A null path means the dialog was dismissed without a choice.
                                    if (path != null) {
                                        URI absURI = (new File(path)).toURI().normalize();
                                        URI pluginsDirURI = (new File(Main.m_Main.m_PluginManager.getPluginsDir())).toURI().normalize();
                                        URI relURI = pluginsDirURI.relativize(absURI);
                                        // URI.relativize returns the given URI itself when it does
                                        // not lie under the base, so this identity test detects a
                                        // file outside the plugins directory.
                                        if (absURI == relURI)
                                            UWKit.showErrorDialog("Bad location", "The plugin file must be stored in <br><br><b>'"+pluginsDirURI.getPath()+"'</b><br><br> directory.", "OK", null, null, null);
                                        else {
                                            Main.m_Main.m_MachController.getMachState().setString(MachParam.MACRO_FILE_NAME_BASE + index, relURI.toString());
                                            updateButton(button, index);
                                            // Suppresses the action for this press, so choosing a
                                            // file does not also run it.
                                            m_SkipAction = true;
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void buttonReleased(final Button button)
            {
                cancel = true;
            }
        });
        button.addActionListener(new ActionListener()
        {
            @Override
            public void onAction()
            {
                if (m_SkipAction)
                    return;
                executeUserMacroFile(button, index);
            }
        });
        return button;
    }

    private static void executeUserMacroFile(final Button button, int index)
    {
        String file = Main.m_Main.m_MachController.getMachState().getParamString(MachParam.MACRO_FILE_NAME_BASE + index);
        // Reports through the main window instead of throwing, and tells the user that a long
        // press sets the file.
        if (file == null || file.isEmpty()) {
            Main.m_MainWindow.setButtonErrorAndBeep("User function not set, press long to set");
        } else {
            URI relURI = URI.create(file);
            // Resolving against the normalized plugins-directory URI turns e.g. 'tools/a.sh' into
            // an absolute path under that directory; relPath keeps the relative form that
            // executeJava needs for plugin names.
            URI absURI = new File(Main.m_Main.m_PluginManager.getPluginsDir()).toURI().normalize().resolve(relURI);
            String relPath = relURI.getPath();
            String absPath = absURI.getPath();
            File currentFile = new File(absPath);
            if (!currentFile.exists())
                Main.m_MainWindow.setButtonErrorAndBeep("File '"+absPath+"' not found");
            else
                executeFile(button, absPath, relPath);
        }
    }

    private static void executeJava(Button button, String relPath)
    {
        String moduleName = "";
        // relPath is a URI path, so its separator is "/". The first path segment, with the file
        // separator after it, becomes the module prefix and the rest becomes a dotted class name:
        // "tools/probe/Edge.java" gives "tools" + File.separator + "probe.Edge".
        int index = relPath.indexOf('/');
        if (index >= 0) {
            moduleName = relPath.substring(0, index) + File.separator;
            relPath = relPath.substring(index+1);
        }
        String className = relPath.substring(0, relPath.length()-5).replace('/', '.');  // Strip the .java extension
        // The plugin is looked up by module prefix plus dotted class name, and the pressing button
        // is passed to its onAction.
        Main.m_Main.m_PluginManager.getPlugin(moduleName + className).onAction(button);
    }

    private static void executeBatFile(String absPath)
    {
        executeShellScript(absPath);
    }

    private static void executeShellScript(String absPath)
    {
        try {
            ProcessBuilder pb;
            pb = new ProcessBuilder(absPath);
            // The child shares this process's standard streams; start does not wait, so the script
            // runs alongside the program and its exit status is not checked.
            pb.inheritIO();
            pb.start();
        } catch (Exception e) {
            Main.m_MainWindow.setButtonErrorAndBeep("Execution of " + absPath + " failed with " + e.getClass().getSimpleName() + ", press F12 for details");
            e.printStackTrace();
        }
    }

    private static void executeGCode(String absPath)
    {
        Main.m_MainWindow.execute(new File(absPath));
    }

    private static void executeFile(Button button, String absPath, String relPath)
    {
        try {
            // Extension match: .java and .sh are case-sensitive, .bat matches in any case, and
            // every other file is treated as G-code, e.g. 'probe.BAT' runs as a batch file and
            // 'face.nc' goes to the main window.
            if (absPath.endsWith(".java")) {
                executeJava(button, relPath);
            } else if (absPath.toUpperCase().endsWith(".BAT")) {
                executeBatFile(absPath);
            } else if (absPath.endsWith(".sh")) {
                executeShellScript(absPath);
            } else
                executeGCode(absPath);
        } catch (Exception e) {
            // Catches failures from any branch, including those raised inside a plugin's onAction,
            // and shows them on the button.
            Main.m_MainWindow.setButtonErrorAndBeep("Execution of " + absPath + " failed with " + e.getClass().getSimpleName() + ", press F12 for details");
            e.printStackTrace();
        }
    }
}

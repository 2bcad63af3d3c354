package obladex;

import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;
import com.obladex.plugin.OblaDex;
import com.obladex.uwk.widgets.ChangeListener;

import obladex.gcode.Interpreter;
import obladex.gcode.MachState;
import obladex.gcode.ParameterValidators;
import obladex.plugins.PluginManager;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import jalrelor.HB04;
import motorcontrol.MachController;

/**
 * The program start: reads the settings, creates the machine controller, compiler, plugins,
 * shortcuts and the HB-04 pendant, shows the main window and runs the change listeners at the
 * screen update rate. Arguments: [--screenshots DIR] [COMM-LOG].
 */
public class Main {
	public static Main m_Main;
	public static MainWindow m_MainWindow;
	public static ShortcutManager m_ShortCutManager;
	public static String m_ConfigFile;
	public static ScreenCapture m_ScreenCap;
	public static Joystick m_Joystick;

	public String m_VersionString = "1.0";
	public MachController m_MachController;
	public MachState m_ActualMachState;
	public PluginManager m_PluginManager;
	public PluginMethods m_PluginMethods;
	public UserActions m_Actions;
	public StatusPanel m_StatusPanel;
	public ToolpathDisplayPanel m_ToolpathDisplayPanel;
	public GCodeEditorPanel m_GCodeEditor;
	public BackgroundCompiler m_Compiler;
	public Interpreter m_Interpreter;

	private final ArrayList<ChangeListener> m_ChangeListeners = new ArrayList<ChangeListener>();

	public static void main(String[] args) {
		String commLog = null;
		String screenshotDir = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--screenshots")) {
				screenshotDir = args[++i];
			} else {
				commLog = args[i];
			}
		}
		String log = commLog, shots = screenshotDir;
		SwingUtilities.invokeLater(() -> new Main().start(log, shots));
	}

	public static boolean compactUI() {
		return false;
	}

	public static boolean isAndroid() {
		return false;
	}

	/**
	 * The listener runs at the screen update rate on the Swing thread, after the controller's
	 * update, with a null argument.
	 */
	public void addChangeListener(ChangeListener listener) {
		m_ChangeListeners.add(listener);
	}

	public void requestConnectionStatus(ConnectionState state) {
		m_MachController.requestConnectionState(state);
	}

	public void tryToQuit() {
		m_MachController.requestConnectionState(ConnectionState.SHUTDOWN);
		System.exit(0);
	}

	/**
	 * Builds everything on the Swing thread; plugins see OblaDex.m_Main from their onInit on.
	 */
	private void start(String commLog, String screenshotDir) {
		try {
			m_Main = this;
			OblaDex.m_Main = this;
			File dir = new File(System.getProperty("user.home"), "OblaDex");
			dir.mkdirs();
			m_ConfigFile = new File(dir, "OblaDex.cfg").getPath();
			MachState machState = new MachState();
			ParameterValidators.initValidators(machState);
			if (new File(m_ConfigFile).exists()) {
				machState.load(m_ConfigFile);
			}
			m_ActualMachState = new MachState(machState);
			m_MachController = new MachController(machState, m_ActualMachState);
			m_Interpreter = new Interpreter(machState);
			m_Compiler = new BackgroundCompiler(m_Interpreter);
			m_Actions = new UserActions(this);
			m_StatusPanel = new StatusPanel(this);
			m_StatusPanel.init(m_MachController, m_ToolpathDisplayPanel = new ToolpathDisplayPanel());
			m_MachController.setStatusDisplay(m_StatusPanel);
			m_PluginManager = new PluginManager();
			m_PluginManager.loadPluginClasses();
			m_PluginMethods = new PluginMethods();
			m_PluginManager.instantiatePlugins(m_PluginManager.getPluginsDir(), m_PluginMethods, m_MachController);
			m_ShortCutManager = new ShortcutManager(this);
			m_ShortCutManager.loadShortcuts(machState);
			m_ScreenCap = new ScreenCapture();
			// its threads look for the pendant and keep out of the way while there is none; it reaches
			// the driver in use, which MachController makes anew when the board type changes
			new HB04(machState, (MotorController) Proxy.newProxyInstance(MotorController.class.getClassLoader(), new Class<?>[] { MotorController.class },
					(proxy, method, arguments) -> method.invoke(m_MachController.getMotorController(), arguments)), m_ShortCutManager);

			JFrame frame = new JFrame("OblaDex " + m_VersionString);
			frame.add((Component) new MainWindow(this).getLayout());
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					tryToQuit();
				}
			});
			frame.setSize(1400, 900);
			frame.setVisible(true);
			if (m_PluginManager.getLastInitError() != null) {
				m_MainWindow.setButtonErrorAndBeep(m_PluginManager.getLastInitError());
			}
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> dispatchKey(e, frame.isFocused()));
			AnimationScheduler.start(this::tick);
			if (commLog != null) {
				SwingUtilities.invokeLater(() -> ParseToadCommLog.parse(commLog));
			}
			if (screenshotDir != null) {
				new Thread(() -> {
					try {
						m_ScreenCap.save(frame.getRootPane(), new File(screenshotDir));
					} catch (Exception e) {
						e.printStackTrace();
					}
					tryToQuit();
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private void tick() {
		m_MachController.update();
		for (int i = 0; i < m_ChangeListeners.size(); i++) {
			m_ChangeListeners.get(i).stateChanged(null);
		}
	}

	/**
	 * Hands a key press or release to the shortcuts and, on press, to the user buttons; returns
	 * true (consumed) when one took it. Keys typed into a text field stay there, but F1-F12.
	 */
	private boolean dispatchKey(KeyEvent e, boolean windowHasFocus) {
		int code = e.getKeyCode();
		boolean pressed = e.getID() == KeyEvent.KEY_PRESSED;
		if (!pressed && e.getID() != KeyEvent.KEY_RELEASED) {
			return false;
		}
		if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JTextComponent && (code < KeyEvent.VK_F1 || code > KeyEvent.VK_F12)) {
			return false;
		}
		String keyName = KeyEvent.getKeyText(code);
		boolean handled = m_ShortCutManager.dispatchShortcutEvent(pressed, keyName);
		if (pressed) {
			handled |= UserButtons.executeUserButtonFromKey(windowHasFocus, keyName);
		}
		return handled;
	}
}

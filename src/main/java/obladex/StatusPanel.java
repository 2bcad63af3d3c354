/*
 * Shows one line of machine status that also serves as a command line. update() polls the
 * MachController for the motor under test, connection state and machining state, and each setter
 * or detected change raises m_ChangeCount. The text is rewritten only when that count differs from
 * the last rendered one, or on every call while machining is running. getText picks the message by
 * priority, from a held or recent button error down to connection problems. init and getLayout
 * must both run before update, which uses the controller and the text field they set.
 */
package obladex;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.FocusListener;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.Widget;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import motorcontrol.MachController;
import motorcontrol.MachiningState;

public class StatusPanel implements MachController.StatusDisplay {

    /**
     * True while the prompt button is held down.
     */
    private boolean m_ShowLastError;
    private MachController m_MotorController;
    private TextField m_TextField;
    private SimpleVariable m_StatusText;
    private Layout m_Layout;
    private ConnectionState m_ConnectionStatus;
    private MachiningState m_MachiningStatus;
    /**
     * Starts one ahead of m_PrevChangeCount, so the first update always renders.
     */
    private int m_ChangeCount = 1;
    private int m_PrevChangeCount = 0;
    private String m_ParseErrorText;
    /**
     * Number of further update calls during which a button error keeps showing.
     */
    private int m_Timeout;
    private String m_ButtonError;
    private boolean m_ButtonRed;
    private String m_OperatorMessage;
    private String m_MacroExecutingText;
    private String m_MotorUnderTest;
    private ToolpathDisplayPanel m_ToolPathDisplay;
    private Main m_Main;
    /**
     * True while update writes status text, so the field's variable stores it instead of running
     * it as a command.
     */
    private boolean m_UpdatingText;
    /**
     * Swing view of m_TextField; stays null on Android, where the history keys and focus handling
     * are skipped.
     */
    private JTextField m_Hack;

    private LinkedList<String> m_CommandHistory = new LinkedList<String>();
    /**
     * Index into m_CommandHistory; equal to its size right after a push.
     */
    private int m_HistoryIndex = 0;

    public StatusPanel(Main main) {
        m_Main =  main;
    }

    public void init(MachController motorController, ToolpathDisplayPanel toolpathDisplayPanel) {
        m_ToolPathDisplay = toolpathDisplayPanel;
        m_MotorController = motorController;
    }

    /**
     * Clearing m_Timeout stops a button error from showing; this is where the field becomes
     * focusable after a click.
     */
    public void activateCommandLineEntry() {
        if (m_Hack != null) {
            m_Hack.setFocusable(true);
            m_Hack.requestFocus();
            m_Hack.setText("");
        }
        m_Timeout = 0;
    }

    public void cancelCommand() {
        if (m_Hack != null) {
            m_Hack.setFocusable(false);
            m_Hack.setText("");
        }
    }

    /**
     * A positive delta steps back, and the index wraps at both ends. With history a, b, c and
     * index 3, Up gives 2 (c), then 1, 0, and -1 which wraps to 2; Down from 3 gives 4, which
     * wraps to 0 (a). With an empty history the text never changes.
     */
    private void popHistory(int delta) {
        m_HistoryIndex -= delta;
        if (m_HistoryIndex < 0) {
            m_HistoryIndex = m_CommandHistory.size() - 1;
        } else if (m_HistoryIndex >= m_CommandHistory.size()) {
            m_HistoryIndex = 0;
        }
        if (m_HistoryIndex >= 0 && m_HistoryIndex < m_CommandHistory.size() && m_Hack != null) {
            m_Hack.setText(m_CommandHistory.get(m_HistoryIndex));
        }
    }

    /**
     * Index one past the end, so the next Up shows the latest command.
     */
    private void pushHistory(String command) {
        m_CommandHistory.add(command);
        m_HistoryIndex = m_CommandHistory.size();
    }

    public Layout getLayout() {
        // User input is executed and recorded in history but never stored, so the field keeps
        // showing status text. Only text set while m_UpdatingText is true is stored.
        m_StatusText = new SimpleVariable("") {
            public synchronized void setValue(Object o) {
                if (!m_UpdatingText) {
                    String text = o.toString();
                    if (!text.isEmpty()) {
                        pushHistory(text);
                        Main.m_MainWindow.execute(text);
                    }
                    // After the command runs, bumping the count makes update redraw the status
                    // text over the typed input.
                    m_ChangeCount++;
                    update();
                } else {
                    super.setValue(o);
                }
            }
        };
        m_TextField = UWKit.newTextField(m_StatusText, 16.0, 10);
        if (!Main.isAndroid()) {
            m_Hack = (JTextField)m_TextField;
            m_Hack.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "pophistoryu");
            m_Hack.getActionMap().put("pophistoryu",  new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    popHistory(1);
                }
            });
            m_Hack.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "pophistoryd");
            m_Hack.getActionMap().put("pophistoryd",  new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    popHistory(-1);
                }
            });
            m_Hack.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelcommand");
            m_Hack.getActionMap().put("cancelcommand",  new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    cancelCommand();
                }
            });

            // The field starts unfocusable and losing focus makes it unfocusable again, so it gets
            // keyboard focus through a click.
            m_Hack.setFocusable(false);
            m_Hack.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    activateCommandLineEntry();
                }
            });
        }
        m_TextField.addFocusListener(new FocusListener() {

            @Override
            public void focusLost(Widget caller) {
                if (m_Hack != null) {
                    m_Hack.setFocusable(false);
                }
            }

            @Override
            public void focusGained(Widget caller) {
            }
        });
        m_Layout = UWKit.newLayout("fillx");

        final Button promptButton = UWKit.newButton("button_white_extra_small", "?");
        m_Layout.add(promptButton, "split");

        m_Layout.add(m_TextField, "growx");
        promptButton.addButtonListener(new Button.ButtonListener() {

            @Override
            public void buttonReleased(Button button) {
                // Release stops holding the error, but the m_Timeout of 20 set on press keeps it
                // visible for 20 more updates, since the countdown pauses while the button is
                // held.
                m_ShowLastError = false;
                m_ChangeCount++;
                update();
            }

            @Override
            public void buttonPressed(Button button) {
                m_ShowLastError = true;
                m_Timeout = 20;
                m_ChangeCount++;
                update();
            }
        });
        return m_Layout;
    }

    /**
     * Only raises the count; the text shows at the next update while a macro runs.
     */
    public void setMacroMessage(String message) {
        m_MacroExecutingText = message;
        m_ChangeCount++;
    }

    /**
     * Checked in order: held prompt button, recent button error, parse error, motor test, stopped
     * or active machining when connected or simulated, then other connection states.
     */
    private String getText() {
        if (m_ShowLastError) {
            if (m_ButtonError == null) {
                return "No 'last error' to show";
            } else {
                return m_ButtonError;
            }
        } else if (m_Timeout > 0 && m_ButtonError != null) {
            return m_ButtonError;
        } else if (m_ParseErrorText != null) {
            return m_ParseErrorText;
        }  else if (m_MotorUnderTest != null) {
            return "Motor test running on axis " + m_MotorUnderTest;
        } else if (m_ConnectionStatus == ConnectionState.CONNECTED || m_ConnectionStatus == ConnectionState.SIMULATION) {
            if (m_MachiningStatus == MachiningState.STOPPED) {
                if (m_ConnectionStatus == ConnectionState.CONNECTED) {
                    if (m_MotorController.getVersion() == null) {
                        // Raising the count here makes the next update render again, so the
                        // version appears once the controller reports it.
                        m_ChangeCount++;
                        return "Controller: Connected -- waiting for firmware version";
                    } else {
                        return "Controller: Connected -- firmware version " + m_MotorController.getVersion();
                    }
                } else {
                    if (m_MotorController.getVersion() == null) {
                        m_ChangeCount++;
                        return "Simulator: Active -- waiting for simulator version";
                    }
                    return "Simulator: Active -- simulator version " + m_MotorController.getVersion();
                }
            } else if (m_OperatorMessage != null) {
                return m_OperatorMessage;
            } else if (m_MachiningStatus == MachiningState.PAUSED) {
                return "Machinging on hold";
            } else if (m_Main.m_MachController.isMacro()) {
                return m_MacroExecutingText;
            } else {
                return String.format("Machining in progress, elapsed %s", m_Main.m_MachController.getElapseRunTimeString());
            }
        } else {
            // CONNECTED and SIMULATION are handled above; the default shows the enum's own name
            // for any other state.
            switch (m_ConnectionStatus) {
            case DEVICE_INVALID:
                return "Controller:  Device not responding properly";
            case DEVICE_BUSY:
                return "Controller:  Device in use";
            case DEVICE_NOT_FOUND:
                return "Controller:  Device not found";
            case DEVICE_NOT_RESPONDING:
                return "Controller:  Not responding";
            case NO_PORT_SPECIFIED:
                return "Controller:  No communication port specified";
            case CONTROLLER_FOUND:
                return "Controller: Device found";
            case ACCESS_DENIED:
                return "Controller: Access denied";
            case SHUTDOWN:
                return "Controller:  Not connected";
            case CONNECTED:
            case SIMULATION:
            default:
                return m_ConnectionStatus.toString();
            }
        }
    }

    /**
     * Synchronized with the setters, so counters and state fields are read and changed together.
     */
    public synchronized void update() {

        String s;
        s = m_MotorController.getMotorUnderTest();
        if (s != m_MotorUnderTest) {
            m_MotorUnderTest = s;
            m_ChangeCount++;
        }

        ConnectionState cs = m_MotorController.getConnectionState();
        if (cs != m_ConnectionStatus) {
            m_ConnectionStatus = cs;
            m_ChangeCount++;
        }

        MachiningState ms = m_MotorController.getMachiningState();
        if (ms != m_MachiningStatus) {
            m_MachiningStatus = ms;
            m_ChangeCount++;
        }

        // The error countdown runs one step per call and pauses while the prompt button is held;
        // reaching 0 forces a redraw back to normal status.
        if (m_Timeout > 0 && !m_ShowLastError) {
            m_Timeout--;
            if (m_Timeout == 0) {
                m_ChangeCount++;
            }
        }

        int changeCount = m_ChangeCount;

        // During running machining every call redraws, so the elapsed time keeps moving.
        if (changeCount != m_PrevChangeCount || this.m_MachiningStatus == MachiningState.RUNNING) {
            m_PrevChangeCount = changeCount;
            if (m_Timeout > 0) {
                // While an error is timed, red is used for "!!!" errors and another color
                // otherwise.
                m_TextField.setColor(m_ButtonRed?0xff0000 : 0x00, 0xffffff);
            } else {
                m_TextField.setColor(0xffffff, 0);
            }
            // Set around setValue so the overridden variable stores the text instead of executing
            // it.
            m_UpdatingText = true;
            if (Main.isAndroid()) {
                m_StatusText.setValue(getText());
            } else {
                // The focus owner is saved before writing and asked to take focus back afterwards,
                // so a status refresh hands focus back to whatever held it.
                m_Hack.setFocusable(false);
                Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                m_StatusText.setValue(getText());
                if (focus != null) {
                    focus.requestFocus();
                }
            }
            m_UpdatingText = false;
        }
    }

    public synchronized void setParseErrorText(String text) {
        m_ParseErrorText = text;
        m_ChangeCount++;
    }

    /**
     * text must be non-null. "!!!" found after the first character marks a red error shown for 50
     * updates, others for 20; "Limit !!!" has index 6, so it is red for 50.
     */
    public synchronized void setButtonError(String text) {
        m_ButtonError = text;
        m_ButtonRed = text.indexOf("!!!") > 0;
        m_Timeout = m_ButtonRed ? 50 : 20;
        m_ChangeCount++;
    }

    public synchronized void setOperatorMessage(String message) {
        // An empty message counts as none, so getText falls through to the other machining
        // messages.
        if (message != null && message.isEmpty()) {
            message = null;
        }
        if (m_OperatorMessage != message) {
            m_OperatorMessage = message;
            m_ChangeCount++;
        }
    }
}

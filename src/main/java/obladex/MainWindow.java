/*
 * Builds the main machine-control screen and ties its widgets to the machine state and controller
 * that Main holds. The constructor puts together the view cards, position display, jog, spindle,
 * feed and machining-control panels; for each one it first asks a plugin hook and uses the
 * built-in builder only when the hook returns null. Most widgets are bound to machine-state
 * Variables, so operator edits go into the state and observers carry state changes back to the
 * display. Change listeners registered on Main refresh the DROs, toolpath progress and button
 * selections. Macro and file execution compile in the background, then push, load and start a
 * cycle on the controller.
 */
package obladex;

import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;
import com.obladex.plugin.Plugin;
import com.obladex.uwk.ErrorHandler;
import com.obladex.uwk.InvalidValueException;
import com.obladex.uwk.Multiplexer;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.Observable;
import com.obladex.uwk.Observer;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Validator;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.ChangeListener;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.SplitLayout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;
import com.obladex.uwk.widgets.Widget;

import obladex.gcode.FilePos;
import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.ParameterValidators;
import obladex.gcode.Parser;
import obladex.plugins.PluginManager;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JTextField;

import motorcontrol.MachiningState;

public class MainWindow
{
    /**
     * Keyboard panel that shares a card layout with the jog panel. It is created in the
     * constructor on every platform, but its card is added only on Android.
     */
    public OnscreenKeyboard m_OnscreenKeyboard;
    /**
     * The jog buttons are assigned only in newJogPanel, so they stay null when a plugin supplies
     * the jog panel.
     */
    public Button m_JogButtonXPlus;
    public Button m_JogButtonYPlus;
    public Button m_JogButtonZPlus;
    public Button m_JogButtonAPlus;
    public Button m_JogButtonXMinus;
    public Button m_JogButtonYMinus;
    public Button m_JogButtonZMinus;
    public Button m_JogButtonAMinus;
    /**
     * DRO row of display index 3, set while newDROPanels builds its rows.
     */
    Layout m_DroPanel_A;
    private Main m_Main;
    private Layout m_Layout;
    private int m_PrevChangeCount;
    private Canvas m_HistoPanel;
    /**
     * One ZERO button per DRO row, in row order.
     */
    private LinkedList<Widget> m_ZeroButtons = new LinkedList<Widget>();
    /**
     * Holds SIMU, MACH or null. Its observer turns each value into a connection-state request, and
     * both the SIMU and MACH toggles are bound to it.
     */
    private SimpleVariable m_SimuONVariable;
    /**
     * SIMU and MACH are identity tokens: the observer compares them with ==, so only these exact
     * objects select simulation or machine mode.
     */
    private final Object SIMU = new Object();
    private final Object MACH = new Object();
    private Button m_QuitButton;
    private Button m_SaveButton;
    private ToggleButton m_SimuButton;
    private ToggleButton m_MachButton;
    private ToggleButton m_CoolantButton;
    private ToggleButton m_RunButton;
    private ToggleButton m_StopButton;
    private ToggleButton m_HoldButton;
    private ToggleButton m_ReverseButton;
    private ToggleButton m_FeedOverrideButton;
    private ToggleButton m_SpindleOverrideButton;
    private ToggleButton m_SpindleButton;
    private ToggleButton m_StepButton;
    private Button [] m_FuncButton;
    /**
     * m_MotorPosChanged and m_OldMotorPos are allocated in newDROPanels with one slot for each of
     * its six motors.
     */
    private boolean [] m_MotorPosChanged;
    private double [] m_OldMotorPos;
    /**
     * Home buttons are indexed by axis. Because newDROPanels maps rows to axes one to one, the
     * axis index is also the row index.
     */
    private Button [] m_HomeButtons;
    private MotorController.MotorState [] m_HomeButtonStates;
    /**
     * DRO value variables, one per row. The motor-position listener writes them, and the operator
     * edits them through the DRO text fields.
     */
    private NumericVariable [] m_DROvariables;
    private Layout [] m_DroPanels;
    /**
     * True only while the motor-position listener writes a DRO variable. The DRO validator and
     * observer read it to tell a display refresh from an operator entry, so refreshes skip both
     * the state checks and the work-offset update.
     */
    private boolean m_DRObeingUpdated = false;
    private Widget [] m_DRO;
    private NumericVariable m_SpindleSpeed;
    private NumericVariable m_SpindleOverrideON;
    private NumericVariable m_SpindleSpeedOverride;
    private Variable m_FeedOverrideON;
    private NumericVariable m_FeedOverride;
    private NumericVariable m_FeedRate;
    /**
     * The GL strings start empty and are filled by setGlInfo. The System Info labels are bound to
     * these variables, so they show whatever was set last.
     */
    private SimpleVariable m_GlVendor = new SimpleVariable("");
    private SimpleVariable m_GlRenderer = new SimpleVariable("");
    private SimpleVariable m_GlVersion = new SimpleVariable("");
    /**
     * Set when a macro or file cycle starts. It is cleared, with a "Done." message, once the
     * change listener sees a state that is neither running nor loading.
     */
    private boolean m_MacroRunning;
    private SimpleVariable m_A_axisDroLetter = new SimpleVariable("");
    Map<Button, Integer> m_HomeButtonState;


    /**
     * Stores the three GL strings in their variables, so the labels bound to them on the System
     * Info page pick up the values through the variable.
     */
    public void setGlInfo(String vendor, String renderer, String version)
    {
        m_GlVendor.setValue(vendor);
        m_GlRenderer.setValue(renderer);
        m_GlVersion.setValue(version);
    }


    /**
     * Passes the parse error text on to the status panel without a beep.
     */
    public void setParseErrorText(String text)
    {
        m_Main.m_StatusPanel.setParseErrorText(text);
    }


    /**
     * Shows the message in the status panel's button-error area and then sounds a beep. Most
     * failure paths in this class report through this method.
     */
    public void setButtonErrorAndBeep(String message)
    {
        m_Main.m_StatusPanel.setButtonError(message);
        UWKit.beep();
    }


    /**
     * Same status-panel slot as setButtonErrorAndBeep, but without the beep; saveAll uses it for
     * its success message.
     */
    public void setButtonErrorNoBeep(String message)
    {
        m_Main.m_StatusPanel.setButtonError(message);
    }


    public void setOperatorMessage(String message)
    {
        m_Main.m_StatusPanel.setOperatorMessage(message);
    }


    /**
     * Setting the shared variable to null fires its observer. The observer switches the spindle
     * parameter off and requests ConnectionState.SHUTDOWN.
     */
    public void turnSimuAndMachOff()
    {
        m_SimuONVariable.setValue(null);
    }


    /**
     * Shortcuts are first stored into the machine state, so the saveState call that follows writes
     * them to the config file along with the parameters. Exceptions from either call reach the
     * caller; saveAll catches them.
     */
    public void saveState() throws Exception
    {
        Main.m_ShortCutManager.storeShortcuts(m_Main.m_MachController.m_MachState);
        m_Main.m_MachController.saveState(Main.m_ConfigFile);
    }


    /**
     * Runs only off Android, where each DRO widget is cast to a Swing JTextField. When red is true
     * the background is set to red, otherwise to white.
     */
    private void updateDRObackgroundColor(boolean red)
    {
        if (!Main.isAndroid())
        {
            for (int dro = 0; dro < m_DRO.length; ++dro)
            {
                JTextField fld = (JTextField) m_DRO[dro];
                if (red)
                {
                    fld.setBackground(Color.RED);
                }
                else
                {
                    fld.setBackground(Color.WHITE);
                }
            }
        }
    }


    /**
     * Builds six DRO rows (HOME, axis letter, value field, ZERO) and splits them into XYZ and ABC
     * cards under five user buttons. It also registers the listener that copies motor positions,
     * scaled by UNIT_SIZE, into the DRO variables.
     */
    private Layout newDROPanels()
    {
        Interpreter interpreter = m_Main.m_Interpreter;
        // droAxis maps each display row to an axis. It is the identity here, and later code relies
        // on that when it indexes m_DROvariables and m_HomeButtons by axis rather than by row.
        int motors = 6;
        int droAxis[] = { 0, 1, 2, 3, 4, 5 };
        int droCount = droAxis.length;
        m_OldMotorPos = new double[motors];
        m_MotorPosChanged = new boolean[motors];
        m_DROvariables = new NumericVariable[droCount];
        m_HomeButtons = new Button[droCount];
        m_HomeButtonStates = new MotorController.MotorState[droCount];
        m_DRO = new TextField[droCount];
        m_DroPanels = new Layout[droCount];
        for (int dr = 0; dr < droCount; dr++)
        {
            Layout df = UWKit.newLayout(true, "flowx");
            m_DroPanels[dr] = df;
            // Row 3 holds the A axis; its panel is kept in m_DroPanel_A.
            if (dr == 3)
            {
                m_DroPanel_A = df;
            }
            // home and axis are final so the anonymous listeners below can capture them; each
            // row's listeners keep their own axis.
            final Button home = UWKit.newButton("push", "HOME");
            final int axis = droAxis[dr];
            m_HomeButtons[axis] = home;
            // A ButtonAction, so any exception from the home logic turns into a status message
            // with a beep instead of escaping into the toolkit.
            home.addActionListener(new ButtonAction()
            {
                public void onActionDo()
                {
                    doHomeAction(home, axis);

                }
            });

            Button zero = UWKit.newButton("push", "ZERO");
            m_ZeroButtons.add(zero);

            // ZERO runs its checks in order: controller connected, machining state PAUSED or
            // STOPPED, no X/A pairing on axis 3, axis enabled. The first check that fails reports
            // with a beep and returns, so later checks are never reached.
            zero.addActionListener(new ActionListener()
            {
                @SuppressWarnings("synthetic-access")
                public void onAction()
                {
                    try
                    {
                        m_Main.m_MachController.getConnectionState();
                        if (!m_Main.m_MachController.isConnected())
                        {
                            setButtonErrorAndBeep("Motor controller not connected");
                            return;
                        }
                        MachiningState machiningState = m_Main.m_MachController.m_MachState.getMachiningState();
                        if (machiningState != MachiningState.PAUSED && machiningState != MachiningState.STOPPED)
                        {
                            setButtonErrorAndBeep("ZERO available only when the system is in HOLD or STOP state");
                            return;
                        }
                        else
                        {
                            if (axis == 3 && m_Main.m_MachController.isPairXA())
                            {
                                setButtonErrorAndBeep("ZERO A-axis not available because X and A are paired");
                                return;
                            }
                            else
                            {
                                if (!m_Main.m_MachController.m_MachState.isAxisEnabled(axis))
                                {
                                    setButtonErrorAndBeep("This axis is not configured for use");
                                    return;
                                }
                            }
                        }
                        // Machine state is synced with the motor positions before the work offset
                        // is set, so the offset is computed from where the motors are now. The DRO
                        // edit observer makes the same two calls with the typed value where this
                        // one passes 0.
                        m_Main.m_MachController.syncMachStateWithMotorPositions();
                        m_Main.m_MachController.getMachState().setWorkOffsetFromLocal(axis, 0);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        setButtonErrorAndBeep("Unexpected exception " + e);
                    }
                }
            });
            // Width is 32 in the compact UI and 40 otherwise; both the axis label and the value
            // field use it.
            int w = Main.compactUI() ?32 : 40;
            final TextField axisLabel = UWKit.newTextField(new SimpleVariable(Interpreter.getAxisLetter(axis)), w, 1);
            axisLabel.setEditable(false);
            m_DROvariables[dr] = new NumericVariable(0);
            // The validator accepts the first value it sees (the initial 0) without checks. After
            // that, unless m_DRObeingUpdated is set, it throws InvalidValueException when the
            // controller is disconnected or the state is not PAUSED or STOPPED.
            m_DROvariables[dr].setValidator(new Validator()
            {
                boolean firstTime = true;


                public void validate(Object val)
                {
                    // the initial value is always accepted
                    if (firstTime)
                    {
                        firstTime = false;
                        return;
                    }
                    m_Main.m_MachController.getConnectionState();
                    if (!m_DRObeingUpdated && !m_Main.m_MachController.isConnected())
                    {
                        throw new InvalidValueException("Motor controller not connected");
                    }
                    MachiningState machiningState = m_Main.m_MachController.m_MachState.getMachiningState();
                    if (!m_DRObeingUpdated && machiningState != MachiningState.PAUSED && machiningState != MachiningState.STOPPED)
                    {
                        throw new InvalidValueException("DROs can only be set when the  system is in HOLD or STOP state");
                    }
                }
            });
            // Formats the DRO value using a DecimalFormat built from the machine state's DRO
            // format pattern. Until that pattern's observer has fired, m_DroFormatter stays null.
            Format formatter = new Format()
            {
                Format m_DroFormatter = null;
                {
                    // The instance initializer registers two observers. One rebuilds the
                    // DecimalFormat when the pattern changes; the other fires when this axis's
                    // enabled parameter changes. Both call fireChangeEvent, so the field redraws
                    // with the new text.
                    m_Main.m_MachController.m_MachState.getDroFormatVariable().addObserver(v -> {m_DroFormatter = new DecimalFormat(((SimpleVariable) v).getValue().toString());
                            m_DROvariables[axis].fireChangeEvent();});
                    m_Main.m_MachController.m_MachState.getVariable(MachParam.MOTOR_MACH_ENABLED_OFFSET, axis).addObserver(new Observer()
                    {

                        public void valueChanged(Observable obs)
                        {
                            m_DROvariables[axis].fireChangeEvent();
                        }
                    });
                }


                // A disabled axis shows empty text. When disconnected, the field shows the
                // DISPLAY_FORMAT string with every '0' replaced by '-', so a pattern of "0.000"
                // shows "-.---". When connected, formatting goes to the DecimalFormat, so "0.000"
                // turns 1.5 into "1.500".
                public StringBuffer format(Object number, StringBuffer toAppendTo, FieldPosition pos)
                {
                    if (!m_Main.m_MachController.getMachState().isAxisEnabled(axis))
                    {
                        return new StringBuffer();
                    }
                    m_Main.m_MachController.getConnectionState();
                    if (!m_Main.m_MachController.isConnected())
                    {
                        String disconnected = m_Main.m_MachController.getMachState().getParamString(MachParam.DISPLAY_FORMAT);
                        disconnected = disconnected.replace("0", "-");
                        return new StringBuffer(disconnected);
                    }
                    return m_DroFormatter.format(number, toAppendTo, pos);
                }


                @Override
                public Object parseObject(String source, ParsePosition pos)
                {
                    // Parses typed text with the same DecimalFormat that formats it, so input
                    // follows the current DRO pattern.
                    return m_DroFormatter.parseObject(source, pos);
                }
            };
            // The field reads and writes m_DROvariables[dr] through the formatter above; the
            // validator and the observer below both act on its edits.
            final TextField droField = UWKit.newTextField(m_DROvariables[dr], w, 8, formatter, null);
            m_DRO[dr] = droField;

            df.add(home, "gap 0,growy");
            df.add(axisLabel, "gap 0,width 44");
            df.add(droField, "gap 0");
            df.add(zero, "gap 0,growy");
            // Operator edits become work offsets. Writes made while m_DRObeingUpdated is set are
            // ignored, and so is the first other change. After that, each change syncs the machine
            // state and sets the axis's work offset so the local value equals the entered number.
            m_DROvariables[dr].addObserver(new VariableObserver()
            {
                boolean firstTime = true;


                public void valueChanged(Variable var)
                {
                    if (!m_DRObeingUpdated)
                    {
                        if (!firstTime)
                        {
                            m_Main.m_MachController.syncMachStateWithMotorPositions();
                            m_Main.m_MachController.getMachState().setWorkOffsetFromLocal(axis, (((Number) var.getValue()).doubleValue()));
                        }
                        // firstTime is cleared only on a change that is not a listener refresh, so
                        // refreshes never use up the skip.
                        firstTime = false;
                    }
                }
            });
        }
        // hidemode 3 lets hidden children of the position panel take no space.
        Layout posPanel = UWKit.newTitledLayout("Position Display", "flowy,fillx,gap 0,hidemode 3");
        CardLayout posCards = UWKit.newCardLayout();
        Layout panelXYZ = UWKit.newLayout("flowy");
        Layout panelABC = UWKit.newLayout("flowy");
        posCards.addCard("XYZ", panelXYZ);
        posCards.addCard("ABC", panelABC);
        posPanel.add(posCards);
        // Shows the XYZ card when JOG_KEYS_MODE equals JogKeysModeXYZ and the ABC card for any
        // other value. The jog panel's XYZ/ABC toggle writes this same parameter, so the DRO cards
        // follow it.
        m_Main.m_MachController.getMachState().getVariable(MachParam.JOG_KEYS_MODE).addObserver(
            v -> { if (m_Main.m_MachController.getMachState().getParamInt(MachParam.JOG_KEYS_MODE) == MachParam.JogKeysModeXYZ)
            {
                posCards.selectCard("XYZ");
            }
            else
            {
                posCards.selectCard("ABC");
            }});
        panelXYZ.add(m_DroPanels[0]);
        panelXYZ.add(m_DroPanels[1]);
        panelXYZ.add(m_DroPanels[2]);
        panelABC.add(m_DroPanels[3]);
        panelABC.add(m_DroPanels[4]);
        panelABC.add(m_DroPanels[5]);

        Layout buttonPanel = UWKit.newLayout("fill");
        posPanel.add(buttonPanel, "push, grow,center");
        // Five user buttons come from UserButtons with indices 0 to 4, in a fill layout below the
        // position cards.
        buttonPanel.add(UserButtons.createButton(0));
        buttonPanel.add(UserButtons.createButton(1));
        buttonPanel.add(UserButtons.createButton(2));
        buttonPanel.add(UserButtons.createButton(3));
        buttonPanel.add(UserButtons.createButton(4));

        // Sentinel compared by identity: passing it to stateChanged forces every DRO to refresh
        // even when the positions have not moved.
        final Object UPDATE_ALL = new Object();
        ChangeListener motorPositionListener = new ChangeListener()
        {
            double [] m_Prev_lpos;
            boolean m_Prev_connected;


            // Returns at once while disconnected. Otherwise it converts motor positions to axis
            // positions, maps them into the local coordinate system, and decides whether to
            // rewrite the DROs.
            public void stateChanged(Object arg)
            {
                boolean changed = false;
                boolean connected = m_Main.m_MachController.isConnected();
                if (!connected)
                {
                    return;
                }
                int axes = m_Main.m_MachController.getNumberOfMotors();
                double[] lpos = new double[axes];
                double[] apos = new double[axes];
                // m_Prev_lpos is sized from the motor count on the first connected call and reused
                // after that.
                if (m_Prev_lpos == null)
                {
                    m_Prev_lpos = new double[axes];
                }
                apos = m_Main.m_MachController.axisPositionFromMotorPosition(m_Main.m_MachController.getMotorPosition());
                // Map them to local coord system
                lpos = m_Main.m_MachController.getMachState().axisToLocal(apos);
                // A change in the connected flag forces a refresh. Since m_Prev_connected starts
                // false, the first connected call refreshes every DRO.
                if (connected != m_Prev_connected)
                {
                    changed = true;
                    m_Prev_connected = connected;
                }
                else
                {
                    if (arg == UPDATE_ALL)
                    {
                        changed = true;
                    }
                    else
                    {
                        if (!changed)
                        {
                            // Each axis whose local position differs from the last recorded value
                            // is recorded again and marks the update as changed, so several axes
                            // can change in one call.
                            for (int i = 0; i < axes; i++)
                            {
                                if (lpos[i] != m_Prev_lpos[i])
                                {
                                    m_Prev_lpos[i] = lpos[i];
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                if (changed)
                {
                    // DRO values are local positions divided by UNIT_SIZE: with UNIT_SIZE 25.4, a
                    // local position of 50.8 shows as 2.0, and with UNIT_SIZE 1 it shows
                    // unchanged.
                    double mult = m_Main.m_MachController.getMachState().getParamDouble(MachParam.UNIT_SIZE);
                    for (int dro = 0; dro < droCount; ++dro)
                    {
                        int axis = droAxis[dro];
                        // The flag is set around each write and cleared in finally, so an
                        // exception from a validator or observer cannot leave later operator edits
                        // treated as refreshes.
                        m_DRObeingUpdated = true;
                        try
                        {
                            // Rows past the controller's motor count are not written; with four
                            // motors, rows 4 and 5 keep their last value.
                            if (dro < lpos.length)
                            {
                                m_DROvariables[dro].setValue(lpos[axis] / mult);
                            }
                        }
                        finally
                        {
                            m_DRObeingUpdated = false;
                        }
                    }
                }
            }
        };
        m_Main.addChangeListener(motorPositionListener);
        // A UNIT_SIZE change does not move the motors, so it sends UPDATE_ALL to rescale every
        // DRO.
        m_Main.m_MachController.getMachState().getVariable(MachParam.UNIT_SIZE).addObserver(o -> motorPositionListener.stateChanged(UPDATE_ALL));
        return posPanel;
    }


    /**
     * Builds a jog button styled "button_" plus dir. A negative axis throws
     * IllegalArgumentException. Press and release are forwarded to the given action unless
     * JOG_MODE is MANUAL.
     */
    private Button newJogButton(String dir, String title, int axis, boolean plus, final UserActions.Action action)
    {
        Button jog = UWKit.newButton("button_" + dir, title);
        jog.addActionListener(new ActionListener()
        {
            public void onAction()
            {
            }
        });
        if (axis < 0)
        {
            throw new IllegalArgumentException("Emergency button not implemented");
        }
        else
        {
            jog.addButtonListener(new Button.ButtonListener()
            {

                public void buttonPressed(Button bt)
                {
                    // In MANUAL mode a press reports with a beep and returns without calling the
                    // action.
                    if (m_Main.m_MachController.getMachState().getParamInt(MachParam.JOG_MODE) == MachParam.JogModeManual)
                    {
                        setButtonErrorAndBeep("In MANUAL mode use the handwheels to 'jog' the axis");
                        return;
                    }
                    action.callOnPressed();
                }


                public void buttonReleased(Button bt)
                {
                    // The matching release in MANUAL mode returns silently, so only the press
                    // reports the error.
                    if (m_Main.m_MachController.getMachState().getParamInt(MachParam.JOG_MODE) == MachParam.JogModeManual)
                    {
                        return;
                    }
                    action.callOnReleased();
                }
            });
        }
        return jog;
    }


    /**
     * Builds the Jog panel: a card layout holding the 3×3 jog grid or the special-jogs widget,
     * next to a column of rate toggles that each write one value into JOG_MODE.
     */
    private Layout newJogPanel(Widget specialJogs)
    {
        CardLayout jogCards = UWKit.newCardLayout();
        Layout jogPanel = UWKit.newLayout();
        Layout rateButtons = UWKit.newLayout();
        Variable jogMode = m_Main.m_MachController.getMachState().getVariable(MachParam.JOG_MODE);
        rateButtons.add(UWKit.newToggleButton("button_white_low", jogMode, "FAST", MachParam.JogModeFast), "wrap");
        rateButtons.add(UWKit.newToggleButton("button_white_low", jogMode, "SLOW", MachParam.JogModeSlow), "wrap");
        rateButtons.add(UWKit.newToggleButton("button_white_low", jogMode, "STEP", MachParam.JogModeStep), "wrap");
        rateButtons.add(UWKit.newToggleButton("button_white_low", jogMode, "MANUAL", MachParam.JogModeManual), "wrap");
        rateButtons.add(UWKit.newToggleButton("button_white_low", jogMode, "SPECIAL", MachParam.JogModeSpecial), "wrap");
        // The jog card follows JOG_MODE: SPECIAL selects the special-jogs card, and any other mode
        // selects the normal grid.
        jogMode.addObserver(new Observer()
        {
            public void valueChanged(Observable var)
            {
                if (jogMode.getValue().equals(MachParam.JogModeSpecial))
                {
                    jogCards.selectCard("special-jogs");
                }
                else
                {
                    jogCards.selectCard("normal-jogs");
                }
            }
        });
        String cnstr = "";
        UserActions usact = m_Main.m_Actions;
        // The grid is filled row by row, with ",wrap" ending each row: +A +Y +Z, then -X, the
        // XYZ/ABC toggle, +X, then -A -Y -Z. Axis indices are 0 for X, 1 for Y, 2 for Z and 3 for
        // A.
        m_JogButtonAPlus = newJogButton("up", "+A", 3, true, usact.m_Action_JOG_A_PLUS);
        jogPanel.add(m_JogButtonAPlus, cnstr);
        m_JogButtonYPlus = newJogButton("up", "+Y", 1, true, usact.m_Action_JOG_Y_PLUS);
        jogPanel.add(m_JogButtonYPlus, cnstr);
        m_JogButtonZPlus = newJogButton("up", "+Z", 2, true, usact.m_Action_JOG_Z_PLUS);
        jogPanel.add(m_JogButtonZPlus, cnstr + ",wrap");
        m_JogButtonXMinus = newJogButton("left", "-X", 0, false, usact.m_Action_JOG_X_MINUS);
        jogPanel.add(m_JogButtonXMinus, cnstr);
        // Toggles JOG_KEYS_MODE between XYZ and ABC, which also switches the position display
        // cards.
        jogPanel.add(UWKit.newToggleButton("button_xyz", m_Main.m_MachController.getMachState().getVariable(MachParam.JOG_KEYS_MODE), "", MachParam.JogKeysModeXYZ, MachParam.JogKeysModeABC), cnstr);
        m_JogButtonXPlus = newJogButton("right", "+X", 0, true, usact.m_Action_JOG_X_PLUS);
        jogPanel.add(m_JogButtonXPlus, cnstr + ",wrap");
        m_JogButtonAMinus = newJogButton("down", "-A", 3, false, usact.m_Action_JOG_A_MINUS);
        jogPanel.add(m_JogButtonAMinus, cnstr);
        m_JogButtonYMinus = newJogButton("down", "-Y", 1, false, usact.m_Action_JOG_Y_MINUS);
        jogPanel.add(m_JogButtonYMinus, cnstr);
        m_JogButtonZMinus = newJogButton("down", "-Z", 2, false, usact.m_Action_JOG_Z_MINUS);
        jogPanel.add(m_JogButtonZMinus, cnstr + ",wrap");
        Layout jogPanel2 = UWKit.newTitledLayout("Jog", "flowx,fill");
        jogPanel2.add(jogCards, "grow");
        jogPanel2.add(rateButtons);

        // Cards are added after the observer is registered; the observer only switches cards when
        // JOG_MODE changes.
        jogCards.addCard("normal-jogs", jogPanel);
        jogCards.addCard("special-jogs", specialJogs);

        return jogPanel2;
    }


    /**
     * Builds eight function buttons, F1 to F8, two per row. A long press assigns a file to a
     * button, and a click runs the assigned file.
     */
    private Layout newUserFuncPanel()
    {
        Layout userFuncPanel = UWKit.newTitledLayout("User Defined", "flowx,fill");
        m_FuncButton = new Button[8];
        for (int i = 0; i < m_FuncButton.length; ++i)
        {
            // fi is the one-based function number, so F1 uses parameter index
            // MACRO_FILE_NAME_BASE_OBSOLETE + 0.
            final int fi = i + 1;
            // Every odd index ends its row, so the buttons sit in four rows of two.
            userFuncPanel.add(m_FuncButton[i] = UWKit.newButton("push", "F" + fi), "center," + (i % 2 == 1 ? "wrap" : ""));
            m_FuncButton[i].addButtonListener(new Button.ButtonListener()
            {
                boolean cancel;


                // Each press clears cancel and schedules a check 1000 ms later. Only if the button
                // is still held then does the file dialog open, starting in
                // FILEDIALOG_START_DIRECTORY.
                public void buttonPressed(Button button)
                {
                    cancel = false;
                    // a long press opens the file dialog to assign the function
                    UWKit.scheduleInEDT(1000, 0, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (cancel)
                            {
                                return;
                            }
                            UWKit.showFileDialog(m_Main.m_MachController.getMachState().getParamString(MachParam.FILEDIALOG_START_DIRECTORY), false, new FileDialogCallback()
                            {
                                public void onFileSelected(String path)
                                {
                                    // A null path means the dialog was closed without a choice,
                                    // and the stored path is left as it was.
                                    if (path != null)
                                    {
                                        new File(path).getParentFile().getPath();
                                        m_Main.m_MachController.getMachState().setString(MachParam.MACRO_FILE_NAME_BASE_OBSOLETE + fi - 1, path);
                                    }
                                }
                            });
                        }
                    });
                }


                public void buttonReleased(Button button)
                {
                    // A release before the 1000 ms check sets cancel, so a short press never opens
                    // the dialog.
                    cancel = true;
                }
            });
            m_FuncButton[i].addActionListener(new ActionListener()
            {
                public void onAction()
                {
                    // Reads the path stored by the long press; if it is null or empty, the
                    // operator is told how to set it.
                    String path = m_Main.m_MachController.getMachState().getParamString(MachParam.MACRO_FILE_NAME_BASE_OBSOLETE + fi - 1);

                    if (path == null || path.isEmpty())
                    {
                        setButtonErrorAndBeep("User function F" + fi + " not set, press long to set");
                        return;
                    }
                    File file = new File(path);
                    // Only an existing file is executed; otherwise the missing path is reported
                    // with a beep.
                    if (file.exists())
                    {
                        execute(file);
                    }
                    else
                    {
                        setButtonErrorAndBeep("File '" + path + "' not found");
                    }
                }
            });
        }
        // A trailing empty layout takes up the remaining space of the panel.
        userFuncPanel.add(UWKit.newLayout(), "grow");
        return userFuncPanel;
    }


    /**
     * Reads the whole file into an array sized from file.length(). It loops because a single read
     * call may return fewer bytes than requested.
     */
    private byte[] readFile(File file) throws IOException
    {
        FileInputStream in = new FileInputStream(file);
        int count = 0;
        int length = (int) file.length();
        byte[] buf = new byte[length];
        while (count < length)
        {
            count += in.read(buf, count, length - count);
        }
        in.close();
        return buf;
    }


    /**
     * Compiles the given G-code text as a single source and, once compiling succeeds, runs it as a
     * macro cycle on the controller.
     */
    public void execute(String text)
    {
        try
        {
            LinkedHashMap<String, byte[]> map = new LinkedHashMap<String, byte[]>();
            // The text is keyed by the canonical path of "anonymous" resolved against the working
            // directory; the LinkedHashMap keeps the source order for the compiler.
            map.put(new File("anonymous").getCanonicalPath(), text.getBytes());
            // compile takes a callback, so this method returns before compiling finishes; exactly
            // one of the two callback methods reports the outcome.
            m_Main.m_Compiler.compile(null, map, new BackgroundCompiler.CompileCompleted()
            {

                @Override
                public void compileError(List<File> prerequisites, Parser.ParseException parseEx)
                {
                    // Error text takes the form "<error> in file '<name>' on line <n>"; it goes to
                    // stdout and to the status panel with a beep.
                    String msg = parseEx.getError() + " in file '" + parseEx.getFilePos().getFileName() + "' on line " + parseEx.getFilePos().getLineNo();
                    System.out.println(msg);
                    setButtonErrorAndBeep(msg);
                }


                @Override
                public void compileCompleted(List<File> prerequisites, Machcode mcode)
                {
                    try
                    {
                        // m_MacroRunning is set before the cycle starts, so the change listener
                        // can report "Done." once the state leaves run. The controller calls go
                        // push, then load, then startCycle, the same order execute(File) uses.
                        m_Main.m_StatusPanel.setMacroMessage("Executing: " + text);
                        m_MacroRunning = true;
                        m_Main.m_MachController.push();
                        m_Main.m_MachController.load(mcode, false);
                        m_Main.m_MachController.startCycle(false);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // If loading or starting fails, the macro flag is cleared again so no
                        // "Done." message follows.
                        m_MacroRunning = false;
                        setButtonErrorAndBeep("Unexpected exception " + e);
                    }
                }
            });
        }
        catch (Exception exc)
        {
            // Catches an IOException from getCanonicalPath and any exception thrown by compile
            // itself.
            setButtonErrorAndBeep("Unexpected exception " + exc);
            exc.printStackTrace();
        }
    }


    /**
     * Reads and compiles the file, keyed by its canonical path, and passes the file itself as
     * compile's first argument. On success it runs the result as a macro cycle, like
     * execute(String).
     */
    public void execute(final File file)
    {
        try
        {
            LinkedHashMap<String, byte[]> map = new LinkedHashMap<String, byte[]>();
            // readFile runs before compile, so a read failure lands in the catch below and compile
            // is never called.
            map.put(file.getCanonicalPath(), readFile(file));
            m_Main.m_Compiler.compile(file, map, new BackgroundCompiler.CompileCompleted()
            {

                @Override
                public void compileError(List<File> prerequisites, Parser.ParseException parseEx)
                {
                    String msg = parseEx.getError() + " in file '" + parseEx.getFilePos().getFileName() + "' on line " + parseEx.getFilePos().getLineNo();
                    System.out.println(msg);
                    setButtonErrorAndBeep(msg);
                }


                @Override
                public void compileCompleted(List<File> prerequisites, Machcode mcode)
                {
                    System.out.println("Compiled");
                    // The status panel shows only the file name, not the full path.
                    m_Main.m_StatusPanel.setMacroMessage("Executing file '" + file.getName() + "'");
                    m_MacroRunning = true;
                    m_Main.m_MachController.push();
                    m_Main.m_MachController.load(mcode, false);
                    m_Main.m_MachController.startCycle(false);
                }
            });
        }
        catch (Exception exc)
        {
            setButtonErrorAndBeep("Unexpected exception " + exc);
            exc.printStackTrace();
        }
    }


    /**
     * Cuts a path into pieces of at most breakLength characters and keeps at most
     * maxPathComponents of them. An empty path gives an empty array.
     */
    private String[] splitPath(String path, int maxPathComponents, int breakAfter, int breakLength)
    {
        String paths[] = new String[maxPathComponents];
        int dirs = 0;
        while (!path.isEmpty())
        {
            int len = Math.min(path.length(), breakLength);
            String s = path.substring(0, len);
            path = path.substring(len);
            // If the last separator within the piece is at index breakAfter or later, the piece
            // ends just before it, and the separator and what follows go back onto the rest. With
            // breakLength 40 and breakAfter 12, a 50-character path whose last separator within
            // the first 40 characters is at index 30 gives a 30-character first piece and a
            // 20-character rest that starts with the separator. A separator before index 12 is
            // ignored, so the piece is cut at 40 characters mid-name.
            int idx = s.lastIndexOf(File.separator);
            if (idx >= breakAfter)
            {
                path = s.substring(idx) + path;
                s = s.substring(0, idx);
            }
            // When the array is full, every piece shifts down one place and the first is dropped.
            // The ellipsis marker is put in front of the new first piece, so the end of the path
            // is what stays on screen.
            if (dirs >= maxPathComponents)
            {
                for (int j = 1; j < maxPathComponents; ++j)
                {
                    paths[j - 1] = paths[j];
                }
                paths[0] = "\u2026\u2026" + paths[0];
                --dirs;
            }
            paths[dirs++] = s;
        }
        // Copies the used slots into an array of exactly dirs elements.
        String ret[] = new String[dirs];
        System.arraycopy(paths, 0, ret, 0, dirs);
        return ret;
    }


    /**
     * Shows a long path as up to four lines of at most 40 characters. Every line except the last
     * ends with "...", and later lines use "skip" so they stay in the value column under the
     * first.
     */
    private void addPath(Layout aboutPanel, String path)
    {
        String paths[] = splitPath(path, 4, 12, 40);
        for (int i = 0; i < paths.length; ++i)
        {
            aboutPanel.add(UWKit.newLabel("!" + paths[i] + (i < paths.length - 1 ? "..." : "")), "left,wrap" + (i > 0 ? ",skip" : ""));
        }
    }


    Layout newCommTestPanel(Main main)
    {
        Layout commTest = UWKit.newTitledLayout("Communication Test", "fill");
        Layout commTestRight = UWKit.newLayout("flowy");
        TextField tf = UWKit.newTextField(new NumericVariable(0.0), 16.0, 0);
        final int GRID = 2;
        m_HistoPanel = UWKit.newCanvas(new Canvas.OnPaintCallback()
        {
            public void onPaint(Canvas.Graphics g, int width, int height)
            {
                // The canvas is filled with grey, then outlined with a closed polyline of five
                // points that returns to the origin.
                g.setColor(128, 128, 128);
                g.fillRect(0, 0, width, height);

                int[] rect =
                {
                        0, 0, width - 1, 0, width - 1, height - 1, 0, height - 1, 0, 0
                };
                g.setColor(96, 96, 96);
                g.drawLines(rect, 0, 2, 4);

                int cnt = 0;
                int SLOTS = 1000;
                // slot is the histogram size divided by 1000. When it is zero or negative,
                // painting stops after the background, which also avoids dividing by it below.
                double max = m_Main.m_MachController.HISTOGRAM_SIZE;
                double slot = max / SLOTS;
                if (slot <= 0.0)
                {
                    return;
                }
                while (true)
                {
                    // Grid lines go at x = cnt / slot + GRID for cnt = 0, 2, 4 and so on, until x
                    // reaches the right margin. With a histogram size of 2000, slot is 2.0 and the
                    // lines fall at x = 2, 3, 4 and so on, one pixel apart.
                    int x = (int) (cnt / slot) + GRID;
                    if (x >= width - GRID)
                    {
                        break;
                    }
                    int grid[] =
                    {
                            x, GRID, x, height - GRID * 2
                    };
                    // every fifth grid line is darker
                    if ((cnt / 2) % 5 == 0)
                    {
                        g.setColor(64, 64, 64);
                    }
                    else
                    {
                        g.setColor(96, 96, 96);
                    }
                    g.drawLines(grid, 0, 2, 1);
                    cnt += 2;
                }
                g.setColor(0, 0, 127);
                int slots[] = new int[128];
                int slmax = 0;
                for (int i = 0; i < slots.length; ++i)
                {
                    slmax = Math.max(slmax, slots[i]);
                }
                if (slmax == 0)
                {
                    return;
                }
                int h = height - GRID * 2;
                int y = h + GRID;
                int p = GRID;
                double pos = 0.0;
                if (slmax < h)
                {
                    slmax = h;
                }
                for (int i = 0; i < SLOTS; ++i)
                {
                    int v = (int) (pos / slot) + GRID;
                    int sh = slots[i] * h * 95 / (slmax * 100);
                    if (sh == 0 && slots[i] > 0)
                    {
                        sh = 2;
                    }
                    g.fillRect(p, y - sh - 1, v - p, sh);
                    p = v;
                    pos += slot;
                }
            }
        });
        Button resetHistogram = UWKit.newButton("Reset");
        resetHistogram.addActionListener(new ActionListener()
        {
            public void onAction()
            {
            }
        });
        commTestRight.add(tf);
        commTestRight.add(resetHistogram);
        commTest.add(m_HistoPanel, "grow");
        commTest.add(commTestRight, "west");

        // Two-column layout: each caption is right-aligned, and its value label ends the row with
        // "wrap"; addPath lays multi-line values out the same way.
        Layout aboutPanel = UWKit.newTitledLayout("System Info");
        aboutPanel.add(UWKit.newLabel("OblaDex version:"), "right");
        aboutPanel.add(UWKit.newLabel("!" + main.m_VersionString), "wrap");
        aboutPanel.add(UWKit.newLabel("OblaDex parameters:"), "right");
        addPath(aboutPanel, Main.m_ConfigFile);

        aboutPanel.add(UWKit.newLabel("User name:"), "right");
        aboutPanel.add(UWKit.newLabel("!" + System.getProperty("user.name")), "wrap");
        aboutPanel.add(UWKit.newLabel("User home dir:"), "right");
        aboutPanel.add(UWKit.newLabel("!" + System.getProperty("user.home")), "wrap");
        aboutPanel.add(UWKit.newLabel("Java version:"), "right");
        aboutPanel.add(UWKit.newLabel("!" + System.getProperty("java.version")), "wrap");
        aboutPanel.add(UWKit.newLabel("Java home:"), "right");
        addPath(aboutPanel, System.getProperty("java.home"));
        aboutPanel.add(UWKit.newLabel("Operating System:"), "right");
        aboutPanel.add(UWKit.newLabel("!" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")), "wrap");

        aboutPanel.add(UWKit.newLabel("GL Vendor:"), "right");
        // These labels are bound to the GL variables rather than to fixed text, so they show what
        // setGlInfo set last.
        aboutPanel.add(UWKit.newLabel(m_GlVendor), "wrap");
        aboutPanel.add(UWKit.newLabel("GL Renderer:"), "right");
        aboutPanel.add(UWKit.newLabel(m_GlRenderer), "wrap");
        aboutPanel.add(UWKit.newLabel("GL Version:"), "right");
        aboutPanel.add(UWKit.newLabel(m_GlVersion), "wrap");

        Layout copyRight = UWKit.newTitledLayout("Copyright", "flowy");
        copyRight.add(UWKit.newLabel("Copyright (c) 2013-2020 Sam Placeholder"));
        copyRight.add(UWKit.newLabel("Usage is Subject to"));
        copyRight.add(UWKit.newLabel("License Agreement Version 1.0 for the OblaDex Software"));

        Layout page = UWKit.newLayout("");
        page.add(aboutPanel, "top,sgy");
        page.add(copyRight, "top,sgy");
        return page;
    }


    /**
     * Builds the spindle panel: direction toggle, rpm field, OVERRIDE toggle and +/- buttons, all
     * wired to the machine state's spindle parameters.
     */
    private Layout newSpindlePanel()
    {
        MachState machState = m_Main.m_MachController.getMachState();
        // The multiplexer is built over the override flag, override speed and programmed speed;
        // the view it returns decides which speed the rpm field shows.
        Multiplexer spindleOverrideON_or_RPM = new Multiplexer(machState.getVariable(MachParam.SPINDLE_OVERRIDE_ON),
                                                               machState.getVariable(MachParam.SPINDLE_OVERRIDE_SPEED),
                                                               machState.getVariable(MachParam.SPINDLE_SPEED))
        {
            @Override
            public Variable getVariable(Variable var)
            {
                return new NumericVariable(0.0)
                {
                    @Override
                    public Object getValue()
                    {
                        // With override on, the field shows the override speed; otherwise it shows
                        // the programmed SPINDLE_SPEED.
                        if (machState.getParamBoolean(MachParam.SPINDLE_OVERRIDE_ON))
                        {
                            return machState.getParamDouble(MachParam.SPINDLE_OVERRIDE_SPEED);
                        }
                        else
                        {
                            return machState.getParamDouble(MachParam.SPINDLE_SPEED);
                        }
                    }


                    @Override
                    public void setValue(Object value)
                    {
                        // Typing an rpm validates it, stores it as the override speed and turns
                        // override on, so an entry of 1200 makes the field show 1200 even when the
                        // program set another speed.
                        validate(value);
                        machState.setParam(MachParam.SPINDLE_OVERRIDE_SPEED, value);
                        machState.setParam(MachParam.SPINDLE_OVERRIDE_ON, true);
                        super.setValue(value);
                    }
                };
            }
        };
        Layout spindlePanel = UWKit.newTitledLayout("Spindle / Override", "flowx");
        SimpleVariable overrideON = machState.getVariable(MachParam.SPINDLE_OVERRIDE_ON);
        SimpleVariable spindleDirection = machState.getVariable(MachParam.SPINDLE_DIRECTION);
        TextField spindleRate = UWKit.newTextField(spindleOverrideON_or_RPM, 32.0, 5, new SimpleVariable("0"), null);
        // The toggle switches SPINDLE_DIRECTION between the M4 counter-clockwise and M3 clockwise
        // values.
        spindlePanel.add(UWKit.newToggleButton("button_spindle", spindleDirection, "", MachParam.M4_SpindleCounterClockwise, MachParam.M3_SpindleClockwise), "align center,cell 1 1");
        spindlePanel.add(spindleRate, "cell 2 1,span 2,right,aligny center");
        spindlePanel.add(UWKit.newLabel("rpm"), "cell 2 1");

        Button down;
        spindlePanel.add(down = UWKit.newButton("push", "-"), "cell 1 2");
        m_SpindleOverrideButton = UWKit.newToggleButton("button_yellow", overrideON, "OVERRIDE", true, false);
        spindlePanel.add(m_SpindleOverrideButton, "cell 2 2");
        Button up;
        spindlePanel.add(up = UWKit.newButton("push", "+"), "cell 3 2");

        // The + and - buttons run the shared spindle actions, so they behave the same as any other
        // control bound to those actions.
        up.addActionListener(m_Main.m_Actions.m_Action_SPINDLE_PLUS);
        down.addActionListener(m_Main.m_Actions.m_Action_SPINDLE_MINUS);
        return spindlePanel;
    }


    /**
     * Builds the feed panel. The field shows an override factor times a base value, with mm and
     * inch toggles for FEED_IN_UNITS_PER_MINUTE and +/- override buttons.
     */
    private Layout newFeedOverridePanel()
    {
        MachState machState = m_Main.m_MachController.getMachState();
        Multiplexer overrideMux = new Multiplexer(machState.getVariable(MachParam.FEED_OVERRIDE_ON),
                                                  machState.getVariable(MachParam.FEED_OVERRIDE))
        {
            @Override
            public Variable getVariable(Variable var)
            {
                return new NumericVariable(0.0)
                {
                    @Override
                    public Object getValue()
                    {
                        // The factor is FEED_OVERRIDE while override is on and 1.0 otherwise.
                        if (machState.getParamBoolean(MachParam.FEED_OVERRIDE_ON))
                        {
                            return machState.getParamDouble(MachParam.FEED_OVERRIDE);
                        }
                        else
                        {
                            return 1.0;
                        }
                    }


                    @Override
                    public void setValue(Object v)
                    {
                        // Writing a factor validates it, stores it as FEED_OVERRIDE and turns
                        // override on.
                        validate(v);
                        machState.setParam(MachParam.FEED_OVERRIDE, v);
                        machState.setParam(MachParam.FEED_OVERRIDE_ON, true);
                        super.setValue(v);
                    }
                };
            }
        };
        Multiplexer feedOverrideRate_or_feedRate = new Multiplexer(machState.getVariable(MachParam.FEED_IN_UNITS_PER_MINUTE),
                                                                   machState.getVariable(MachParam.UNIT_SIZE),
                                                                   machState.getVariable(MachParam.FEED_RATE))
        {
            @Override
            public Variable getVariable(Variable var)
            {
                return new NumericVariable(0.0)
                {
                    @Override
                    public Object getValue()
                    {
                        // The base value is FEED_RATE divided by UNIT_SIZE when feed is shown in
                        // units per minute, and 100 otherwise.
                        if (machState.getParamBoolean(MachParam.FEED_IN_UNITS_PER_MINUTE))
                        {
                            return machState.getParamDouble(MachParam.FEED_RATE) / machState.getParamDouble(MachParam.UNIT_SIZE);
                        }
                        else
                        {
                            return 100;
                        }
                    }


                    @Override
                    public void setValue(Object v)
                    {
                        // Writes to this base view are refused with an exception.
                        throw new IllegalArgumentException("SHOULD NEVER GET HERE");
                    }
                };
            }
        };
        Layout feedPanel = UWKit.newTitledLayout("Feed / Override", "flowx,ins 0");
        // The field shows the product of the two views. With units per minute on, FEED_RATE 500,
        // UNIT_SIZE 1 and override 0.8, it shows 400; with units per minute off and the same
        // override, it shows 80.
        TextField feedRate = UWKit.newTextField(UWKit.multiply(overrideMux, feedOverrideRate_or_feedRate), 32.0, 5, new SimpleVariable("0"), null);
        // The unit counts as mm only when UNIT_SIZE is exactly 1.0.
        boolean mm = machState.getParamDouble(MachParam.UNIT_SIZE) == 1.0;
        // Both toggles are bound to FEED_IN_UNITS_PER_MINUTE, and only one is visible at a time;
        // hidemode 3 keeps the hidden one from taking space.
        ToggleButton mmB = UWKit.newToggleButton("feedratemm", machState.getVariable(MachParam.FEED_IN_UNITS_PER_MINUTE), "", true, false);
        mmB.setVisible(mm);
        ToggleButton inB = UWKit.newToggleButton("feedrateinch", machState.getVariable(MachParam.FEED_IN_UNITS_PER_MINUTE), "", true, false);
        inB.setVisible(!mm);
        // Visibility is recomputed on every UNIT_SIZE change, so the toggle always matches the
        // current unit.
        machState.getVariable(MachParam.UNIT_SIZE).addObserver(new VariableObserver()
        {
            @Override
            public void valueChanged(Variable var)
            {
                boolean mm = machState.getParamDouble(MachParam.UNIT_SIZE) == 1.0;
                mmB.setVisible(mm);
                inB.setVisible(!mm);
            }
        });
        feedPanel.add(feedRate, "cell 1 1,span 3,split 2,center,aligny center");
        feedPanel.add(mmB, "cell 1 1,span 3,split 2,center,aligny center,hidemode 3");
        feedPanel.add(inB, "cell 1 1,span 3,split 2,center,aligny center,hidemode 3");
        Button down;
        feedPanel.add(down = UWKit.newButton("push", "-"), "cell 1 2");
        m_FeedOverrideButton = UWKit.newToggleButton("button_yellow", machState.getVariable(MachParam.FEED_OVERRIDE_ON), "OVERRIDE", true, false);
        feedPanel.add(m_FeedOverrideButton, "cell 2 2");
        Button up;
        feedPanel.add(up = UWKit.newButton("push", "+"), "cell 3 2");
        up.addActionListener(m_Main.m_Actions.m_Action_OVERRIDE_PLUS);
        down.addActionListener(m_Main.m_Actions.m_Action_OVERRIDE_MINUS);
        return feedPanel;
    }


    /**
     * Same as the two-argument constructor with a null debug argument.
     */
    public MainWindow(Main main)
    {
        this(main, null);
    }


    /**
     * Builds the whole window. Main.m_MainWindow is set to this early, before the builders below
     * run. Any Throwable during the build is wrapped in an IllegalStateException with the original
     * as its cause.
     */
    public MainWindow(Main main, Object debug)
    {
        // English becomes the default locale before any formatter is created, so DecimalFormat
        // instances made afterwards use '.' as the decimal separator.
        Locale.setDefault(Locale.ENGLISH);
        m_Main = main;
        Main.m_MainWindow = this;
        // Exceptions sent to UWKit's error handler appear as a status message with a beep.
        UWKit.setErrorHandler(new ErrorHandler()
        {

            @Override
            public void handleException(Exception exc, Variable var, Object obj)
            {
                setButtonErrorAndBeep(exc.getMessage());
            }
        });
        try
        {
            m_Layout = UWKit.newLayout("flowy,fill,nogrid,insets 0");
            // The G-code editor is created before the view cards because the default G-code view
            // places the editor's layout in a split pane.
            m_Main.m_GCodeEditor = new GCodeEditorPanel(m_Main, m_Main.m_StatusPanel.getLayout());

            // The casts require these machine-state parameters to be NumericVariables; any other
            // type throws, and the catch below wraps it.
            m_SpindleSpeed = (NumericVariable) m_Main.m_MachController.getMachState().getVariable(MachParam.SPINDLE_SPEED);
            m_SpindleSpeedOverride = (NumericVariable) m_Main.m_MachController.getMachState().getVariable(MachParam.SPINDLE_OVERRIDE_SPEED);
            m_FeedOverrideON = m_Main.m_MachController.getMachState().getVariable(MachParam.FEED_OVERRIDE_ON);
            m_FeedOverride = (NumericVariable) m_Main.m_MachController.getMachState().getVariable(MachParam.FEED_OVERRIDE);
            m_FeedRate = (NumericVariable) m_Main.m_MachController.getMachState().getVariable(MachParam.FEED_RATE);

            SplitLayout coordAndGcode = UWKit.newSplitLayout(m_Main.m_ToolpathDisplayPanel.createDisplayPanel(main), m_Main.m_GCodeEditor.getLayout());

            Variable viewName = new SimpleVariable("g-code-view");

            // viewName is pushed onto the screen-capture stack, and each view's card name is added
            // just before that view is created; pop closes the block once all six exist.
            Main.m_ScreenCap.push(viewName);
            Main.m_ScreenCap.addValue("g-code-view");
            Widget g_code_Plugin = m_Main.m_PluginMethods.onCreateMachView();
            // When the plugin hook returns null, the G-code view is the split of toolpath display
            // and editor.
            Widget g_code = (g_code_Plugin == null) ?  coordAndGcode : g_code_Plugin ;

            Main.m_ScreenCap.addValue("coordinates-view");
            Layout coordinate_Plugin = m_Main.m_PluginMethods.onCreateCoordinatesView();
            Layout coordinates = (coordinate_Plugin == null) ? CoordinatesPanel.newOffsetsPanel(m_Main, m_Main.m_MachController.getMachState()) : coordinate_Plugin;

            Main.m_ScreenCap.addValue("work-offsets-view");
            Layout workOffset_Plugin = m_Main.m_PluginMethods.onCreateWorkOffsetsView();
            Layout workOffsets = (workOffset_Plugin == null) ? WorkOffsetPanel.newWorkOffsetPanel(m_Main, m_Main.m_MachController.getMachState()) : workOffset_Plugin;

            Main.m_ScreenCap.addValue("tool-setup-view");
            Layout toolSetup_Plugin = m_Main.m_PluginMethods.onCreateToolSetupView();
            Layout toolSetup = ( toolSetup_Plugin == null) ? ToolSetupPanel.newToolOffsetPanel(m_Main,m_Main.m_MachController.getMachState()): toolSetup_Plugin;

            Main.m_ScreenCap.addValue("axis-setup-view");
            Layout axisSetup_Plugin = m_Main.m_PluginMethods.onCreateAxisSetupView();
            Layout axisSetup = (axisSetup_Plugin == null) ? AxisSetupPanel.newAxisSetupPanel(m_Main) : axisSetup_Plugin;

            Main.m_ScreenCap.addValue("mach-setup-view");
            Layout machSetup_Plugin = m_Main.m_PluginMethods.onCreateMachSetupView();
            Layout machSetup = (machSetup_Plugin == null) ? MachineSetupPanel.newMachineSetupPanel(m_Main) : machSetup_Plugin;

            Main.m_ScreenCap.pop();

            CardLayout viewCards = UWKit.newCardLayout();
            viewCards.addCard("g-code-view", g_code);
            viewCards.addCard("coordinates-view", coordinates);
            viewCards.addCard("work-offsets-view", workOffsets);
            viewCards.addCard("tool-setup-view", toolSetup);
            viewCards.addCard("axis-setup-view", axisSetup);
            viewCards.addCard("mach-setup-view", machSetup);

            // A plugin may supply the whole view-button panel. onAddViewButtons is called either
            // way, so a plugin can still add buttons to the built-in panel.
            Layout viewButtons = main.m_PluginMethods.onCreateViewButtons(viewName, viewCards);
            if( viewButtons == null )
            {
                viewButtons = UWKit.newTitledLayout("View", "flowy,fillx");
                // Each toggle writes its card name into viewName, so these values must match the
                // card names added above.
                viewButtons.add(UWKit.newToggleButton(viewName, "G-Code", "g-code-view"), "grow");
                viewButtons.add(UWKit.newToggleButton(viewName, "Coordinates", "coordinates-view"),"growx");
                viewButtons.add(UWKit.newToggleButton(viewName, "Work Offsets", "work-offsets-view"),"growx");
                viewButtons.add(UWKit.newToggleButton(viewName, "Tool Setup", "tool-setup-view"),"growx");
                viewButtons.add(UWKit.newToggleButton(viewName, "Axis Setup", "axis-setup-view"),"growx");
                viewButtons.add(UWKit.newToggleButton(viewName, "Mach Setup", "mach-setup-view"),"growx");
            }
            main.m_PluginMethods.onAddViewButtons(viewButtons,viewName,viewCards);

            Layout centerPanel = UWKit.newLayout("fill");
            centerPanel.add(viewCards, "push,grow,bottom");
            centerPanel.add(viewButtons, "west");

            viewName.addObserver(new VariableObserver()
            {
                public void valueChanged(Variable arg)
                {
                    // Selects the card named by viewName's string value.
                    viewCards.selectCard(arg.getValue().toString());
                }
            });

            Layout jogAndPosition = UWKit.newLayout("nogrid,fillx");
            Layout droPanel = m_Main.m_PluginMethods.onCreateDROPanel();
            Layout jogPanel = m_Main.m_PluginMethods.onCreateJogPanel();
            Layout funcPanel = m_Main.m_PluginMethods.onCreateUserFuncPanel();
            Layout spindlePanel = m_Main.m_PluginMethods.onCreateSpindlePanel();
            Layout feedOverridePanel = m_Main.m_PluginMethods.onCreateFeedPanel();

            // The user function panel is built before the jog panel because the built-in jog panel
            // uses it as its SPECIAL card; a plugin-supplied function panel takes that place too.
            droPanel = (droPanel == null) ? newDROPanels() : droPanel;
            funcPanel = (funcPanel == null) ? newUserFuncPanel() : funcPanel;
            jogPanel = (jogPanel == null) ? newJogPanel(funcPanel) : jogPanel;
            spindlePanel = (spindlePanel == null) ? newSpindlePanel() : spindlePanel;
            feedOverridePanel = (feedOverridePanel == null) ? newFeedOverridePanel() : feedOverridePanel;

            Layout spindleAndFeed = UWKit.newLayout("flowy,filly,gap 0");
            spindleAndFeed.add(spindlePanel);
            spindleAndFeed.add(feedOverridePanel);
            CardLayout jogOrKeyboard = UWKit.newCardLayout();
            String keybName = "keybcard";
            String jogName = "jogcard";
            // The keyboard gets the card layout and both card names so it can switch the jog card
            // for itself.
            m_OnscreenKeyboard = new OnscreenKeyboard(jogOrKeyboard,jogName,keybName);
            jogOrKeyboard.addCard(jogName, jogPanel);
            if (Main.isAndroid())
            {
                jogOrKeyboard.addCard(keybName, m_OnscreenKeyboard.getLayout());
            }
            jogAndPosition.add(droPanel,"aligny center");
            jogAndPosition.add(UWKit.newLayout(), "grow");
            jogAndPosition.add(jogOrKeyboard,"aligny center,growy");
            jogAndPosition.add(UWKit.newLayout(), "grow");
            jogAndPosition.add(UWKit.newLayout(), "grow");
            jogAndPosition.add(spindleAndFeed, "growy, aligny center");
            // Starts at null, so neither SIMU nor MACH is selected at startup.
            m_SimuONVariable = new SimpleVariable(null);
            m_SimuONVariable.addObserver(new VariableObserver()
            {
                public void valueChanged(Variable var)
                {
                    Object o = var.getValue();
                    // Every change turns the spindle off first, then requests SHUTDOWN for null,
                    // SIMULATION for SIMU or CONNECTED for MACH.
                    m_Main.m_MachController.getMachState().setParam(MachParam.SPINDLE_ON, false);
                    if (o == null)
                    {
                        m_Main.requestConnectionStatus(ConnectionState.SHUTDOWN);
                    }
                    if (o == SIMU)
                    {
                        m_Main.requestConnectionStatus(ConnectionState.SIMULATION);
                    }
                    if (o == MACH)
                    {
                        m_Main.requestConnectionStatus(ConnectionState.CONNECTED);
                    }
                }
            });
            Layout pluginButtons = m_Main.m_PluginMethods.onCreateMachControlButtons();
            Layout machButtons;
            // Built even when a plugin's own layout stands in their place: the window's actions and
            // state updates use these buttons.
            {
                machButtons = UWKit.newLayout("nogrid,fill");
                machButtons.add(m_QuitButton = UWKit.newButton("off_button", ""), "gapleft 6");
                machButtons.add(UWKit.newLayout(), "grow");
                // The shift-lock toggle appears only when a joystick is present.
                if (Main.m_Joystick != null)
                {
                    machButtons.add(UWKit.newToggleButton("button_capslock", Main.m_Joystick.getShiftLockVariable(), "", true, false));
                }
                machButtons.add(UWKit.newLayout(), "grow");
                machButtons.add(m_SaveButton = UWKit.newButton("push", "Save"), "growy");
                machButtons.add(UWKit.newLayout(), "grow");

                machButtons.add(m_SimuButton = UWKit.newToggleButton("button_green", m_SimuONVariable, "SIMU", SIMU, null));
                machButtons.add(m_MachButton = UWKit.newToggleButton("button_green", m_SimuONVariable, "MACH", MACH, null));
                machButtons.add(UWKit.newLayout(), "grow");
                machButtons.add(m_CoolantButton = UWKit.newToggleButton("button_blue", m_Main.m_MachController.getMachState().getVariable(MachParam.COOLANT_ON), "COOLANT", true, false));
                machButtons.add(m_SpindleButton = UWKit.newToggleButton("button_blue", m_Main.m_MachController.getMachState().getVariable(MachParam.SPINDLE_ON), "SPINDLE", true, false));
                machButtons.add(UWKit.newLayout(), "grow");
                // STEP, REVERSE, RUN, HOLD and STOP are bound to private variables; their
                // selection is set by the change listener from the controller state, and their
                // clicks go to the UserActions listeners.
                machButtons.add(m_StepButton = UWKit.newToggleButton("button_white", new SimpleVariable(false), "STEP", true));
                machButtons.add(m_ReverseButton = UWKit.newToggleButton("button_white", new SimpleVariable(false), "REVERSE", true));
                machButtons.add(UWKit.newLayout(), "grow");
                machButtons.add(UWKit.newToggleButton("button_M1", m_Main.m_MachController.getMachState().getVariable(MachParam.PAUSE_AT_M1), "", true, false));
                machButtons.add(UWKit.newLayout(), "grow");
                machButtons.add(m_RunButton = UWKit.newToggleButton("button_green", new SimpleVariable(false), "RUN", true));
                machButtons.add(m_HoldButton = UWKit.newToggleButton("button_yellow", new SimpleVariable(false), "HOLD", true));
                machButtons.add(m_StopButton = UWKit.newToggleButton("button_red", new SimpleVariable(false), "STOP", true));
            }
            // A plugin's button layout replaces the built-in one only in the layout; the fields
            // above still point at the built-in buttons.
            if (pluginButtons != null)
            {
                machButtons = pluginButtons;
            }
            Layout machPanel = m_Main.m_PluginMethods.onCreateMachControlsPanel();
            // The built-in Machining Control panel places the status panel above the button row.
            if (machPanel == null)
            {
                machPanel = UWKit.newTitledLayout("Machining Control", "nogrid,fill");
                machPanel.add(m_Main.m_StatusPanel.getLayout(), "gapbottom 4,gaptop 4,growx,bottom");
                machPanel.add(machButtons, "south");
            }

            // Every machining toggle starts deselected. m_FeedOverrideButton is assigned only in
            // newFeedOverridePanel, so this line depends on that builder having run.
            m_RunButton.setSelected(false);
            m_HoldButton.setSelected(false);
            m_StopButton.setSelected(false);
            m_StepButton.setSelected(false);
            m_ReverseButton.setSelected(false);
            m_CoolantButton.setSelected(false);
            m_SpindleButton.setSelected(false);
            m_FeedOverrideButton.setSelected(false);

            m_Layout.add(centerPanel, "grow,gapy 0");

            m_Layout.add(jogAndPosition, "growx,gapy 0");
            m_Layout.add(machPanel, "growx,gapy 0");

            // Listeners are attached only now, after every button they use exists.
            setUpActions();

            ParameterValidators.initValidators(m_Main.m_MachController);
            // Each change of SCREEN_UPDATE_RATE sets the animation frame rate to the new value.
            m_Main.m_MachController.getMachState().getVariable(MachParam.SCREEN_UPDATE_RATE).addObserver((v) -> AnimationScheduler.setAnimationFPS(m_Main.m_MachController.getMachState().getParamDouble(MachParam.SCREEN_UPDATE_RATE)));
            m_Main.m_MachController.getMachState().setRecompileCallback(() -> m_Main.m_GCodeEditor.retrigCompile());
            if (Main.isAndroid())
            {
                // On Android, focusing a text field opens the onscreen keyboard for that field.
                UWKit.setTextFieldCallback((fld) -> m_OnscreenKeyboard.activateKeyboard(fld));
            }
        }
        catch (Throwable t)
        {
            throw new IllegalStateException("The main window could not be built", t);
        }
    }


    /**
     * Returns the root layout built by the constructor.
     */
    public Layout getLayout()
    {
        return m_Layout;
    }


    /**
     * Passes the button and one or more axes to HomeButtonLogic; the DRO rows pass one axis each.
     */
    private void doHomeAction(final Button button, final int... axes)
    {
        HomeButtonLogic.doHomeAction(button, axes);
    }


    /**
     * Registers the per-update listener on Main and attaches actions to the machining buttons. The
     * constructor calls it only after those buttons exist.
     */
    private void setUpActions()
    {
        m_Main.addChangeListener(new ChangeListener()
        {

            boolean wasRunning = false;
            boolean isRunning = false;
            double[] m_Progress = new double[6];
            double spindleSpeed = -1;
            double feedRate = -1;


            public void stateChanged(Object arg)
            {
                // A controller error is shown with a beep; if it has a file position, the text
                // gets ", on <pos>" and the editor marks that position.
                String error = m_Main.m_MachController.getError();
                if (error != null)
                {
                    FilePos pos = m_Main.m_MachController.getErrorFilePos();
                    if (pos != null)
                    {
                        error += ", on " + pos;
                        m_Main.m_GCodeEditor.setError(pos);
                    }
                    Main.m_MainWindow.setButtonErrorAndBeep(error);
                }
                m_Main.m_StatusPanel.update();
                int ref;
                // Drains the progress queue until get returns a negative reference, passing each
                // progress entry to the toolpath display.
                while ((ref = m_Main.m_MachController.m_ProgressQueue.get(m_Progress)) >= 0)
                {
                    // The toolpath radius is the magnitude of RADIUS_COMPENSATION. When that is 0,
                    // it is half the current tool's diameter offset for tools 1 to 255, read at
                    // index tool - 1, so tool 3 with an offset of 6.0 gives 3.0.
                    double radius = Math.abs(m_Main.m_ActualMachState.getParamDouble(MachParam.RADIUS_COMPENSATION));
                    if (radius == 0)
                    {
                        int tool = m_Main.m_ActualMachState.getParamInt(MachParam.CURRENT_TOOL);
                        if (tool > 0 && tool <= 255)
                        {
                            radius = m_Main.m_ActualMachState.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, tool - 1) / 2;
                        }
                    }
                    // slice is true when MACHINED_TOOLPATH_WIDTH is 0.
                    boolean slice = (m_Main.m_ActualMachState.getParamDouble(MachParam.MACHINED_TOOLPATH_WIDTH) == 0);
                    m_Main.m_ToolpathDisplayPanel.updatePath(slice, ref > 0, radius, m_Progress);

                }

                // The editor's current-line marker is updated only while no compile is running.
                if (!m_Main.m_Compiler.isCompiling())
                {
                    m_Main.m_GCodeEditor.setCurrentMachCode(m_Main.m_MachController.getCurrentMachCodeFilePos());
                }

                MachiningState m = m_Main.m_MachController.getMachiningState();
                m_Main.m_GCodeEditor.setEnabled(m);
                // While loading, nothing below runs, so the run/hold/stop buttons and auto-off
                // logic keep their previous state.
                if (m != MachiningState.START_LOADING && m != MachiningState.LOADING)
                {
                    if (!MachiningState.isRunState(m))
                    {
                        // Leaving the run state ends a macro: the flag is cleared and "Done." is
                        // shown once.
                        if (m_MacroRunning)
                        {
                            m_MacroRunning = false;
                            setButtonErrorAndBeep("Done.");
                        }
                    }
                    // Detects the run-to-non-run edge. After RUN followed by STOPPED, wasRunning
                    // is true and isRunning is false, so the spindle and coolant are switched off
                    // if their auto-off flags are set.
                    wasRunning = isRunning;
                    isRunning = MachiningState.isRunState(m);
                    if (wasRunning && !isRunning)
                    {
                        MachState ms = m_Main.m_MachController.getMachState();
                        if (ms.getParamBoolean(MachParam.SPINDLE_ON) && ms.getParamBoolean(MachParam.AUTO_SPINDLE_OFF))
                        {
                            ms.setParam(MachParam.SPINDLE_ON, false);
                        }
                        if (ms.getParamBoolean(MachParam.COOLANT_ON) && ms.getParamBoolean(MachParam.AUTO_COOLANT_OFF))
                        {
                            ms.setParam(MachParam.COOLANT_ON, false);
                        }
                    }
                    // The buttons mirror the controller state; feed override, spindle and coolant
                    // are read from m_ActualMachState.
                    m_RunButton.setSelected(MachiningState.isRunState(m));
                    m_HoldButton.setSelected(MachiningState.isHoldState(m));
                    m_StopButton.setSelected(MachiningState.isStopState(m));
                    m_StepButton.setSelected(m_Main.m_MachController.getSingleStepMode());
                    m_ReverseButton.setSelected(m_Main.m_MachController.getRunReverse());
                    m_FeedOverrideButton.setSelected(m_Main.m_ActualMachState.getParamBoolean(MachParam.FEED_OVERRIDE_ON));
                    m_SpindleButton.setSelected(m_Main.m_ActualMachState.getParamBoolean(MachParam.SPINDLE_ON));
                    m_CoolantButton.setSelected(m_Main.m_ActualMachState.getParamBoolean(MachParam.COOLANT_ON));
                    // Editor buttons are re-enabled on each non-loading update.
                    m_Main.m_GCodeEditor.enableButtons();
                }
            }
        });
        // Quit and Save go through ButtonAction, so their exceptions become status messages with a
        // beep.
        m_QuitButton.addActionListener(new ButtonAction()
        {
            public void onActionDo()
            {
                m_Main.tryToQuit();
            }
        });
        m_SaveButton.addActionListener(new ButtonAction()
        {
            public void onActionDo()
            {
                saveAll();
            }
        });
        final UserActions userActions = m_Main.m_Actions;
        // RUN gets two listeners: the auto-run action, added with an extra argument of 10, and the
        // plain run action.
        m_RunButton.addActionListener(userActions.m_Action_AUTO_RUN, 10);
        m_RunButton.addActionListener(userActions.m_Action_RUN);
        m_HoldButton.addActionListener(userActions.m_Action_HOLD);
        m_StopButton.addActionListener(userActions.m_Action_STOP);
        m_ReverseButton.addActionListener(userActions.m_Action_REVERSE);
        m_StepButton.addActionListener(userActions.m_Action_STEP);
    }


    /**
     * Saves shortcuts, the controller state and, on Android, a copy of the config. Each plugin is
     * then saved, whether or not the main save succeeded.
     */
    public void saveAll()
    {
        try
        {
            saveState();
            // The success message is shown before the Android copy; if that copy throws, the
            // failure message replaces it.
            setButtonErrorNoBeep("Machine parameters and state saved");
            if (Main.isAndroid())
            {
                ConfigSaveOnAndroid.saveConfigToFileSystem(m_Main);
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            System.out.println("Save failed with exception " + exc.getClass().getSimpleName() + " " + exc.getMessage());
            setButtonErrorAndBeep("Save failed with exception " + exc.getClass().getSimpleName() + " " + exc.getMessage());
        }
        // Each plugin saves in its own try, so one failing plugin is reported and the rest still
        // save.
        for (Plugin plugin : m_Main.m_PluginManager.getPlugins())
        {
            try
            {
                plugin.onSave(PluginManager.getPluginDataFilePath(plugin));
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
                String name = PluginManager.getPluginName(plugin);
                System.out.println("Save for plugin '" + name + "' failed with exception " + exc.getClass().getSimpleName() + " " + exc.getMessage());
                setButtonErrorAndBeep("Save for plugin '" + name + "' failed with exception " + exc.getClass().getSimpleName() + " " + exc.getMessage());
            }
        }
    }

    /**
     * Adapter that runs onActionDo and turns any Exception, including unchecked ones, into a
     * status message with a beep; Errors are not caught.
     */
    private abstract class ButtonAction implements ActionListener
    {
        abstract void onActionDo();


        public void onAction()
        {
            try
            {
                onActionDo();
            }
            catch (Exception exc)
            {

                setButtonErrorAndBeep(exc.getMessage());
            }
        }
    }
}

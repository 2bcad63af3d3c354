/*
 * Keeps the table of keyboard-key or joystick-button names bound to named user actions, persists
 * it in MachState and builds the panel that edits it. Entries live both in an ordered list, used
 * for storing and for laying out rows, and in a map from key name used for dispatch; each edit
 * updates both. Binding a key works through shared state: a dialog sets m_Capture, the next event
 * passed to dispatchShortcutEvent records its key name in m_CapturedKey and closes the dialog, and
 * the dialog code then checks that key for conflicts. getLayout must run before createButtons,
 * since it fills the action names the combo boxes show.
 */
package obladex;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.ComboBox;
import com.obladex.uwk.widgets.Layout;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.util.Hashtable;
import java.util.LinkedList;

public class ShortcutManager  {

    private String [] m_ActionNames;
    private static String BUTTON_SIZE = "width 150:150:150";

    private Main m_Main;

    /**
     * Mutable pair; the key name changes when a row is rebound and the action name when its combo
     * box changes.
     */
    static class ShortcutEntry {
        String m_KeyName;
        String m_ActionName;

        ShortcutEntry(String key, String action) {
            m_KeyName = key;
            m_ActionName = action;
        }
    }

    private LinkedList<ShortcutEntry> m_Shortcuts = new LinkedList<ShortcutEntry>();
    private Hashtable<String, ShortcutEntry> m_ShortcutsMap = new Hashtable<String, ShortcutEntry> ();

    /**
     * Adds to both collections; a repeated key name leaves two list entries but only the later one
     * in the map.
     */
    private void addShortCut(ShortcutEntry sc) {
        m_Shortcuts.add(sc);
        m_ShortcutsMap.put(sc.m_KeyName, sc);
    }

    public ShortcutManager(Main main) {
        m_Main = main;
    }

    /**
     * Reads the count and then entry i from the indexed shortcut parameters, appending to whatever
     * is already held.
     */
    public void loadShortcuts(MachState machState) {
        int n = machState.getParamInt(MachParam.NUMBER_OF_SHORTCUTS);
        for (int i = 0; i < n; i++) {
            String key = machState.getParamString(MachParam.SHORTCUTS_KEY_NAME_OFFSET, i);
            String action = machState.getParamString(MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i);
            addShortCut(new ShortcutEntry(key, action));
        }
    }

    /**
     * Writes entries in list order with indices 0 to size-1, so loadShortcuts restores the same
     * order.
     */
    public void storeShortcuts(MachState machState) {
        machState.setParam(MachParam.NUMBER_OF_SHORTCUTS, Integer.valueOf(m_Shortcuts.size()));
        int i = 0;
        for (ShortcutEntry sc : m_Shortcuts) {
            machState.setParam(MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, sc.m_KeyName);
            machState.setParam(MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i, sc.m_ActionName);
            i++;
        }
    }

    /**
     * Returns true when the event is consumed: during capture, or when the key is bound even if
     * its action is missing; false only for an unbound key outside capture.
     */
    public boolean dispatchShortcutEvent(boolean keyDown, String keyName) {
        // Capture takes only the first event that arrives, key down or key up; later events
        // dispatch normally.
        if (m_Capture) {
            m_CapturedKey = keyName;
            m_Capture = false;
            UWKit.closeDialog();
        } else {
            ShortcutEntry se = m_ShortcutsMap.get(keyName);
            if (se == null) {
                return false;
            }
            UserActions.Action action = m_Main.m_Actions.getActionByName(se.m_ActionName);
            if (action == null) {
                Main.m_MainWindow.setButtonErrorAndBeep("Action '" + se.m_ActionName + "' defined for key/button '" + keyName + "' does not exist.");
            } else {
                // Key down and key up are forwarded separately, so an action can respond to both
                // press and release.
                if (keyDown)
                    action.callOnPressed();
                else
                    action.callOnReleased();
            }
        }
        return true;
    }

    /**
     * Shared between the dialogs opened from the panel and dispatchShortcutEvent.
     */
    private boolean m_Capture;
    private String m_CapturedKey;
    private void captureShortcut() {
    }

    /**
     * Adds one row, a key button and an action combo box, for the given entry.
     */
    private void createButtons(Layout shortcuts, ShortcutEntry se) {

        // One-element array so the listeners below share the row's current key name and see it
        // change after a rebind.
        final String [] keyName = new String[] { se.m_KeyName };

        final SimpleVariable selectedAction = new SimpleVariable(se.m_ActionName);

        final Button keyButton = UWKit.newButton(keyName[0]);
        shortcuts.add(keyButton, BUTTON_SIZE);

        final ComboBox actionCombo = UWKit.newComboBox(selectedAction, m_ActionNames, m_ActionNames);
        shortcuts.add(actionCombo, "wrap");

        keyButton.addActionListener(new ActionListener() {

            @Override
            public void onAction() {
                m_Capture = true;
                m_CapturedKey = null;
                UWKit.showInformationDialog("Set Shortcut", "<b>Press a Keybaord Key or Joystick Button to define a shortcut key,</b><br><br> or press Delete to remove this shortcut.<br<bRor click Cancel",
                        "Delete", null, "Cancel", new DialogCallback() {

                    @Override
                    public void onClose(DialogOptions option) {
                        // A dialog closed without a key press ends the capture too.
                        m_Capture = false;
                        // YES is the Delete option; the entry leaves both collections and its
                        // widgets leave the panel.
                        if (option == DialogOptions.YES) {
                            ShortcutEntry removed = m_ShortcutsMap.remove(keyName[0]);
                            m_Shortcuts.remove(removed);
                            shortcuts.remove(keyButton);
                            shortcuts.remove(actionCombo);
                            shortcuts.relayout();
                        } else {
                            if (m_CapturedKey != null) {
                                // The row's own current key counts as in use, so pressing the same
                                // key again reports a conflict.
                                if (m_ShortcutsMap.containsKey(m_CapturedKey)) {
                                    UWKit.showErrorDialog("Shortcut Conflict", "<b>The shortcut you have selected, '" + m_CapturedKey + "', is already in use.</b><br><br>You must delete the previous usage before you can continue.",
                                            null, null, "OK", null);
                                } else {
                                    // Rebinding re-keys the same entry object in the map; the list
                                    // holds that object too, so its position is kept.
                                    ShortcutEntry sc = m_ShortcutsMap.get(keyName[0]);
                                    m_ShortcutsMap.remove(keyName[0]);
                                    keyName[0] = m_CapturedKey;
                                    keyButton.setText(keyName[0]);
                                    sc.m_KeyName = keyName[0];
                                    m_ShortcutsMap.put(sc.m_KeyName, sc);
                                }
                            }
                        }
                    }
                });
            }
        });

        selectedAction.addObserver(new VariableObserver() {

            @Override
            public void valueChanged(Variable v) {
                // Looks the entry up by the current key, so action changes still reach it after a
                // rebind.
                ShortcutEntry sc = m_ShortcutsMap.get(keyName[0]);
                sc.m_ActionName = v.getValue().toString();
            }
        });
    }

    public Layout getLayout(Main main) {
        String [] actionNames  = main.m_Actions.getActionNames();
        // The choices are all action names plus "Undefined" as the last one, used both as values
        // and as labels.
        m_ActionNames = new String[actionNames.length + 1];
        m_ActionNames[actionNames.length] = "Undefined";
        System.arraycopy(actionNames, 0, m_ActionNames, 0, actionNames.length);

        Layout panel = UWKit.newTitledLayout("Keyboard/Joystick Shortcuts");
        Layout shortcutsScrollContainer = UWKit.newScrollLayout();
        Layout shortcuts = UWKit.newLayout("filly");

        panel.add(UWKit.newLabel("Key/Button"), "gap 10,"+BUTTON_SIZE);
        panel.add(UWKit.newLabel("Action"), "wrap");
        panel.add(shortcutsScrollContainer, "height 180,span 2");

        shortcutsScrollContainer.add(shortcuts);

        main.m_Actions.getActionNames();

        // One row per stored shortcut, in list order, before the add button.
        for (ShortcutEntry sc : m_Shortcuts) {
            createButtons(shortcuts, sc);
        }

        final Button plus = UWKit.newButton("<html><i>New Shortcut</i></html>");
        shortcuts.add(plus, BUTTON_SIZE);

        plus.addActionListener(new ActionListener() {

            @Override
            public void onAction() {
                // The cap comes from MachParam.MAX_NUMBER_OF_SHORTCUTS.
                if (m_Shortcuts.size() >= MachParam.MAX_NUMBER_OF_SHORTCUTS) {
                    UWKit.showErrorDialog("Too Many Shortcuts", "<b>You can have maximum of 100 shortcuts.</b><br><br>",
                            null, null, "OK", null);
                } else {
                    m_Capture = true;
                    m_CapturedKey = null;
                    // m_CapturedKey is read right after this call, so the key used is whatever
                    // dispatchShortcutEvent stored before the call returned; Cancel leaves it
                    // null.
                    UWKit.showInformationDialog("Set Shortcut", "<b>Press a Keybaord Key or Joystick Button to define a shortcut key,</b><br><br>or click Cancel",
                            null, null, "Cancel", null);
                    m_Capture = false;

                    if (m_CapturedKey == null)
                        return;

                    if (m_ShortcutsMap.containsKey(m_CapturedKey)) {
                        UWKit.showErrorDialog("Shortcut Conflict", "<b>The shortcut you have selected, '" + m_CapturedKey + "', is already in use.</b><br><br>You must delete the previous usage before you can continue.",
                                null, null, "OK", null);
                    } else {
                        // The add button is removed and appended again after the new row, so it
                        // stays last.
                        shortcuts.remove(plus);
                        UWKit.newButton("New Shortcut");
                        // New shortcuts start bound to "Undefined" until an action is picked in
                        // their combo box.
                        ShortcutEntry se = new ShortcutEntry(m_CapturedKey, "Undefined");
                        m_Shortcuts.add(se);
                        m_ShortcutsMap.put(se.m_KeyName, se);
                        createButtons(shortcuts, se);
                        shortcuts.add(plus, BUTTON_SIZE);
                    }
                }
            }
        });

        return panel;
    }
}

/*
 * Builds the Work Offset panel: the active offset number and its G-code name, one field per axis
 * for the current work offset, toggles that select offsets 1 to 5, probe diameter and gage height
 * fields, and touch buttons that set the XY or Z origin. Most offset widgets hang on the
 * PARAM_5220_WORK_OFFSET_NO variable: the toggles write it, the axis fields re-bind to the
 * selected offset's values when it changes, and an observer updates the name label. Each touch
 * button first syncs the machine state with the motor positions and then sets one axis of the work
 * offset.
 */
package obladex;

import com.obladex.uwk.Multiplexer;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;

import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.text.DecimalFormat;

public class WorkOffsetPanel
{
    public static Layout newWorkOffsetPanel(final Main main, final MachState state)
    {
        // Shared display format for all length fields, so they follow the DRO format.
        final Variable droFormatVar = state.getDroFormatVariable();
        final Layout mainPanel = UWKit.newTitledLayout("Work Offset", "flowy,insets 2");
        Layout activeOffsetPanel = UWKit.newLayout("flowx,");
        UWKit.newLayout("flowx,filly");
        final Layout offsetSelectorPanel = UWKit.newLayout("flowy,");
        final Layout xySetPanel = UWKit.newLayout(true, "");
        Layout zSetPanel = UWKit.newLayout(true, "");
        final Layout workOffsetPanel = UWKit.newLayout(true, "flowx,");
        final Layout probeDiameterPanel = UWKit.newLayout("");
        final Layout gageHeightPanel = UWKit.newLayout("");
        UWKit.newLayout("flowy,");

        // Narrower active-offset field on the compact layout.
        int width = Main.compactUI() ? 20 : 24;
        TextField activeOffsetTextField = UWKit.newTextField(state.getVariable(MachParam.PARAM_5220_WORK_OFFSET_NO), width, 3, new DecimalFormat("0"), null);
        SimpleVariable offsetVariable = new SimpleVariable("");
        final Label activeOffsetName = UWKit.newLabel(offsetVariable);
        // Android shows four axes and other platforms six; the axis loops below and the compact
        // row pairing depend on this count.
        final int axesCount = Main.isAndroid() ? 4 : 6;
        TextField[] axes = new TextField[axesCount];
        for (int i = 0; i < axesCount; i++) {
            final int idx = i;
            // The Multiplexer re-evaluates getVariable when the offset number changes, reading
            // getWorkOffsetBaseIndex() at that moment, so each field follows the selected offset
            // without being rebuilt.
            axes[i] = UWKit.newTextField(new Multiplexer(state.getVariable(MachParam.PARAM_5220_WORK_OFFSET_NO)) {
                                             public Variable getVariable(Variable dependency)
                                             {
                                                 return state.getScaledVariable(state.getWorkOffsetBaseIndex() + idx);
                                             }
                                         }, 16, 7, droFormatVar, null);
        }
        Button xMinusButton = UWKit.newButton("Touch -X");
        Button xPlusButton = UWKit.newButton("Touch +X");
        Button yMinusButton = UWKit.newButton("Touch -Y");
        Button yPlusButton = UWKit.newButton("Touch +Y");
        Button zButton = UWKit.newButton("Touch");
        ToggleButton[] offsetButtons = new ToggleButton[6];
        for (int i = 1; i <= 5; i++) {
            // Each toggle is bound to the offset number and stands for the value i; the label maps
            // i to G54 through G58, e.g. i=3 gives '3 (G56)'.
            ToggleButton offsetButton = UWKit.newToggleButton(state.getVariable(MachParam.PARAM_5220_WORK_OFFSET_NO), i+" (G5"+(4+i-1)+")", i);
            offsetButtons[i-1] = offsetButton;
            offsetSelectorPanel.add(offsetButton);
        }
        activeOffsetPanel.add(UWKit.newLabel("Active Offset:"));
        activeOffsetPanel.add(activeOffsetTextField);
        activeOffsetPanel.add(activeOffsetName);
        probeDiameterPanel.add(UWKit.newLabel("Probe Diameter:"));
        // Probe diameter and gage height are edited through scaled variables and labelled with the
        // state's length unit.
        probeDiameterPanel.add(UWKit.newTextField(state.getScaledVariable(MachParam.PROBE_DIAMETER), 16, 7, droFormatVar, null));
        probeDiameterPanel.add(UWKit.newLabel(state.getLengthUnit()));
        gageHeightPanel.add(UWKit.newLabel("Gage Height:"));
        gageHeightPanel.add(UWKit.newTextField(state.getScaledVariable(MachParam.Z_GAGE_HEIGHT), 16, 7, droFormatVar, null));
        gageHeightPanel.add(UWKit.newLabel(state.getLengthUnit()));

        // XY grid: the picture sits in column 2 across rows 1 to 3, with +Y and -X to its left, +X
        // and -Y to its right, and the probe diameter row above.
        xySetPanel.add(probeDiameterPanel, "cell 1 0 3 1");
        xySetPanel.add(yPlusButton, "cell 1 1,right");
        xySetPanel.add(xPlusButton, "cell 3 1");
        if (Main.compactUI())
            xySetPanel.add(UWKit.newPicture("set-xy-compact.png"), "cell 2 1 1 3");
        else
            xySetPanel.add(UWKit.newPicture("set-xy.png"), "cell 2 1 1 3");
        xySetPanel.add(yMinusButton, "cell 3 3, bottom");
        xySetPanel.add(xMinusButton, "cell 1 3, right, bottom");

        if (Main.compactUI()) {
            for (int i = 0; i < axesCount; i++) {
                // Two axes per row: with 6 fields i = 0..5 maps to idx 0,3,1,4,2,5, so each row
                // pairs axis 0 with 3, 1 with 4 and 2 with 5; with 4 fields 0 with 2 and 1 with 3.
                int idx = (i % 2 == 0) ? i/2 : i/2+axesCount/2;  // Display order does not fit positional order on compact screen
                workOffsetPanel.add(UWKit.newLabel(Interpreter.getAxisLetter(idx)+":"));
                // The compact layout wraps after every second field, giving two axes per row.
                workOffsetPanel.add(axes[idx], ((i % 2 == 1) ? "wrap" : ""));
            }
        } else {
            for (int i = 0; i < axesCount; i++) {
                workOffsetPanel.add(UWKit.newLabel(Interpreter.getAxisLetter(i)+":"));
                // The regular layout puts each axis on its own row.
                workOffsetPanel.add(axes[i], "wrap");
            }
        }

        zSetPanel.add(gageHeightPanel, "cell 1 0,span 2");
        zSetPanel.add(zButton, "cell 2 1,center");
        if (Main.compactUI())
            zSetPanel.add(UWKit.newPicture("set-z-compact.png"), "cell 1 1");
        else
            zSetPanel.add(UWKit.newPicture("set-z.png"), "cell 1 1");

        // Main grid: row 1 holds the active offset line and the section captions, and row 2 holds
        // the selector, axis fields, XY set and Z set panels from left to right.
        mainPanel.add(activeOffsetPanel, "cell 1 1,span 3");
        mainPanel.add(offsetSelectorPanel, "cell 1 2,top");
        mainPanel.add(workOffsetPanel, "cell 2 2,growy");
        mainPanel.add(xySetPanel, "cell 3 2,growy,span 2");
        mainPanel.add(zSetPanel, "cell 5 2,growy");

        mainPanel.add(UWKit.newLabel("Set XY Origin"), "cell 3 1,span 2,right,bottom");
        mainPanel.add(UWKit.newLabel("Set Z Origin"), "cell 5 1,right,bottom");

        // Names the active offset: 1 to 5 give G54 to G58, and 6 or more give the extended form,
        // e.g. 7 gives '(G59P7)'.
        state.getVariable(MachParam.PARAM_5220_WORK_OFFSET_NO).addObserver(new VariableObserver()
        {
            public void valueChanged(Variable variable)
            {
                int index = ((NumericVariable)variable).intValue();
                offsetVariable.setValue("("+(index >= 6 ? "G59P"+index : "G"+(54+index-1))+")");
            }
        });

        xMinusButton.addActionListener(new ActionListener()
        {
            public void onAction()
            {
                // The X and Y touch buttons pass plus or minus half the probe diameter for axis 0
                // (X) or 1 (Y); e.g. diameter 6 gives -3 for Touch -X and +3 for Touch +X.
                double probeDiameter = state.getParamDouble(MachParam.PROBE_DIAMETER);
                // Motor positions are copied into the machine state before the offset is set, so
                // the offset is taken from the current position.
                main.m_MachController.syncMachStateWithMotorPositions();
                main.m_MachController.getMachState().setWorkOffsetFromLocal(0, -probeDiameter/2);
            }
        });
        xPlusButton.addActionListener(new ActionListener()
        {
            public void onAction()
            {
                double probeDiameter = state.getParamDouble(MachParam.PROBE_DIAMETER);
                main.m_MachController.syncMachStateWithMotorPositions();
                main.m_MachController.getMachState().setWorkOffsetFromLocal(0, probeDiameter/2);
            }
        });
        // Same as the X buttons, but for axis 1.
        yMinusButton.addActionListener(new ActionListener()
        {
            public void onAction()
            {
                double probeDiameter = state.getParamDouble(MachParam.PROBE_DIAMETER);
                main.m_MachController.syncMachStateWithMotorPositions();
                main.m_MachController.getMachState().setWorkOffsetFromLocal(1, -probeDiameter/2);
            }
        });
        yPlusButton.addActionListener(new ActionListener()
        {
            public void onAction()
            {
                double probeDiameter = state.getParamDouble(MachParam.PROBE_DIAMETER);
                main.m_MachController.syncMachStateWithMotorPositions();
                main.m_MachController.getMachState().setWorkOffsetFromLocal(1, probeDiameter/2);
            }
        });
        zButton.addActionListener(new ActionListener()
        {
            public void onAction()
            {
                // The Z value is the gage height plus the length of the tool number held in
                // parameter 15147, read at toolIndex-1 (tool 1 reads slot 0). For example, gage 10
                // with tool length 25 gives 35. Tool 0 (none) or a negative number adds no length.
                double gageHeight = state.getParamDouble(MachParam.Z_GAGE_HEIGHT);
                int toolIndex = state.getParamInt(MachParam.CURRENT_TOOL);
                double toolLength = toolIndex > 0 ? state.getParamDouble(MachParam.TOOL_CONFIG_LENGTH_OFFSET, toolIndex-1) : 0;
                main.m_MachController.syncMachStateWithMotorPositions();
                // Axis 2 is Z, set after the same sync as the XY buttons.
                main.m_MachController.getMachState().setWorkOffsetFromLocal(2, gageHeight+toolLength);
            }
        });
        return mainPanel;
    }
}

package obladex;

import com.obladex.uwk.Multiplexer;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.Observable;
import com.obladex.uwk.Observer;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ToolSetupPanel {

	/**
	 * Craft the UI to control tool offset/compensation parameters
	 * 
	 * @param main
	 * @param state
	 * @return
	 */
	public static Layout
	newToolOffsetPanel (Main main, MachState state) {
		
		final Variable droFormatVariable = state.getDroFormatVariable();

		final Layout panel = UWKit.newTitledLayout("Tool Setup", "flowy");

		final Layout toolPanel = UWKit.newLayout("flowx");

		final Layout valuePanel = UWKit.newLayout("flowx");

		final Layout dimensionsPanel = UWKit.newLayout(true);

		final Layout heightPanel = UWKit.newLayout();
		
		final Button touch = UWKit.newButton("Touch");

		
		/* Create a 'compound' variable for the currently selected tool DIAMETER lazily
		 * reflecting the currently selected tool.
		 * (The selected tool is determined by the value of 
		 * an expression of type Integer but we cannot
		 * use an assignment of that value directly since
		 * that expression changes over time.)
		 */
		final Multiplexer toolDiaVar = new Multiplexer(state.getVariable(MachParam.CURRENT_TOOL))
		{
			@Override
			public Variable getVariable (Variable select)
			{
				return new NumericVariable(0.0) {
					
					@Override
					public Object getValue () {
						// The tool number is read on every access, so this variable always
						// reflects the currently selected tool. Tool n is stored at index n-1.
						int toolNr = state.getParamInt(MachParam.CURRENT_TOOL);
						if (toolNr < 1) return 0.0; // no tool selected
						return state.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, toolNr-1); 
					}
					
					@Override
					public void setValue (Object value) {
						{
							validate(value);
							int toolNr = state.getParamInt(MachParam.CURRENT_TOOL);
							// With no tool selected the write is dropped before super.setValue, so
							// the value is not stored anywhere.
							if (toolNr < 1) return; // no tool selected
							// Write back
							state.setParam(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, toolNr - 1, value);
						}
						
						super.setValue(value);
					}};
			}};
			
		/* Additionally we need a 'compound variable' for the length of the selected tool 
		 */
		final Multiplexer toolLenVar = new Multiplexer(state.getVariable(MachParam.CURRENT_TOOL))
		{
			@Override
			public Variable getVariable (Variable select)
			{
				return new NumericVariable(0.0) {
					
					@Override
					public Object getValue () {
						int toolNr = state.getParamInt(MachParam.CURRENT_TOOL);
						if (toolNr < 1) return 0.0; // no tool selected
						return state.getParamDouble(MachParam.TOOL_CONFIG_LENGTH_OFFSET, toolNr-1); 
					}
					
					@Override
					public void setValue (Object value) {
						//
						// This is where we 'touch' off a new tool length
						//
						{
							validate(value);
							int toolNr = state.getParamInt(MachParam.CURRENT_TOOL);
							// With no tool selected the write is dropped before super.setValue, so
							// neither the length nor 15137 changes.
							if (toolNr < 1) return; // no tool selected
							// Write back
							state.setParam(MachParam.TOOL_CONFIG_LENGTH_OFFSET, toolNr - 1, value);
							// Also make this tool's length offset the active one
							state.setParam(MachParam.LENGTH_COMPENSATION, toolNr);
						}
						
						super.setValue(value);
					}};
			}};
			
		// When the selected tool changes, make the new tool's length offset the active one 
		state.getVariable(MachParam.CURRENT_TOOL).addObserver(new Observer() {
			
			Integer oldValue = null;
			
			@Override
			public void valueChanged (Observable obs) {
				Integer newValue = state.getParamInt(MachParam.CURRENT_TOOL);
				// The first notification only records the tool number, so the initial selection
				// never changes 15137. Only later changes to a different tool do.
				boolean _changed = !(oldValue == null) && !oldValue.equals(newValue);
				oldValue = newValue; 
				if (_changed) {
					state.setParam(MachParam.LENGTH_COMPENSATION, newValue);
				}
			}});	
		
        final ToggleButton[] toolButtons = new ToggleButton[5];
        // Toggle button i selects tool i through 15147. Only tools 1..5 get buttons; other tools
        // are chosen in the text field.
        for (int i=1; i<=toolButtons.length; i++) {
        	String text = i + " (T" + i + ")";
        	toolButtons[i-1] = 
        			UWKit.newToggleButton(state.getVariable(MachParam.CURRENT_TOOL), text, i);
        }
         
		final Layout selectedToolPanel = UWKit.newLayout(true, "flowy");
		
		final Label toolLabel = UWKit.newLabel("Current Tool:");

		final int EDIT_FIELD_WANTED_MAX_CHARS = Main.compactUI() ? 20 : 24;		
		final TextField toolNrSelect = UWKit.newTextField(
				// The variable we're observing
				state.getVariable(MachParam.CURRENT_TOOL),
				EDIT_FIELD_WANTED_MAX_CHARS,
				3,
				new DecimalFormat("0"), 
				null);                 // no style-map

		final SimpleVariable currentToolNameVar = new SimpleVariable("");
		final Label currentToolNameDisp = UWKit.newLabel(currentToolNameVar);

		final Layout toolButtonsPanel = UWKit.newLayout("flowy,fillx");
		
		for (int i=0; i<toolButtons.length; i++) {
			toolButtonsPanel.add(toolButtons[i], "growx");
		}
		
		final Button m_SaveButton = UWKit.newButton("Save…");
		
		final Button m_LoadButton = UWKit.newButton("Load…");
		
		final Layout buttonsPanel = UWKit.newLayout("flowy");
		
		buttonsPanel.add(m_SaveButton,"growx");
		
		buttonsPanel.add(m_LoadButton,"growx");
		
		final Layout leftHandPanel = UWKit.newLayout("flowy");
		
		leftHandPanel.add(toolButtonsPanel, "growx,gap push");
		
		// The buttonsPanel with Save and Load is added only when not running on Android.
		if (!Main.isAndroid()) {
			// not shown on Android 
			leftHandPanel.add(buttonsPanel, "growx");
		}

		dimensionsPanel.add(UWKit.newLabel("Diameter:"));
		
		// The field shows the stored diameter divided by the 15141 scale factor, as file load and
		// save also do.
		dimensionsPanel.add(UWKit.newTextField(
				UWKit.divide(toolDiaVar, state.getVariable(MachParam.UNIT_SIZE)),
				16f,
				7,
				droFormatVariable, 
				null));                 // no style-map
		dimensionsPanel.add(UWKit.newLabel(state.getLengthUnit()),"wrap");
		
		dimensionsPanel.add(UWKit.newLabel("Length:"));
		// The field shows the stored length divided by the 15141 scale factor.
		dimensionsPanel.add(UWKit.newTextField(
				UWKit.divide(toolLenVar, state.getVariable(MachParam.UNIT_SIZE)),
				16f,
				7,
				droFormatVariable, 
				null));                 // no style-map
		
		dimensionsPanel.add(UWKit.newLabel(state.getLengthUnit()),"wrap");
		
		heightPanel.add(UWKit.newLabel("Gage Height:"));
		
		heightPanel.add(UWKit.newTextField(
				state.getScaledVariable(MachParam.TOOL_GAGE_HEIGHT), 
				16f,
				7,
				droFormatVariable, 
				null));                 // no style-map
		heightPanel.add(UWKit.newLabel(state.getLengthUnit()),"wrap");
		
		selectedToolPanel.add(heightPanel, "cell 1 0");
		
		if (Main.compactUI()) {
			selectedToolPanel.add(UWKit.newPicture("set-height-compact.png"), "cell 2 0");
		} else {
			selectedToolPanel.add(UWKit.newPicture("set-height.png"), "cell 2 0");
		}
		
		selectedToolPanel.add(touch, "cell 3 0,center"); 
		
		toolPanel.add(toolLabel);
		toolPanel.add(toolNrSelect);
		toolPanel.add(currentToolNameDisp);
		
		panel.add(toolPanel, "cell 1 1,span 3");
		panel.add(UWKit.newLabel("Set Tool Length"), "cell 6 1,right,bottom");

		panel.add(leftHandPanel, "cell 1 2,top");
		panel.add(dimensionsPanel, "cell 2 2,growy, spany 2");
		panel.add(selectedToolPanel, "cell 3 2,spanx 4,growy, spany 2");

		/*
		 * Create a 'shadow' variable for the radius compensation (G40/G41/G42) that reflects
		 * the sign of the installed compensation value: -1 left, 0 off, 1 right.
		 * It drives the selection state of the radius buttons below.
		 */
        final SimpleVariable rcomp = new SimpleVariable(0);
        
        state.getVariable(MachParam.RADIUS_COMPENSATION).addObserver(new Observer() {

        	@Override
        	public void valueChanged (Observable obs) {
        		final double rcompValue = state.getParamDouble(MachParam.RADIUS_COMPENSATION);
        		// Only the sign of 15136 matters here, so the radius buttons follow the value
        		// whether it comes from these buttons or elsewhere.
        		if (rcompValue < 0) rcomp.setValue(-1);
        		else if (rcompValue > 0) rcomp.setValue(1);
        		else rcomp.setValue(0);
			}});
			
		final ToggleButton m_OffRadiusBtn = UWKit.newToggleButton(rcomp,"Off (G40)", 0);
		
		final ToggleButton m_LeftRadiusBtn = UWKit.newToggleButton(rcomp, "Left (G41)", -1);
		
		final ToggleButton m_RightRadiusBtn = UWKit.newToggleButton(rcomp, "Right (G42)", 1);
		
		final Layout radiusPanel = UWKit.newTitledLayout("Radius comp.", "flowy,fillx");
		
		radiusPanel.add(m_OffRadiusBtn,"growx");
		
		radiusPanel.add(m_LeftRadiusBtn,"growx");
		
		radiusPanel.add(m_RightRadiusBtn,"growx");

		final Layout lengthPanel = UWKit.newTitledLayout("Length offset", "flowy,fillx");

		// A 'compound variable' for G43/G49 system status
		final SimpleVariable lcomp = new SimpleVariable(0);
        state.getVariable(MachParam.LENGTH_COMPENSATION).addObserver(new Observer() {
        	@Override
        	public void valueChanged (Observable obs) {
				// Any non-zero offset number counts as length compensation on, so the G43 button
				// is selected.
				if (0 != state.getParamInt(MachParam.LENGTH_COMPENSATION)) {
					// non-zero value must be G43.x! 
					lcomp.setValue(1);
				}else {
					lcomp.setValue(0);
				}
			}});
		
		final ToggleButton m_ActivateLengthComp = UWKit.newToggleButton(lcomp,"On (G43)", 1);
		final ToggleButton m_DeactivateLengthComp = UWKit.newToggleButton(lcomp, "Off (G49)", 0);

		lengthPanel.add(m_DeactivateLengthComp,"growx");
		
		lengthPanel.add(m_ActivateLengthComp,"growx");


		panel.add(radiusPanel,"cell 7 2,growx,top");
		panel.add(lengthPanel,"cell 8 2,growx,top");
		
		m_OffRadiusBtn.addActionListener(new ActionListener() { public void onAction() {
			
			state.setParam(MachParam.RADIUS_COMPENSATION, 0.0);
		}; });

		m_LeftRadiusBtn.addActionListener(new ActionListener() { public void onAction() {

			// only the XY plane is supported
			if (MachParam.G17_XYPlane != state.getParamInt(MachParam.ACTIVE_PLANE)) {
				main.m_MainWindow.setButtonErrorAndBeep("radius compensation only allowed when active plane is XY");
			}else {
				
				int toolNr = state.getParamInt(MachParam.CURRENT_TOOL);
				if (toolNr<1 || toolNr>255) {
					throw new IllegalArgumentException(
							"Current tool value " + toolNr + " is out of range 1..255");
				}
				// The tool number must be 1..255. Outside that range the exception leaves this
				// action listener with 15136 unchanged.
				final double toolDia = state.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, toolNr-1);

				// G41: negative compensation of half the tool diameter
				state.setParam(MachParam.RADIUS_COMPENSATION, -1 * toolDia / 2.0);
			}
		}});
		
		m_RightRadiusBtn.addActionListener(new ActionListener() { public void onAction() {
			
			// only the XY plane is supported
			if (MachParam.G17_XYPlane != state.getParamInt(MachParam.ACTIVE_PLANE)) {
				main.m_MainWindow.setButtonErrorAndBeep("radius compensation only allowed when active plane is XY");
			}else {
				
				int toolNr = state.getParamInt(MachParam.CURRENT_TOOL);
				if (toolNr<1 || toolNr>255) {
					throw new IllegalArgumentException(
							"Current tool value " + toolNr + " is out of range 1..255");
				}
				final double toolDia = state.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, toolNr-1);

				// G42: positive compensation of half the tool diameter
				state.setParam(MachParam.RADIUS_COMPENSATION, toolDia / 2.0);
			}
		}});
		
		m_ActivateLengthComp.addActionListener(new ActionListener() { public void onAction() {

			int toolNr = state.getParamInt(MachParam.CURRENT_TOOL);
			if (toolNr<1 || toolNr>255) {
				throw new IllegalArgumentException(
						"Current tool value " + toolNr + " is out of range 1..255");
			}
			// The tool number must be 1..255 before 15137 is set to it.
			final double toolLen = state.getParamDouble(MachParam.TOOL_CONFIG_LENGTH_OFFSET, toolNr-1);
			
			// Activate G43 via the active tool offset number 
			state.setParam(MachParam.LENGTH_COMPENSATION, toolNr);
		}});	
			
		// An offset number of 0 means length compensation is off, as the lcomp observer reads it.
		m_DeactivateLengthComp.addActionListener(new ActionListener() { public void onAction() {
			// Deactivate G43 via the active tool offset number 
			state.setParam(MachParam.LENGTH_COMPENSATION, 0);
		}});
		
		VariableObserver currentToolNameRefresh  = new VariableObserver() {
			
			@Override
			public void valueChanged (Variable var) {

				final int _toolNr = state.getParamInt(MachParam.CURRENT_TOOL);

				String msg = "(T" + _toolNr + " G43 H" + _toolNr + ")";

				currentToolNameVar.setValue(msg);
			}};
		
		state.getVariable(MachParam.CURRENT_TOOL).addObserver(currentToolNameRefresh);
		state.getVariable(MachParam.LENGTH_COMPENSATION).addObserver(currentToolNameRefresh);
	
		// Touch off: the tool length is the current Z position minus the gage height 
		touch.addActionListener(new ActionListener() { 
			public void onAction() {
				// The tool length is the Z position minus the gage height from 15153. For example,
				// Z 50.0 with a gage height of 20.0 gives 30.0. A negative result is reported and
				// nothing is written.
				final double toolLength = state.m_LocalPosition[2] - state.getParamDouble(MachParam.TOOL_GAGE_HEIGHT);
				if (toolLength >= 0) {
                    // Writing through toolLenVar also makes this tool's length offset the active
                    // one (15137).
                    toolLenVar.setValue(toolLength);
				}else {
					main.m_MainWindow.
					setButtonErrorAndBeep("'Touching' at current Z-axis position and Gage Height would set tool height to negative value " +  toolLength);							
				}
            }});

		// Load/save the tool table from/to a CSV file
		
		m_SaveButton.addActionListener(new ActionListener() { public void onAction() {
			
            saveToolSetupToFile(main);

		}});
		
		m_LoadButton.addActionListener(new ActionListener() { public void onAction() {
			
			loadToolSetupFromFile(main);
			
		}});

		return panel;
	}
	
	/**
	 * Number format for CSV values matching the given list item separator.
	 */
	static DecimalFormat getDecimalFormat(String a_LIST_ITEM_SEPARATOR, String  a_NUMBER_PATTERN) {

		// The decimal separator must differ from the list separator. With "," the US symbols give
		// "3.5"; with ";" the French symbols give "3,5". Any other separator throws.
		if (",".equals(a_LIST_ITEM_SEPARATOR)) {
			return (new DecimalFormat (a_NUMBER_PATTERN, new DecimalFormatSymbols(Locale.US)));
		}else if (";".equals(a_LIST_ITEM_SEPARATOR)) {
			
			return (new DecimalFormat (a_NUMBER_PATTERN, new DecimalFormatSymbols(Locale.FRENCH)));
			
		}else
			throw new IllegalArgumentException("BUG: bad CSV_LIST_ITEM_SEPARATOR " + a_LIST_ITEM_SEPARATOR);
	}

	/**
	 * Load tool diameters and lengths from a CSV file.
	 * 
	 * @param main
	 */
	static void loadToolSetupFromFile(final Main main) {

		String startDir = main.m_MachController.getMachState().getParamString(MachParam.FILEDIALOG_START_DIRECTORY);

		UWKit.showFileDialog(startDir, /* open: */
		false, new FileDialogCallback() {
			public void onFileSelected(String fileName) {

				if (fileName != null) {

					int lineNumber = 0;
					
					try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {

						String line;
						MachState state = main.m_MachController.getMachState();
						
						state.setParam(MachParam.FILEDIALOG_START_DIRECTORY, new File(fileName).getParent());

						final String a_NUMBER_PATTERN = main.m_MachController.getMachState().getParamString(MachParam.CSV_NUMBER_FORMAT);
						final String a_LIST_ITEM_SEPARATOR = main.m_MachController.getMachState().getParamString(MachParam.CSV_LIST_ITEM_SEPARATOR);
						final DecimalFormat a_NUMBER_FORMAT = getDecimalFormat(a_LIST_ITEM_SEPARATOR, a_NUMBER_PATTERN);
						
						// Values in the file are in display units, convert with the DRO scale factor
						final double scaleFactor = main.m_MachController.getMachState().getParamDouble(MachParam.UNIT_SIZE);

						// Save into these buffers, one for dia/len each 
						final LinkedHashMap<Integer, Double> diaBuffer = new LinkedHashMap<Integer, Double>();
						final LinkedHashMap<Integer, Double> lenBuffer = new LinkedHashMap<Integer, Double>();
												
						while (null != (line = reader.readLine())) {
														
							// The count includes comment lines, so error messages give the line
							// number as it appears in the file.
							lineNumber++;
							
							// Skip comment lines
							if (line.startsWith("#"))
								continue;

							// An empty line yields a single token and is rejected below, just like
							// a line without the separator.
							String[] tokens = line.split(a_LIST_ITEM_SEPARATOR);
							
							if (tokens.length < 2) {
								throw new IllegalArgumentException("no list separator found (\"" + a_LIST_ITEM_SEPARATOR + "\")");
							}

							
							int tnr = 0; 
							try {
								
								// Strip whitespace
								tokens[0] = tokens[0].replaceAll("\\s", "");
								tnr = Integer.parseInt(tokens[0]);
								
							}catch (NumberFormatException ignore ) {
								
								throw new IllegalArgumentException("badly formated tool number");
								
							}
							
							// Tool numbers must lie in 1..255, the same range the save loop
							// writes.
							if (tnr < 1 || tnr > 255) {
								throw new IllegalArgumentException("illegal tool number (" + tnr + ")");
							}
							double dia = 0;
							try {

								// Strip whitespace
								tokens[1] = tokens[1].replaceAll("\\s", "");
								dia = a_NUMBER_FORMAT.parse(tokens[1]).doubleValue();
								
							}catch (NumberFormatException | ParseException ignore ) {
								
								throw new IllegalArgumentException("badly formated diameter value");
							}
							
							// The length column is optional and defaults to 0 when it is absent.
							double len = 0;
							if (tokens.length > 2) try {
								
								// Strip whitespace
								tokens[2] = tokens[2].replaceAll("\\s", "");
								len = a_NUMBER_FORMAT.parse(tokens[2]).doubleValue();
							
							}catch (NumberFormatException | ParseException ignore ) {
								
								throw new IllegalArgumentException("badly formated length value");
								
							}
							
							// Do a plausibility check ...
							if ( dia < 0 ) {
								throw new IllegalArgumentException("diameter value negative");
							}

							if (len < 0) {
								throw new IllegalArgumentException("length value negative");
							}
														
							// Buffer in the loaded data
							diaBuffer.put(tnr, dia);
							// A tool number that appears twice keeps its first position in the map
							// but takes the values of its later line.
							lenBuffer.put(tnr, len);
							
						} // while

						// Diameters first
						for (int tnr : diaBuffer.keySet()) {
							
							double dia = diaBuffer.get(tnr);
							
							state.getVariable(
									MachParam.TOOL_CONFIG_DIAMETER_OFFSET,
									tnr-1 /* write position */)
									.setValue(dia*scaleFactor);
						}
						
						// Then lengths
						for (int tnr : lenBuffer.keySet()) {

							double len = lenBuffer.get(tnr);
							
							state.getVariable(
									MachParam.TOOL_CONFIG_LENGTH_OFFSET,
									tnr-1 /* write position */)
									.setValue(len*scaleFactor);
							
						}

						// The selected tool's diameter and length fields are chosen by 15147 alone:
						// telling its observers shows the loaded values there.
						state.getVariable(MachParam.CURRENT_TOOL).fireChangeEvent();

						main.m_MainWindow.
						setButtonErrorAndBeep("Tool data loaded succesfully from: '" + fileName + "'");
	
					} catch (IllegalArgumentException e) {
						main.m_MainWindow.
						setButtonErrorAndBeep("Error loading tool data from file '" + fileName + "' on line " + lineNumber + " : " + e.getMessage());							
					}catch (FileNotFoundException e) {
						main.m_MainWindow.
						setButtonErrorAndBeep("Opening file '" + fileName + "' failed because it could not be found ");							
					} catch (Exception e) {
						e.printStackTrace();
						main.m_MainWindow.
						setButtonErrorAndBeep("Opening file failed with exception " + e);							
					}
				}
			}
		});
	}
	
	/**
	 * Save tool diameters and lengths of all tools to a CSV file.
	 * 
	 * @param main
	 */
	static void saveToolSetupToFile(final Main main) {

		String startDir = main.m_MachController.getMachState().getParamString(MachParam.FILEDIALOG_START_DIRECTORY);
		
		UWKit.showFileDialog(startDir, /* save */
		true, new FileDialogCallback() {
			public void onFileSelected(String fileName) {

				if (fileName != null) {

					final String toolFileExtension = main.m_MachController.getMachState().getParamString(MachParam.EXPORT_FORMAT);

					// An existing name is kept as given. If the name plus the extension already
					// exists, the bare name is used so that file is not overwritten. Only a brand
					// new name without the extension gets it appended.
					if ((new File(fileName)).exists()) {
						// If the file already exists, simply proceed ...
					}
					// else drop through to the next conditions
					else if (fileName.endsWith(toolFileExtension)) {
						// The file name already carries the extension

					} else if ((new File(fileName + toolFileExtension)).exists()) {
						// Adding the desired file ending would then render a file which already exists

					} else {
						// A brand new file - shoehorn it to the desired file extension
						fileName += toolFileExtension;
					}

					try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
						
						MachState state = main.m_MachController.getMachState();
						
						//
						// Store path for next load/save operation
						//
						state.setParam(MachParam.FILEDIALOG_START_DIRECTORY, new File(fileName).getParent());
						
						final String a_NUMBER_PATTERN = main.m_MachController.getMachState().getParamString(MachParam.CSV_NUMBER_FORMAT);
						final String a_LIST_ITEM_SEPARATOR = main.m_MachController.getMachState().getParamString(MachParam.CSV_LIST_ITEM_SEPARATOR);
						final DecimalFormat a_NUMBER_FORMAT = getDecimalFormat(a_LIST_ITEM_SEPARATOR, a_NUMBER_PATTERN);

						final double scaleFactor = main.m_MachController.getMachState().getParamDouble(MachParam.UNIT_SIZE);

						// Write out the header line
						writer.write(String.format("#tool%s diameter%s length", a_LIST_ITEM_SEPARATOR,
								a_LIST_ITEM_SEPARATOR));
						writer.newLine();

						// One row per tool
						for (int tnr=1; tnr<=255; tnr++) {

							final double dia = state.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, tnr-1);
							final double len = state.getParamDouble(MachParam.TOOL_CONFIG_LENGTH_OFFSET, tnr-1);

							writer.write(Integer.toString(tnr));
							writer.write(a_LIST_ITEM_SEPARATOR);
							writer.write(" ");
							// Stored values are divided by the 15141 scale factor so the file
							// holds display units, matching the multiplication on load.
							writer.write(a_NUMBER_FORMAT.format(dia/scaleFactor));
							writer.write(a_LIST_ITEM_SEPARATOR);
							writer.write(" ");
							writer.write(a_NUMBER_FORMAT.format(len/scaleFactor));
							writer.newLine();
						}

						main.m_MainWindow.
						setButtonErrorAndBeep("Tool data saved succesfully to: '" + fileName + "'");							

					}catch (FileNotFoundException fnf) {
						
						main.m_MainWindow.
						setButtonErrorAndBeep("Opening file '" + fileName + "' failed because it could not be found ");							
							
					}catch (IllegalArgumentException e) {
						
						e.printStackTrace();
						main.m_MainWindow.
						setButtonErrorAndBeep("Opening file failed,  " + e.getMessage());							

					}catch (Exception e) {
						
						e.printStackTrace();
						main.m_MainWindow.
						setButtonErrorAndBeep("Opening file failed with exception " + e);							
					}
				}
			}
		});
	}
}

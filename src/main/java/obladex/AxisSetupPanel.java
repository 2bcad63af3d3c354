/*
 * Builds the per-axis setup screen, in which a row of toggle buttons selects which axis card is
 * shown. Each card binds text fields, check boxes and combo boxes directly to MachState parameter
 * variables, so edits go straight into the machine state. Lengths are shown divided by
 * MachParam.UNIT_SIZE, and steps per unit are shown multiplied by it. On a controller where
 * isBrivaTro() is true, each axis can be given master and slave motors, with validators that stop
 * one motor being used twice. A Test button can run a motor over a fixed signed length through the
 * controller.
 */
package obladex;

import static com.obladex.uwk.UWKit.*;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.InvalidValueException;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Validator;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Image;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Widget;

import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import motorcontrol.MachController;

public class AxisSetupPanel {


	/**
	 * Passes the signed run length straight to startTest. Any exception is caught and its message
	 * is shown as a button error with a beep, so a failed test never propagates into the button
	 * handler.
	 */
	private static void testMotor(Main main, final int axis, final double run_len) {
		try {
			main.m_MachController.startTest(axis, run_len);
		} catch(Exception e) {
			Main.m_MainWindow.setButtonErrorAndBeep(e.getMessage());
		}
	}
	
	/**
	 * Builds the axis setup area: one card per axis (4 axes, or 6 when isBrivaTro()) and one
	 * toggle button per axis. All the toggles share sel_axis, so pressing one stores its card name
	 * there.
	 */
	public static Layout newAxisSetupPanel(final Main main) {
		Layout axis_select = newLayout("flowx,filly");
		
		axis_select.add( newLabel("Selected Setup:"));

		final CardLayout cards = newCardLayout();
		
		final Variable sel_axis = new SimpleVariable("");
		int axes = 4;
		if (main.m_MachController.isBrivaTro()) {
			axes = 6;
		}
		// m_ScreenCap is pushed with sel_axis before the loop and popped after it, and each card
		// name is added to it in between.
		Main.m_ScreenCap.push(sel_axis);
		for(int i=0;i<axes;i++) {
			String axis_letter = Interpreter.getAxisLetter(i);
			String card_name = "axis-" + axis_letter;
			if (i == 0) {
				// The first axis is selected before the observer is attached below, so this
				// initial value triggers no selectCard call.
				sel_axis.setValue(card_name);
			}
			cards.addCard( card_name, newOneAxisSetup(main, i));
			axis_select.add(newToggleButton(sel_axis, axis_letter + "-Axis", card_name, "growx"));
			Main.m_ScreenCap.addValue(card_name);
		}
		Main.m_ScreenCap.pop();
		// Only later changes of sel_axis, made by the toggle buttons, switch the visible card.
		sel_axis.addObserver(new VariableObserver() {
			public void valueChanged(Variable src) {
				String card_name = src.getValue().toString();
				cards.selectCard(card_name);
			}
		});

		Layout one_axis_setup = newTitledLayout("Axis Setup", "flowy,fill");
		
		one_axis_setup.add(axis_select);
		one_axis_setup.add(cards, "growx,growy");

		return(one_axis_setup);
	}

	private static Widget newIndicatorLed(MachController mc, int paramID, int axis) {
		// The one-element array lets the paint lambda reach the canvas it is being assigned to, so
		// it can schedule its own repaint.
		final Canvas cnv_var[] = { null };
		// Both images are loaded once, when the LED is created, rather than on every paint. Index
		// 0 is gray and index 1 is green.
		final Image[] img_led = {UWKit.loadImage("led-gray.png"), UWKit.loadImage("led-green.png")};
		cnv_var[0] = UWKit.newCanvas((g, width, height) -> {
			// The parameter holds a motor number, and -1 ("None" in the motor combo boxes) always
			// draws gray without querying the home input.
			int motor = mc.m_MachState.getParamInt(paramID, axis);
			if (motor >= 0 && mc.getMotorController().getHomeInput(motor) ) {
				g.drawImage(img_led[1], 0, 0, 16, 16);
			} else {
				g.drawImage(img_led[0], 0, 0, 16, 16);
			}
			// Each paint schedules the next one, so the LED keeps refreshing and follows the home
			// switch without any observer.
			AnimationScheduler.scheduleRepaint(cnv_var[0]);
		});
		return(cnv_var[0]);
	}
	
	private static Widget newOneAxisSetup(final Main main, final int axis) {
		// Holds the run length the user last confirmed for this axis. It is an array so the
		// listener can write to it, and it starts at 0 so the first test always asks for
		// confirmation.
		final double[] confirmed_run_len = { 0 };
		final MachState state = main.m_MachController.getMachState();
		final Variable length_unit;
		// Axes 0 to 2 use the machine length unit. Higher axes are labelled in degrees with a
		// fixed string.
		if(axis < 3)
			length_unit = state.getLengthUnit();
		else
			length_unit = new SimpleVariable("deg");

		final Layout motor = newTitledLayout("Motor Config");

		final Layout limits = newTitledLayout("Axis Limits");
		
		final Layout auto_zero = newTitledLayout("Auto Zero");

		auto_zero.add(newCheckBox(state.getVariable(MachParam.MOTOR_AUTO_ZERO_OFFSET, axis), "Zero DRO on start of RUN", true, false), "wrap");

		motor.add( newLabel(""), "sgy,align right");
		
		motor.add(newCheckBox(state.getVariable(MachParam.MOTOR_MACH_ENABLED_OFFSET, axis), "Axis ON", true, false), "");

		motor.add( newLabel(UWKit.concat(UWKit.concat("Steps/", length_unit), ":")), "sgy,align right");
		if (axis < 3) {
			// Shows the step ratio multiplied by UNIT_SIZE, for example 100 × 25.4 = 2540 steps
			// per unit.
			final NumericVariable steps_len = UWKit.multiply(state.getNumericVariable(MachParam.MOTOR_STEP_RATIO_OFFSET, axis ),  state.getNumericVariable(MachParam.UNIT_SIZE ));
			motor.add( newTextField(steps_len, 16, 7, state.getDroFormatVariable(), null), "wrap");
		} else {

			final NumericVariable steps_len = UWKit.multiply(state.getNumericVariable(MachParam.MOTOR_STEP_RATIO_OFFSET, axis ),  state.getNumericVariable(MachParam.UNIT_SIZE ));
			motor.add( newTextField(steps_len, 16, 7, state.getDroFormatVariable(), null), "wrap");
		}
		motor.add( newLabel("Scaler:"), "sgy,align right,skip 2");
		motor.add( newTextField(state.getNumericVariable(MachParam.MOTOR_VELOCITY_SCALER, axis), 16, 7, state.getDroFormatVariable(), null), "split 2,wrap");

		motor.add( newLabel("Current:"), "sgy,align right,skip 2");
		// The combo boxes store the integer that follows each label, so for example "Auto Hold"
		// writes 2 into the parameter.
		motor.add( newComboBox(state.getVariable(MachParam.MOTOR_CURRENT_MODE_OFFSET, axis),
				"Low", 0,
				"High", 1,
				"Auto Hold", 2,
				"Auto Off", 3), "wrap");
		
		motor.add( newLabel("Forward:"), "sgy,align right,skip 2");
		motor.add( newComboBox(state.getVariable(MachParam.MOTOR_DIR_POLARITY_OFFSET, axis),
				"Output=1", 1,
				"Output=0", 0), "wrap");
		
		motor.add( newLabel("Home polarity:"), "sgy,align right,skip 2");
		// A value of -1 ("None") makes HomeButtonLogic reset the position instead of starting a
		// homing run.
		motor.add( newComboBox(state.getVariable(MachParam.MOTOR_HOME_POLARITY_OFFSET, axis),
				"Input=1", 1,
				"Input=0", 0,
				"None", -1), "wrap");
		
		// The offset is shown divided by parameter 15141. HomeButtonLogic multiplies the stored
		// value by the step ratio (MOTOR_STEP_RATIO_OFFSET) to get the offset in steps.
		final NumericVariable home_offset_var = UWKit.divide((NumericVariable)state.getVariable(MachParam.MOTOR_HOME_POSITION_OFFSET, axis ), state.getNumericVariable(MachParam.UNIT_SIZE));
		motor.add(newLabel(UWKit.concat("Home offset:" )), "align right,skip 2");
		motor.add(newTextField(home_offset_var, 16, 7, state.getDroFormatVariable(), null), "sgx g1,split 2");
		motor.add(newLabel(length_unit), "align left,wrap");

		if (main.m_MachController.isBrivaTro()){
			// We build a string list with "motor X" names and numbers
			Object[] motorChoices = new Object[]{"Motor 0", 0, "Motor 1",1,"Motor 2",2,"Motor 3",3,"Motor 4",4,"Motor 5",5, "None", -1};

			motor.add(newLabel("Master Motor:"), "sgy,align right,skip 2");
			motor.add(newComboBox(state.getVariable(MachParam.MOTOR_MASTER_MOTOR_OFFSET, axis),
					motorChoices),
					"wrap");

			motor.add(newLabel(""), "sgy,align right,skip 2");
			// Shows the home input of whichever motor is currently chosen as master for this axis.
			motor.add(newIndicatorLed(main.m_MachController, MachParam.MOTOR_MASTER_MOTOR_OFFSET, axis), "w 16:16:16,h 16:16:16, split 2");
			motor.add(newLabel("Home switch"), "sgy,align left,wrap,skip");

			motor.add(newLabel("Slave Motor:"), "sgy,align right,skip 2");
			motor.add(newComboBox(state.getVariable(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, axis),
					motorChoices), 
					"wrap");

			motor.add(newLabel(""), "sgy,align right,skip 2");
			motor.add(newIndicatorLed(main.m_MachController, MachParam.MOTOR_SLAVE_MOTOR_OFFSET, axis), "w 16:16:16,h 16:16:16,split 2");
			motor.add(newLabel("Home switch"), "sgy,align left,wrap");

			// Validate the entry. A valid entry is if the motor is not selected by other axes

			Validator checkMasterMotor = new Validator() {
				// Compares the new master motor with the master of every other axis and with the
				// slave of every axis, this one included. A motor therefore can't be both master
				// and slave of the same axis. Negative values skip all checks.
				@Override
				public void validate(Object value) throws InvalidValueException {
					int motor = (Integer)value;
					if (motor < 0)
						return;
					// The loop always covers 6 axes, matching the axis count used when
					// isBrivaTro() is true.
					for(int i=0;i<6;i++) {
						String msg = "Motor " + motor + " is used by axis " + Interpreter.getAxisLetter(i);
						if(i != axis && state.getParamInt(MachParam.MOTOR_MASTER_MOTOR_OFFSET, i)== motor)
							throw new InvalidValueException(msg);
						if(state.getParamInt(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, i)== motor)
							throw new InvalidValueException(msg);
					}

				}
			};

			Validator checkSlaveMotor = new Validator() {
				// Mirrors the master check: it rejects a motor that is master of any axis, or
				// slave of another axis.
				@Override
				public void validate(Object value) throws InvalidValueException {
					int motor = (Integer)value;
					if (motor < 0)
						return;
					for(int i=0;i<6;i++) {
						String msg = "Motor " + motor + " is used by axis " + Interpreter.getAxisLetter(i);
						if(state.getParamInt(MachParam.MOTOR_MASTER_MOTOR_OFFSET, i)== motor)
							throw new InvalidValueException(msg);
						if(i != axis && state.getParamInt(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, i)== motor)
							throw new InvalidValueException(msg);
					}
				}
			};

			// Installing the validators on the shared MachState variables makes them apply to any
			// later setValue on those parameters, not only to edits made in this panel.
			Variable var = state.getVariable(MachParam.MOTOR_MASTER_MOTOR_OFFSET, axis);
			var.setValidator(checkMasterMotor);
			var = state.getVariable(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, axis);
			var.setValidator(checkSlaveMotor);
		} else {
			// Pairing of X and A axis is offered only without Toad4 Plus
			if (axis == 0) {
				motor.add( newLabel(""), "sgy,align right");
				// X_PAIRED_WITH_A is a single parameter with no axis index, so the check box
				// appears only on the X card.
				motor.add( newCheckBox(state.getVariable(MachParam.X_PAIRED_WITH_A), "Pair X and A"), "wrap");
			}

		}

		limits.add(newLabel(""), "sgy");
		limits.add(newCheckBox(state.getVariable(MachParam.MOTOR_LIMIT_ENABLED_OFFSET, axis), "Limits enabled", true, false), "wrap,span 3");

		limits.add(newLabel( UWKit.concat("Min:")), "sgy,align right");
		// Limits are stored raw and shown divided by UNIT_SIZE. With a UNIT_SIZE of 1.0 the two
		// are equal.
		NumericVariable min_var = UWKit.divide((NumericVariable)state.getVariable(MachParam.MOTOR_LIMIT_MIN_OFFSET, axis), state.getNumericVariable(MachParam.UNIT_SIZE));
		limits.add(newTextField(min_var, 16, 7, state.getDroFormatVariable(), null), "sgx g1");
		limits.add(newLabel(length_unit), "align left");
		Button btn;
		limits.add(btn = newButton("Touch"), "wrap 0");
		btn.addActionListener(new ActionListener() {
			public void onAction() {
				// Converts the current motor positions to axis positions and stores this axis's
				// value as the raw minimum. It writes the raw parameter, not min_var, so no
				// UNIT_SIZE division is applied on the way in.
				double pos[] = main.m_MachController.axisPositionFromMotorPosition(main.m_MachController.getMotorPosition());
				state.getVariable(MachParam.MOTOR_LIMIT_MIN_OFFSET, axis).setValue(pos[axis]);
			}
		});

		limits.add(newLabel( UWKit.concat("Max:")), "align right");
		NumericVariable max_var = UWKit.divide((NumericVariable)state.getVariable(MachParam.MOTOR_LIMIT_MAX_OFFSET, axis), state.getNumericVariable(MachParam.UNIT_SIZE));
		limits.add(newTextField(max_var, 16, 7, state.getDroFormatVariable(), null), "sgx g1");
		limits.add(newLabel(length_unit), "align left");
		limits.add(btn = newButton("Touch"), "wrap 0");
		btn.addActionListener(new ActionListener() {
			public void onAction() {
				// Same as the Min Touch button, but it stores the position as the maximum limit.
				double pos[] = main.m_MachController.axisPositionFromMotorPosition(main.m_MachController.getMotorPosition());
				state.getVariable(MachParam.MOTOR_LIMIT_MAX_OFFSET, axis).setValue(pos[axis]);
			}
		});

		final Variable velocity_unit = UWKit.concat(length_unit, "/s");
		final Variable accel_unit = UWKit.concat(length_unit, "/s^2");
		final Variable jerk_unit = UWKit.concat(length_unit, "/s^3");

		final Layout motion_limits = newTitledLayout("Motion Limits");

		motion_limits.add(newLabel("Velocity:"), "align right");
		motion_limits.add(newTextField(state.getScaledVariable(MachParam.MAX_VELOCITY), 16, 7, state.getDroFormatVariable(), null));
		motion_limits.add(newLabel(velocity_unit), "wrap");

		motion_limits.add(newLabel("Acceleration:"), "align right");
		motion_limits.add(newTextField(state.getScaledVariable(MachParam.MAX_ACCELERATION), 16, 7, state.getDroFormatVariable(), null));
		motion_limits.add(newLabel(accel_unit), "wrap");

		int fw = 7; // width of text field
		// Compact layouts narrow the jogging, homing and test fields from 7 to 6 characters.
		if(Main.compactUI())
			fw = 6;

		final Layout jogging = newTitledLayout("Jogging");

		jogging.add(newLabel("Crawl veloc.:"), "align right");
		jogging.add(newTextField(state.getScaledVariable(MachParam.JOG_LO_VELOCITY_OFFSET,axis), 16, fw, state.getDroFormatVariable(), null));
		jogging.add(newLabel(velocity_unit), "align left,wrap");

		jogging.add(newLabel("Crawl len.:"), "align right");
		jogging.add(newTextField(state.getScaledVariable(MachParam.JOG_CRAWL_OFFSET,axis), 16, fw, state.getDroFormatVariable(), null));
		jogging.add(newLabel(length_unit), "align left,wrap");

		jogging.add(newLabel("Min. crawl:"), "align right");
		jogging.add(newTextField(state.getScaledVariable(MachParam.JOG_MIN_CRAWL_OFFSET,axis), 16, fw, state.getDroFormatVariable(), null));
		jogging.add(newLabel(length_unit), "align left,wrap");

		jogging.add(newLabel("Acceleration:"), "align right");
		jogging.add(newTextField(state.getScaledVariable(MachParam.JOG_ACCELERATION_OFFSET,axis), 16, fw, state.getDroFormatVariable(), null));
		jogging.add(newLabel(accel_unit), "align left,wrap");

		jogging.add(newLabel("Jog veloc.:"), "align right");
		jogging.add(newTextField(state.getScaledVariable(MachParam.JOG_HI_VELOCITY_OFFSET,axis), 16, fw, state.getDroFormatVariable(), null));
		jogging.add(newLabel(velocity_unit), "align left,wrap");

		final Layout homing = newTitledLayout("Homing");

		homing.add(newLabel("Crawl veloc.:"), "align right");
		homing.add(newTextField(state.getScaledVariable(MachParam.MOTOR_HOMING_CRAWL_SPEED_OFFSET,axis), 16, fw, state.getDroFormatVariable(), null));
		homing.add(newLabel(velocity_unit), "align left,wrap");

		homing.add(newLabel("Homing veloc.:"), "align right");
		homing.add(newTextField(state.getScaledVariable(MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET,axis), 16, fw, state.getDroFormatVariable(), null));
		homing.add(newLabel(velocity_unit), "align left,wrap");

		homing.add(newLabel("Acceleration:"), "align right");
		homing.add(newTextField(state.getScaledVariable(MachParam.MOTOR_HOMING_ACCELERATION_OFFSET,axis), 16, fw, state.getDroFormatVariable(), null));
		homing.add(newLabel(accel_unit), "align left,wrap");

		final Layout test = newTitledLayout("Test");


		test.add(newLabel("Top veloc.:"), "align right");
		test.add(newTextField(state.getScaledVariable(MachParam.MOTOR_TEST_TOP_VELOCITY), 16, fw, state.getDroFormatVariable(), null));
		test.add(newLabel(velocity_unit), "align left,wrap");

		test.add(newLabel("Accel.:"), "align right");
		test.add(newTextField(state.getScaledVariable(MachParam.MOTOR_TEST_ACCELERATION), 16, fw, state.getDroFormatVariable(), null));
		test.add(newLabel(accel_unit), "align left,wrap");

		test.add(newLabel("Jerk:"), "align right");
		test.add(newTextField(state.getScaledVariable(MachParam.MOTOR_TEST_JERK), 16, fw, state.getDroFormatVariable(), null));
		test.add(newLabel(jerk_unit), "align left,wrap");

		test.add(newLabel("Direction:"), "align right");
		test.add(newComboBox(state.getVariable(MachParam.MOTOR_TEST_DIRECTION),
				"Positive", 1,
				"Negative", -1), "wrap");



		Button test_btn = newButton(" TEST ");
		test_btn.addActionListener(new ActionListener() {
			public void onAction() {
				int motor = main.m_MachController.motorFromAxis(axis);
				double ratio = state.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis  );
				double velocity_unit = main.m_MachController.getVelocityUnit();
				// Sets the ceiling for the test velocity. For example, a ratio of 100 and a
				// velocity unit of 1 give 65535 / 100 = 655.35.
				double mst_test_vel = 65535.0 / (ratio * velocity_unit);

				// Running a test above the ceiling is refused, with a message that gives the
				// ceiling in user units.
				if (state.getParamDouble(MachParam.MOTOR_TEST_TOP_VELOCITY) > mst_test_vel) {
					String max_vel = state.formatToUserUnits(mst_test_vel);
					Main.m_MainWindow.setButtonErrorAndBeep("Test Top Velocity too high, with current motor Step Ratio maximum is " + max_vel);
					return;
				}
				double run_len = 25;
				
				String axis_letter = Interpreter.getAxisLetter(axis);
				// The dialog appears only while the confirmed length differs from 25. After a Yes,
				// later presses on this card run at once.
				if(confirmed_run_len[0] != run_len) {
					// With a UNIT_SIZE of 1.0 this reads "25 mm". Any other UNIT_SIZE truncates 25
					// / UNIT_SIZE to an integer and labels it in inches.
					String str_run_len = (int)(run_len/state.getParamDouble(MachParam.UNIT_SIZE)) + ((state.getParamDouble(MachParam.UNIT_SIZE)==1.0) ? " mm" : " inch");
					UWKit.showConfirmDialog("Confirm Test Run",
							"<b>Are you sure you want to test " + axis_letter + "-axis ?</b><br><br>This may cause the motor to run unpredictably for " + str_run_len + ".<br><br>You will not be warned again!<br>", "Yes", null, "Cancel", new DialogCallback() {
						public void onClose(DialogOptions option) {
							if(option == DialogOptions.YES) {
								confirmed_run_len[0] = run_len;
								// MOTOR_TEST_DIRECTION is +1 or -1, so the run length passed on is
								// +25 or -25.
								testMotor(main, axis, run_len * state.getParamInt(MachParam.MOTOR_TEST_DIRECTION));
							}
						}
					});
				}
				else
					testMotor(main, axis, run_len * state.getParamInt(MachParam.MOTOR_TEST_DIRECTION));
			}
		});
		test.add(test_btn, "skip 1,align left,wrap");

		final Layout r = newLayout("flowy,fillx");

		r.add(motor, "growy,wrap");
		r.add(jogging, "grow,split");
		r.add(auto_zero, "grow,wrap");
		r.add(homing, "grow,split");
		r.add(limits, "grow,wrap");
		// The test panel is left out on Android, so no test button is available there.
		if(!Main.isAndroid())
			r.add(test, "growy,wrap");

		return(r);
	}

}

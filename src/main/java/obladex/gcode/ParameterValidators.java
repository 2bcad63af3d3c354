/*
 * Attaches validators to machine-state variables that throw InvalidValueException, naming the
 * setting, when a value is not positive, not a number pattern, not an allowed separator or out of
 * range. The MachController overload only fetches the controller's MachState and delegates.
 * Positive-only checks cover the global acceleration and velocity and seven per-axis motor, jog
 * and homing parameters; range checks cover the tool and work offset numbers.
 */
package obladex.gcode;

import java.text.DecimalFormat;

import com.obladex.uwk.InvalidValueException;
import com.obladex.uwk.Validator;

import motorcontrol.MachController;

/**
 * Puts validators on the parameters whose bad values would break a job.
 */
public class ParameterValidators
{
	public static void initValidators(MachController machController)
	{
		initValidators(machController.getMachState());
	}

	public static void initValidators(MachState state)
	{
		state.getVariable(MachParam.MAX_ACCELERATION).setValidator(above0("The acceleration"));
		state.getVariable(MachParam.MAX_VELOCITY).setValidator(above0("The velocity"));
		// Axes 0 to 5 each get their own copy of every per-axis check.
		for (int axis = 0; axis < 6; axis++)
		{
			state.getVariable(MachParam.MOTOR_STEP_RATIO_OFFSET, axis).setValidator(above0("The step ratio"));
			state.getVariable(MachParam.JOG_LO_VELOCITY_OFFSET, axis).setValidator(above0("The crawl velocity"));
			state.getVariable(MachParam.JOG_HI_VELOCITY_OFFSET, axis).setValidator(above0("The jog velocity"));
			state.getVariable(MachParam.JOG_ACCELERATION_OFFSET, axis).setValidator(above0("The jog acceleration"));
			state.getVariable(MachParam.MOTOR_HOMING_CRAWL_SPEED_OFFSET, axis).setValidator(above0("The homing crawl velocity"));
			state.getVariable(MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET, axis).setValidator(above0("The homing velocity"));
			state.getVariable(MachParam.MOTOR_HOMING_ACCELERATION_OFFSET, axis).setValidator(above0("The homing acceleration"));
		}
		state.getVariable(MachParam.DISPLAY_FORMAT).setValidator(value -> {
			try
			{
				// A pattern passes only if DecimalFormat's constructor accepts it; its
				// IllegalArgumentException becomes the validator's error.
				new DecimalFormat(String.valueOf(value));
			}
			catch (IllegalArgumentException e)
			{
				throw new InvalidValueException("'" + value + "' is not a number pattern such as 0.000");
			}
		});
		state.getVariable(MachParam.CSV_LIST_ITEM_SEPARATOR).setValidator(value -> {
			// Only exactly "," or ";" pass; null fails too, since equals returns false for it.
			if (!",".equals(value) && !";".equals(value))
				throw new InvalidValueException("The CSV separator must be , or ;");
		});
		state.getVariable(MachParam.CURRENT_TOOL).setValidator(range("The tool number", 0, 255));
		state.getVariable(MachParam.PARAM_5220_WORK_OFFSET_NO).setValidator(range("The work offset number", 1, 9));
	}

	private static Validator above0(String what)
	{
		return value -> {
			// Non-numbers, zero, negatives and NaN all fail, because NaN > 0 is false.
			if (!(value instanceof Number && ((Number) value).doubleValue() > 0))
				throw new InvalidValueException(what + " must be above 0");
		};
	}

	private static Validator range(String what, int min, int max)
	{
		return value -> {
			// Non-numbers become NaN, which fails both inclusive bounds; fractions are not
			// rejected, so 2.5 passes 0 to 255 while 256 fails.
			double v = (value instanceof Number) ? ((Number) value).doubleValue() : Double.NaN;
			if (!(v >= min && v <= max))
				throw new InvalidValueException(what + " must be " + min + " to " + max);
		};
	}
}

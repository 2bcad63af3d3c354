package com.obladex.gcode;

/**
 * Machine parameter constants.
 */

public interface MachParam {
	
	/**
	 * The top five bits select a parameter group, one bit per mask. The plain state ids below,
	 * such as 0x3afd, have none of these bits set.
	 */
	int MASK_JOYSTICK =		0x08000000;
	int MASK_SHORTCUT =		0x10000000;
	int MASK_JOG =			0x20000000;
	int MASK_TOOL =			0x40000000;
	/**
	 * As a Java int this is negative (Integer.MIN_VALUE), so every motor id below is negative too.
	 * Test for it with a bit mask, not with a sign or range comparison.
	 */
	int MASK_MOTOR =		0x80000000;
	/**
	 * Union of the five group bits: 0x08 | 0x10 | 0x20 | 0x40 | 0x80 = 0xf8 in the top byte, so id
	 * & MASK_ALL is zero for the ungrouped state ids.
	 */
	int MASK_ALL = 			0xf8000000;
	
	// group 2: active plane
	int ACTIVE_PLANE =	0x3afd;			int G17_XYPlane =	0;	int G18_XZPlane = 	1;	int G19_YZPlane = 	2;	
	
	// group 13: path control mode 
	int PATH_CONTROL_MODE = 0x3afe;		int G61_ExactPathMode =	0;	int G61_1_ExactStopMode =	1;	int G64_BestSpeedMode =	2;
	
	// group 1: motion mode
	int MOTION_MODE =	0x3b12;			int G0_RapidPositioning =				0;	int G1_LinearInterpolation =			1;	int G2_ClockwiseArcInterpolation =	2;	int G3_CounterClockwiseArcInterpolation =	3;
	/**
	 * FIRST_CANNED_MODE equals G73, so a MOTION_MODE value of 4 or more is a canned cycle and 0 to
	 * 3 are G0 to G3.
	 */
	int FIRST_CANNED_MODE =				4;	int G73_HighSpeedPeckDrilling=			4;	int G81_Drilling =							5;	int G82_SpotFacing =						6;	int G83_PeckDrilling =	7;	int G85_Boring = 8;
	
	// group 5: feedrate mode
	int FEED_RATE_MODE =	0x3b13;		int G93_InverseTime = 0;	int G94_FeedPerMinute = 1;
	
	// coolant on / off
	int COOLANT_ON =	0x3b14;			
	// coolant type
	int COOLANT_TYPE =  0x3b15;			int M7_MistCooling = 0;		int M8_FloodCooling = 1;
	// spindle on / off
	int SPINDLE_ON =	0x3b16;
	// current spindle speed
	int SPINDLE_SPEED =	0x3b17;
	// direction that the spindle is turning: 1 = clockwise 2 =  counter-clockwise
	int SPINDLE_DIRECTION =	0x3b18;		int M3_SpindleClockwise = 1;int M4_SpindleCounterClockwise = 2;
	// working in polar mode
	int POLAR_MODE_ON =	0x3b19;
	// working in rotated coordinates mode
	int ROTATION_ON = 0x3b1a;
	// feed override active
	int FEED_OVERRIDE_ON =	0x3b1b;
	// feed override value in percent
	int FEED_OVERRIDE =	0x3b1c;
	// G91 is active
	int INCREMENTAL_XYZ_MODE = 0x3b1d;
	// G90.1 is active
	int INCREMENTAL_IJK_MODE = 0x3b1e;
	// working in scaled coordinates mode
	int AXIS_SCALING_ON =	0x3b1f;
	// G40: off; G41: left; G42: right
	int RADIUS_COMPENSATION = 0x3b20;
	// G49: off; G43: on
	int LENGTH_COMPENSATION = 0x3b21;
	// Angle of rotation 
	int ROT_ANGLE =		0x3b22;
	// X center of rotation
	int ROT_CENTER_X =	0x3b23;
	// Y center of rotation		
	int ROT_CENTER_Y =	0x3b24;
	// G70: inches; else: MM		
	int UNIT_SIZE =		0x3b25;
	// X Origin of polar coordinate
	int	POLAR_ORIGIN_X =0x3b26;
	// Y Origin of polar coordinate
	int	POLAR_ORIGIN_Y =0x3b27;
	// Tolerance in G61 mode
	int PATH_TOLERANCE =0x3b28;
	// Current Feedrate
	int FEED_RATE = 0x3b29;
	// Current Motion Rate (same as Feed Rate)
	int MOTION_RATE = 0x3b2a;
	// Current Tool
	int CURRENT_TOOL = 0x3b2b;
	// Max Acceleration at File run time
	int MAX_ACCELERATION = 0x3b2c;
	// Max Velocity at File run time
	int MAX_VELOCITY = 0x3b2d;
	// Estimated CYCLE TIME
	int CYCLE_TIME = 0x3b2e;
	// Probe Diameter (computed and make available for management)
	int PROBE_DIAMETER = 0x3b2f;
	// Hieght of the Z surface (used with tool length software offset)
	int Z_GAGE_HEIGHT = 0x3b30;
	int TOOL_GAGE_HEIGHT = 0x3b31;		// Hieght of the tool gage surface (used with tool length software offset)
	int DISTANCE_OBSOLETE = 0x3b32;		// G90: 0 ; G90.1: 1
	int ANGLE_OBSOLETE = 0x3b33;		// G90: 0 ; G90.1: 1
	int	MIN_SPINDLE_SPEED = 0x3b34;		// Minimum Spindle Speed S4
	int	MAX_SPINDLE_SPEED = 0x3b35;		// Maximum Spindle Speed S5
	int SPINDLE_SPEED_STEP = 0x3b36;
	int P_WORD_IN_MSEC =0x3b37;
	
	int SPINDLE_OVERRIDE_SPEED = 0x3b39;

	int SPINDLE_OVERRIDE_ON = 0x3b3a;
	int FEED_IN_UNITS_PER_MINUTE = 0x3b3b;
	
	int Z_SPEED_SCALER = 0x3b3c;

	int X_PAIRED_WITH_A =	0x3b3d;
	
	int PAUSE_AT_M1 =		0x3b3e;
	
	/**
	 * Jog key and jog mode values start at 1, unlike the group values above, which start at 0.
	 */
	int JOG_KEYS_MODE =0x3b3f;				int 	JogKeysModeXYZ=1;			int JogKeysModeABC = 2;
	int JOG_MODE = 0x3b40;					int		JogModeFast = 1;			int JogModeSlow = 2; 	int JogModeStep  =	3;	int JogModeManual = 4; int JogModeSpecial =5;
	int MAX_JERK = 0x3b41;
	int RADIUS_COMPENSATION_MITER_JOIN = 0x3b42;
	int RADIUS_COMPENSATION_MITER_JOIN_LIMIT_PERCENTAGE = 0x3b43;
	int ARC_TOLERANCE = 0x3b44;
	int RADIUS_COMPENSATION_SMALL_ARC_LIMIT_PERCENTAGE = 0x3b45;
	int AUTO_SPINDLE_OFF =0x3b46; // turns off the spindle once executing M2,M30,M1
	int AUTO_COOLANT_OFF = 0x3b47; // turn coolant off once executing M2,M30,M1
	int PROBE_POLARITY = 0x3b48; // 0 = probe on when open, 1 = probe on when closed
	
	// Parameters for canned cycles
	int CANNED_CYCLE_RETRACT_LEVEL = 0x3b49; // 0 = previous level, 1 = R level
	int CANNED_CYCLE_PECK_DISTANCE = 0x3b4a; // Peck distance for G73 and G83
	int CANNED_CYCLE_HOLE_BOTTOM = 0x3b4b; // Dwell at hole bottom, in seconds
	int CANNED_CYCLE_INITIAL_LEVEL = 0x3b4c; // 0 = previous level, 1 = initial level
	int CANNED_CYCLE_DRILL_DWELL = 0x3b4d; // Dwell time for drill
	
	/**
	 * This id lies outside the 0x3afd to 0x3b4d block used by the other state parameters.
	 */
	int CANNED_CYCLE_RECTRACT_DISTANCE = 0x13fa; // Distance above Z for G7x returns
	
	////////////////////////////////////////////////////////////////////////////////
	// motor parameters
	
	int MOTOR_CURRENT_MODE_OFFSET 	 			= 0x80000000;
	int MOTOR_STEP_MODE_OFFSET 	 				= 0x80000010;
	int MOTOR_HOME_POSITION_OFFSET 	 			= 0x80000001;
	int MOTOR_STEP_RATIO_OFFSET		 			= 0x80000002;
	int MOTOR_MACH_ENABLED_OFFSET	 			= 0x80000003;
	int MOTOR_HOME_POLARITY_OFFSET 	 			= 0x80000004;
	int MOTOR_DIR_POLARITY_OFFSET	 			= 0x80000005;
	int MOTOR_LIMIT_MIN_OFFSET	 	 			= 0x80000006;
	int MOTOR_LIMIT_MAX_OFFSET	 	 			= 0x80000007;
	int MOTOR_LIMIT_ENABLED_OFFSET  				= 0x80000008;
	int MOTOR_AUTO_ZERO_OFFSET     	 			= 0x80000009;
	int MOTOR_MASTER_MOTOR_OFFSET   				= 0x8000000a;
	int MOTOR_SLAVE_MOTOR_OFFSET    				= 0x8000000b;
	int MOTOR_HOMING_CRAWL_SPEED_OFFSET				= 0x8000000c;
	int MOTOR_HOMING_MAX_SPEED_OFFSET				= 0x8000000d;
	int MOTOR_HOMING_ACCELERATION_OFFSET			= 0x8000000e;
	int MOTOR_VELOCITY_SCALER						= 0x8000000f;
			
	////////////////////////////////////////////////////////////////////////////////
	// tool table entry parameters
	
	int TOOL_CONFIG_DIAMETER_OFFSET                 = 0x40000000;
	/**
	 * Tool ids carry MASK_TOOL. The tool is picked by a separate zero-based index, which OblaDex
	 * passes as toolNumber - 1.
	 */
	int TOOL_CONFIG_LENGTH_OFFSET               	= 0x40000001;
			                                      	
	////////////////////////////////////////////////////////////////////////////////
	// jog parameters
	
	int JOG_LO_VELOCITY_OFFSET                  	= 0x20000000;
	/**
	 * Jog ids carry MASK_JOG in their high bits, with the field number in the low bits.
	 */
	int JOG_HI_VELOCITY_OFFSET                  	= 0x20000001;
	int JOG_ACCELERATION_OFFSET                 	= 0x20000002;
	int JOG_CRAWL_OFFSET                        	= 0x20000003;
	int JOG_MIN_CRAWL_OFFSET                 	    = 0x20000004;
			
}

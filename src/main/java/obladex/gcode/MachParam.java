/*
 * Names fixed parameter numbers of a machine parameter table as int constants. Some constants are
 * single slots: probe, home, scale, offsets, and display and UI settings. Others mark numbered
 * blocks given by a base number and a stride. The class holds no state and no methods, so callers
 * combine a base, a stride and an index themselves to reach a slot inside a block. Most ranges sit
 * close to their neighbours, so any change to a base, a stride or a count must be checked against
 * the numbers just before and after it.
 */
package obladex.gcode;

public class MachParam implements com.obladex.gcode.MachParam
{
  /*
   * Machine parameter numbers.
   */

  public static final int MAX_ACCESSIBLE_PARAMETER_NUMBER = 10320;

  public static final int PARAM_2000_G31_PROBE = 2000;

  public static final int PARAM_5161_G28_HOME = 5161;
  public static final int PARAM_5181_G30_HOME = 5181;

  public static final int PARAM_5191_SCALE = 5191;

  public static final int PARAM_5211_G92_OFFSET = 5211;

  public static final int PARAM_5220_WORK_OFFSET_NO = 5220;
  /**
   * Work offset blocks start here and advance by WORK_OFFSET_STRIDE, so the third one begins at
   * 5221 + 2 × 20 = 5261.
   */
  public static final int PARAM_5221_WORK_OFFSET_1 = 5221;

  /**
   * The number of parameters between consecutive work offsets.
   */
  public static final int WORK_OFFSET_STRIDE = 20;

  /**
   * The base and stride constants have package access, so only code in obladex.gcode builds tool,
   * motor, jog, joystick and shortcut numbers from them; each tool entry spans 2 numbers starting
   * at 14000.
   */
  static final int TOOL_CONFIG_BASE = 14000;
  static final int TOOL_CONFIG_STRIDE = 2;

  public static final int G92_SAVED_OFFSETS = 15000;

  /**
   * Each motor entry spans 32 numbers starting at 17000.
   */
  static final int MOTOR_CONFIG_BASE = 17000;
  static final int MOTOR_CONFIG_STRIDE = 32;

  /**
   * These five numbers, 15290 to 15294, are the obsolete jog slots; the current jog settings live
   * in the block at JOG_CONFIG_BASE, 15 numbers per entry.
   */
  public static final int JOG_LO_VELOCITY_OBSOLETE = 15290;
  public static final int JOG_HI_VELOCITY_OBSOLETE = 15291;
  public static final int JOG_ACCELERATION_OBSOLETE = 15292;
  public static final int JOG_CRAWL_OBSOLETE = 15293;
  public static final int JOG_PORCH_OBSOLETE = 15294;

  public static final int TOAD4_COMM_LOG_ENABLE = 15295;
  public static final int JAVA_CONSOLE_LOG_ENABLE = 15296;
  public static final int SCREEN_UPDATE_RATE = 15297;

  public static final int UI_SIZE = 15298;

  public static final int LANGUAGE = 15299;

  public static final int DISPLAY_FORMAT = 15300;
  public static final int FILEDIALOG_START_DIRECTORY = 15301;
  public static final int COM_PORT_NAME = 15302;
  public static final int MOTOR_TEST_ACCELERATION = 15303;
  public static final int MOTOR_TEST_START_VELOCITY = 15304;
  public static final int MOTOR_TEST_TOP_VELOCITY = 15305;
  public static final int NUMBER_OF_SHORTCUTS = 15306;
  public static final int MOTOR_TEST_DIRECTION = 15307;

  public static final int MOTOR_TEST_JERK = 15308;

  /**
   * Number of macro file names (obsolete layout)
   */
  static final int NUMBER_OF_MACRO_FILE_NAMES_OBSOLETE = 10;

  /**
   * First parameter of the macro file names (obsolete layout)
   */
  public static final int MACRO_FILE_NAME_BASE_OBSOLETE = 15310;

  /**
   * The ten obsolete macro file names fill 15310 to 15319, so the axis colours begin right after
   * them at 15320.
   */
  public static final int COLOR_X_AXIS = 15320;
  public static final int COLOR_Y_AXIS = 15321;
  public static final int COLOR_Z_AXIS = 15322;

  public static final int TOOL_WIDTH_DISPLAY_OVERRIDE = 15330;
  public static final int COLOR_TOOL = 15331;
  public static final int COLOR_PATH_MACHINED_SPINDLE_ON = 15335;
  public static final int COLOR_PATH_MACHINED_SPINDLE_OFF = 15336;
  public static final int COLOR_PATH_PLANNED_SPINDLE_ON = 15337;
  public static final int COLOR_PATH_PLANNED_SPINDLE_OFF = 15338;
  public static final int PLANNED_TOOLPATH_WIDTH = 15339;
  public static final int MACHINED_TOOLPATH_WIDTH = 15340;

  public static final int EXPORT_FORMAT = 15350;
  public static final int CSV_NUMBER_FORMAT = 15351;
  public static final int CSV_LIST_ITEM_SEPARATOR = 15352;
  public static final int USE_COMM_PORT = 15353;
  
  public static final int MOTOR_CONTROLLER = 15355;

  /**
   * Jog configuration
   */
  static final int JOG_CONFIG_BASE = 15400;
  static final int JOG_CONFIG_STRIDE = 15;

  /**
   * Joystick button action mapping
   */
  public static final int NUMBER_OF_JOYSTICK_ACTIONS = 10;
  static final int JOYSTICK_BUTTON_ACTIONS_BASE = 15500;
  static final int JOYSTICK_BUTTON_ACTIONS_STRIDE = 2;
  public static final int JOYSTICK_BUTTON_PRESSED_OFFSET = 0x08000000;
  public static final int JOYSTICK_BUTTON_RELEASED_OFFSET = 0x08000001;

  /**
   * ShortCut/action mapping
   */
  public static final int MAX_NUMBER_OF_SHORTCUTS = 100;
  /**
   * Up to 100 shortcuts of 2 numbers each cover 15500 to 15699, ending just below
   * JOYSTICK_STICK_ACTIONS_BASE at 15700.
   */
  static final int SHORTCUTS_BASE = 15500;
  static final int SHORTCUTS_STRIDE = 2;
  public static final int SHORTCUTS_KEY_NAME_OFFSET = 0x10000000;
  public static final int SHORTCUTS_ACTION_NAME_OFFSET = 0x10000001;

  /**
   * Joystick stick configuration
   */
  public static final int JOYSTICK_MAX_NUMBER_OF_BUTTONS = 64;
  /**
   * Each stick entry spans 10 numbers starting at 15700.
   */
  static final int JOYSTICK_STICK_ACTIONS_BASE = 15700;
  static final int JOYSTICK_STICK_ACTIONS_STRIDE = 10;
  public static final int JOYSTICK_STICK_NEGATIVE_CENTERED = 0;
  public static final int JOYSTICK_STICK_NEGATIVE_OFFSET = 1;
  public static final int JOYSTICK_STICK_POSITIVE_OFFSET = 2;

  /**
   * Number of macro file names
   */
  static final int NUMBER_OF_MACRO_FILE_NAMES = 50;

  /**
   * First parameter of the macro file names
   */
  public static final int MACRO_FILE_NAME_BASE = 16340;

  /**
   * Axis grid display settings
   */
  public static final int AXIS_GRID_SIZE_MODE = 16500;
  /**
   * MANUAL and AUTOMATIC are values stored in the AXIS_GRID_SIZE_MODE parameter, not parameter
   * numbers; the 50 current macro file names fill 16340 to 16389, below this grid block at 16500.
   */
  public static final int AXIS_GRID_SIZE_MODE_MANUAL = 0;
  public static final int AXIS_GRID_SIZE_MODE_AUTOMATIC = 1;
  public static final int AXIS_GRID_LINE_WIDTH = 16501;
  public static final int AXIS_GRID_SPACING = 16502;
  public static final int AXIS_GRID_X_MIN = 16503;
  public static final int AXIS_GRID_Y_MIN = 16504;
  public static final int AXIS_GRID_Z_MIN = 16506;
  public static final int AXIS_GRID_X_MAX = 16507;
  public static final int AXIS_GRID_Y_MAX = 16508;
  public static final int AXIS_GRID_Z_MAX = 16509;
  public static final int AXIS_GRID_XY_POS = 16510;
  public static final int AXIS_GRID_YZ_POS = 16511;
  public static final int AXIS_GRID_ZX_POS = 16512;
}

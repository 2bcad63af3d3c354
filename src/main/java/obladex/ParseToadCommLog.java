/*
 * Replays a binary controller log into the toolpath display and prints timing statistics.
 * parse(String) reads the file in fixed records of 144 bytes. The private parse decodes each
 * record into per-axis step counts. The first three axes are then scaled to millimetres from
 * machine parameters, with target positions appended to the planned toolpath and actual positions
 * to the machined one. The static min and max hold the smallest and largest gap between
 * consecutive record timestamps and are reset at the start of each file.
 */
package obladex;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import obladex.gcode.MachParam;

public class ParseToadCommLog {

    /**
     * Number of axes decoded from each record; it sizes the position arrays and the scale factors.
     */
    private static int AXIS_COUNT = 4;

    public static JFrame newWindow(String name) {
        JFrame f = new JFrame(name);
        f.getContentPane().setLayout(new MigLayout("fill"));
        f.setLocation(100, 100);
        f.setSize(800, 600);
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        return f;
    }

    /**
     * Timestamps are passed to Date as milliseconds since the epoch; min and max are shared by
     * both parse methods.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
    static long min;
    static long max;

    /**
     * Updates targetPosition, actualPosition and oldTimestamp in place, so state carries from one
     * record to the next.
     */
    private static void parse(int headerSize, byte [] buffer, int [] targetPosition, int [] actualPosition, long [] oldTimestamp) {

        // A zero first byte resyncs the targets to the actual positions still held from the
        // previous record, because the new actual values are decoded only further down.
        if (buffer[0] == 0) { // Reset
            for (int i = 0; i < AXIS_COUNT; i++) {
                targetPosition[i] = actualPosition[i];
            }
        }

        // Big-endian 64-bit value from bytes 8 to 15; masking each byte with 0xff keeps sign
        // extension out of the higher bits.
        long timeStamp = ((((long) buffer[8]) & 0xff) << 56 |
                (((long) buffer[9]) & 0xff) << 48 |
                (((long) buffer[10]) & 0xff) << 40 |
                (((long) buffer[11]) & 0xff) << 32 |
                (((long) buffer[12]) & 0xff) << 24 |
                (((long) buffer[13]) & 0xff) << 16 |
                (((long) buffer[14]) & 0xff) << 8 |
                (((long) buffer[15]) & 0xff) << 0);

        long delta = timeStamp - oldTimestamp[0];
        // A stored timestamp of zero means there is no earlier record, so the first record only
        // sets the baseline.
        if (oldTimestamp[0] > 0) {
            if (delta < min) {
                min = delta;
                System.out.println(sdf.format(new Date(timeStamp)) + " min " + min);
            }
            if (delta > max) {
                max = delta;
                System.out.println(sdf.format(new Date(timeStamp)) + " max " + max);
            }
        }
        oldTimestamp[0] = timeStamp;

        for (int i = 0; i < AXIS_COUNT; i++) {
            int index = headerSize + 64 + i * 8;
            // Little-endian 32-bit count, one per axis, every 8 bytes from offset headerSize+64.
            actualPosition[i] = (buffer[index] & 0xff) + ((buffer[index+1]&0xff)<<8) + ((buffer[index+2]&0xff)<<16) + ((buffer[index+3]&0xff) << 24);
        }

        for (int i = 0; i < AXIS_COUNT; i++) {
            int index = headerSize + i * 8;
            if (buffer[index] == 1) {
                // Little-endian 16-bit step delta, sign-extended by hand: bytes 0xFE, 0xFF give
                // 0xFFFE, bit 15 is set, so l becomes -2 and the target moves back two steps.
                int l = (0xff & buffer[index+2]) + ((0xff&buffer[index+3])<<8);
                if ((l&0x8000) != 0) { l = l | 0xffff0000; }
                targetPosition[i] += l;
            }
        }
    }

    public static void parse(String logName) {
        int headerSize = 16;

        double [] mmFactor = new double[AXIS_COUNT];

        try (FileInputStream in =  new FileInputStream(logName)) {
            Main.m_Main.m_ToolpathDisplayPanel.clearAllToolpaths();
            for (int i = 0; i < AXIS_COUNT; i++ ) {
                // Millimetres per step is the inverse of the step ratio, negated when the
                // direction polarity parameter is 0; with a ratio of 200, a count of 400 becomes
                // 2.0 or -2.0.
                mmFactor[i] = 1/Main.m_Main.m_MachController.m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, i);
                if (Main.m_Main.m_MachController.m_MachState.getParamInt(MachParam.MOTOR_DIR_POLARITY_OFFSET, i) == 0) {
                    mmFactor[i] *= -1;
                }
            }

            int [] targetPosition = new int[AXIS_COUNT];
            int [] actualPosition = new int[AXIS_COUNT];

            byte [] buffer = new byte [128 + headerSize];

            long oldTimestamp[] = new long[1];

            max = 0;
            min = Long.MAX_VALUE;
            boolean first = true;
            // Stops at the first read that does not fill a whole record, including end of file.
            while ((in.read(buffer)) == buffer.length) {
                parse(headerSize, buffer, targetPosition, actualPosition, oldTimestamp);
                if (first) {
                    System.out.println("Log start " + sdf.format(new Date(oldTimestamp[0])));
                    first = false;
                }
                double [] axisPositions = new double [3];
                double [] actualAxisPositions = new double [3];

                // Only the first three axes are drawn; the fourth is decoded but not plotted.
                for (int i = 0; i < 3; i++) {
                    axisPositions[i] = mmFactor[i] * targetPosition[i];
                    actualAxisPositions[i] = mmFactor[i] * actualPosition[i];
                }
                System.out.printf("Z %f %f\n", axisPositions[2], actualAxisPositions[2]);
                Main.m_Main.m_ToolpathDisplayPanel.m_PlannedToolPath.concatToolMove(false, false, 0.0, axisPositions);
                Main.m_Main.m_ToolpathDisplayPanel.m_MachinedToolPath.concatToolMove(false, false, 0.0, actualAxisPositions);
            }
            System.out.println("Log end "+sdf.format(new Date(oldTimestamp[0])));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

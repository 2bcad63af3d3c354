package brivatro;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.Observer;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

public class BrivaTroSimulator2 implements BrivaTroMotorController.ToadPlusCommInterface
{
   static final int CMD_MOVE = 1;
   static final int CMD_RESET_POSITION = 2;
   static final int CMD_REINIT_MOTOR = 3;
   static final int CMD_RESET_MOTOR = 4;

   private static int NCO_FREQ = 100000;

   // Simulation data
   private StepperState[] m_StepperState;

   int m_NumberOfMotors;

   long m_SimuStartTime = 0; // Start time in nanoseconds
   long m_NCOInterruptCount = 0;
   long m_LastTime;
   boolean m_SWI;

   // For probe
   int m_TotalX;
   boolean m_ProbeActive;
   boolean m_ProbeTrigOn1;
   boolean m_ProbeTrigOn0;
   boolean m_ProbeTriggered;

   int[] m_DebugOldPos = new int[6];
   int m_DebugCount = 0;
   int debug_pos;

   /**
    * Main simulation method run on every i/o.
    * Here we simulate what happens in the NCO interrupt in firmware.
    * In reality the interrupt is at fixed times without any relation to the i/o
    * but for the simulator it is more efficient to run the code on each i/o.
    * If we miss a couple of i/o cycles it will make no real difference as the
    * motor will do "the right thing" in roughly real time - meaning when we
    * expect motion to stop, in reality it will still be moving a millisecond
    * or so later but that doesn't matter.
    */
   void runSimulation()
   {
      try {
         // Work out how many NCO interrupts have occurred since last run.
         long t = System.nanoTime();
         // Ticks are counted from the open time, and only the difference from the last run is
         // simulated. Example: 0.0125 s elapsed at 100000 Hz gives 1250 ticks.
         double dt = (t - m_SimuStartTime) * 1.0e-9;
         long ct = (long) (dt * NCO_FREQ);
         int dc = (int) (ct - m_NCOInterruptCount);
         m_NCOInterruptCount = ct;
         m_LastTime = t;

         // Simulate the NCO interrupts loop below.
         while (dc > 0) {
            // find the next ready signal
            int readyMask = 0;
            int busyMask = 0;

            for (int i = 0; i < m_NumberOfMotors; i++) {
               if (m_StepperState[i].m_Busy) busyMask |= 1 << i;
               if (m_StepperState[i].m_Ready) readyMask |= 1 << i;
            }

            // find the minimum number of loops to the next ready signal
            int adc = Integer.MAX_VALUE;
            for (int i = 0; i < m_NumberOfMotors; i++) {
               int spd = m_StepperState[i].m_Speed;
               int ddc = Integer.MAX_VALUE;
               if (spd > 0) {
                  // This is the number of ticks until the 16-bit accumulator overflows, which is
                  // when the next step is taken. Example: m_Nco 60000 and speed 1000 give (65536 -
                  // 60000) / 1000 = 5.
                  ddc = ((1 << 16) - m_StepperState[i].m_Nco) / spd;
               }
               if (ddc < adc) adc = ddc;
            }

            // Should now definitly run for at least 1x NCO pulse and not more than the number just overdue.
            adc = Math.max(1, adc);
            adc = Math.min(dc, adc);

            for (int i = 0; i < m_NumberOfMotors; i++) {
               // Doing each motor's NCO interrupt at this stage is only an approximation to checking the
               // signals between each interrupt.
               // For the purposes of testing the startup condition, it doesn't matter if a startup step is
               // processed a few NCO interrupts early since the result will still be correct.
               m_StepperState[i].doNcoInterruptProcessing(adc, busyMask, readyMask);
            }

            // Simulate the SWI1
            while (m_SWI) {
               // This repeats while a pass sets m_SWI again. feedMore sets it only once per empty
               // stretch because of m_Empty, so the loop ends.
               m_SWI = false;
               // updatePos must run before feedMore. It folds in the finished move and copies
               // m_NextSteps, already latched into m_Steps, to m_LastSteps. Only then may feedMore
               // overwrite m_NextSteps with the next queue entry.
               for (int i = 0; i < m_NumberOfMotors; i++)
                  m_StepperState[i].updatePos(this);
               for (int i = 0; i < m_NumberOfMotors; i++)
                  m_StepperState[i].feedMore(this);
            }

            dc -= adc;
         }
      } catch (Throwable th) {
         th.printStackTrace();
      }

   }

   public BrivaTroSimulator2(MachState state) {
      m_NumberOfMotors = 4;
      m_StepperState = new StepperState[m_NumberOfMotors];
      for (int i = 0; i < m_NumberOfMotors; i++) {
         m_StepperState[i] = new StepperState(state, i);
      }
   }

   @Override
   public ConnectionState tryToOpenDevice() {
      System.out.println("SIMULATION STARTED");
      // Restarting the clock here makes the tick count begin again at zero.
      m_SimuStartTime = System.nanoTime();
      m_NCOInterruptCount = 0;
      return ConnectionState.SIMULATION;
   }

   @Override
   public ConnectionState tryToCloseDevice() {
      System.out.println("SIMULATION STOPPED");
      return ConnectionState.SHUTDOWN;
   }

   void dumpCommands(byte[] cmdBytes) {
      boolean dumpIt = false;
      for (int i = 0; i < 3; i++) {
         int cmd = cmdBytes[i*8 + 0];
         if (cmd == CMD_MOVE) {
            dumpIt = true;
         }
      }
      if (dumpIt) System.out.println();
   }

   @Override
   public byte[] sendMessage(byte[] cmdBytes) {
      byte[] retVal = new byte[64];

      // Motor set ids in the low nibble of byte 1 must be at most m_NumberOfMotors, or this
      // indexing throws. Motors sharing an id get the same mask, so they start their moves
      // together.
      int[] maskPerMotor = new int[m_NumberOfMotors + 1];

      for (int i = 0; i < m_NumberOfMotors; i++) {
         int motSetId = cmdBytes[i * 8 + 1] & 0xf;
         maskPerMotor[motSetId] |= 1 << (i);
      }

      // Main queues
      for (int i = 0; i < m_NumberOfMotors; i++) {
         m_StepperState[i].processMotorCommands(cmdBytes, i, maskPerMotor);
      }

      runSimulation();

      if (cmdBytes[0] == -2) { //_INFO_READ) {
         // Information for all boards should be returned
         retVal[0] = 2; //BoardCapabilities.BOARD_CAP_STEPPING_MOTOR;    // Board type
         retVal[1] = 0; // Reserved
         retVal[2] = 0; // Reserved
         retVal[3] = (byte) m_NumberOfMotors;  // Number of stepper motors
         retVal[4 * 15 + 2] = -1; // 0xFF
         // The index counts 4-byte words, so this fills bytes 4 to 7.
         setInt(retVal, 1, NCO_FREQ);  // Main frequency in hz.
      } else {
         // The trigger latches while either enable bit stays set, and clears only when both are
         // off.
         m_ProbeTrigOn1 = 0 != (cmdBytes[49] & 1);
         m_ProbeTrigOn0 = 0 != (cmdBytes[49] & 2);

         if (m_ProbeActive & m_ProbeTrigOn1) m_ProbeTriggered = true;
         if (!m_ProbeActive & m_ProbeTrigOn0) m_ProbeTriggered = true;
         if (!m_ProbeTrigOn1 && !m_ProbeTrigOn0) m_ProbeTriggered = false;

         for (int i = 0; i < m_NumberOfMotors; i++) {
            int pos = m_StepperState[i].getPosition();
            // Once the probe has triggered, the position fields stay zero, as in the new buffer.
            if (!m_ProbeTriggered) setInt(retVal, i * 2, pos);

            int ques = m_StepperState[i].m_QueueSize;
            if (m_StepperState[i].m_Busy) ques++;
            // The queue depth includes the running move and is offset by 128. Example: 3 queued
            // plus a busy motor gives 132.
            int queSz = 0xff & (ques + 128);
            setByte(retVal, i * 8 + 0x04, (byte) queSz);

            boolean isTriggered = false;
            // The simulated home switch trips beyond 1000 + 100 * i steps in the direction given
            // by m_DirPolarity, e.g. 1200 for motor 2. A false home polarity inverts it.
            int homeSwitchSteps = 1000 + 100 * i;
            if (m_StepperState[i].m_DirPolarity)
               isTriggered = m_StepperState[i].m_StepCount < -homeSwitchSteps;
            else
               isTriggered = m_StepperState[i].m_StepCount > homeSwitchSteps;

            isTriggered = isTriggered == m_StepperState[i].m_HomePolarity;

            setByte(retVal, i * 8 + 0x05, (byte) (isTriggered ? 1 : 0));

            // Read only probe
            if (i == 0) m_ProbeActive = pos > 1000;
         }
         setByte(retVal, 49, (byte) ((m_ProbeActive ? 1 : 0) + (m_ProbeTriggered ? 2 : 0)));
      }

      // Byte 63 is echoed so the caller can pair a response with its request.
      retVal[63] = cmdBytes[63];
      return retVal;
   }

   private static int getByte(byte[] buff, int ptr) {
      return buff[ptr];
   }

   private static void setByte(byte[] buff, int ptr, int val) {
      buff[ptr] = (byte) val;
   }

   /**
    * Little-endian. par counts 4-byte words, so the int for motor i at word 1 + 2 * i takes bytes
    * 8 * i + 4 to 8 * i + 7.
    */
   private static int getInt(byte[] buff, int par) {
      int ptr = par*4;
      int a = buff[ptr++] & 0xff;
      int b = buff[ptr++] & 0xff;
      int c = buff[ptr++] & 0xff;
      int d = buff[ptr] & 0xff;
      return (d << 8 * 3) | (c << 8 * 2) | (b << 8) | a;
   }

   private static void setInt(byte[] dst, int par, int value) {
      int ptr = par*4;
      dst[ptr++] = (byte) (value & 0xff);
      dst[ptr++] = (byte) ((value >> 8 * 1) & 0xff);
      dst[ptr++] = (byte) ((value >> 8 * 2) & 0xff);
      dst[ptr] = (byte) ((value >> 8 * 3) & 0xff);
   }

   /**
    * par counts 2-byte words. A command's move is word 4 * i + 1 (bytes 8 * i + 2 and 8 * i + 3),
    * and its speed is the next word. The result is sign-extended.
    */
   private static short getShort(byte[] buff, int par) {
      int ptr = par*2;
      int a = buff[ptr++] & 0xff;
      int b = buff[ptr] & 0xff;
      return (short) ((b << 8) | a);
   }

   private static void setShort(byte[] buff, int par, int val) {
      int ptr = par*2;
      buff[ptr++] = (byte) (val & 0xff);
      buff[ptr] = (byte) ((val >> 8 * 1) & 0xff);
   }

   public static void mainx(String... args) {
      try {
         BrivaTroSimulator2 ourSim = new BrivaTroSimulator2(new MachState());
         ourSim.tryToOpenDevice();

         final byte[] cmdBytes = new byte[64];

         setByte(cmdBytes, 0 * 8 + 0, CMD_MOVE);  // Move command
         // Motors 0 and 1 share set 1, so they start together. Motors 2 and 3 stay in set 0.
         setByte(cmdBytes, 0 * 8 + 1, 0x01);  // Motor set
         // 0x10a is 266 steps.
         setShort(cmdBytes, 1, 0x10a);  // Number of steps to move
         setShort(cmdBytes, 2, 60000);  // Speed

         setByte(cmdBytes, 1 * 8 + 0, CMD_MOVE);  // Move command
         setByte(cmdBytes, 1 * 8 + 1, 0x01);  // Motor set
         setShort(cmdBytes, 5, 0x10a);  // Number of steps to move
         setShort(cmdBytes, 6, 30000);  // Speed

         ourSim.sendMessage(cmdBytes);
         ourSim.sendMessage(cmdBytes);

         int loopCount = 0;
         while (loopCount++ < 100) {
            setByte(cmdBytes, 0 * 8 + 0, 0);  // No command
            setByte(cmdBytes, 1 * 8 + 0, 0);  // No command

            ourSim.sendMessage(cmdBytes);
         }

         ourSim.tryToCloseDevice();

      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public void setPolarities(int motor, boolean homeEnds, boolean isReversed) {
      if (motor >= m_StepperState.length) return;
      m_StepperState[motor].m_DirPolarity = isReversed;
      m_StepperState[motor].m_HomePolarity = homeEnds;
   }

   /**
    * Each object simulates a single stepper motor on the board
    */
   private class StepperState
   {
      volatile int m_Position;

      volatile int m_Nco;
      volatile int m_Speed;
      volatile boolean m_Dir;
      volatile int m_StepCount = 0;

      volatile int m_Steps;
      volatile int m_NextSteps;
      volatile int m_NextSpeed;
      volatile boolean m_NextDir;
      volatile int m_LastSteps;
      volatile boolean m_LastDir;

      volatile int m_ReadyMask;
      volatile boolean m_Update;

      static final int QUEUE_CAPACITY = 8;
      volatile QueueElement[] m_Queue = new QueueElement[QUEUE_CAPACITY];
      volatile int m_QueueFront;
      volatile int m_QueueRear;
      volatile int m_QueueSize;

      volatile boolean m_Ready;
      volatile boolean m_Busy;
      volatile boolean m_Empty;

      boolean m_DirPolarity;
      boolean m_HomePolarity;

      /**
       * Construct a 'stepper' simulator.
       * @param state
       * @param id
       */
      StepperState(MachState state, int id) {
         // Create all the queue objects once so that we do not have to keep garbage collecting them.
         for (int i = 0; i < QUEUE_CAPACITY; i++) {
            m_Queue[i] = new QueueElement();
         }

         // state must not be null. Both variables get an observer that does nothing.
         Observer theObserver = o -> {
         };

         state.getVariable(MachParam.MOTOR_HOME_POLARITY_OFFSET, id).addObserver(theObserver);
         state.getVariable(MachParam.MOTOR_DIR_POLARITY_OFFSET, id).addObserver(theObserver);
      }

      boolean queueEmpty()
      {
         return m_QueueSize == 0;
      }


      boolean queueFull()
      {
         return m_QueueSize >= m_Queue.length;
      }


      void pushQueue()
      {
         if (m_QueueSize >= QUEUE_CAPACITY) {
            System.err.println("StepperState:STACK OVERFLOW");
         }
         m_QueueSize++;
         if (m_QueueRear < QUEUE_CAPACITY - 1)
            m_QueueRear++;
         else
            m_QueueRear = 0;
      }


      void popQueue()
      {
         if (m_QueueSize <= 0) {
            System.err.println("StepperState:STACK UNDERFLOW");
         }
         if (m_QueueFront < QUEUE_CAPACITY - 1)
            m_QueueFront++;
         else
            m_QueueFront = 0;
         m_QueueSize--;
      }


      void clearQueue()
      {
         m_QueueSize = 0;
         m_QueueFront = 0;
         m_QueueRear = 0;
      }


      void doNcoInterruptProcessing(int adc, int busyMask, int readyMask)
      {
         // adc never passes a motor's next overflow, so at most one carry, and so one step,
         // happens per call. The step rate is speed * 100000 / 65536, so speed 17000 is about
         // 25940 steps per second.
         m_Nco += m_Speed * adc;

         int carryFlag = m_Nco & (1 << 16);
         m_Nco &= (1 << 16) - 1;
         if (m_Steps > 0) {
            // A step is taken each time the NCO overflows.
            if (carryFlag != 0) {
               m_Steps--;
               if (m_Dir) {
                  m_StepCount++;
               } else {
                  m_StepCount--;
               }
            }
         } else {
            m_Busy = false;

            // Start the next move only when no motor of the same set is still busy or ready.
            if ((busyMask & m_ReadyMask | readyMask & m_ReadyMask) == 0) {
               // Turn on the SWI to signal we need new commands arriving.
               m_SWI = true;
               m_Update = true;
               m_Ready = true;
               m_Busy = true;
               m_Steps = m_NextSteps;
               m_Speed = m_NextSpeed;
               m_Dir = m_NextDir;
            }
         }
      }


      /**
       * Current position including the steps already taken of the running move.
       */
      int getPosition()
      {
         // m_LastSteps is the move now held in m_Steps, so the difference is the number of steps
         // already taken. Example: 266 loaded with 200 left gives 66.
         int df = m_LastSteps - m_Steps;
         return m_LastDir ? m_Position + df : m_Position - df;
      }


      void feedMore(BrivaTroSimulator2 master)
      {
         if (m_Ready) {
            if (queueEmpty()) {
               if (!m_Empty) {
                  m_Empty = true;
                  m_NextSteps = 0;
                  m_Update = true;
                  // Turn on the SWI to signal we need new commands arriving.
                  m_SWI = true;
               }
            } else { // Queue not empty
               int spd = m_Queue[m_QueueFront].speed;
               // Speeds above 32767 arrive as negative shorts. The mask restores the range 0 to
               // 65535, so 60000, read as -5536, becomes 60000 again.
               spd = spd & 0xffff; // stop negative values causing issues

               int stp = m_Queue[m_QueueFront].move;
               popQueue();
               // Negative moves run in the reverse direction.
               if (stp < 0) {
                  stp = -stp;
                  m_NextDir = false;
               } else {
                  m_NextDir = true;
               }
               m_NextSteps = stp;

               m_NextSpeed = spd;
               m_Ready = false;
               m_Empty = false;
            }
         }
      }


      void updatePos(BrivaTroSimulator2 master)
      {
         if (m_Update) {
            m_Update = false;
            if (m_LastDir) // The move has now gone
               m_Position += m_LastSteps;
            else
               m_Position -= m_LastSteps;

            m_LastSteps = m_NextSteps;
            m_LastDir = m_NextDir;
         }
      }


      void reinitMotor(int motorId)
      {
         m_Position = 0;
         m_NextDir = false;
         m_LastDir = false;
         m_NextSteps = 0;
         m_LastSteps = 0;
         m_Steps = 0;
         m_Speed = 0;
         m_Position = 0;
         // The ready mask holds only this motor until the next message sets it from the motor set
         // again.
         m_ReadyMask = 1 << motorId;
         m_Ready = true;
         clearQueue();
      }


      /**
       * Same as reinitMotor, but m_Position is kept.
       */
      void resetMotor(int motorId)
      {
         m_NextDir = false;
         m_LastDir = false;
         m_NextSteps = 0;
         m_LastSteps = 0;
         m_Steps = 0;
         m_Speed = 0;
         m_ReadyMask = 1 << motorId;
         m_Ready = true;
         clearQueue();
      }


      void processMotorCommands(byte[] cmds, int motorId, int[] maskPerMotor)
      {
         int cmd = cmds[motorId * 8 + 0];
         int readyMask = maskPerMotor[cmds[motorId * 8 + 1] & 0xf];

         m_ReadyMask = readyMask; // Always sent
         if (cmd == CMD_MOVE) {
            short move = getShort(cmds, 1 + 4 * motorId + 0);
            short speed = getShort(cmds, 1 + 4 * motorId + 1);
            // The element at m_QueueRear is filled before pushQueue advances it. The ring wraps at
            // QUEUE_CAPACITY.
            m_Queue[m_QueueRear].move = move;
            m_Queue[m_QueueRear].speed = speed;
            // The test is on the signed short, so speeds above 32767 never print.
            if (speed > 17000) {
               System.out.println("speed > 17000");
            }
            pushQueue();

            // Turn on the SWI to signal we need new commands arriving.
            m_SWI = true;
         } else if (cmd == CMD_RESET_POSITION) {
            m_Position = getInt(cmds, 1 + motorId * 2);
         } else if (cmd == CMD_REINIT_MOTOR) {
            reinitMotor(motorId);
         } else if (cmd == CMD_RESET_MOTOR) {
            resetMotor(motorId);
         }
      }

   }


   private static class QueueElement
   {
      int speed;
      int move;
   }
}

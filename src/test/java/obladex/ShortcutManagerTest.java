/*
 * Checks ShortcutManager: shortcuts loaded from a state's key and action lists are stored back in
 * the same order, an unknown action is reported through the button error when its key is
 * dispatched, and cancelling the "Set Shortcut" key capture leaves later keys to the shortcut
 * table. shortcuts() builds a state whose indexed key and action parameters hold the given pairs.
 * The first test needs no program and gives the manager a null Main. The others use the running
 * program from ProgramFixture.
 */
package obladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.awt.Dialog;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ShortcutManagerTest {
	private static final int KEY = MachParam.SHORTCUTS_KEY_NAME_OFFSET, ACTION = MachParam.SHORTCUTS_ACTION_NAME_OFFSET;

	/**
	 * Arguments alternate key, action; the count is length/2, so an odd trailing key is dropped.
	 */
	private static MachState shortcuts(String... keysAndActions) {
		MachState state = new MachState();
		state.setParam(MachParam.NUMBER_OF_SHORTCUTS, keysAndActions.length / 2);
		for (int i = 0; i < keysAndActions.length / 2; i++) {
			state.setParam(KEY, i, keysAndActions[2 * i]);
			state.setParam(ACTION, i, keysAndActions[2 * i + 1]);
		}
		return state;
	}

	@Test
	public void storeThenLoadKeepsTheOrder() {
		// The keys are not in sorted order, and RUN appears twice, so the stored order must be the
		// load order.
		String[] list = { "F9", "RUN", "A", "HOLD", "F1", "STOP", "Z", "RUN", "B", "JOG_X_PLUS" };
		ShortcutManager loaded = new ShortcutManager(null);
		loaded.loadShortcuts(shortcuts(list));
		MachState stored = new MachState();
		loaded.storeShortcuts(stored);
		assertEquals(5, stored.getParamInt(MachParam.NUMBER_OF_SHORTCUTS));
		for (int i = 0; i < 5; i++) {
			assertEquals(list[2 * i], stored.getParamString(KEY, i));
			assertEquals(list[2 * i + 1], stored.getParamString(ACTION, i));
		}
	}

	@Test
	public void anUnknownActionIsReported() throws Exception {
		ShortcutManager shortcuts = new ShortcutManager(ProgramFixture.start());
		shortcuts.loadShortcuts(shortcuts("F7", "NO_SUCH_ACTION"));
		// The dispatch still returns true, because the key is bound even though its action is
		// missing.
		assertTrue(shortcuts.dispatchShortcutEvent(true, "F7"));
		assertEquals("Action 'NO_SUCH_ACTION' defined for key/button 'F7' does not exist.", ProgramFixture.buttonError());
	}

	@Test
	public void aCancelledKeyCaptureLeavesTheNextKeyToTheShortcuts() throws Exception {
		ProgramFixture.start();
		AbstractButton plus = ProgramFixture.button("<html><i>New Shortcut</i></html>", 0);
		// the click returns once its dialog has closed
		Thread clicking = new Thread(() -> {
			try {
				// doClick opens a modal dialog, so invokeAndWait blocks here until Cancel; the
				// main thread meanwhile finds and presses Cancel.
				SwingUtilities.invokeAndWait(plus::doClick);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		clicking.start();
		AbstractButton cancel = (AbstractButton) ProgramFixture.showing(c -> c instanceof AbstractButton && "Cancel".equals(((AbstractButton) c).getText())
				&& SwingUtilities.getWindowAncestor(c) instanceof Dialog && "Set Shortcut".equals(((Dialog) SwingUtilities.getWindowAncestor(c)).getTitle()));
		SwingUtilities.invokeAndWait(cancel::doClick);
		clicking.join();
		// F24 is bound to nothing, so false shows that no capture took the key after the cancel.
		assertFalse(ProgramFixture.onEdt(() -> Main.m_ShortCutManager.dispatchShortcutEvent(true, "F24")));
	}
}

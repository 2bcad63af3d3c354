/*
 * Tests how UWKit binds Swing widgets to variables. Text fields and toggle buttons write values,
 * refuse values a validator rejects, and follow later changes. Observers and validators run as
 * soon as they are registered. Multiply and divide variables write back into their first operand.
 * The tests also cover listener priorities, the press, release and action order of a button, and
 * layouts that grow after the frame is shown. Tests that touch components run their body on the
 * event dispatch thread through onEDT, so failures inside still fail the test.
 */
package com.obladex.uwk;

import static org.junit.Assert.*;

import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;
import com.obladex.uwk.widgets.Widget;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class UWKitTest {
	/**
	 * Values handed to the error handler that limited installs, in arrival order.
	 */
	private final List<Object> m_Errors = new ArrayList<Object>();

	/**
	 * invokeAndWait wraps a throw from the runnable in InvocationTargetException. Rethrowing the
	 * cause gives JUnit the original AssertionError.
	 */
	private static void onEDT(Runnable r) throws Throwable {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private NumericVariable limited() {
		// The handler is set through UWKit rather than on the variable, and it records only the
		// rejected value.
		UWKit.setErrorHandler((exc, var, value) -> m_Errors.add(value));
		NumericVariable v = new NumericVariable(5.0);
		v.setValidator(x -> {
			if (((Number) x).doubleValue() > 100) {
				throw new InvalidValueException("too large");
			}
		});
		return v;
	}

	@Test
	public void rejectedValueIsNotStoredAndReachesHandler() throws Throwable {
		onEDT(() -> {
			NumericVariable v = limited();
			JTextField f = (JTextField) UWKit.newTextField(v, 16, 7, new SimpleVariable("0.00"), null);
			assertEquals("5.00", f.getText());
			// 150 fails the validator. The variable keeps 5.0, the handler receives the parsed
			// 150.0, and the field shows the stored value's text again.
			f.setText("150");
			f.postActionEvent();
			assertEquals(5.0, v.getValue());
			assertEquals(List.of(150.0), m_Errors);
			assertEquals("5.00", f.getText());
			f.setText("42");
			f.postActionEvent();
			assertEquals(42.0, v.getValue());
			// A toggle whose value is 200 is refused on click as well. The variable keeps 42.0,
			// the button is not left selected, and the handler gets a second entry.
			JToggleButton t = (JToggleButton) UWKit.newToggleButton(v, "T", 200);
			t.doClick();
			assertEquals(42.0, v.getValue());
			assertFalse(t.isSelected());
			assertEquals(2, m_Errors.size());
		});
	}

	@Test
	public void observersAndValidatorsAreCalledAtOnce() {
		SimpleVariable v = new SimpleVariable(7);
		List<Object> seen = new ArrayList<Object>();
		// Registering an observer calls it at once with the current value 7.
		v.addObserver(o -> seen.add(((Variable) o).getValue()));
		assertEquals(List.of(7), seen);
		// Setting a validator checks the current value at once. A validator that rejects that
		// value makes setValidator itself throw.
		v.setValidator(x -> seen.add("checked " + x));
		assertEquals(List.of(7, "checked 7"), seen);
		try {
			v.setValidator(x -> {
				throw new InvalidValueException("no");
			});
			fail();
		} catch (InvalidValueException expected) {
		}
	}

	@Test
	public void toggleFollowsVariableAndWritesValues() throws Throwable {
		onEDT(() -> {
			SimpleVariable v = new SimpleVariable(1.0);
			// Toggle one stands for 1. Toggle two stands for 2 and writes 0 when it is clicked
			// off.
			JToggleButton one = (JToggleButton) UWKit.newToggleButton(v, "1", 1);
			JToggleButton two = (JToggleButton) UWKit.newToggleButton(v, "2", 2, 0);
			assertTrue(one.isSelected());
			assertFalse(two.isSelected());
			v.setValue(2);
			assertTrue(two.isSelected());
			assertFalse(one.isSelected());
			// Clicking the selected toggle two writes its off value 0, and clicking it again
			// writes 2.
			two.doClick();
			assertEquals(0, v.getValue());
			assertFalse(two.isSelected());
			two.doClick();
			assertEquals(2, v.getValue());
			((ToggleButton) two).setSelected(false);
			assertEquals(2, v.getValue());
			one.doClick();
			assertEquals(1, v.getValue());
			Object on = new Object();
			SimpleVariable mode = new SimpleVariable(null);
			// The on value is compared by identity and null is the off value, so two clicks give
			// the same object and then null.
			ToggleButton simu = UWKit.newToggleButton("button_green", mode, "SIMU", on, null);
			List<String> order = new ArrayList<String>();
			simu.addActionListener(() -> order.add("low"));
			// The listener given priority 10 runs before the one added without a priority,
			// although it was added second.
			simu.addActionListener(() -> order.add("high"), 10);
			((JToggleButton) simu).doClick();
			assertSame(on, mode.getValue());
			assertEquals(List.of("high", "low"), order);
			((JToggleButton) simu).doClick();
			assertNull(mode.getValue());
		});
	}

	@Test
	public void multiplyAndDivideFollowAndWriteBack() {
		NumericVariable a = new NumericVariable(2.0);
		NumericVariable b = new NumericVariable(4.0);
		// product follows a * b: 2 * 4 = 8 at registration and 10 once b is 5. Writing 20 back
		// divides by b, which sets a to 20 / 5 = 4.
		NumericVariable product = UWKit.multiply(a, b);
		List<Object> seen = new ArrayList<Object>();
		product.addObserver(o -> seen.add(product.getValue()));
		b.setValue(5.0);
		assertEquals(List.of(8.0, 10.0), seen);
		product.setValue(20.0);
		assertEquals(4.0, a.getValue());

		NumericVariable steps = new NumericVariable(3);
		// quotient starts at 3 / 2 = 1.5. Writing 3.0 sets steps to 6, and writing 1.25 sets steps
		// to 2.5 although steps started as an int, so the write-back does not round.
		NumericVariable quotient = UWKit.divide(steps, new NumericVariable(2.0));
		assertEquals(1.5, quotient.doubleValue(), 0);
		quotient.setValue(3.0);
		assertEquals(6, steps.getValue());
		quotient.setValue(1.25);
		assertEquals(2.5, steps.getValue());

		SimpleVariable select = new SimpleVariable(0);
		// Reads and writes go to a or b depending on select. With select at 0 it reads a, which
		// the write-back above set to 4, so the product is 8.
		Multiplexer mux = new Multiplexer(select) {
			@Override
			public Variable getVariable(Variable dependency) {
				return ((Integer) select.getValue() == 0) ? a : b;
			}
		};
		assertEquals(8.0, UWKit.multiply(mux, new NumericVariable(2.0)).getValue());
		select.setValue(1);
		// Once select is 1, reads come from b (5) and the write of 6.0 lands in b.
		assertEquals(5.0, mux.getValue());
		mux.setValue(6.0);
		assertEquals(6.0, b.getValue());
	}

	@Test
	public void theReleaseReachesTheButtonListenerBeforeTheAction() throws Throwable {
		onEDT(() -> {
			Button b = UWKit.newButton("B");
			List<String> seen = new ArrayList<String>();
			b.addActionListener(() -> seen.add("action"));
			b.addButtonListener(new Button.ButtonListener() {
				@Override
				public void buttonPressed(Button button) {
					seen.add("pressed");
				}

				@Override
				public void buttonReleased(Button button) {
					seen.add("released");
				}
			});
			JButton j = (JButton) b;
			// Swing's button ignores a press outside its bounds, and a zero-size button would not
			// contain the point 5,5 that the events use.
			j.setSize(20, 20);
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
				j.dispatchEvent(new MouseEvent(j, id, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			}
			// The press and the release reach the button listener first, and the action listener
			// runs after the release.
			assertEquals(List.of("pressed", "released", "action"), seen);
		});
	}

	@Test
	public void aRowAndACardAddedLaterShowAtOnce() throws Throwable {
		JFrame frame = new JFrame();
		Layout rows = UWKit.newLayout();
		Widget b = UWKit.newLabel("b");
		try {
			onEDT(() -> {
				Layout outer = UWKit.newLayout();
				Layout scroll = UWKit.newScrollLayout();
				scroll.add(rows);
				outer.add(scroll, "height 60,wrap");
				CardLayout cards = UWKit.newCardLayout();
				// The card is selected before any card exists, and it must still be shown once it
				// is added.
				cards.selectCard("b");
				cards.addCard("a", UWKit.newLabel("a"));
				cards.addCard("b", b);
				outer.add(cards);
				frame.add((Component) outer);
				frame.setSize(600, 300);
				frame.setVisible(true);
			});
			// Each onEDT call is a separate event, so the row is added after the frame is already
			// showing, and the checks run only after that addition.
			onEDT(() -> rows.add(UWKit.newLabel("a row far wider than the scroll pane was at first")));
			onEDT(() -> {
				assertTrue(((Component) b).isVisible());
				// The wider row must not bring in a horizontal scroll bar on the scroll pane that
				// holds rows.
				assertFalse(((JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, (Component) rows)).getHorizontalScrollBar().isVisible());
			});
		} finally {
			// Disposed in finally, so a failed assertion does not leave the frame open.
			frame.dispose();
		}
	}
}

package obladex;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;

import javax.swing.JTextField;

/**
 * A numeric keyboard shown in place of the jog card (Android only): its keys type into the field
 * that was last focused, Enter commits and brings the jog card back.
 */
public class OnscreenKeyboard {
	private final CardLayout m_Cards;
	private final String m_JogCardName;
	private final String m_KeyboardCardName;
	private TextField m_Field;

	public OnscreenKeyboard(CardLayout cards, String jogCardName, String keyboardCardName) {
		m_Cards = cards;
		m_JogCardName = jogCardName;
		m_KeyboardCardName = keyboardCardName;
	}

	public Layout getLayout() {
		Layout keys = UWKit.newLayout("wrap 3");
		for (String key : new String[] { "7", "8", "9", "4", "5", "6", "1", "2", "3", "-", "0", ".", "Enter" }) {
			Button button = UWKit.newButton("push", key);
			keys.add(button, "growx" + (key.equals("Enter") ? ",span 3" : ""));
			button.addActionListener(() -> {
				JTextField field = (JTextField) m_Field;
				if (field == null) {
					return;
				}
				if (key.equals("Enter")) {
					field.postActionEvent();
					m_Cards.selectCard(m_JogCardName);
				} else {
					field.replaceSelection(key);
				}
			});
		}
		return keys;
	}

	public void activateKeyboard(TextField field) {
		m_Field = field;
		m_Cards.selectCard(m_KeyboardCardName);
	}
}

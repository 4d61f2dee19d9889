/*
 * Shows a message in a non-modal AWT dialog with an OK button, centred on the screen. showMessage
 * finds the Frame that encloses a component, builds the dialog, packs and shows it, then moves it
 * to the screen centre. The constructor wraps the text with wrapText to the text area's 60
 * columns. Closing the window disposes the dialog, while pressing OK passes the dialog and button
 * to the CardPaymentApplet listener through onDialogClosed.
 */
package COM.Talmeto.Catalog;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.Toolkit;

/**
 * Dialog to display a message
 */

public class MessageDialog extends Dialog {
	Button okButton;

	/**
	 * Called from handleEvent when OK is pressed; the dialog does not dispose itself on OK, so
	 * closing it then is up to this listener.
	 */
	CardPaymentApplet listener;

	/**
	 * Walks up from the parent of c, not from c itself, until it finds a Frame to own the dialog;
	 * a null parent means c is not yet in a window and raises IllegalArgumentException. The dialog
	 * is packed again after show, and only then is its size read for centring: on a 1024x768
	 * screen a 500x200 dialog moves to (262, 284).
	 */
	public static MessageDialog showMessage(Component c, String title, String message, CardPaymentApplet listener) {

		Component w = c.getParent();
		MessageDialog messageDialog;

		while (!(w instanceof Frame)) {
			if (w != null) {
				w = w.getParent();
			} else {
				throw new IllegalArgumentException("comp not add()ed yet");
			}
		}

		messageDialog = new MessageDialog((Frame) w, title, message, listener);
		messageDialog.pack();
		messageDialog.show();

		messageDialog.pack();
		messageDialog.pack();

		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

		messageDialog.move((screen.width - messageDialog.size().width) / 2, (screen.height - messageDialog.size().height) / 2);
		return messageDialog;

	}

	public MessageDialog(Frame frame, String title, String message, CardPaymentApplet listener) {

		// non-modal
		super(frame, title, false);

		this.listener = listener;

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		setLayout(gbl);

		gbc.insets = new Insets(5, 5, 5, 5);

		int widthCharacters = 60;

		// Wrapping to the same width as the TextArea's column count keeps each line within the
		// visible columns; the area shows five rows, so longer messages need scrolling.
		String wrappedString = wrapText(widthCharacters, message);

		Font font = new Font("courier", 0, 12);
		TextArea textArea = new TextArea(wrappedString, 5, widthCharacters);
		textArea.setFont(font);

		gbc.anchor = GridBagConstraints.CENTER;
		// REMAINDER ends the grid row, so the OK button added next sits on its own row below the
		// text.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(textArea, gbc);
		add(textArea);

		okButton = new Button("OK");
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		// Zero vertical weight gives any extra height to the text row.
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(okButton, gbc);
		add(okButton);

	}

	@Override
	public boolean handleEvent(Event evt) {
		// Other events, and actions from targets other than the OK button, fall through to the
		// default handler.
		switch (evt.id) {
		case Event.WINDOW_DESTROY:
			dispose();
			return true;
		case Event.ACTION_EVENT:
			if (evt.target == okButton) {
				listener.onDialogClosed(this, okButton);
				return true;
			}
			break;
		}
		return super.handleEvent(evt);
	}

	/**
	 * Breaks after the last space within the first widthCharacters+1 characters, keeping the space
	 * on the line, or cuts hard at the width if there is none; every line ends with a newline. For
	 * width 10, "hello world foo" becomes "hello \nworld foo\n". An empty message yields an empty
	 * string.
	 */
	public static String wrapText(int widthCharacters, String message) {
		StringBuffer buffer = new StringBuffer();

		while (message.length() > 0) {

			if (message.length() > widthCharacters) {
				int lastSpace = message.lastIndexOf(" ", widthCharacters) + 1;
				if (lastSpace == 0)
					lastSpace = widthCharacters;
				buffer.append(message.substring(0, lastSpace));
				buffer.append("\n");
				message = message.substring(lastSpace);
			} else {
				buffer.append(message);
				buffer.append("\n");
				message = new String("");
			}
		}
		return buffer.toString();
	}
}

/*
 * Collects a PIN on an OptionPanel: a centred password field is passed to initialize with a title
 * and the buttons from createButtons(6). showPinPanel passes the field to showPanel and then
 * returns its characters. Pressing Enter in the field hides the panel through actionPerformed.
 */
package mivelia.ui.smartcard;

import mivelia.ui.OptionPanel;
import mivelia.util.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JPasswordField;

/**
 * This class implements a pin panel to extract a pin- or password-like input
 * via a JPasswordField.
 *
 */
public class PinPanel extends OptionPanel implements ActionListener {

    private JPasswordField pinField = null;

    public PinPanel() {
        Box hBox = Box.createHorizontalBox();
        hBox.add(Box.createHorizontalGlue());
        pinField = new JPasswordField(12);
        pinField.addActionListener(this);
        hBox.add(pinField);
        GuiUtils.constrainSizeToPreferred(pinField, 3);
        hBox.add(Box.createHorizontalGlue());
        initialize(hBox, "Type your PIN", createButtons(6), null);
    }

    public char[] showPinPanel() {
        showPanel(pinField);
        return pinField.getPassword();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        hidePanel();
    }

}

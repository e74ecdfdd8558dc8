/*
 * Shows an application-modal dialog with one password field and Cancel and Ok buttons.
 * showPinDialog blocks in setVisible(true) until actionPerformed hides the dialog, then returns
 * whether the last action was "ok". Callers read the PIN from getPassword afterwards. Pressing
 * Enter in the field and clicking Ok send the same "ok" command, so either accepts the entry.
 */
package mivelia.ui.smartcard;

import mivelia.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PinDialog extends JDialog implements ActionListener {

    private JPasswordField pinField = null;
    /**
     * Set only by actionPerformed; closing the window without a button leaves whatever value it
     * held before, which is false on a fresh dialog.
     */
    private boolean result = false;

    public PinDialog(Window parent) {
        // Application modality makes setVisible(true) in showPinDialog block until the dialog is
        // hidden.
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        setLayout(new BorderLayout());
        JPanel pinPanel = new JPanel(new BorderLayout());
        Box centerBox = Box.createVerticalBox();
        pinPanel.add(centerBox, BorderLayout.CENTER);
        Box hBox = Box.createHorizontalBox();
        centerBox.add(hBox);
        JPanel kPanel = new JPanel(new GridLayout(1, 0));
        kPanel.setOpaque(false);
        kPanel.setBorder(BorderFactory.createEmptyBorder(32, 16, 32, 16));
        hBox.add(kPanel);
        Box fieldBox = Box.createHorizontalBox();
        fieldBox.add(Box.createHorizontalGlue());
        pinField = new JPasswordField(12);
        pinField.setActionCommand("ok");
        pinField.addActionListener(this);
        fieldBox.add(pinField);
        GuiUtils.constrainSizeToPreferred(pinField, 3);
        fieldBox.add(Box.createHorizontalGlue());
        kPanel.add(fieldBox);
        add(pinPanel, BorderLayout.CENTER);
        JPanel buttonGrid = new JPanel(new GridLayout(1, 0, 8, 0));
        buttonGrid.setOpaque(false);
        Box buttonBox = Box.createHorizontalBox();
        buttonBox.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(buttonGrid);
        buttonBox.add(Box.createHorizontalGlue());
        add(buttonBox, BorderLayout.SOUTH);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        buttonGrid.add(cancelButton);
        JButton okButton = new JButton("Ok");
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        buttonGrid.add(okButton);
        GuiUtils.constrainSizeToPreferred(buttonGrid, 2);
        setTitle("Type your PIN");
        setSize(200, 150);
        setLocationRelativeTo(parent);
    }

    /**
     * result is read only after the modal wait ends, so it reflects the button or Enter press that
     * closed the dialog.
     */
    public boolean showPinDialog() {
        setVisible(true);
        return result;

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Any command other than "ok", such as "cancel", counts as a refusal.
        if (e.getActionCommand().equals("ok")) {
            result = true;
        } else {
            result = false;
        }
        setVisible(false);
    }

    /**
     * JPasswordField returns a new char array on each call, so the caller can clear it after use
     * without affecting the field.
     */
    public char[] getPassword() {
        return pinField.getPassword();
    }

}

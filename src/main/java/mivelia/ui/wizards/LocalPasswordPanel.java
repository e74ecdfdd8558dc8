/*
 * Lays out two labelled password fields, an entry field and a verification field, in a two-row
 * grid, and moves focus to the verification field when Enter is pressed in the first. Each field's
 * document carries properties naming itself and its partner, so code holding only a document can
 * reach both fields.
 */
package mivelia.ui.wizards;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

class LocalPasswordPanel extends JPanel {

    private final JPasswordField passfield = new JPasswordField(20);
    private final JPasswordField verifyfield = new JPasswordField(20);
    private final JLabel passlabel, verifylabel;

    public LocalPasswordPanel(String labelStr, String verifyStr) {
        super(true); // enable double-buffering
        passlabel = new JLabel(labelStr);
        verifylabel = new JLabel(verifyStr);
        passfield.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                verifyfield.requestFocusInWindow();
            }
        });

        // LPP_ME maps a document back to its own field and LPP_OTHER to the partner field, in both
        // directions.
        passfield.getDocument().putProperty("LPP_ME", passfield);
        passfield.getDocument().putProperty("LPP_OTHER", verifyfield);
        verifyfield.getDocument().putProperty("LPP_ME", verifyfield);
        verifyfield.getDocument().putProperty("LPP_OTHER", passfield);

        setLayout(new GridBagLayout());

        GridBagConstraints labelc = new GridBagConstraints();
        GridBagConstraints fieldc = new GridBagConstraints();
        // Labels sit in column 0, right-aligned; fields, whose gridx is left relative, take the
        // next cell, left-aligned. Both rows share the constraint objects, with gridy raised for
        // the second row.
        labelc.gridx = 0;
        labelc.gridy = 0;
        labelc.insets = new Insets(0, 0, 5, 3);
        labelc.anchor = GridBagConstraints.EAST;
        fieldc.gridy = 0;
        fieldc.insets = new Insets(0, 2, 5, 0);
        fieldc.anchor = GridBagConstraints.WEST;
        add(passlabel, labelc);
        add(passfield, fieldc);
        labelc.gridy++;
        fieldc.gridy++;
        add(verifylabel, labelc);
        add(verifyfield, fieldc);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        passlabel.setEnabled(enabled);
        passfield.setEnabled(enabled);
        verifylabel.setEnabled(enabled);
        verifyfield.setEnabled(enabled);
    }

    /**
     * Returns the live field, so callers read its content directly.
     */
    public JPasswordField getPass() {
        return passfield;
    }

    public JPasswordField getVerify() {
        return verifyfield;
    }
}

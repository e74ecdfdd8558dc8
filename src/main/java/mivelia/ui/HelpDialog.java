package mivelia.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

/**
 * Non-modal window showing the HTML help pages. Closing only hides it, so it can be shown again.
 */
public class HelpDialog extends JDialog {

    /**
     * @param parent the owner frame
     * @param page the page shown; its links are followed inside the dialog
     * @throws IOException if the page is null or cannot be opened
     */
    public HelpDialog(final Frame parent, final URL page) throws IOException {
        super(parent, "Help", false);
        setLayout(new BorderLayout());

        final WzdHTMLPane pane = new WzdHTMLPane();
        pane.setPage(page);
        final JScrollPane scroll = new JScrollPane(pane);
        scroll.setPreferredSize(new Dimension(680, 520));
        add(scroll, BorderLayout.CENTER);

        final JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                setVisible(false);
            }
        });
        final Box buttons = Box.createHorizontalBox();
        buttons.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        buttons.add(Box.createHorizontalGlue());
        buttons.add(close);
        add(buttons, BorderLayout.SOUTH);

        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
    }
}

package mivelia.ui;

import mivelia.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.net.URL;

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
        // A page that cannot be loaded ends the constructor with the IOException.
        pane.setPage(page);
        final JScrollPane scroll = new JScrollPane(pane);
        // Starting size; longer pages scroll inside.
        scroll.setPreferredSize(new Dimension(680, 520));
        add(scroll, BorderLayout.CENTER);

        // Hidden rather than disposed, so the loaded page and scroll position remain for the next
        // showing.
        GuiUtils.addCloseButton(this, JDialog.HIDE_ON_CLOSE);
        pack();
        // Centred over the owner; with a null owner, on the screen.
        setLocationRelativeTo(parent);
    }
}

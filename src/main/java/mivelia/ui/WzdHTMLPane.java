package mivelia.ui;

import mivelia.Log;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.View;

import org.slf4j.Logger;

/**
 * A read-only HTML pane. Links to web and mail addresses go to the desktop's browser or mail
 * program; anchors and other links open in the pane itself. A preferred or minimum size with a
 * height of 0 means "as tall as the text needs at that width".
 */
public class WzdHTMLPane extends JEditorPane implements HyperlinkListener {

    private static final Logger LOGGER = Log.getFor(WzdHTMLPane.class);

    private ImageIcon background = null;

    public WzdHTMLPane() {
        // Starts as an empty HTML document.
        super("text/html", "");
        setEditable(false);
        // The text is drawn in the pane's own font, the same one callers measure with.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setFont(UIManager.getFont("Label.font"));
        addHyperlinkListener(this);
    }

    /**
     * Draws the image, unscaled at the top left, behind the text; null removes it.
     */
    public void setBackgroundImage(final ImageIcon image) {
        background = image;
        // Not opaque while an image is set, so super.paintComponent does not fill the background
        // over the image.
        setOpaque(image == null);
        repaint();
    }

    @Override
    protected void paintComponent(final Graphics g) {
        if (background != null) {
            // Because the pane is then not opaque, its background colour is filled here first.
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            background.paintIcon(this, g, 0, 0);
        }
        super.paintComponent(g);
    }

    @Override
    public Dimension getPreferredSize() {
        return fitHeight(super.getPreferredSize());
    }

    @Override
    public Dimension getMinimumSize() {
        return fitHeight(super.getMinimumSize());
    }

    private Dimension fitHeight(final Dimension d) {
        // Only a zero height with a positive width is computed. For (400, 0), the height comes
        // from the text laid out 400 pixels wide minus the insets.
        if (d.height > 0 || d.width <= 0) {
            return d;
        }
        final Insets in = getInsets();
        final View root = getUI().getRootView(this);
        // An unbounded height lets the text wrap only by width. The width is kept at least 1 for
        // when the insets are wider than d.
        root.setSize(Math.max(1, d.width - in.left - in.right), Integer.MAX_VALUE);
        // Rounded up so a fractional span does not cut off the last line, then the top and bottom
        // insets are added.
        final int h = (int) Math.ceil(root.getPreferredSpan(View.Y_AXIS)) + in.top + in.bottom;
        return new Dimension(d.width, h);
    }

    /**
     * Puts this pane in a dialog with an OK button.
     *
     * @param parent the dialog's owner, or null
     * @param title the dialog's title
     * @param messageType a JOptionPane message type, e.g. -1 (PLAIN_MESSAGE) for no icon
     * @return the dialog, not yet shown
     */
    public JDialog createSmarterDialog(final Component parent, final String title, final int messageType) {
        // DEFAULT_OPTION gives the single OK button.
        final JOptionPane opt = new JOptionPane(this, messageType, JOptionPane.DEFAULT_OPTION);
        return opt.createDialog(parent, title);
    }

    @Override
    public void hyperlinkUpdate(final HyperlinkEvent e) {
        // Entered and exited events are ignored.
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        final String desc = e.getDescription();
        // A "#name" link scrolls within the page and is handled before the URL, which may be null
        // for such a link.
        if (desc != null && desc.startsWith("#")) {
            scrollToReference(desc.substring(1));
            return;
        }
        final URL url = e.getURL();
        // The URL is null when the link cannot be resolved to one.
        if (url == null) {
            return;
        }
        try {
            switch (url.getProtocol()) {
            case "http":
            case "https":
                Desktop.getDesktop().browse(url.toURI());
                break;
            case "mailto":
                Desktop.getDesktop().mail(url.toURI());
                break;
            default:
                // Any other protocol, such as file or jar, replaces this pane's content.
                setPage(url);
            }
        } catch (final Exception x) {
            LOGGER.warn("Could not open link {}:  {}", url, Log.d(x));
        }
    }
}

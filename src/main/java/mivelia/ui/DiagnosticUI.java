package mivelia.ui;

import mivelia.Log;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * The report shown after an operation: an HTML note, then the collected diagnostics as titled
 * lists, then a closing note, in a dialog with the icon of the message type. All text is HTML;
 * callers escape plain text themselves. Each {@link #getInstance()} starts an empty report.
 */
public class DiagnosticUI
{
    private static final Logger LOGGER = Log.getFor(DiagnosticUI.class);

    private static final int WIDTH = 420;
    private static final int MAX_HEIGHT = 400;

    private int messageType = JOptionPane.INFORMATION_MESSAGE;
    private String preNote = null;
    private String postNote = null;
    /**
     * Titles keep the order they were first added in, which is the order they are shown in.
     */
    private final Map<String, List<String>> diagnostics = new LinkedHashMap<String, List<String>>();
    private Callable<Void> clickHandler = null;

    public static DiagnosticUI getInstance()
    {
        // A new, empty report every call, so reports never share notes, diagnostics or handlers.
        return new DiagnosticUI();
    }

    private DiagnosticUI()
    {
    }

    /** @param type one of the {@link JOptionPane} message types, which picks the icon */
    public void setMessageType(int type)
    {
        messageType = type;
    }

    public void setPreDiagnosticNote(String html)
    {
        preNote = html;
    }

    public void setPostDiagnosticNote(String html)
    {
        postNote = html;
    }

    /**
     * Adds one entry to the list under the given title. A null entry, or the text "null" (what
     * String.valueOf gives for a missing error), is left out, and a title without entries is not
     * shown.
     */
    public void addDiagnostic(String title, String html)
    {
        if (html == null || html.equals("null")) return;
        List<String> list = diagnostics.get(title);
        if (list == null)
        {
            list = new ArrayList<String>();
            diagnostics.put(title, list);
        }
        list.add(html);
    }

    public void addDiagnostics(String title, List<String> htmls)
    {
        if (htmls == null) return;
        for (String s : htmls)
        {
            addDiagnostic(title, s);
        }
    }

    public void addError(String html)
    {
        addDiagnostic("Errors", html);
    }

    public void addErrors(List<String> htmls)
    {
        addDiagnostics("Errors", htmls);
    }

    public void addWarnings(List<String> htmls)
    {
        addDiagnostics("Warnings", htmls);
    }

    /**
     * @param handler run when the user clicks anywhere in the report text; the dialog closes first
     */
    public void setClickOnAnythingHandler(Callable<Void> handler)
    {
        clickHandler = handler;
    }

    /**
     * Builds the modal dialog holding the report.
     *
     * @param parent the component the dialog is placed over, or null
     * @param title the dialog title
     * @return the dialog, not yet visible; it is disposed when hidden
     */
    public JDialog prep(Component parent, String title)
    {
        // The CSS width makes Swing's HTML wrap at 420 pixels instead of laying each paragraph out
        // on one line.
        StringBuilder html = new StringBuilder("<html><body style='width: " + WIDTH + "px'>");
        if (preNote != null) html.append(preNote);
        for (Map.Entry<String, List<String>> e : diagnostics.entrySet())
        {
            // Titles go in unescaped, so they are HTML as well.
            html.append("<p><b>").append(e.getKey()).append("</b></p><ul>");
            for (String s : e.getValue())
            {
                html.append("<li>").append(s).append("</li>");
            }
            html.append("</ul>");
        }
        if (postNote != null) html.append(postNote);
        html.append("</body></html>");

        JLabel text = new JLabel(html.toString());
        JComponent content = text;
        // Taller than 400 pixels: the text goes into a scroll pane 400 high and 40 pixels wider
        // than the text.
        if (text.getPreferredSize().height > MAX_HEIGHT)
        {
            JScrollPane scroll = new JScrollPane(text);
            scroll.setBorder(null);
            scroll.setPreferredSize(new Dimension(WIDTH + 40, MAX_HEIGHT));
            content = scroll;
        }

        // DEFAULT_OPTION gives a single OK button.
        JOptionPane pane = new JOptionPane(content, messageType, JOptionPane.DEFAULT_OPTION);
        final JDialog dialog = pane.createDialog(parent, title);
        // Disposed on every kind of hiding, whether by the OK button, the close box or a click on
        // the text.
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e)
            {
                dialog.dispose();
            }
        });

        if (clickHandler != null)
        {
            // Captured now, so a later setClickOnAnythingHandler does not change a dialog already
            // built.
            final Callable<Void> handler = clickHandler;
            // Only the text listens; clicks on the icon, the button or a scroll bar do nothing.
            text.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            text.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    dialog.setVisible(false);
                    // Run after the modal dialog has gone, so that whatever the handler opens is
                    // not blocked by it.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run()
                        {
                            try
                            {
                                handler.call();
                            }
                            catch (Exception ex)
                            {
                                // An exception from the handler is only logged; it runs from the
                                // event queue, with no caller to pass it to.
                                LOGGER.error("Diagnostic click handler failed, {}", Log.d(ex));
                            }
                        }
                    });
                }
            });
        }
        return dialog;
    }
}

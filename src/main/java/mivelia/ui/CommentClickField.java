package mivelia.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * Text field that shows a grey comment (an example of what to enter) while it is empty and not
 * focused. Clicking into the field hides the comment; the comment is never part of the text.
 */
@SuppressWarnings("serial")
public class CommentClickField extends JTextField {

    private final String comment;

    public CommentClickField(String comment) {
        this(comment, 0);
    }

    public CommentClickField(String comment, int columns) {
        super(columns);
        this.comment = comment;
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // Painting the comment depends on focus, so without these repaints it would linger
                // or stay hidden until something else repainted the field.
                repaint();
            }

            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }

    /** True once the field holds text of its own, that is non-blank and not the comment itself. */
    public boolean isChanged() {
        String text = getText().trim();
        // Typed text equal to the comment counts as unchanged.
        return !text.isEmpty() && !text.equals(comment);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The field is painted first so the comment is drawn over its background.
        super.paintComponent(g);
        // This tests the document length, not the trimmed text, so a field holding only spaces
        // shows no comment.
        if (comment != null && !hasFocus() && getDocument().getLength() == 0) {
            Insets in = getInsets();
            FontMetrics fm = getFontMetrics(getFont());
            g.setColor(Color.GRAY);
            g.setFont(getFont());
            // The baseline is centred vertically. With height 24, font height 16 and ascent 12 it
            // is (24-16)/2+12 = 16.
            g.drawString(comment, in.left + 2, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
        }
    }
}

package mivelia.ui;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * Label whose preferred width never exceeds a given number of pixels. HTML text wraps at that
 * width and the preferred height grows to hold every line.
 */
@SuppressWarnings("serial")
public class ConstrainedLabel extends JLabel {

    private final int maxWidth;

    public ConstrainedLabel(String text, int maxWidth) {
        super(text);
        this.maxWidth = maxWidth;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension pref = super.getPreferredSize();
        View view = (View) getClientProperty(BasicHTML.propertyKey);
        // A preferred size set explicitly, plain text (no HTML view) or text that already fits is
        // returned as it is. Plain text is never wrapped.
        if (isPreferredSizeSet() || view == null || pref.width <= maxWidth) {
            return pref;
        }
        Insets in = getInsets();
        // Insets come off the limit so the whole label is maxWidth wide, e.g. 400 with 5-pixel
        // insets each side leaves 390 for text.
        int textWidth = maxWidth - in.left - in.right;
        // Laying the HTML out at the narrower width makes it wrap; its height then covers all lines.
        view.setSize(textWidth, 0);
        // Rounded up so a fractional span does not cut off the last line.
        int height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
        return new Dimension(maxWidth, height + in.top + in.bottom);
    }
}

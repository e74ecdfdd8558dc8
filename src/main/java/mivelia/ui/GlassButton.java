package mivelia.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ButtonModel;
import javax.swing.JButton;

/**
 * Button for panels drawn over a backdrop: instead of the look and feel's solid face it paints a
 * translucent rounded face, lighter under the mouse and darker while pressed.
 */
@SuppressWarnings("serial")
public class GlassButton extends JButton {

    public GlassButton(String text) {
        super(text);
        // No look-and-feel face and no background fill, so only the translucent shape shows under
        // the text.
        setContentAreaFilled(false);
        setOpaque(false);
        setRolloverEnabled(true);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A copy, so the antialiasing hint and colour do not carry over into super's text and icon
        // painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        ButtonModel m = getModel();
        // Alpha out of 255: disabled 40, pressed 150, under the mouse 110, otherwise 80.
        int alpha = !m.isEnabled() ? 40 : m.isPressed() ? 150 : m.isRollover() ? 110 : 80;
        // Pressed paints black at a third of 150, alpha 50, instead of white.
        g2.setColor(m.isPressed() ? new Color(0, 0, 0, alpha / 3) : new Color(255, 255, 255, alpha));
        g2.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 8, 8);
        g2.dispose();
        super.paintComponent(g);
    }
}

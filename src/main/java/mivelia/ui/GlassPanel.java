package mivelia.ui;

import mivelia.Log;
import mivelia.util.GuiUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.SecondaryLoop;

import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

import org.slf4j.Logger;

/**
 * Panel meant to be a window's glass pane. It veils the window beneath it, takes all mouse
 * events over it, and can block its caller between startModal and stopModal while events keep
 * being dispatched.
 */
@SuppressWarnings("serial")
public class GlassPanel extends JPanel {

    /** Shared by the modal panels built on this class. */
    protected static final Logger LOGGERMP = Log.getFor(GlassPanel.class);

    /**
     * Holds the loop of the current startModal, swapped under this object's lock so stopModal
     * works from any thread.
     */
    private SecondaryLoop modalLoop = null;

    public GlassPanel() {
        super();
        setOpaque(false);
        // Listening is enough to keep mouse events from reaching the components underneath.
        MouseInputAdapter swallow = new MouseInputAdapter() {
        };
        addMouseListener(swallow);
        addMouseMotionListener(swallow);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Nearly opaque background, so the window beneath shows through only faintly.
        Color bg = getBackground();
        // Alpha 240 of 255.
        g.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 240));
        g.fillRect(0, 0, getWidth(), getHeight());
        // The panel is not opaque, so super paints no background over the veil.
        super.paintComponent(g);
    }

    /**
     * Blocks until stopModal is called. On the event thread, events go on being dispatched
     * meanwhile. Keyboard focus traversal stays inside this panel while it blocks.
     */
    public void startModal() {
        SecondaryLoop loop = GuiUtils.getSystemEventQueue().createSecondaryLoop();
        synchronized (this) {
            modalLoop = loop;
        }
        // The window's menu shortcuts are plain keys; a disabled menu bar keeps them from firing
        // while the user types into this panel.
        JMenuBar bar = getRootPane() != null ? getRootPane().getJMenuBar() : null;
        // The bar's earlier state is restored afterwards, so a bar that was already disabled stays
        // disabled.
        boolean barEnabled = bar != null && bar.isEnabled();
        if (bar != null) {
            bar.setEnabled(false);
        }
        // Tab and Shift-Tab cycle only within this panel while it blocks.
        setFocusCycleRoot(true);
        // Returns only after stopModal calls exit.
        loop.enter();
        setFocusCycleRoot(false);
        if (bar != null) {
            bar.setEnabled(barEnabled);
        }
    }

    /** Releases the caller blocked in startModal; does nothing if none is blocked. */
    public void stopModal() {
        SecondaryLoop loop;
        synchronized (this) {
            loop = modalLoop;
            // Cleared so a second stopModal finds nothing and does nothing.
            modalLoop = null;
        }
        if (loop != null) {
            loop.exit();
        }
    }
}

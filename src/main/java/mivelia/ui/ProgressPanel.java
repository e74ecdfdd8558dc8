package mivelia.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Glass pane shown while a long task runs: it dims the window, swallows mouse and key input to the
 * window beneath, and shows a message, a progress bar, a note and a Cancel button. Cancel only
 * notifies the cancel listeners; hiding the panel is up to them or to the task's owner.
 */
public class ProgressPanel extends JPanel
{
    /**
     * Labels start with a single space so they keep the height of one line before any text is set.
     */
    private final JLabel message = new JLabel(" ", JLabel.CENTER);
    private final JLabel note = new JLabel(" ", JLabel.CENTER);
    /**
     * The range 0 to 100 lets setPercentComplete map a fraction onto whole percent.
     */
    private final JProgressBar bar = new JProgressBar(0, 100);
    private final JButton cancel = new JButton("Cancel");

    /** @return a panel whose bar shows the percentage given to {@link #setPercentComplete(double)} */
    public static ProgressPanel getProgressPanel()
    {
        return new ProgressPanel(false);
    }

    /** @return a panel whose bar only shows that something is going on, for tasks of unknown length */
    public static ProgressPanel getActivityPanel()
    {
        ProgressPanel p = new ProgressPanel(true);
        p.setMessage("Please wait...");
        return p;
    }

    private ProgressPanel(boolean activity)
    {
        super(new GridBagLayout());
        // Not opaque, so the window underneath shows through the translucent wash that
        // paintComponent draws.
        setOpaque(false);

        bar.setIndeterminate(activity);
        // The percentage text is painted only on a determinate bar.
        bar.setStringPainted(!activity);

        JPanel box = new JPanel(new BorderLayout(0, 8));
        box.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(12, 16, 12, 16)));
        box.add(message, BorderLayout.NORTH);
        Box mid = Box.createVerticalBox();
        mid.add(bar);
        mid.add(Box.createVerticalStrut(6));
        note.setAlignmentX(CENTER_ALIGNMENT);
        mid.add(note);
        box.add(mid, BorderLayout.CENTER);
        JPanel south = new JPanel();
        south.setOpaque(false);
        south.add(cancel);
        box.add(south, BorderLayout.SOUTH);
        // A fixed width, so that long notes are cut short rather than resizing the box.
        box.setPreferredSize(new Dimension(360, box.getPreferredSize().height));
        add(box);

        // Listening for these events keeps them from reaching the components underneath.
        addMouseListener(new MouseAdapter() {});
        addMouseMotionListener(new MouseAdapter() {});
        addMouseWheelListener(new MouseAdapter() {});
        addKeyListener(new KeyAdapter() {});
        // Tab and Shift-Tab then reach the key listener instead of moving the focus out of the
        // panel.
        setFocusTraversalKeysEnabled(false);
    }

    public void setMessage(final String text)
    {
        // The setters may be called from the task's own thread.
        onEdt(new Runnable() {
            public void run()
            {
                message.setText(text);
            }
        });
    }

    /** @param text the line under the bar, which may be HTML */
    public void setProgressNote(final String text)
    {
        onEdt(new Runnable() {
            public void run()
            {
                note.setText(text);
            }
        });
    }

    /** @param fraction from 0.0 to 1.0 */
    public void setPercentComplete(final double fraction)
    {
        onEdt(new Runnable() {
            public void run()
            {
                // Switching to determinate here lets an activity panel show a percentage once one
                // is known.
                bar.setIndeterminate(false);
                bar.setStringPainted(true);
                // Rounded to the nearest percent, so 0.456 gives 46. The bar's model clamps values
                // outside 0 to 100.
                bar.setValue((int) Math.round(fraction * 100.0));
            }
        });
    }

    public void addCancelListener(ActionListener l)
    {
        cancel.addActionListener(l);
    }

    /** Removes every cancel listener. */
    public void resetCancelListeners()
    {
        for (ActionListener l : cancel.getActionListeners())
        {
            cancel.removeActionListener(l);
        }
    }

    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        // Taking the focus keeps typing away from the components underneath.
        if (visible) cancel.requestFocusInWindow();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // A copy of the Graphics, so the composite does not carry over to the children painted
        // afterwards.
        Graphics2D g2 = (Graphics2D) g.create();
        // The whole window is washed 40% white. The box is painted by its own panel on top.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
    }

    private static void onEdt(Runnable r)
    {
        // On the event thread this runs at once, so calls made there take effect in order. Other
        // threads queue the work.
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }
}

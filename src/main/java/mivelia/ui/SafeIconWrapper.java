package mivelia.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Wraps a look-and-feel icon so it can be painted without a component. Many such icons read colours
 * or style from the component they are painted on and fail when given <code>null</code>; this
 * wrapper substitutes a stand-in option pane in that case.
 */
public class SafeIconWrapper implements Icon
{
    private final Icon icon;
    /**
     * Created on the first paint that has no component, then reused.
     */
    private Component standIn = null;

    public SafeIconWrapper(Icon icon)
    {
        this.icon = icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        if (c == null)
        {
            if (standIn == null) standIn = new JOptionPane();
            c = standIn;
        }
        icon.paintIcon(c, g, x, y);
    }

    @Override
    public int getIconWidth()
    {
        // Sizes need no component, so they go straight to the wrapped icon.
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight()
    {
        return icon.getIconHeight();
    }
}

/*
 * Mac variant of the default provider: it reports the "mac" family, the "Mac OS X" label and the
 * icns icon type, and adds nothing to the platform menu.
 */
package mivelia.util.desktop;

import mivelia.util.ActionManager;

import javax.swing.JFrame;
import javax.swing.JMenu;

/**
 * Mac-specific desktop-related customization.
 *
 */
public class MacDesktopProvider extends DefaultDesktopProvider {
    public MacDesktopProvider() {
        super();
    }

    @Override
    public String osFamily() {
        return "mac";
    }

    @Override
    public String osLabel() {
        return "Mac OS X";
    }

    @Override
    public String getIconExtension() {
        return "icns";
    }

    @Override
    public void populatePlatformMenu(
            JFrame parentFrame, JMenu menu, ActionManager manager) {
        // Empty
    }
}

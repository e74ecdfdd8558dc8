package mivelia.ui.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

/**
 * Renders one log event per list cell, laid out by the given layout, keeping its line breaks
 * (stack traces included). Errors are drawn in red and warnings in orange.
 */
public class LogRecordCellRenderer extends JTextArea implements ListCellRenderer<ILoggingEvent> {

    private static final Color ERROR_COLOR = new Color(0xC0, 0x00, 0x00);
    private static final Color WARN_COLOR = new Color(0xAF, 0x78, 0x17);

    private final Layout<ILoggingEvent> _layout;

    public LogRecordCellRenderer(Layout<ILoggingEvent> layout) {
        _layout = layout;
        // Opaque so the background set for each cell, selected or not, is painted.
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends ILoggingEvent> list, ILoggingEvent event,
                                                  int index, boolean isSelected, boolean cellHasFocus) {
        // A null event renders as an empty cell in the list's normal colours.
        String text = event == null ? "" : _layout.doLayout(event);
        // The layout's trailing line break would only add an empty line to the cell.
        setText(text.replaceFirst("[\\r\\n]+$", ""));
        setFont(list.getFont());

        Color fg = list.getForeground();
        // ERROR also passes the WARN test, so the higher level must be checked first.
        if (event != null && event.getLevel().isGreaterOrEqual(Level.ERROR)) {
            fg = ERROR_COLOR;
        } else if (event != null && event.getLevel().isGreaterOrEqual(Level.WARN)) {
            fg = WARN_COLOR;
        }
        // The selection colours override the level colour, so selected cells look like the rest of
        // the list's selection.
        setForeground(isSelected ? list.getSelectionForeground() : fg);
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        return this;
    }
}

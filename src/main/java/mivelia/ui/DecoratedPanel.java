package mivelia.ui;

import java.awt.Graphics;

import javax.swing.CellRendererPane;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel that paints an optional backdrop image and a note (plain text or HTML) in its centre,
 * beneath its children. Children that should let the decoration show through must not be opaque.
 * The note is drawn in the panel's foreground colour and is visible until hidden.
 */
@SuppressWarnings("serial")
public class DecoratedPanel extends JPanel {

    private ImageIcon backdrop = null;
    private String note = null;
    private boolean noteVisible = true;
    /**
     * Never added as a child; the renderer pane only stamps it onto this panel during painting.
     */
    private final JLabel noteLabel = new JLabel((String) null, JLabel.CENTER);
    private final CellRendererPane renderer = new CellRendererPane();

    public DecoratedPanel() {
        super();
    }

    public void setNote(String note) {
        this.note = note;
        repaint();
    }

    public void setNoteVisible(boolean visible) {
        this.noteVisible = visible;
        repaint();
    }

    /** A null image paints no backdrop. */
    public void setBackdropImage(ImageIcon image) {
        this.backdrop = image;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (backdrop != null) {
            // Integer halves centre the image; one larger than the panel gets negative offsets and
            // is cropped on both sides.
            backdrop.paintIcon(this, g, (getWidth() - backdrop.getIconWidth()) / 2,
                    (getHeight() - backdrop.getIconHeight()) / 2);
        }
        if (noteVisible && note != null) {
            // Font and colour are copied on every paint, so later changes to the panel show
            // without another setNote.
            noteLabel.setText(note);
            noteLabel.setFont(getFont());
            noteLabel.setForeground(getForeground());
            // 8-pixel margin on each side, e.g. a 300x200 panel gives the note a 284x184 area.
            renderer.paintComponent(g, noteLabel, this, 8, 8, getWidth() - 16, getHeight() - 16);
        }
    }
}

package mivelia.ui;

import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Output stream that appends whatever is written to a text area, decoding the bytes with the
 * platform charset (as a PrintStream or PrintWriter over it encodes them). It may be written from
 * any thread; the text is appended on the event thread.
 */
public class TextAreaOutputStream extends OutputStream {

    private final JTextArea area;

    public TextAreaOutputStream(JTextArea area) {
        this.area = area;
    }

    @Override
    public void write(int b) {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // Decoded here, on the calling thread, so the queued task holds a String and not the
        // caller's array, which may be reused once write returns.
        final String text = new String(b, off, len, Charset.defaultCharset());
        // On the event thread the text is appended at once, keeping its order with other appends
        // made there.
        if (SwingUtilities.isEventDispatchThread()) {
            area.append(text);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    area.append(text);
                }
            });
        }
    }
}

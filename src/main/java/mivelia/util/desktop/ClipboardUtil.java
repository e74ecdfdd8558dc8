package mivelia.util.desktop;

import mivelia.Log;
import mivelia.ui.wizards.AdvOptionsPanel;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;

/** Centralized class for manipulating the system clipboard.
 * <br /><br />Note this class and its methods are not thread-safe.
 */
public class ClipboardUtil implements ClipboardOwner
{
  private static final Logger LOGGER = Log.getFor(ClipboardUtil.class);
  private static final Clipboard CLIPBOARD;

  static {
    Clipboard tmp = null;
    try {
      tmp = Toolkit.getDefaultToolkit().getSystemClipboard();
    } catch (SecurityException se) {
      LOGGER.warn("Unable to use system clipboard (error was {}).  Using internal clipboard.", Log.d(se));
      tmp = new Clipboard("EncryptionWizard Sandbox Clipboard");
    }
    CLIPBOARD = tmp;
    assert(CLIPBOARD != null) : "how is CLIPBOARD still null?! investigate";
  }
  //pending task that overwrites sensitive clipboard contents; null when none is scheduled
  private static TimerTask ERASER;
  //one daemon thread runs every eraser, so copies add no threads and none keeps the program alive
  private static final Timer TIMER = new Timer("EW Clipboard Thread", true);
  //the eraser scheduled for the copy this instance owns
  private TimerTask eraser;


  //class isn't instantiable.
  private ClipboardUtil() {}

  /** Returns a handle to the system clipboard.  Will never return <code>null</code>.
   * <br />Re-delivers the return of <code>Toolkit.getDefaultToolkit().getSystemClipboard()</code>,
   * or, in the unlikely event an exception is generated, a freshly made internal clipboard.
   */
  public static Clipboard getClipboard() {
    return CLIPBOARD;
  }

  public static TimerTask copySensitive(ClipboardOwner owner, String toWrite) {
    return copySensitive(owner, new StringSelection(toWrite));
  }

  public static TimerTask copySensitive(ClipboardOwner owner, Transferable toWrite) {
    //read our clipboard-clearing delay, now
    final int delay = AdvOptionsPanel.getClipboardClearDelay();

    // Only one eraser is tracked, so a newer copy cancels the older timer; otherwise the old task
    // could overwrite the newer contents early.
    if (ERASER != null) {
      ERASER.cancel(); //a prior pending eraser is cancelled
      ERASER = null;
    }

    // A fresh instance is registered as owner so that lostOwnership cancels the eraser once
    // something else takes the clipboard.
    final ClipboardUtil ours = new ClipboardUtil();
    final ClipboardOwner effectiveOwner = (owner != null) ? owner : ours;
    CLIPBOARD.setContents(toWrite, effectiveOwner);
    // A delay of zero or less means the copied data is never cleared automatically, and null is
    // returned.
    if (delay > 0) {
      final Transferable selection = new StringSelection( String.format("[EW data cleared after %ds]",delay));
      ERASER = ours.eraser = new TimerTask() {
        public void run() {
          // A null check guards against the eraser firing after lostOwnership or a newer copy has
          // already cleared the field.
          if (ERASER != null) {
            CLIPBOARD.setContents(selection, effectiveOwner);
            ERASER = null;
          }
        }
      };
      // The delay is in seconds, so 5 gives 5000 ms.
      TIMER.schedule(ERASER, (delay * 1000));
    }

    // The caller receives the scheduled task so it can cancel it, or null when no clearing was
    // scheduled.
    return ERASER;
  }

  @Override
  public void lostOwnership(Clipboard clipboard, Transferable contents) {
    // Another application wrote to the clipboard, so overwriting it later would destroy that data
    // rather than ours. Only this copy's eraser is cancelled: the notice can come after a newer
    // copy has scheduled its own.
    if (ERASER != null && ERASER == eraser) {
      ERASER.cancel();
      ERASER = null;
    }
  }
}

/*
 * Asks the user, through an option panel set as the frame's glass pane, whether input files should
 * be kept or deleted, and maps a stored delete option to a Boolean answer.
 */
package mivelia.ui.wizards;

import mivelia.io.WzdTransformer;
import mivelia.ui.OptionPanel;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;

public class DeleteFilePanel extends OptionPanel
{
  public DeleteFilePanel()
  {
    super(
        getOptions(), "Would you like to keep the original files or delete them?",
        4, "This option can be set permanently from the Options menu by choosing \"Delete files\" or \"Keep files\".");
  }

  private static List<String> getOptions()
  {
    List<String> l = new LinkedList<String>();
    l.add("Keep files");
    l.add("Delete files");
    return l;
  }
  
  /**
   * Returns false for a null option, true for ALWAYS and false for NEVER. Only ASK shows the panel
   * and uses the frame. Null means the panel returned 4, the same value given to the superclass
   * constructor.
   */
  public static Boolean getFileDeletion(WzdTransformer.DeleteInputOption option, JFrame frame)
  {
    if (option == null) return false;
    
    Boolean res = null;
    switch (option) {
      case ASK:
        {
          DeleteFilePanel p = new DeleteFilePanel();
          frame.setGlassPane(p);
          if (p.showPanel("Keep files") == 4)
            res = null;
          else if (p.getSelectedOption().equals("Keep files"))
            res = false;
          else
            res = true;
        }
        break;
      case ALWAYS:
        res = true;
        break;
      case NEVER:
        res = false;
        break;
      default:
        break;
    }
    
    return res;
  }
}

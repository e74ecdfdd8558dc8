package mivelia.ui.filelist;

import mivelia.Log;
import mivelia.io.EWFile;
import mivelia.util.GuiUtils;

import java.awt.Color;
import java.awt.Component;
import java.nio.file.Path;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.slf4j.Logger;

/**
 * Customized cell renderer for file lists.
 * <ul>
 *   <li>Indicate encrypted files
 *   <li>Indicate directories
 *   <li>Tooltips (<b>may</b> be on a full path, default is off)
 *   <li>Represent filename in any of several formats
 * </ul>
 */
@SuppressWarnings("serial")
public class FileListCellRenderer extends DefaultListCellRenderer
{
	private static final Logger LOGGER = Log.getFor(GuiUtils.class);
	
	private final Color _encryptedColor;
	private final Color _directoryColor;
	private final FileListModel _model;
	private boolean _showTooltip = false;
	private NameStyle _nameStyle;

	public enum NameStyle {
		/**
		 * Show the file's full path
		 */
		PATH,
		/**
		 * Show the path used on the command-line to add this item
		 */
		RELATIVE_PATH,
		/**
		 * Show the file's name
		 */
		NAME;
	}

			
	public FileListCellRenderer(
			final FileListModel model,
			final Color encryptedColor,
			final Color directoryColor)
	{
		setOpaque(true);
		_model = model;
		_nameStyle = NameStyle.PATH;
		_encryptedColor = encryptedColor;
		_directoryColor = directoryColor;
		return;
	}
	

	/**
	 * Sets the desired name style.  The default is {@link NameStyle#PATH}.
	 * 
	 * @param style New style
	 */
	public void setNameStyle(final NameStyle style) {
		// A null style falls back to PATH so the switch below always has a case to match.
		_nameStyle = (style != null) ? style : NameStyle.PATH;
		return;
	}
	
	
	/**
	 * @return The current name style
	 */
	public NameStyle getNameStyle() {
		return _nameStyle;
	}
	
	
	/**
	 * Specifies whether cell tooltips should be enabled.  The default is
	 * <code>false</code>.
	 * 
	 * @param visible New visibility of list tooltips
	 */
	public void setTooltipVisible(final boolean visible) {
		_showTooltip = visible;
		return;
	}
	
	
	/**
	 * @return <code>true</code> if tooltips are enabled
	 */
	public boolean isTooltipVisible() {
		return _showTooltip;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getListCellRendererComponent(
			final JList<?>list,
			final Object value,
			final int index,
			final boolean isSelected,
			final boolean cellHasFocus
	) {
		EWFile file = null;
		if (value instanceof EWFile) {
			file = (EWFile) value;
		}
		else {
			// A non-file value is resolved by a linear name search and logged with a stack trace,
			// to find the caller that put it in the list.
			String name = value.toString();
			file = _model.findMatchingFile(name);
			Exception e = new Exception("not thrown, for backtrace only");
			e.fillInStackTrace();
			final String msg = String.format(
					"list cell renderer given non-file '%s' which mapped to %s",
					name, String.valueOf(file));
			LOGGER.error(msg, e);
		}
		
		// Selected cells are always painted opaque so the selection background shows even on a
		// transparent list.
		setOpaque(isSelected || list.isOpaque());

		// The tooltip must be cleared explicitly because this single component is reused for every
		// cell.
		if (_showTooltip && (file != null))
			setToolTipText(file.getFullPath().toString());
		else
			setToolTipText(null);
		
		// When no file can be resolved the text is set to null, so a stale name from the previous
		// cell is not shown.
		String repr = null;
		if (file != null) {
			Path pathName = file.getStoredPath();
			switch (_nameStyle) {
				case PATH:
					repr = file.toString();
					break;
				case RELATIVE_PATH:
					repr = pathName.toString();
					break;
				case NAME:
					// A root has no file name, so its whole path is shown.
					repr = (pathName.getFileName() != null ? pathName.getFileName() : pathName).toString();
					break;
			}
		}
		setText(repr);
		
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {						
			// Encrypted takes precedence over directory colouring; selected cells ignore both.
			Color clr = list.getForeground();
			if (file != null) {
				if (file.isEncrypted())
					clr = _encryptedColor;
				else if (file.isDir())
					clr = _directoryColor;
			}

			setBackground(list.getBackground());
			setForeground(clr);
		}
		return this;
	}
	
}

package mivelia.ui.filelist;

import mivelia.Log;
import mivelia.swingworker.AddFileTask;
import mivelia.util.StringUtils;
import mivelia.wizard.ii.InformInquire;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.slf4j.Logger;

/**
 * <b>Notes about transfer to/from native clipboard/DnD:</b><br/>
 * Dropped files are accepted either as
 * {@link java.awt.datatransfer.DataFlavor#javaFileListFlavor} or as the flavor
 * <code>text/uri-list;class=java.lang.String</code>, whose data is a series of
 * URI pathnames such as <code>file:///path/file1</code>, separated by
 * <code>"\r\n"</code>.
 */
@SuppressWarnings("serial")
public class FileListTransferHandler extends TransferHandler
{
	private static final Logger LOGGER = Log.getFor(FileListTransferHandler.class);
	
	private static final DataFlavor FILE_FLAVOR;
	private static final DataFlavor URI_FLAVOR;
	private static final DataFlavor TEXTSTRING_FLAVOR;
	
	static
	{
		try {
			FILE_FLAVOR = DataFlavor.javaFileListFlavor;
			URI_FLAVOR = new DataFlavor("text/uri-list;class=java.lang.String");
			TEXTSTRING_FLAVOR = DataFlavor.stringFlavor;
		}
		catch (Exception ex) {
			throw new ExceptionInInitializerError(ex.getClass().getName() + "::" + ex.getMessage());
		}
	}
	
	/**
	 * The list model to which pathnames will be add upon drag-and-drop
	 * operation
	 */
	private FileListModel _listModel = null;
	
	/**
	 * Within an instance of this class, if an error occurs during a
	 * drag-and-drop operation, then this variable will carry the message to
	 * be displayed.
	 */
	private String _error_to_display = null;
	
	
	/**
	 * @param listModel Model to which pathnames will be added w.r.t. drag-and-drop
	 * @throws NullPointerException
	 */
	public FileListTransferHandler(final FileListModel listModel)
			throws NullPointerException
	{
		if (listModel == null)
			throw new NullPointerException("FileListTransferHandler ctor arg must be non-null");
		
		_listModel = listModel;
		return;
	}
		
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canImport(final TransferHandler.TransferSupport context)
	{
		// Only drops are accepted, so the paste branch in importData is never reached.
		if (!context.isDrop())
			return false;
		
		if (!context.isDataFlavorSupported(FILE_FLAVOR) &&
			!context.isDataFlavorSupported(URI_FLAVOR))
		{
			DataFlavor[] flvlist = context.getDataFlavors();
			for (DataFlavor flav : flvlist)
				LOGGER.warn("file list cannot accept drag-and-drop of {}", flav);
			return false;
		}
		
		// Prefer the copy action when the source offers it
        if ((context.getSourceDropActions() & TransferHandler.COPY)
        		== TransferHandler.COPY)
        {
            context.setDropAction(TransferHandler.COPY);
        }
        return true;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean importData(final TransferHandler.TransferSupport context)
	{
		if (!canImport(context))
			return false;

		boolean result = false;
		Transferable transferable = context.getTransferable();
		try {
			result = (context.isDrop())
					? importDroppedFiles(context, transferable)
					: importPastedText(context, transferable);
		}
		finally {
			// Any queued error is shown once and then reset, so it does not carry over to the next
			// drop.
			if (_error_to_display != null)
				InformInquire.informErrorText("Drag-and-drop error", _error_to_display);
			_error_to_display = null;
		}

		return result;
	}


	/**
	 * <b>Execution is a no-op at this time.</b>
	 * 
	 * @param context Abstraction representing the action to be taken
	 * @param data Data contents
	 * @return <code>false</code>
	 */
	protected boolean importPastedText(
			final TransferHandler.TransferSupport context,
			final Transferable data)
	{
		return false;
	}
	
	
	@SuppressWarnings("unchecked")
	protected boolean importDroppedFiles(
			final TransferHandler.TransferSupport context,
			final Transferable data)
	{
		LOGGER.debug("Drag-and-drop begins");
		List<File> list = null;
		try {
			// The native file list is preferred; the URI list is used only when it is absent.
			if (context.isDataFlavorSupported(FILE_FLAVOR))
				list = (List<File>) data.getTransferData(FILE_FLAVOR);
			else if (context.isDataFlavorSupported(URI_FLAVOR))
				list = uriListToFileList((String) data.getTransferData(URI_FLAVOR));
		}
		catch (UnsupportedFlavorException | IOException e) {
			// The 'import' operation claimed to have met the requisite
			// flavor, but the data are not available
			final DataFlavor[] flavors = context.getDataFlavors();
			String flvList = "<|";
			for (DataFlavor flv : flavors) {
				flvList += '(' + flv.getHumanPresentableName() + ':'
						+ flv.getDefaultRepresentationClassAsString() + ')';
			}
			flvList += "|>";

			String msg = String.format("DnD support indicated that flavors "
					+ "'%s' were present, but data are no longer available:  %s",
					flvList, e.getMessage());
			LOGGER.warn(msg);
			_error_to_display = msg;
		}
		finally {
			// Returning from finally ends the method whether or not an exception was caught.
			if (list == null)
				return false;
		}

		// User dropped some files. Scan the list and add anything that hasn't
		// been seen before.
		LOGGER.debug("Drag-and-drop expanding dropped list");
		long nsStart = 0;
		long nsFinish = 0;
		int addCount = 0;
		Component listComp = context.getComponent();
		AddFileTask task = null;
		try {
			nsStart = System.nanoTime();
			listComp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// task.get() blocks until the worker finishes, so events stay suspended for the whole
			// add and are re-enabled only in finally.
			_listModel.setListEventsSuspended(true);
			task = new AddFileTask(_listModel, list);
			task.execute();
			addCount = task.get().intValue();
			nsFinish = System.nanoTime();
		}
		catch (Throwable e) {
			Throwable cause = e;
			// Takes the message of the outer exception, before it is unwrapped for logging.
			_error_to_display = cause.getMessage();
			if (cause instanceof ExecutionException)
				cause = cause.getCause();
			final String msg = "Error during drag-and-drop: " + Log.d(cause);
			LOGGER.warn(msg, cause);
		}
		finally {
			_listModel.setListEventsSuspended(false);
			listComp.setCursor(Cursor.getDefaultCursor());
			// Sorting also fires a full contents-changed event, refreshing the view after the
			// suspended adds.
			_listModel.sort();
			listComp.repaint();
			
			if (task != null) {
				java.util.List<String> errors = task.getErrors();
				// Per-file errors from the task replace any earlier error message.
				if (errors != null)
					_error_to_display = StringUtils.join(errors, "\n");
			}
		}
		double elapTime = ((double) (nsFinish - nsStart)) / 1e9;
		LOGGER.debug(String.format("Time for drag-and-drop to add %d files: %fs",
			addCount, elapTime));

		// Reports success once a list was obtained, even when adding failed.
		return true;
	}
	
	
	/**
	 * Chunks a UriList spec from drag-and-drop into {@link File} objects
	 * 
	 * @param uriList Data from DnD operation.
	 * @return A list of {@link File} objects, possibly zero-length
	 */
	private java.util.List<File> uriListToFileList(final String uriList) {
		final String[] uriListStrings = uriList.split("\r\n");
		java.util.List<File> fileList = new LinkedList<File>();
		for (String uriString : uriListStrings) {
			// In a URI list, lines starting with # are comments; a trailing "\r\n" leaves an empty
			// last item.
			if (uriString.isEmpty() || uriString.startsWith("#"))
				continue;
			
			try {
				// URIs that are malformed or not file URIs are skipped without notice.
				fileList.add(new File(new URI(uriString)));
			}
			catch (IllegalArgumentException | URISyntaxException e) {}
		}
		
		return fileList;
	}
	
	
	@Override
	public int getSourceActions(final JComponent comp) {
		// This handler only receives drops and never acts as a drag source.
		return TransferHandler.NONE;
	}
	
}

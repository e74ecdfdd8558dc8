package mivelia.wizard;

import mivelia.Constants.UserChoice;
import mivelia.io.WzdCallbackHandler;
import mivelia.swingworker.TransformationTask;
import mivelia.wizard.ii.InformInquire;

import java.awt.Component;
import java.nio.file.Path;

/**
 * A WzdCallbackHandler that interacts with the user through InformInquire dialogs.
 */
class GuiTransformCallbackHandler implements WzdCallbackHandler {
	/**
	 * Dialogs are shown relative to this component. It is passed through as the parent of each
	 * inquiry.
	 */
	private final Component _parentComponent;
	private final TransformationTask _transformTask;

	/**
	 * @param parentComponent
	 *            Component to use as context to inform/inquire dialogs assigned to user
	 * @param transformTask
	 *            TransformTask calling this handler; its isCancelled() will be consulted by our
	 *            isCancelled() method
	 */
	public GuiTransformCallbackHandler(final Component parentComponent,
	                                     final TransformationTask transformTask) {
		_parentComponent = parentComponent;
		_transformTask = transformTask;
	}

	@Override // WzdCallbackHandler
	public UserChoice confirmOverwrite(final Path path) {
		// Keys are UserChoice ordinals so fromint can map the answer back. Every ordinal used must
		// be at least 1, because inquire logs an error and returns 0 for any key below 1. NO is
		// pre-selected.
		return UserChoice.fromint(InformInquire.inquire(_parentComponent,
		        "Confirm overwrite", UserChoice.NO.ordinal(),
		        String.format("File '%s' already exists.  Replace it?", "<b>" + path.toString() +
		                "</b>"),
		        UserChoice.YES.ordinal(), "Yes",
		        UserChoice.ALWAYS.ordinal(), "Yes to All",
		        UserChoice.NO.ordinal(), "No",
		        UserChoice.NEVER.ordinal(), "No to All"));
	}

	@Override // WzdCallbackHandler
	public UserChoice ignorePossibleE17(final Path path) {
		// Delete (NO) is pre-selected, so pressing Enter does not keep the flagged file.
		return UserChoice.fromint(InformInquire.inquire(_parentComponent, "Error 17",
		UserChoice.NO.ordinal(),
		        String.format("File '%s' was written, and the encrypted consistency checksums " +
		                "passed verification.  However, the outermost HMAC verification reported " +
		                "failure.##This <b>might</b> be an actual problem, or it <b>might</b> be " +
		                "caused by a known third-party bug potentially triggered when decrypting " +
		                "certain kinds of files in FIPS 140-2 mode.  In the latter cases, it is " +
		                "safe to ignore as a false positive.  (For more information, see Error " +
		                "17 in the FAQ.)##You may choose to ignore this, or delete the output " +
		                "file instead.",
		                "<b>" + path.toString() + "</b>"),
		        UserChoice.YES.ordinal(), "Ignore",
		        UserChoice.ALWAYS.ordinal(), "Ignore for All",
		        UserChoice.NO.ordinal(), "Delete",
		        UserChoice.NEVER.ordinal(), "Delete for All"));
	}

	@Override // WzdCallbackHandler
	public boolean isCancelled() {
		// With no task, the handler never reports cancellation.
		if (_transformTask != null) {
			return _transformTask.isCancelled();
		} // else
		return false;
	}

	/**
	 * Asks the user whether to continue or cancel after overwrite-flagged files were rejected for
	 * overwriting.
	 * 
	 * @param intact
	 *            number of files kept intact
	 * @param remaining
	 *            number of files remaining after filtering out rejected overwrites
	 */
	@Override
	public boolean continueAfterNotOverwrite(final int intact, final int remaining) {
		final String intactTC, intactS, remainTC, remainS;

		// Only exactly 1 becomes "one file". Zero reads as "0 files".
		if (intact == 1) {
			intactTC = "one";
			intactS = "file";
		} else {
			intactTC = String.valueOf(intact);
			intactS = "files";
		}

		if (remaining == 1) {
			remainTC = "one";
			remainS = "file";
		} else {
			remainTC = String.valueOf(remaining);
			remainS = "files";
		}

		// Key 1 is the default. Choosing "No" (2) or cancelling the dialog (0) both return false,
		// so only an explicit "Yes" continues.
		return InformInquire.inquire(_parentComponent, "Continue after overwrite",
		        1,
		        String.format("You have chosen to not overwrite %s existing %s.  " +
		                "Continue with the other %s %s, or stop?",
		                intactTC, intactS, remainTC, remainS),
		        1, "Yes, keep going",
		        2, "No, cancel") == 1;
	}

	@Override
	public void permWarning(final String message) {
		GuiMode.get().addMainFrameWarning(message);
	}
}

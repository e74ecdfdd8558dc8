package mivelia.ui.wizards;

import mivelia.io.WzdTransformer;
import mivelia.util.Pass;
import mivelia.util.Pkcs11EWProvider;

import java.security.KeyPair;

import javax.swing.JFrame;

/**
 * A tool for configuring to decrypt data.
 * 
 * Obtains a password, a CAC key pair, or a non-CAC key pair, and whether
 * the input files are to be deleted.
 */
public class DecryptConfigWizard {

	// The password chosen by the user, possibly null
	private Pass password = null;
	// The CAC key pair and its provider, possibly null
	private KeyPair cacKeyPair = null;
	private Pkcs11EWProvider provider = null;
	// The non-CAC key pair, possibly null
	private KeyPair fileKeyPair = null;
	
	private WzdTransformer.DeleteInputOption deleteOption;
	
	
	// Determines if the inputs need to be deleted after decryption
	private Boolean deleteFiles = false;
	
	private final JFrame parent;

	/**
	 * Builds a new wizard for choosing decryption settings.
	 * 
	 * @param parent
	 *            the frame whose glass pane shows the key chooser
	 * @param deleteInput
	 *            how the deletion of input files is to be offered
	 */

	public DecryptConfigWizard(JFrame parent, WzdTransformer.DeleteInputOption deleteInput) {
		this.parent = parent;
		deleteOption = deleteInput;

	}
	
	public boolean getKeychainDecryptSettings() {
		return getDecryptSettings(true, false);
	}
	
	public boolean getDataDecryptSettings(boolean passphrasesPresent) {
		return getDecryptSettings(false, passphrasesPresent);
	}
	
	/**
	 * @return true if all the dialogs succeeded, false otherwise
	 */
	private boolean getDecryptSettings(boolean useKeychains, boolean passphrasesPresent) {

		// The key chooser is shown in the parent frame's glass pane, not in a separate window.
		KeyChooserTabPanel chooser = KeyChooserTabPanel.getKeyChooserTabPanel(
				KeyChooserTabPanel.SelectionCriteria.SINGLE_FOR_DECRYPT, useKeychains, false, null);
		
		parent.setGlassPane(chooser);

		// 2 means the chooser was cancelled
		if (chooser.showTabPanel() == KeyChooserTabPanel.CANCEL) {
			return false;
		} else {
			// Only one credential is kept, in this priority order: first password, then CAC key
			// pair, then file key pair. Earlier fields are not cleared, so calling this again can
			// leave a stale value from a previous run.
			if (chooser.getPasswords().size() > 0) {
				password = chooser.getPasswords().get(0);
			}
			else if(chooser.getCacKeyPair() != null) {
				this.cacKeyPair = chooser.getCacKeyPair();
				this.provider = chooser.getProvider();
			}
			else if (chooser.getFileKeyPair() != null) {
				this.fileKeyPair = chooser.getFileKeyPair();
			}
		}
		
		//If no data was received, something went wrong
		if (cacKeyPair == null && 
			fileKeyPair == null && 
			password == null) {
			return false;
		}


		deleteFiles = DeleteFilePanel.getFileDeletion(deleteOption, parent);
		// A null result means the deletion dialog was cancelled; the chosen credential stays
		// stored anyway.
		if (deleteFiles == null) return false;

		
		return true;
	}

	
	
	/**
	 * Get the password which is needed for decrypting a block of text (a key
	 * file, or data-targeted encryption).
	 * 
	 * @return the password, or <code>null</code> if the wizard was cancelled or
	 *         a key pair was selected instead
	 */
	public Pass getPassword() {
		return password;
	}

	/**
	 * Get the CAC key pair which is needed for decrypting a block of text (a
	 * key file, or data-targeted encryption).
	 * 
	 * @return the key pair, or <code>null</code> if the wizard was cancelled or
	 *         something else was selected instead
	 */
	public KeyPair getCacKeyPair() {
		return this.cacKeyPair;
	}
	
	public KeyPair getFileKeyPair() {
		return this.fileKeyPair;
	}
	
	/**
	 * Get whether the input file(s) must be deleted.
	 * 
	 * The return value is determined from the *DeleteFilePanel* dialog box input
	 * value.
	 * 
	 * @return Boolean: Does the user want the file(s) to be deleted after
	 *         decryption completes? <code>null</code> if that dialog was
	 *         cancelled
	 */
	public Boolean getDeleteFiles() {
		return deleteFiles;
	}
	
	public Pkcs11EWProvider getProvider() {
		return provider;
	}
}

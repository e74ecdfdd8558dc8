/*
 * Collects encryption settings by showing panels one after another as the parent frame's glass
 * pane: escrow and chosen public keys, passwords, optional metadata, then the input-deletion
 * choice. A caller runs getKeychainEncryptSettings or getDataEncryptSettings first, then reads the
 * results through the getters. pubKeys is never cleared, so keys from repeated runs on one
 * instance pile up.
 */
package mivelia.ui.wizards;

import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.WzdMeta;
import mivelia.io.WzdTransformer;
import mivelia.util.EscrowKeyManager;
import mivelia.util.Pass;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;

import org.slf4j.Logger;

/**
 * Manages the wizard-like process of configuring handler properties
 * that are used during encryption of data entering the system.
 */
public class EncryptConfigWizard
{
  private static final Logger LOG = Log.getFor(EncryptConfigWizard.class);
  private List<Pass> passwords = Collections.emptyList();
  private final List<PublicKey> pubKeys = new LinkedList<PublicKey>();
  private WzdMeta meta = null;
  private WzdTransformer.DeleteInputOption deleteOption;
  /**
   * Becomes null when a run ends at the deletion panel's 4 result.
   */
  private Boolean deleteFiles = false;
  private final JFrame parent;
  private final Hut8.Hut4.StretchBundle sbundle;
  
  public EncryptConfigWizard(JFrame frame, WzdTransformer.DeleteInputOption deleteOption, Hut8.Hut4.StretchBundle sbundle)
  {
    this.parent = frame;
    this.deleteOption = deleteOption;
    this.sbundle = sbundle;
  }

  public boolean getKeychainEncryptSettings()
  {
    return getEncryptSettings(true, false, true);
  }

  public boolean getDataEncryptSettings(boolean includeName)
  {
    return getEncryptSettings(false, includeName, false);
  }
  
  /**
   * Returns true only if the chooser is not cancelled, at least one key or password results, the
   * metadata panel (when requested) returns 2, and the deletion choice is non-null. Any exception
   * is logged and gives false.
   */
  private boolean getEncryptSettings(boolean forKeychain, boolean includeName, boolean RSAEscrow)
  {
    KeyFactory rsaKeyFactory = null;
    
    if (RSAEscrow) {
      // Keys are translated through a non-FIPS RSA provider; refuse if only a FIPS one is available.
      try {
        rsaKeyFactory = KeyFactory.getInstance("RSA");
        String providerName = rsaKeyFactory.getProvider().getName();
        // Refuses when FIPS mode is loaded or the provider is named JsafeJCE, even though a
        // factory was obtained.
        if (Hut8.getActive().isFIPSLoaded() || providerName.equals("JsafeJCE")) {
          LOG.error("Needed a non-FIPS provider for algorithm RSA but still got {}", providerName);
          return false;
        }
      } catch (NoSuchAlgorithmException e) {
        LOG.error("nonFIPS provider couldn't be found for RSA keys:  {}", Log.d(e));
        return false;
      }
    }
    
    try {
      if (EscrowKeyManager.getManager().containsKeys()) {
        LOG.info("Adding escrow keys to encrypt set");
        for (PublicKey key : EscrowKeyManager.getManager().getPublicKeys()) {
          // Both public entry points pass forKeychain and RSAEscrow with equal values, so
          // rsaKeyFactory is set whenever this translation runs.
          if (forKeychain || RSAEscrow)
            key = (PublicKey)rsaKeyFactory.translateKey(key);
          pubKeys.add(key);
        }
      }
      
      KeyChooserTabPanel chooser =
        KeyChooserTabPanel.getKeyChooserTabPanel(
            KeyChooserTabPanel.SelectionCriteria.MULTI_FOR_ENCRYPT, forKeychain, forKeychain,
            new KeyChooserTabPanel.Callbacks()
            {
              @Override
              public Hut8.Hut4.StretchBundle getStretchBundle()
              {
                return sbundle;
              }
            }
          );
      parent.setGlassPane(chooser);
      // Escrow keys are already in pubKeys before this check, so a cancel still leaves them
      // stored.
      if (chooser.showTabPanel() != KeyChooserTabPanel.CANCEL) {
        List<Certificate> certs = chooser.getCertificates();
        for (Certificate cert : certs) {
          PublicKey key = cert.getPublicKey();
          if (RSAEscrow)
            key = (PublicKey)rsaKeyFactory.translateKey(key);
          pubKeys.add(key);
        }
        passwords = chooser.getPasswords();
      }
      else {
        return false;
      }
      
      // For example, no escrow keys, no certificates and no passwords give false.
      if (pubKeys.size() == 0 && passwords.size() == 0) {
        return false;
      }
      
      if (includeName) {
        MetaDataPanel mPanel = MetaDataPanel.getPanel();
        parent.setGlassPane(mPanel);
        if (mPanel.showPanel() != 2)
          return false;
        // meta is set only when includeName is true; otherwise it keeps its previous value.
        meta = WzdMeta.newFromMap(mPanel.getInputs());
      }
      
      // A null result is stored in deleteFiles, and control then reaches the final return false.
      deleteFiles = DeleteFilePanel.getFileDeletion(deleteOption, parent);
      if (deleteFiles != null)
        return true;
    } catch (Exception e) {
      LOG.error("Error getting encrypt settings", e);
      e.printStackTrace();
    }

    return false;
  }
  
  public List<Pass> getPasswords()
  {
    return passwords;
  }
  
  public List<PublicKey> getPubKeys()
  {
    // Returns the field's own list, not a copy.
    return pubKeys;
  }
  
  public WzdMeta getMeta()
  {
    return meta;
  }
  
  public Boolean getDeleteFiles()
  {
    return deleteFiles;
  }
}

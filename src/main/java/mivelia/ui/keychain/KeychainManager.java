/*
 * Keeps one shared registry of open keychains, keyed by the text of each tree model's root node
 * object, and pairs each entry with a KeychainMgrDialog registered in ComponentManager under
 * "Keychain-" plus the same name. A keychain enters the registry in one of three ways: it is
 * created empty, decrypted and deserialized from a file, or parsed from XML. Each of these paths
 * checks that the name is unused, stores the model, shows its dialog and then tells listeners the
 * count changed. Renaming moves both the map entry and the component registration. setCryptoSource
 * has to run before openKeychain, which calls crypto directly; every dialog is also handed that
 * provider.
 */
package mivelia.ui.keychain;

import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.EWFile;
import mivelia.io.WzdException;
import mivelia.io.WzdInputStream;
import mivelia.io.WzdTransformer;
import mivelia.ui.ComponentManager;
import mivelia.ui.wizards.DecryptConfigWizard;
import mivelia.util.Pass;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.ii.InformInquire;

import java.awt.Component;
import java.awt.HeadlessException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

public class KeychainManager
{
  /**
   * The sole instance, created by the first call to getKeychainManager.
   */
  private static KeychainManager manager = null;
  /**
   * Keys come from KeychainTreeModel.toString(), which is the root node object's text. The same
   * key with a "Keychain-" prefix names the dialog in ComponentManager, so the two registries have
   * to change together.
   */
  private HashMap<String, KeychainTreeModel> keychains = new HashMap<String, KeychainTreeModel>();
  /**
   * Receives both "keychain name" and "num keychains" events, in the order the listeners were
   * added.
   */
  private ArrayList<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();
  /**
   * Null until setCryptoSource is called.
   */
  private Hut8 crypto = null;
  private static final Logger LOG = Log.getFor(KeychainManager.class);
  
  
  // Singleton pattern
  private KeychainManager()
  {
  }
  
  public static KeychainManager getKeychainManager()
  {
    if (manager == null)
      manager = new KeychainManager();
    
    return manager;
  }
  
  public void setCryptoSource(Hut8 source)
  {
    // Rejecting null here means crypto, once set, is never null.
    crypto = Objects.requireNonNull(source, "keychain manager given a null crypto source");
  }
  
  public void createKeychain(JFrame owner, String name)
  {
    KeychainTreeModel ktm = new KeychainTreeModel(new KeychainTreeNode(new KeychainGroup(name, true)));
    
    if (!keychains.containsKey(name))
    {
      // The size is read before insertion, so the event carries the old and new counts, for
      // example 2 and then 3.
      Integer oldNum = keychains.size();
      keychains.put(name, ktm);
      // A new keychain has no backing file, so the dialog gets a null file. It starts dirty so
      // that checkUnsavedKeychains offers to save it.
      createKeychainDialog(owner, ktm, null).setDirtyFlag(true);
      fireNumPropertyChange(oldNum, keychains.size());
    }
    else
      JOptionPane.showMessageDialog(owner, "Unable to create Keychain. Name is already in use.");
  }
  
  public String openKeychain(JFrame owner, File f)
  {
    owner.toFront();
    try
    {
      // If CAC-capable, give CAC dialog.
      DecryptConfigWizard dialog = new DecryptConfigWizard(owner, WzdTransformer.DeleteInputOption.NEVER);
      // When the wizard reports no usable settings, nothing is loaded and null is returned.
      if (!dialog.getKeychainDecryptSettings())
        return null;
      
      // find the key, etc.
      KeyPair decryptKey = null;
      // A card key pair takes precedence and installs its provider for PKI work. A file key pair
      // clears the provider. If neither is present, decryptKey stays null and is passed that way
      // alongside the passphrase.
      if (dialog.getCacKeyPair() != null)
      {
        decryptKey = dialog.getCacKeyPair();
        crypto.setPKIProvider(dialog.getProvider().getProvider());
      }
      else if (dialog.getFileKeyPair() != null)
      {
        decryptKey = dialog.getFileKeyPair();
        crypto.setPKIProvider(null);
      }
      
      // The ciphers are taken only now, so that they use the provider of the chosen key.
      WzdTransformer wzdTfm =
        WzdTransformer.getKeychainOpening(new EWFile(f), crypto.getCiphers(WzdException.class));
      wzdTfm.setPassphrases(new Pass[] { dialog.getPassword() });
      wzdTfm.setDecipheringKey(decryptKey);
      wzdTfm.setSecureRandomProvider(crypto);
      wzdTfm.setMessageDigestProvider(crypto);
      wzdTfm.setKeyUtilitiesProvider(crypto.keyUtils());

      // Load the keychain.
      WzdInputStream wis = wzdTfm.createInputStream();
      // Any recorded error counts as failure, even when a stream was produced. The messages are
      // joined one per line under a heading before being logged.
      if (wis == null || wzdTfm.isFailed() || wzdTfm.getErrors().size() > 0)
      {
        StringBuffer sb = new StringBuffer("Unable to open the Keychain file for reading.");
        
        for (String s : wzdTfm.getErrors())
          sb.append("\n").append(s);
        
        LOG.warn(InformInquire.informErrorText("Error", sb.toString()));
        return null;
      }
      
      
      /* we have exactly one entry for a keychain file, as it is a single
       * serialized object; this advance selects it, whatever name it has
       * internally.
       */
      wis.nextEntry();
      
      KeychainTreeModel ktm = null;
      StringBuilder certChainWarn = new StringBuilder(); // track list of RSA certs in file
      StringBuilder badCertChainWarn = new StringBuilder(); // track list of RSA certs failing load
      StringBuilder pkgNameWarn = new StringBuilder(); // track list of old-style package names
      // Set in the finally block when any com.rsa. class was met during reading; it later triggers
      // the dialog's correction pass.
      boolean foundRsaTypeNames = false;
      
      try
      {
        // close cannot be called before we read the object
        ObjectInputStream ois =
          new ObjectInputStream(wis)
          {
            @Override
            protected ObjectStreamClass readClassDescriptor()
              throws IOException, ClassNotFoundException
            {
              // Names beginning with atspi. are looked up again under mivelia.; for example,
              // atspi.ui.keychain.KeychainTreeModel becomes mivelia.ui.keychain.KeychainTreeModel.
              // If no such class exists, Class.forName throws ClassNotFoundException, which the
              // catch below reports.
              ObjectStreamClass osc = super.readClassDescriptor();
              String name = osc.getName();
              
              // fix old package names during read
              if (name.startsWith("atspi."))
              {
                pkgNameWarn.append(name).append(' ');
                osc = ObjectStreamClass.lookup(Class.forName(name.replaceFirst("^atspi\\.", "mivelia.")));
              }
              
              return osc;
            }
            
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
              throws IOException, ClassNotFoundException
            {
              /* JSAFE commercial support is delayed-load and must be given non-standard ClassLoader.
               */
              String name = desc.getName();
              // Every com.rsa. name is recorded. Only when the provider's name is "JSafe" is its
              // class loader tried, and a failure there is recorded with its cause before falling
              // through to default resolution.
              if (name.startsWith("com.rsa."))
              {
                certChainWarn.append(name).append(' ');
                
                if ("JSafe".equals(crypto.getName()))
                {
                  try
                  {
                    return crypto.getClassLoader().loadClass(name);
                  }
                  catch (Exception e)
                  {
                    badCertChainWarn.append(name).append("(").append(Log.d(e)).append(") ");
                  }
                }
                else
                {
                  LOG.warn("RSA type names found, but Crypto-J was never loaded!  " +
                           "Handing back to default loader; this will likely fail.");
                }
              }

              return super.resolveClass(desc);
            }
          };
        
        // read the tree model, and we're done
        ktm = (KeychainTreeModel) ois.readObject();
        
        // Closing the ObjectInputStream also closes the underlying wis, so the success path needs
        // no separate close.
        ois.close();
      }
      catch (IOException e)
      {
        // After either exception ktm stays null, so the finally block closes the stream and
        // returns null.
        JOptionPane.showMessageDialog(owner, "Unable to read object from file.", "Error",
                                      JOptionPane.ERROR_MESSAGE);
        LOG.error("Error reading object from file.", e);
      }
      catch (ClassNotFoundException e)
      {
        JOptionPane.showMessageDialog(owner,
                                      "Unable to read object from file. File " + "contains unknown "
                                        + "data types.", "Error", JOptionPane.ERROR_MESSAGE);
        EncryptionWizard.logFailure("Unable to recognize class read from keychain", e);
      }
      finally
      {
        // Runs on success and failure alike, so collected class names are logged even when reading
        // failed.
        if (certChainWarn.length() > 0)
        {
          foundRsaTypeNames = true;
          LOG.info("Found RSA type names while loading keychain, did this get keyed with a CAC?  Names follow:");
          LOG.info(certChainWarn.toString());
        }

        if (badCertChainWarn.length() > 0)
        {
          LOG.warn("At least one RSA type name failed resolution!  Names follow:");
          LOG.warn(badCertChainWarn.toString());
        }
        
        if (pkgNameWarn.length() > 0)
          LOG.debug("Converting older names!  {}",pkgNameWarn.toString());

        // Only the failure path closes wis here; on success ois.close() has already closed it.
        if (ktm == null)
        {
          wis.close();
          return null;
        }
      }

      // The registry name comes from the deserialized root, not from the file name, so a duplicate
      // is only found after decryption.
      String key = ktm.toString();
      if (keychains.containsKey(key))
      {
        JOptionPane.showMessageDialog(owner, "Unable to open keychain.  The name '" + key
          + "' is already in use.");
        return null;
      }
      
      Integer oldNum = keychains.size();
      keychains.put(key, ktm);
      // Unlike create and import, the dialog is given the source file.
      KeychainMgrDialog kmd = createKeychainDialog(owner, ktm, f);
      
      if (foundRsaTypeNames)
      {
        LOG.info("Doing a correction pass on '{}' keychain...", key); 
        // fixRSATypes reports whether it changed anything. Only then is the keychain marked dirty,
        // so the user is prompted to save the corrected types.
        if (kmd.fixRSATypes())
        {
          LOG.info("Corrected keychain certificate types; marking keychain as changed.");
          kmd.setDirtyFlag(true);
        }
        else
          LOG.warn("Apparently changed nothing after all!  (Escrow keys originally involved?)");
      }
      
      fireNumPropertyChange(oldNum, keychains.size());
      
      return key;
    }
    catch (HeadlessException e)
    {
      // A missing display is only logged; no dialog can be shown.
      LOG.error("Unable to find input/output device such as mouse, keyboard, or monitor.");
      return null;
    }
    catch (IOException ex)
    {
      // Covers any IOException escaping the outer block, such as one from nextEntry or wis.close,
      // and shows the same end-of-file message whatever the cause.
      JOptionPane.showMessageDialog(owner, "Unexpected end of file found.", "Error",
                                    JOptionPane.ERROR_MESSAGE);
      return null;
    }
  }
  
  public void importKeychain(JFrame owner, File f)
  {
    KeychainTreeModel ktm = null;
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // keep external entities out of the imported file
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();
      WizardXmlHandler xhandler = new WizardXmlHandler();
      // The handler builds the tree model while the file is parsed; its root's text becomes the
      // registry key.
      parser.parse(f, xhandler);
      ktm = xhandler.getTreeModel();
    }
    catch (SAXException e)
    {
      JOptionPane.showMessageDialog(owner, "Unable to import Keychain. Parsing error found.");
      return;
    }
    catch (IOException e)
    {
      JOptionPane.showMessageDialog(owner, "Unable to import Keychain. Error accessing xml file.");
      return;
    }
    catch (ParserConfigurationException e)
    {
      JOptionPane.showMessageDialog(owner, "Unable to import Keychain. Error configuring parser.");
      return;
    }
    
    // An imported keychain has no file and is not marked dirty, unlike one made by createKeychain.
    if (!keychains.containsKey(ktm.toString()))
    {
      Integer oldNum = keychains.size();
      keychains.put(ktm.toString(), ktm);
      createKeychainDialog(owner, ktm, null);
      fireNumPropertyChange(oldNum, keychains.size());
    }
    else
      JOptionPane.showMessageDialog(owner, "Unable to import Keychain. Name is already in use.");
  }
  
  private KeychainMgrDialog createKeychainDialog(JFrame owner, KeychainTreeModel ktm, File file)
  {
    KeychainMgrDialog kmd = new KeychainMgrDialog(owner, ktm, crypto, file);
    kmd.pack();
    kmd.setVisible(true);
    // validateKeychainDialogs, checkUnsavedKeychains and changeKeychainName find the dialog
    // through this "Keychain-" key, so it must match the map key.
    ComponentManager.getManager().put("Keychain-" + ktm.toString(), kmd);
    
    return kmd;
  }
  
  public int getNumOpenKeychains()
  {
    return keychains.size();
  }
  
  public Set<String> getKeychainNames()
  {
    // A live view of the map's keys, so later opens, imports and renames show through it.
    return keychains.keySet();
  }
  
  public KeychainTreeModel getKeychainTreeModel(String keychainName)
  {
    // Null when no keychain has that name.
    return keychains.get(keychainName);
  }
  
  /**
   * Repaints the dialog of every open keychain.
   */
  public void validateKeychainDialogs()
  {
    // Expects every open name to have a registered dialog; the cast assumes it is a
    // KeychainMgrDialog.
    for (String name : keychains.keySet())
      ((KeychainMgrDialog) ComponentManager.getManager().get("Keychain-" + name)).repaint();
  }
  
  public void checkUnsavedKeychains()
  {
    for (String name : keychains.keySet())
    {
      KeychainMgrDialog dialog = (KeychainMgrDialog) ComponentManager.getManager().get(
        "Keychain-" + name);
      if (dialog.isDirty())
      {
        // The question is yes/no with no cancel. Answering no leaves the changes unsaved and moves
        // on to the next keychain.
        if (JOptionPane
          .showConfirmDialog(dialog, "Changes have been made to " + name
            + " that have not been saved.  Would you like " + "to save the keychain?",
            "Unsaved Changes", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
          dialog.saveTreeModel();
      }
    }
  }
  
  public boolean isValidKeychainName(String name)
  {
    // Only checks that the name is not already open.
    return (!keychains.containsKey(name));
  }
  
  /**
   * newName should first pass isValidKeychainName; otherwise both puts replace whatever is
   * registered under it. The dialog title becomes the new name followed by " Keychain".
   */
  public void changeKeychainName(String originalName, String newName)
  {
    KeychainTreeModel ktm = keychains.get(originalName);
    Component dialog = ComponentManager.getManager().get("Keychain-" + originalName);
    ((KeychainMgrDialog) dialog).setTitle(newName + " Keychain");
    dialog.repaint();
    keychains.remove(originalName);
    ComponentManager.getManager().remove("Keychain-" + originalName);
    keychains.put(newName, ktm);
    ComponentManager.getManager().put("Keychain-" + newName, dialog);
    
    fireNamePropertyChange(originalName, newName);
  }
  
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    listeners.add(listener);
  }
  
  /**
   * Notify listeners that this keychain's name has changed.
   * 
   * @param oldName The old name.
   * @param newName The new name.
   */
  private void fireNamePropertyChange(String oldName, String newName)
  {
    firePropertyChange(new PropertyChangeEvent(this, "keychain name", oldName, newName));
  }
  
  /**
   * Notify listeners that the number of open keychains has changed.
   * 
   * @param oldInt The original number of open keychains.
   * @param newInt The new number of open keychains.
   */
  private void fireNumPropertyChange(Integer oldInt, Integer newInt)
  {
    firePropertyChange(new PropertyChangeEvent(this, "num keychains", oldInt, newInt));
  }
  
  /**
   * Notify listeners of the PropertyChangeEvent.
   * 
   * @param e The PropertyChangeEvent.
   */
  private void firePropertyChange(PropertyChangeEvent e)
  {
    // Listeners run synchronously on the caller's thread.
    for (PropertyChangeListener listener : listeners)
      listener.propertyChange(e);
  }
}

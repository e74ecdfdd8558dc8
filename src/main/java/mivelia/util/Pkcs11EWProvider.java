package mivelia.util;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.desktop.DesktopProvider;
import mivelia.util.desktop.WindowsDesktopProvider;
import mivelia.wizard.EncryptionWizard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;

import org.slf4j.Logger;

/**
 * Atop our {@link SmartCard CAC API class}, we find it necessary to generate
 * provider instances from a number of different inputs.  This takes a
 * provider name, library path and slot, marks them up into a PKCS#11
 * configuration and forms them into a new provider.
 */
public class Pkcs11EWProvider {

  /** Smartcard logger instance. */
  private static final Logger SCLOGGER =
      Log.getFor(Log.Cat.SMARTCARD, Pkcs11EWProvider.class);

  /**
   * Configuration template for the SunPKCS11 provider.  On Java 8 and later
   * the library path gets an extra level of quoting.
   */
  private static final String PKCS11CONFIG;

  /**
   * Builds {@link Pkcs11EWProvider#PKCS11CONFIG}, a configuration passed to
   * the {@link sun.security.pkcs11.SunPKCS11 SunPKCS11} constructor as a
   * {@link java.io.ByteArrayInputStream byte array input stream}.
   */
  static {
    String showinfo = SCLOGGER.isDebugEnabled() ? "showInfo = true\n" :
                                                  "";
    // Let's detect Java version, so we know how many layers of quotes to add
    String[] javaVersionParts = System.getProperty("java.version").split("\\.");
    // Old-style versions read "1.x", newer ones start with the major number
    int javaMajor =
        Integer.parseInt(javaVersionParts[0]);
    // A version string of the form "1.x" carries the major version in its second part, so "1.7.0"
    // gives 7.
    if (javaMajor == 1 && javaVersionParts.length > 1)
      javaMajor = Integer.parseInt(javaVersionParts[1]);
    boolean quoteLibrary = javaMajor >= 8;
    String libraryValue = "%2$s\n";
    if (quoteLibrary) {
      SCLOGGER.debug("Java 8+ detected, adding extra level of quoting to"
                     + " PKCS#11 config.");
      // The extra quotes keep a library path that contains spaces as a single value.
      libraryValue = "\"%2$s\"\n";
    }
    // The placeholders are numbered so that createProvider's String.format fills in the name, the
    // library path and the slot.  The name is quoted so that one typed with spaces stays one value.
    PKCS11CONFIG =
        "name = \"%1$s\"\n"
        + "library = " + libraryValue
        + showinfo
        + "description = Encryption Wizard CAC provider in slot %3$d\n"
        + "slotListIndex = %3$d\n";
  }


  /**
   * String that is fed into the Java PKCS#11 provider registration as the
   * name of our provider instance.  For instance, a provider instance that
   * connects to provider library <code>zGyro4096</code> might have a name
   * such as <code>EW-zGyro4096</code>.
   */
  private String providerName = null;

  /**
   * Full pathname of the PKCS#11 library (driver DLL on Windows, driver
   * file elsewhere).
   */
  private String libraryPath = null;

  /**
   * Slot number to use for this provider.
   */
  private int providerSlot = -1;

  /**
   * The actual provider instance.
   */
  private Provider provider = null;

  /**
   * <p>Keystore builder for the provider, created lazily by
   * {@link #getBuilder()}.</p>
   *
   * <p>Zeroed on {@link #refresh() forced refresh}.</p>
   */
  private KeyStore.Builder builder = null;


  /**
   * Default constructor.
   *
   * @param provName
   *          String name for the provider.
   * @param libPath
   *          Path (filesystem) of the PKCS#11 library (DLL on Windows).
   */
  public Pkcs11EWProvider(final String provName, final String libPath) {
    this(provName, libPath, -1);
  }

  /**
   * Constructor that does everything but check the scope.
   *
   * @param provName
   *          String name to assign to the new provider.
   * @param libPath
   *          Absolute filesystem path to the PKCS#11 library.
   * @param provSlot
   *          Specific slot, if any, to register with this provider; -1 by
   *          default.
   */
  public Pkcs11EWProvider(
      final String provName, final String libPath, final int provSlot) {
    this.providerName = provName;
    this.libraryPath = libPath;
    this.providerSlot = provSlot;
    // The provider is built right away; a configuration that SunPKCS11 rejects leaves it null
    // instead of throwing.
    this.createProvider();
  }

  /**
   * Generate a provider instance, per configured values of all the instance
   * properties themselves.  If the provider constructor rejects the
   * configuration, the provider is left <code>null</code>.
   *
   * @throws ProviderException
   *         If the SunPKCS11 class or its constructor cannot be used.
   */
  private void createProvider() throws ProviderException {
    String constructionConfig =
        String.format(Pkcs11EWProvider.PKCS11CONFIG,
            this.providerName,
            this.libraryPath,
            this.providerSlot);
    SCLOGGER.trace("probing config string {}", constructionConfig);

    // We can't have a compiled-in reference to the PKCS#11 class
    @SuppressWarnings("rawtypes")
    Class pkcs11ClassToken = Pkcs11EWProvider.pkcs11ClassToken();
    SCLOGGER.trace("fetched a loaded token for {}", pkcs11ClassToken);
    try {
      // This Java configures the SunPKCS11 provider instead of constructing it from a stream.
      Method configure = Provider.class.getMethod("configure", String.class);
      try {
        // The configuration is supplied inline ("--"), so it is never written to a file.
        this.provider = (Provider) configure.invoke(Security.getProvider("SunPKCS11"), "--" + constructionConfig);
      } catch (InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (Constants.isDebug("provider")) {
          SCLOGGER.trace(
              EncryptionWizard.dumpFailure("pkcs11 construction using [["
                      + constructionConfig + "]]",
                  cause, false));
        }
        // A ProviderException or InvalidParameterException from SunPKCS11 means the configuration was rejected; any other cause
        // is treated as an unexpected constructor change.
        if (cause instanceof ProviderException || cause instanceof InvalidParameterException) {
          // Null out the provider and give up quietly
          this.provider = null;
          return;
        }
        // Otherwise, rethrow
        throw e;
      }
    } catch (NoSuchMethodException | SecurityException
    // This InvocationTargetException also covers the one rethrown above
        | IllegalAccessException | IllegalArgumentException
        | InvocationTargetException e) {
      SCLOGGER.warn("SunPKCS11 constructor changed?!  Rethrowing!", e);
      throw new ProviderException(e);
    }
  }

  /**
   * Force-refresh the provider instance.  Any external copied references are
   * <strong>not</strong> changed, but subsequent data refreshes will use the
   * newly-generated instance.
   *
   * @throws ProviderException
   *         If the SunPKCS11 class or its constructor cannot be used.  Check
   *         {@link #getProvider()} for <code>null</code> afterwards, too.
   */
  public void refresh() throws ProviderException {
    // Drop the builder so it is always created anew for the new provider.
    SCLOGGER.debug("forcing provider refresh");
    // The builder is bound to the old provider instance, so it is cleared before the provider is
    // replaced.
    this.builder = null;
    this.createProvider();
    SCLOGGER.debug("finished provider refresh");
  }

  /**
   * Get the keystore builder associated with the provider, or instantiate
   * it if necessary.
   *
   * @return
   *          The keystore builder associated with the provider.
   */
  public KeyStore.Builder getBuilder() {
    if (this.builder == null) {
      // The PIN is gathered through the smart card's callback handler, not passed in here.
      this.builder =
          KeyStore.Builder.newInstance(
              "PKCS11", this.provider,
              new KeyStore.CallbackHandlerProtection(SmartCard.getSmartCard()));
    }
    return this.builder;
  }

  /**
   * Return the provider instance.
   *
   * @return
   *          The provider, or <code>null</code> if its construction was
   *          rejected.
   */
  public Provider getProvider() {
    return this.provider;
  }

  /**
   * Get for external consumer the library path of this provider.
   *
   * @return
   *          This provider's library path.
   */
  public String getLibraryPath() {
    return this.libraryPath;
  }

  /**
   * Return a class token for the SunPKCS11 provider class, if it exists.
   * We do this to avoid a compiled-in reference to that class.
   *
   * @return
   *          Class token for the provider.
   * @throws ProviderException
   *           If the token cannot be loaded.
   */
  private static Class<?> pkcs11ClassToken() throws ProviderException {
    try {
      return Class.forName("sun.security.pkcs11.SunPKCS11");
    } catch (ClassNotFoundException e) {
      String message = "Cannot load the SunPKCS11 provider class!  ";
      DesktopProvider dp = DesktopProvider.getInstance();
      // The cast is made only after the OS family reads "windows", which is taken to mean a
      // WindowsDesktopProvider.
      if (dp.osFamily().equals("windows")
          && ((WindowsDesktopProvider) dp).is64bitOS())
        message +=
            "This looks like a 64-bit Windows system; Java 8 or higher is"
            + " required for smartcard support.  Dumping the stack trace"
            + " just in case it's something new.";
      SCLOGGER.warn(message, e);
      throw new ProviderException("Cannot classload SunPKCS11", e);
    }
  }
}

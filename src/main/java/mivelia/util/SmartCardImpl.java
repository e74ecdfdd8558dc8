package mivelia.util;

import mivelia.Log;
import mivelia.bean.SmartCardAlias;
import mivelia.bean.SmartCardConfig;
import mivelia.io.jaxb.ObjectFactory;
import mivelia.io.jaxb.SmartCardLibraries;
import mivelia.io.jaxb.SmartCardLibrary;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.ii.InformInquire;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Provide a facade/singleton class that represents the configured smart card access libraries, and
 * provides access to a generic way of identifying the smart card capabilities.
 * 
 */
public class SmartCardImpl extends SmartCard {

    /**
     * User/OS/locale specific path list for smart card libraries.
     */
    private SmartCardLibraries smartCardLibs    = null;
    /**
     * Smart card device providers.
     */
    private final ArrayList<Pkcs11EWProvider> providers = new ArrayList<>();

    /**
     * Create a new instance, effectively a singleton.  This will load the configuration and install
     * security providers to enable access to the configured smart card libraries (if available).
     * 
     * @throws GeneralSecurityException default PKCS#11 space for what could go wrong
     */
    public SmartCardImpl() throws GeneralSecurityException {
        try {
            loadConfig();
        } finally {
            // Returning from a finally block discards any exception thrown by loadConfig, so a
            // failed load always ends in this message rather than propagating; providers are then
            // never installed and isUsable stays false.
            if (smartCardLibs == null) {
                InformInquire.informErrorText("Smartcard loading failure", "Creating the smartcard configuration reader failed!  No smartcard access will be possible this session.");
                return;
            }
        }

        try {
            installProviders();
        } catch (ProviderException e) {
            LOGGER.warn("Cannot install PKCS#11 providers", e);
        }
    }

    /**
     * Load smartcard libraries configuration, from the saved settings if readable, otherwise from the defaults.
     */
    private void loadConfig() {
        Unmarshaller jaxbUnmarshaller = null;
        try {
            JAXBContext jaxbCtx = JAXBContext.newInstance("mivelia.io.jaxb");
            jaxbUnmarshaller = jaxbCtx.createUnmarshaller();
        } catch (JAXBException e) {
            LOGGER.error("Unable to create new JAXB/unmarshaller instance.", e);
            return;
        }

        InputStream is = null;
        try {
            final Path scPath = FileUtils.getConfigFile("smartcardlibs.xml");
            // A readable saved copy takes precedence over the bundled defaults.
            if (Files.isReadable(scPath)) {
                LOGGER.debug("Loading smartcard config from saved settings.");
                is = Files.newInputStream(scPath);
            } else {
                LOGGER.debug("Loading smartcard config from defaults.");
                is = SysUtils.getEWStream("config" + "/" + "smartcardlibs.xml");
            }
        } catch (IOException e) {
            LOGGER.error("Unable to open smart card configuration file.", e);
            return;
        }

        try (InputStream in = is) {
            @SuppressWarnings("unchecked")
            final JAXBElement<SmartCardLibraries> smartcards = (JAXBElement<SmartCardLibraries>) jaxbUnmarshaller.unmarshal(in);
            // A nil element means the document parsed but carried no content; smartCardLibs stays
            // null and the constructor reports failure.
            if (smartcards.isNil()) {
                LOGGER.error("Config file yielded empty XML content.");
                return;
            }
            // Assigning here is what marks the load as successful for the constructor's null
            // check.
            smartCardLibs = smartcards.getValue();
            LOGGER.trace("The loaded smartcard config has {} potential library entries.", smartCardLibs.getLibrary().size());
        } catch(final JAXBException | IOException e) {
            LOGGER.error("Config file unmarshalling failure.", e);
        }
    }

    /**
     * This will install providers for each library in each slot--up to one provider per library entry that is configured.
     * Highly specialized configurations may need to iterate slots in a card-specific fashion but for now iterating all
     * slots will build the provider (hopefully slots aren't fragile flowers).
     * 
     * @throws ProviderException if something goes badly wrong
     */
    private void installProviders() throws ProviderException {
        // The array is filled with its own indexes, so its length sets how many slots are probed.
        final int[] slots = new int[10];  // slot numbers 0..9 to probe when none is configured
        for (int x = 0; x < slots.length; x++) {
            slots[x] = x;
        }

        // Only entries for the current OS whose library file is readable reach this loop; an empty
        // selection installs nothing.
        for (final SmartCardConfig scc : selectLibraryConfigs()) {
            // A negative configured slot means "probe slots 0..9"; any non-negative slot is tried
            // alone.
            for (int slot : (scc.getSlot() < 0) ? slots : new int[] {scc.getSlot()}) {
                final Pkcs11EWProvider p = new Pkcs11EWProvider(scc.getName(), scc.getLibraryPath(), slot);
                if (p.getProvider() != null) {
                    Security.addProvider(p.getProvider());
                    providers.add(p);
                    LOGGER.trace("Created PKCS#11 provider with '{}' in slot '{}'.", scc.getName(), slot);
                    // Only the first slot that yields a provider is kept, so each library entry
                    // contributes at most one provider.
                    break;  // once one succeeded, don't iterate further slots
                } else {
                    LOGGER.trace("Unable to create PKCS#11 provider with '{}' in slot '{}'.", scc.getName(), slot);
                }
            }
        }
    }

    /**
     * Remove all providers that have been installed and are managed already.
     */
    private void removeProviders() {
        for (Pkcs11EWProvider p : providers) {
            // Providers are removed from the global Security list by name before the local list is
            // cleared, keeping the two in step.
            Security.removeProvider(p.getProvider().getName());
        }
        providers.clear();
    }

    /**
     * Issue a list of the configurations that are viable to load based on OS type and having an accessible library in the (possibly)
     * loaded configuration.
     * 
     * @return the list of viable (to varying degrees) library configurations.
     */
    private ArrayList<SmartCardConfig> selectLibraryConfigs() {
        final String os = DesktopProvider.getInstance().osFamily();
        final ArrayList<SmartCardConfig> configs = new ArrayList<>();
        LOGGER.debug("Searching smartcard libraries for '{}'...", os);
        for (final SmartCardLibrary scl : smartCardLibs.getLibrary()) {
            // OS matching ignores case, so "Linux" and "linux" both select an entry.
            if (scl.getOs().equalsIgnoreCase(os)) {
                final String libPath = scl.getPath();
                LOGGER.debug("Checking for {} library [{}]", scl.getName(), scl.getPath());
                // An entry whose library file is missing or unreadable is skipped silently apart
                // from the debug log.
                if (Files.isReadable(Paths.get(libPath))) {
                    LOGGER.debug("Found {} library", scl.getName());
                    configs.add(new SmartCardConfig(scl));
                }
            }
        }

        if (configs.size() == 0) {
            LOGGER.warn("No smartcard libraries were found!  Either none have been configured for this OS ('{}'), or they were not in the expected locations.  You may need to adjust the configurations, move the installed library files, or both.", os);
        } else {
            LOGGER.debug("...search found {} readable lib(s).", configs.size());
        }

        return configs;
    }

    /**
     * @return {@code true} if the smartcard configuration was saved successfully.
     */
    @Override
    public boolean saveConfig() {
        ObjectFactory of = new ObjectFactory();
        Marshaller jaxbMarshaller = null;
        try {
            JAXBContext jaxbCtx = JAXBContext.newInstance("mivelia.io.jaxb");
            jaxbMarshaller = jaxbCtx.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        } catch (JAXBException e) {
            LOGGER.error("Unable to create new JAXB/marshaller instance.", e);
            return false;
        }

        final FileUtils.OpenConfigFile scFile = FileUtils.writingConfigFile("smartcardlibs.xml");
        // A null handle means the saved configuration location cannot be written.
        if (scFile == null) {
            LOGGER.error("Cannot write to saved config file.");
            return false;
        }
        try (OutputStream os = scFile.restream()) {
            LOGGER.debug("Saving smartcard config to {}", scFile.pathname);
            // The whole in-memory configuration is written, including entries added or removed
            // since loading.
            jaxbMarshaller.marshal(of.createSmartCards(smartCardLibs), os);
            return true;
        } catch (IOException | JAXBException e) {
            LOGGER.error("Unable to save to smart card configuration file.", e);
            return false;
        }
    }

    @Override
    public boolean isUsable() {
        // Usable only when the configuration loaded and at least one provider was installed.
        return (smartCardLibs == null || providers.size() == 0) ? false : true;
    }

    @Override
    public boolean isCardAvailable() {
        for (final Pkcs11EWProvider p : providers) {
            try {
                // Obtaining the keystore fails when no card is present, so the first provider that
                // succeeds proves a card is available.
                p.getBuilder().getKeyStore();  // raises exception if card is absent
                return true;
            } catch (Exception e) {
                // Failures are only logged so the remaining providers still get a chance.
                LOGGER.debug("Builder for provider {} is unavailable:  {}", p.getProvider().getName(), Log.d(e));
            }
        }

        return false;
    }

    /**
     * @param alias {@link String} name within the keystore
     * @param ksb {@link KeyStore.Builder} from which the certificate will be retrieved
     * @return X.509 identity certificate or {@code null} if a failure occurred
     */
    public X509Certificate getCertificate(String alias, KeyStore.Builder ksb) {
        try {
            // The cast fails with ClassCastException, not null, if the entry is not an X.509
            // certificate.
            return (X509Certificate) ksb.getKeyStore().getCertificate(alias);
        } catch (KeyStoreException e) {
            LOGGER.warn("KeyStore error", e);
            return null;
        }
    }

    /**
     * @param sca {@link SmartCardAlias} a handle to a specific <em>personal authentication certificate</em>.
     * @return the private key or {@code null} if a failure occurred.
     */
    public PrivateKey getPrivateKey(SmartCardAlias sca) {
        try {
            // The provider is refreshed before each key lookup so the keystore reflects the card
            // currently inserted.
            refreshProvider(sca.getProvider());
            // A null password is passed; any PIN handling is left to the provider's builder.
            return (PrivateKey) sca.getProvider().getBuilder().getKeyStore().getKey(sca.getAlias(), null);
        } catch (GeneralSecurityException e) {
            LOGGER.warn("Error getting private key handle", e);
            return null;
        }
    }

    /**
     * Refresh a provider singleton.
     * 
     * @param p {@link Pkcs11EWProvider} to refresh
     * @throws GeneralSecurityException on refresh failure
     */
    private void refreshProvider(Pkcs11EWProvider p) throws GeneralSecurityException {
        // Removal must precede the refresh and re-add, since the refreshed provider is registered
        // under the same name.
        Security.removeProvider(p.getProvider().getName());
        p.refresh();
        Security.addProvider(p.getProvider());
    }

    public List<SmartCardAlias> listCertAliases() {
        List<SmartCardAlias> aliasList = new ArrayList<>();
        LOGGER.debug("iterating providers to build alias list");
        for (final Pkcs11EWProvider p : providers) {
            try {
                // A provider whose keystore cannot be read contributes no aliases but does not
                // stop the others.
                for (Enumeration<String> aliases = p.getBuilder().getKeyStore().aliases(); aliases.hasMoreElements(); ) {
                    aliasList.add(new SmartCardAlias(aliases.nextElement(), p));
                }
            } catch (KeyStoreException e) {
                LOGGER.debug("Unable to obtain aliases from a builder.", e);
            }
        }
        LOGGER.debug("finished iterating providers to build alias list");
        return aliasList;
    }

    /**
     * Add the configuration entry and rebuild the providers for each library in each slot--up to one provider per library
     * entry that is configured.
     * 
     * @param name {@link String} human readable label naming the library
     * @param path {@link String} path to the file containing the driver for the hardware
     * @param os {@link String} host operating system family
     */
    public void addSmartCardLib(String name, String path, String os) {
        final ObjectFactory of = new ObjectFactory();
        final SmartCardLibrary scl = of.createSmartCardLibrary();
        scl.setName(name);
        scl.setPath(path);
        scl.setOs(os);
        // The entry is added to the configuration in memory only; saveConfig must be called to
        // persist it.
        smartCardLibs.add(scl);

        // To make this comprehensive, we should iterate the config and provider slots to search for existing providers that would
        // involve the new entry and delete those--then recreate everything--but we can leave that as a special case.
        removeProviders();
        try {
            installProviders();
        } catch (ProviderException e) {
            LOGGER.warn("Error while installing PKCS#11 providers.", e);
        }
    }

    /**
     * Remove the entry from the smartcard configuration, if present, as well as any providers that match the entry.  The
     * configuration file is not changed until the configuration is saved.
     * 
     * @param name {@link String} non-translatable human readable name to uniquely select the configuration entry.  This is
     * case sensitive.
     */
    public void removeSmartCardLib(String name) {
        // remove this entry from the configuration and remove any providers for it
        SmartCardLibrary found = null;
        for (SmartCardLibrary scl : smartCardLibs.getLibrary()) {
            // Names are compared case-sensitively and only the first match is removed.
            if (scl.getName().equals(name)) {
                found = scl;
                LOGGER.debug("Found config library {} to remove from configuration.", name);
                break;
            }
        }

        if (found != null) {
            List<Pkcs11EWProvider> toRemove = new ArrayList<>();
            for (final Pkcs11EWProvider p : providers) {
                // Providers are matched by library path, so every provider sharing the removed
                // entry's path is removed, even if another entry names the same path.
                if (p.getLibraryPath().equals(found.getPath())) {
                    toRemove.add(p);
                    Security.removeProvider(p.getProvider().getName());
                    LOGGER.debug("Removing provider {}", p.getProvider().getName());
                }
            }
            // Removal is collected first and applied after the loop to avoid modifying the list
            // while iterating it.
            providers.removeAll(toRemove);
            smartCardLibs.remove(found);
        }
    }

    /**
     * @return the {@link SmartCardLibraries} configuration for this PKCS#11 implementation.
     */
    public SmartCardLibraries getSmartCardLibs() {
        return smartCardLibs;
    }

    /**
     * @return the {@link List} of all installed {@link Pkcs11EWProvider}s.
     */
    public List<Pkcs11EWProvider> getProviders() {
        // The live internal list is returned, so changes by callers affect this instance directly.
        return providers;
    }
}

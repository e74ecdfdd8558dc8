package mivelia.crypto;

import mivelia.Constants;
import mivelia.Log;
import mivelia.io.WzdException;
import mivelia.util.CryptoUtils;
import mivelia.util.Job;
import mivelia.util.MessageDigesters;
import mivelia.util.Pass;
import mivelia.util.PrefixedLogger;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

/**
 * Provides the most critical cryptographic interface for EW-core.  Implementations are discovered through
 * {@link ServiceLoader} and loaded by {@link #createCryptoProvider(boolean)}.  This can be used to obtain
 * cryptographic resources from the JCA/JCE interface without worrying about what specific algorithms or security
 * providers are backing any given operation.</p>
 * 
 * <p>All instances of Hut8 maintain entries that perform cryptographic operations, and which exist only for the lifetime
 * of the instance's life as the active <b><code>java.security</code></b> provider.  Thus, these special operations are 
 * available only after {@link #createCryptoProvider(boolean)} has returned a valid instance of the provider.</p>
 * 
 * <p>Additionally, this interface has a number of algorithmic factory / dispatch functions that delegate to appropriate
 * sub-services.  These are available (and intended for use) as soon as the provider has been accepted into the pantheon;
 * but because they use internal state, their behavior will change as the operation of the provider changes.</p>
 */
public abstract class Hut8
    implements MessageDigestSource, SecureRandomSource
{
    /**
     * The prefix reads SUSPENDED_COUNT at each log call, not at class load. Nothing may log during
     * static initialisation before that field is assigned.
     */
    protected final static Logger LOGGER = new PrefixedLogger(Log.getFor(Log.Cat.GENERAL,"Crypto"))
    {
        @Override
        protected String getPrefix()
        {
            return SUSPENDED_COUNT.toString();
        }
    };
    
    /**
     * This counter is shared by all Suspension objects, iterating or not. Only the transition to 1
     * and back to 0 swaps providers.
     */
    private static final AtomicInteger SUSPENDED_COUNT = new AtomicInteger();
    private static Hut8 
        WP_PRIMARY = null,
        WP_SUSPENDED = null,
        WP_ACTIVE = null;
    private static final Object WP_LOCK = new Object();
    private static final boolean BREAKING_PRIVACY = Constants.isDebug("privacy");


    /**The JCE provider instance which backs this Hut8.*/
    protected Provider _JCEprovider = null,
                       _PKIprovider = null;
    /**If this Hut8 was loaded with a specific {@link ClassLoader}, returns that loader.  (Usually this points to
     * the systemwide class loader, if anything.)*/
    protected ClassLoader _ownClassLoader = null;

    protected abstract void load(boolean debug, ClassLoader loader) throws ReflectiveOperationException;
    protected abstract void setJCE(boolean debug) throws ReflectiveOperationException;
    /**Hook for additional setup operations after loading.  Does nothing by default.
     * 
     * @throws ReflectiveOperationException
     */
    protected void postLoad(boolean debug, ClassLoader loader) throws ReflectiveOperationException { }
    /**
     * Security.insertProviderAt returns -1 when a provider of that name is already registered. The
     * provider must therefore be absent, as after a Suspension removes it, or this throws Error.
     */
    protected void installProvider(boolean debug)
    {
        final int position = Security.insertProviderAt(_JCEprovider, 1);
        if ( position != 1 )
        {
            String message = String.format("FIPS provider '%s' loaded successfully, but could not be registered as" +
                                           " the most-preferred security provider!  Position %d was offered instead" +
                                           " (and is rejected).",
                                           _JCEprovider.getName(),position);
            LOGGER.error(message);
            throw new Error(message);
        }
        // Reinstalling makes this descriptor the target of every checkActive call again.
        WP_ACTIVE = this; // i am the active hut8!
    }
    protected void postInstall(boolean debug) { }

    
    protected abstract SecureRandom doGetSecureRandom() throws GeneralSecurityException;
    protected abstract MessageDigest doGetMessageDigest(String algName) throws GeneralSecurityException;


    private volatile SecureRandom _secRand = null;

    /**
     * Identity check against WP_ACTIVE. While a Suspension has switched WP_ACTIVE to another
     * instance, every guarded call on this instance throws.
     */
    private static void checkActive(final Hut8 hut8)
    {
        if ( hut8 != WP_ACTIVE )
        {
            String message = "Cryptographic descriptor '" + hut8.getName() + "' invoked but was not the active " +
                                                           "provider!";
            RuntimeException re = new IllegalStateException(message);
            re.fillInStackTrace();
            LOGGER.error("Incorrect crypto descriptor!", re);
            throw(re);
        }
    }

    /**
     * Indicates if the supported algorithms are in accordance with a recognized NIST standard (for example, NIST-800-53,
     * or FIPS-140-2 in particular).
     * 
     * @return <ol>
     * <li><code>true</code> if the operational settings are in accordance with NIST-specified best practices.</li>
     * <li><code>false</code> if the configuration of the descriptor fails FIPS certification.</li>
     * </ol>
     */
    public abstract boolean isFIPSy();
    /**
     * Indicates if a FIPS validation requirement has been verified and confirmed.
     * 
     * @return <ol>
     * <li><code>true</code> if the FIPS validation requirement was not waived and the related checks have been
     * successful.
     * <li><code>false</code> otherwise, or if {@link #isFIPSy()} is not true.
     * </ol>
     */
    public abstract boolean isFIPSLoaded();
    /**
     * Returns a symbolic name for the descriptor.
     * 
     * @return A category reference that describes the generation of ciphers used.  Often this does <i>not</i> directly
     * correspond to a published crypto library or service provider's name.
     */
    public abstract String getName();
    /**
     * Indicates the name of the JAR file which contains libraries needed to support this descriptor.
     * 
     * @return A JAR file name <strong>relative to the module path</strong>.
     */
    public abstract String getJARFileName();
    /**
     * Perform any initialization, prerequisite, or setup tasks necessary prior to calling {@link #load(boolean,
     * ClassLoader)}.
     * 
     * @param debug The verbosity/narrativity state of the loading process.
     * @param loader a Java {@link ClassLoader} which may be used to load necessary resources.
     * 
     * @return <ol>
     * <li>{@code true} if this {@code Hut8} is ready to be loaded.</li>
     * <li>{@code false} to stop the loading process.  This should be used if none of the steps in {@link #load(boolean,
     * ClassLoader)} are expected to successfully complete.</li>
     * </ol>
     * 
     * @see #load(boolean, ClassLoader)
     */
    protected abstract boolean init(boolean debug, ClassLoader loader);


    /**
     * Splits the discovered descriptors into FIPS-style and standard lists, dropping any whose
     * init() declines.
     */
    @SuppressWarnings("all")
    private static synchronized ClassLoader prep(final Collection<Hut8> fipsishHuts,
                                                 final Collection<Hut8> standardHuts,
                                                 final boolean debug)
    {
        final ClassLoader loader = SysUtils.getBaseCL();
        ServiceLoader<Hut8> load_slave =
            ServiceLoader.load(Hut8.class, loader);

        ArrayList<Hut8> all_get =
            new ArrayList<Hut8>(2);
                
        for ( Hut8 subs : load_slave )
            all_get.add(subs);

        // An empty service registry is fatal and is raised as Error, not as an exception.
        if ( all_get.isEmpty() )
            throw new Error("No cryptographic descriptors have been included in the EW jar!");
        // Collections.sort is stable, so ServiceLoader order is kept within the FIPS and non-FIPS
        // groups.
        if (all_get.size() > 1 )
            Collections.sort(all_get, new Comparator<Hut8>()
                             {
                                 @Override
                                 public int compare(Hut8 o1, Hut8 o2)
                                 {
                                     if ( o1.isFIPSy() && (! o2.isFIPSy()) ) return(-1);
                                     if ( o2.isFIPSy() && (! o1.isFIPSy()) ) return( 1);

                                     return(0);
                                 } });

        // The list is walked backwards so ListIterator.remove() can drop rejected entries. As a
        // result, init() runs on non-FIPS descriptors before FIPS ones.
        ListIterator<Hut8> all_run = all_get.listIterator(all_get.size());
        while ( all_run.hasPrevious() )
        {
            final Hut8 running = all_run.previous();
            LOGGER.debug("Running {} init routine...",running.getName());
            
            if ( ! running.init(debug, loader) )
            {
                LOGGER.debug("Removing {} from consideration.",running.getName());
                all_run.remove();
            }
        }
        LOGGER.debug("Finished initializaing {} provider(s)",all_get.size());
        if ( debug )
        {
            LOGGER.debug("Final list for consideration:");
            for ( Hut8 subs : all_get )
                LOGGER.debug("  {}", subs.getName());
        }
        
        for ( Hut8 subs : all_get )
        {
            if ( subs.isFIPSy() )
                fipsishHuts.add(subs);
            else standardHuts.add(subs);
        }
        
        
        return(loader);
    }


    /**
     * <p>Returns a starting instance of the {@code Hut8} and establish it as the primary provider for this EW thread.  The
     * first standard descriptor whose JCE setup succeeds becomes the primary provider.</p>
     * 
     * <p>If the JVM does not have the required Java Cryptography Extensions JARs, or a runtime combination that permits
     * them, then an error will occur.  In most cases, a fatal error will occur, <em>without exception</em>, at this point 
     * if any error does occur.</p>
     * 
     * @param debug The verbosity/narrativity state of the loading process.
     * 
     * @return A {@code Hut8} ready to establish itself as the primary {@link java.security} provider.
     */
    public static synchronized Hut8 createCryptoProvider(final boolean debug)
    {
        // Later calls return the cached primary without repeating discovery, whatever the debug
        // value.
        if ( null != WP_PRIMARY )
            return(WP_PRIMARY);

        final List<Hut8> advanced = new ArrayList<Hut8>(2),
                         standard = new ArrayList<Hut8>(2);

        final Path[] broken = new Path[1];
        final URLClassLoader[] blob = new URLClassLoader[1];
        
        // Report the security provider preference list at the end...
        try {
            // Stale temp files are deleted before any descriptor is initialised.
            cleanCryptoJ(debug);
            ClassLoader loader = prep(advanced, standard, debug);
            Hut8 primary = null;
            final String ERRFMT = "Unexpected error when loading {} security library:  {}  ";

            if ( standard.size() < 1 )
                LOGGER.error("No standard cryptographic descriptors are available!");
            // the first standard descriptor that accepts its JCE setup is used
            
            for ( ListIterator<Hut8> lit = standard.listIterator(); lit.hasNext(); )
            {
                boolean here = false;
                final Hut8 he = lit.next();
                
                // A failed setJCE only removes that descriptor, and the next standard one is
                // tried.
                try {
                    he.setJCE(debug);
                    here = true;
                } catch ( Throwable t )
                {
                    LOGGER.error(ERRFMT, he.getName(), Log.d(t));
                    t.printStackTrace();
                    lit.remove();
                }
                if ( here )
                {
                    primary = he;
                    primary._ownClassLoader = loader;
                    break;
                }
            }
            // No exception is thrown when at least one standard descriptor succeeds, even if none
            // of the advanced ones does.
            if( primary == null )
                throw new Error("No standard cryptographic descriptors loaded!");
            
            for ( ListIterator<Hut8> lit = advanced.listIterator(); lit.hasNext(); )
            {
                boolean here = false;
                final Hut8 he = lit.next();

                try {
                    // potentialFIPS currently returns true, so the first advanced descriptor ends
                    // this loop and later ones are never tried.
                    here = potentialFIPS(he, debug, broken, blob);
                } catch ( Throwable t )
                {
                    LOGGER.error(ERRFMT, he.getName(), Log.d(t));
                    t.printStackTrace();
                    lit.remove();
                }
                if ( here )
                {
                    he._ownClassLoader = blob[0];
                    break;
                }
            }
            
            WP_SUSPENDED = null;
            WP_PRIMARY = primary;
            WP_PRIMARY.postInstall(debug);
        }
        finally
        {
            // This listing runs even when loading throws, so the provider order at the point of
            // failure is visible.
            if ( debug )
            {
                System.err.println("Security provider preference list is:");
                for ( Provider provider : Security.getProviders() )
                    System.err.format("-> %s version %f\n\t%s\n\n",provider.getName(),provider.getVersion(),
                                                                   provider.getInfo());
            }
        }
        
        // Runs only after a successful load. On an Error, WP_ACTIVE keeps its previous value.
        WP_ACTIVE = WP_PRIMARY;
        return(WP_PRIMARY);
    }

    /**
     * Checks whether an extended-privilege descriptor can be used.  Currently every descriptor is accepted.
     * 
     * @param debug The verbosity/narrativity state of the loading process.
     * 
     * @return Always {@code true}.
     */
    private static boolean potentialFIPS(final Hut8 obj, final boolean debug, final Path[] out, 
                                         final URLClassLoader[] kl)
        throws Exception
    {
        return(true);
    }
    
    private static void cleanCryptoJ(final boolean debug)
    {
        LOGGER.debug("Looking for stale Crypto-J temporary files to clean up.");
        final File tmpD = new File(System.getProperty("java.io.tmpdir"));
        if ( ! tmpD.isDirectory() )
            return;
        // Only names of the form ewzd.*.tmp or ewzd.*.lck are removed. The boolean from delete()
        // is ignored, so a file still in use simply stays.
        for ( String victim :
            tmpD.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name)
                {
                    return name.startsWith("ewzd.") && 
                        ( name.endsWith(".tmp") ||
                            name.endsWith(".lck") );
                }
            }) )
        {
            if ( debug )
                LOGGER.trace("deleting stale JAR/lockfile {}",victim);
            new File(tmpD, victim).delete(); // delete all.  it doesn't matter anymore.  
        } // for over victims
    } // end cleanCryptoJ()
    
    /**
     * Creates a new {@link SaltMine} and fills the given list with salts in the background.
     * 
     * @param container The list to be filled out with salts.
     * @param howlong The length (in bytes) of each salt.
     * @param howmany The number of salts requested.
     * 
     * @return
     * <ol>
     * <li>A {@link SaltMine} with the specified number of salts.</li>
     * </ol>
     */
    public SaltMine prepareSalts(final List<byte[]> container, final int howlong, final int howmany)
    {
        // Salts must be at least 2 bytes, and at least 1 must be requested.
        if ( howlong < 2 )
            throw new IllegalArgumentException("What do you expect to do with a salt that tiny?");
        if ( howmany < 1 )
            throw new IllegalArgumentException("You can't ask for a nonpositive count...");
        // New salts are appended after any existing entries, so leftover entries shift the indices
        // that SaltMine.getSalt sees.
        if ( ! container.isEmpty() )
            LOGGER.warn("Previous salts ({}) still present!",container.size());
        
        LOGGER.debug("Preparing {} salts...",howmany);
        final SaltMine khewra = new SaltMine(container, howmany);

        Job.work(new Callable<Void>()
        {

            // The latch is captured before the job starts, so the reader and the worker share the
            // same one.
            private final CountDownLatch cdl = khewra.generation_in_progress;
            
            @Override
            public Void call() throws Exception
            {
                // Released even when the random source fails, so waiting callers are not held forever.
                try {
                    // getSecureRandom applies checkActive on the worker thread. If the active
                    // descriptor changes before the job runs, this throws and fewer salts are
                    // added.
                    SecureRandom sprng = getSecureRandom();
                    
                    for( int i=0; i < howmany; ++i)
                    {
                        final byte[] container_popped = new byte[howlong];
                        sprng.nextBytes(container_popped);
                        container.add(container_popped);
                        
                        if ( BREAKING_PRIVACY && LOGGER.isTraceEnabled() )
                            LOGGER.trace("prepared salt {} is {}",i,StringUtils.toHexString(container_popped));
                    }
                    
                    LOGGER.debug("...{} salts ready!",howmany);
                } finally {
                    // Counting down in finally releases getSalt waiters even after a failure. They
                    // then get an IndexOutOfBoundsException instead of hanging.
                    cdl.countDown();
                }
                return null;
            } });
        
        return khewra;
    }
    
    /**
     * Begins a {@link Suspension} of the current provider.
     * 
     * @return A {@link Suspension} that must be closed to end the suspension.
     */
    public Suspension suspend()
    {
        Suspension suspension;
        // With a suspended descriptor recorded, the Suspension swaps providers. Otherwise it only
        // counts and leaves the primary in place.
        if ( WP_SUSPENDED != null )
            suspension = new Suspension(true, WP_SUSPENDED);
        else
            suspension = new Suspension(false, WP_PRIMARY);
        return( suspension );
    }
    
    /**
     * Obtain the JCE {@link Provider} backing this descriptor.
     * 
     * @return The {@link Provider}, which is used for symmetric {@link Cipher} instances and key generation.
     */
    public Provider getProvider()
    {
        return(this._JCEprovider);
    }
    
    
    /**
     * Update the {@link Provider} for creating asymmetric ciphers only.
     * 
     * @param source The new provider;  or any null value to reset the provider to the default symmetric provider.
     */
    public void setPKIProvider(Provider source)
    {
        // Clearing the cache forces getCiphers to rebuild with the new asymmetric provider on its
        // next call.
        _PKIprovider = source;
        
        // reset ciphers cache
        _ciphers = null;
    }
    
    
    /**
     *  Return the class loader, if any, associated with this provider descriptor.
     *  
     * @return
     * <ol>
     * <li>the {@link ClassLoader} assigned when this descriptor was selected by
     *  {@link #createCryptoProvider(boolean)}; or</li>
     * <li>{@code null} if none was assigned.</li>
     * </ol>
     */
    public ClassLoader getClassLoader()
    {
        return(this._ownClassLoader);
    }

    /**
     * Obtain the current system crypto-secure PRNG
     */
    @Override
    public SecureRandom getSecureRandom()
        throws GeneralSecurityException
    {
        checkActive(this);
        
        // Double-checked lazy creation. The volatile field makes the published instance visible to
        // other threads.
        if ( _secRand == null ) 
        {
            synchronized( this )
            {
                if ( _secRand == null )
                    _secRand = doGetSecureRandom();
            }

            // This log may repeat when several threads saw null at the same time.
            LOGGER.debug("random numbers provided by {}",_secRand.getProvider().getName());
        }
        return(_secRand);
    }

    /**
     * Returns an instance of the requested message digest algorithm. 
     */
    @Override
    public MessageDigest getMessageDigest(final String algorithm)
        throws GeneralSecurityException
    {
        checkActive(this);

        MessageDigest md = null;
        try {
            md = doGetMessageDigest(algorithm);
        } catch ( GeneralSecurityException gse )
        {
            LOGGER.error("Requested hash algorithm '{}' not implemented on this platform!  {}",algorithm,Log.d(gse));
            throw(gse);
        }
        
        LOGGER.debug("hashing {} provided by {}",md.getAlgorithm(),md.getProvider().getName());
        return(md);
    }

    /**
     * Returns an instance for the known-good message digest algorithm.
     */
    @Override
    public MessageDigest getMessageDigest(final MessageDigesters.Algorithm algorithm)
    {
        // Failure is logged and turned into null, not thrown, so callers must check the result.
        try {
            return( this.getMessageDigest(algorithm.algorithm) );
        } catch ( GeneralSecurityException gse )
        {
            LOGGER.error("Request known-good hashing algorithm {}, but failed {} (stack trace follows).",
                         algorithm.algorithm, Log.d(gse));
            LOGGER.error("Dumping stack:",gse);
            return( null );
        }
    }
    
    /*------------------------------------------------------------------------*/

    private volatile Ciphers<?> _ciphers = null;
    @SuppressWarnings("unchecked")
    public <CipherErrorType extends Exception> CipherSource<CipherErrorType> getCiphers(
                                                                             final Class<CipherErrorType> errtype)
    {
        checkActive(this);
        
        // The cache holds one Ciphers per descriptor. Asking with a different error class replaces
        // it and discards its cached Cipher objects.
        if ( _ciphers == null || _ciphers._errorToken != errtype )
        {
            synchronized( this )
            {
                if ( null == _ciphers || _ciphers._errorToken != errtype )
                    _ciphers = new Ciphers<>(errtype, _JCEprovider, ( _PKIprovider != null ) ? _PKIprovider:
                                                                                               _JCEprovider);
            }
        }
        return((CipherSource<CipherErrorType>)_ciphers);
    }
    
    /*------------------------------------------------------------------------*/
    /**
     * Provides access to cipher sources which are managed by a particular Hut8 (descriptor) instance.  Ciphers are
     * cached per mode, specification and provider.
     */
    public class Ciphers<ErrorType extends Exception>
        implements CipherSource<ErrorType>
    {
        private final Class<ErrorType> _errorToken;
        /**
         * An unsynchronised HashMap of shared Cipher objects: one Ciphers must not be used from
         * several threads at once.
         */
        private final Map<String,Cipher> _bySpecProv = new HashMap<>(3);
        private final Provider _provNormal;
        private final Provider _provPKIUnwrap;

        private Ciphers(Class<ErrorType> token, Provider providerSymmetric, Provider providerPKIWrap)
        {
            _errorToken = token;
            _provNormal = providerSymmetric;
            _provPKIUnwrap = providerPKIWrap;
        }
        
        /**
         * ErrorType needs a public (String, Throwable) constructor; otherwise this throws
         * RuntimeException.
         */
        private ErrorType error(String message, Throwable cause)
        {
            try {
                Constructor<ErrorType> eh = _errorToken.getConstructor(String.class, Throwable.class);
                // A cause without a message reads as "(cause null)".
                String narrative = message + "  (cause " + cause.getMessage() + ")";
                ErrorType culprit = eh.newInstance(narrative,cause);
                return( culprit );
            } catch ( Exception pot )
            {
                throw new RuntimeException("Ciphers#error generation",pot);
            }
        }
        
        private Cipher get_and_init(int opmode, String descr, final String spec, 
                                   Key opkey, Provider prov, AlgorithmParameterSpec aps)
            throws ErrorType
        {
            Hut8.checkActive(Hut8.this);
            
            final String provName = prov.getName();
            // Worked example of the key: mode 1 with "AES/CBC/PKCS5Padding" under a provider named
            // "SunJCE" gives "1AES/CBC/PKCS5PaddingSunJCE".
            Cipher cipher = _bySpecProv.get(opmode + spec + provName);
            if ( cipher == null )
            {
                try {
                    cipher = Cipher.getInstance(spec, prov);
                    LOGGER.debug("Created {} using provider {}, spec is {}",descr,provName,spec);
                } catch ( NoSuchAlgorithmException | NoSuchPaddingException nsape )
                {
                    final String narrative = String.format("Failed to create %s for %s from %s;  %s",
                                                           descr,spec,prov,Log.d(nsape));
                    LOGGER.error(narrative);
                    throw( error(narrative,nsape) );
                }
                this._bySpecProv.put(opmode + spec + provName, cipher);
            }
            // With a null key the cipher comes back uninitialised, or still set up from its last
            // use if it was cached.
            if ( opkey != null )
                try {
                    switch( opmode )
                    {
                    case Cipher.WRAP_MODE:
                    case Cipher.UNWRAP_MODE:
                        // Wrap and unwrap are set up without parameters, so any aps is ignored for
                        // these modes.
                        cipher.init(opmode, opkey);
                        break;
                    case Cipher.ENCRYPT_MODE:
                    case Cipher.DECRYPT_MODE:
                        cipher.init(opmode, opkey, aps);
                        break;
                    default:
                        throw new RuntimeException("Request for an unknown cipher mode:  " + opmode);
                    }
                } catch ( InvalidKeyException | InvalidAlgorithmParameterException bad )
                {
                    String message = String.format("Failed to initialize %s for %s;  %s", 
                                                   descr, spec, Log.d(bad));
                    
                    LOGGER.error(message);
                    throw( error(message, bad) );
                }
            return( cipher );
        }
        
        @Override
        public Cipher ENCRYPT(String spec, Key opkey, AlgorithmParameterSpec aps)
            throws ErrorType
        {
            return( get_and_init(Cipher.ENCRYPT_MODE, "an encryption cipher", spec, opkey, _provNormal, aps) );            
        }
        @Override
        public Cipher DECRYPT(String spec, Key opkey, AlgorithmParameterSpec aps)
            throws ErrorType
        {
            return( get_and_init(Cipher.DECRYPT_MODE, "a decryption cipher", spec, opkey, _provNormal, aps) );            
        }
        @Override
        public Cipher WRAPSYM(String spec, Key opkey)
            throws ErrorType
        {
            return( get_and_init(Cipher.WRAP_MODE, "a symmetric key wrapping cipher", spec, opkey, _provNormal, null) );            
        }
        @Override
        public Cipher UNWRAPSYM(String spec, Key opkey)
            throws ErrorType
        {
            return( get_and_init(Cipher.UNWRAP_MODE, "a symmetric key unwrapping cipher", spec, opkey, _provNormal, 
                                 null) );            
        }
        @Override
        public Cipher WRAPKEY(String spec, Key opkey)
            throws ErrorType
        {
            // Only UNWRAPKEY uses the asymmetric provider; WRAPKEY goes through the symmetric one.
            return( get_and_init(Cipher.WRAP_MODE, "a public key wrapping cipher", spec, opkey, _provNormal, null) );            
        }
        @Override
        public Cipher UNWRAPKEY(String spec, Key opkey)
            throws ErrorType
        {
            return( get_and_init(Cipher.UNWRAP_MODE, "a public key unwrapping cipher", spec, opkey, _provPKIUnwrap, 
                                 null) );
        }
        
    }
    
    /*------------------------------------------------------------------------*/
    
    private volatile Hut4 _hut4 = null;
    /**
     * Lazily creates one Hut4 per descriptor, using the same double-checked pattern as
     * getSecureRandom.
     */
    public Hut4 keyUtils()
    {
        checkActive(this);
        
        if ( null == this._hut4 )
        {
            synchronized( this )
            {
                if ( null == this._hut4 )
                    _hut4 = new Hut4();
            }
        }
        return this._hut4;
    }
    
    /**
     * Key-related utilities (key generation, key stretching and jurisdiction policy probing) bound to the enclosing
     * {@code Hut8} descriptor.
     */
    public class Hut4
    {
        private Hut4() { }

        public String keyStrengthDescription(final String alg)
        {
            Objects.requireNonNull(alg);
            
            // Only the algorithm part is used in the text: "AES/CBC/PKCS5Padding" becomes "AES".
            String tname = alg;
            int ub = tname.indexOf('/');
            if ( ub != -1 )
                tname = tname.substring(0,ub);
            
            final String frag1 = "Probe for " + tname + " capabilities:  ";
            int probed = probeKeySize(alg);
            
            final String frag2;
            // The JCE reports Integer.MAX_VALUE when no jurisdiction limit applies.
            if ( probed == Integer.MAX_VALUE )
                frag2 = "unlimited strength policy!";
            else
                frag2 = "limited to " + probed + "-bit keys by jurisdiction policy.";
            
            return( frag1 + frag2 );
        }
        
        public boolean unlimitedKeys(final String alg)
        {
            return( probeKeySize(alg) == Integer.MAX_VALUE );
        }
        
        public static final String ERROR_KEY_LENGTH = "The jurisdiction policy files for your current Java Runtime " +
                                                      "Environment do not legally permit AES keys " +
                                                      "of the requested strength (%d-bit).";



        private String _keystrengthalg = null;
        private Integer _keystrengthcap = null;
        private int _keysizecurrent = 128;

        /**
         * Probe if "unlimited" policy jars are installed, or if a limitation exists on the use of {@link Cipher}
         * algorithms with large keys.
         * 
         * @param alg An algorithm named in the form <code>ENCALG/MODE/PADDING</code>
         * @return The max allowed key length for a cipher, in bits.  If this is {@link Integer#MAX_VALUE}, then there
         *         are no JCE jurisdiction restrictions that impact the particular algorithm.
         */
        private int probeKeySize(final String alg)
        {
            int maxkeylen = 0;
            // Only the most recently probed algorithm is cached, so switching algorithms
            // re-probes.
            if ( (!alg.equals(this._keystrengthalg)) || this._keystrengthcap == null )
            {
                try {
                    // Creating an instance first makes an unknown transformation fail here, with
                    // its cause, before the limit is read.
                    Cipher.getInstance(alg);
                    maxkeylen = Cipher.getMaxAllowedKeyLength(alg);
                } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                    throw new RuntimeException("testing key length " + alg,e);
                }
                
                this._keystrengthalg = alg;
                this._keystrengthcap = maxkeylen;
            }
            
            return this._keystrengthcap.intValue();
        }

        public int getCurrentKeySize()
        {
            return(this._keysizecurrent);
        }
        public void setCurrentKeySize(final int requested)
            throws IllegalStateException
        {
            // cap can be "null" if the probe has not been run.  this is okay.  but if it is not null, then it must
            // be consulted.
            if ( (this._keystrengthcap != null) && requested > this._keystrengthcap.intValue() )
                throw( new IllegalStateException("illegal (literally!) key size " + requested) );
            
            // Only AES key sizes are accepted. With a cap of 128, a request for 192 fails the
            // policy check above before it reaches this switch.
            switch( requested )
            {
                default:
                    throw( new IllegalStateException("nonsense key size " + requested) );
                case 128:
                case 192:
                case 256:
                    LOGGER.info("Setting new requested key size to {}",requested);
                    this._keysizecurrent = requested;
                    break;
            } // end switch
        }
        
        public SecretKey generateKey(final String algName, final int keySize, SecureRandom sprng)
            throws GeneralSecurityException
        {
            // A null generator falls back to the active descriptor's random source, which also
            // requires this descriptor to be active.
            if ( sprng == null )
                sprng = getSecureRandom();
            KeyGenerator keyGen = null;
            try {
                keyGen = KeyGenerator.getInstance(algName, getProvider() );
            } catch ( NoSuchAlgorithmException nsae )
            {
                final String narrative = String.format("Key creation algorithm '%s' unsupported on this platform.",algName);
                LOGGER.error(narrative,nsae);
                throw(nsae);
            }
            try {
                keyGen.init( keySize, sprng );
            } catch ( InvalidParameterException ipe )
            {
                final String narrative = String.format("Key size '%d' unsupported for key creation algorithm '%s'.",keySize,algName);
                LOGGER.error(narrative,ipe);
                throw(ipe);
            }
            return(keyGen.generateKey());
        }

        // this implements PKCS#5 v2.0 (PBKDF2) raw, with an HMAC built from the requested digest over 64-byte pads
        public SecretKey generatePbkdf2Key(char[] passphrase, byte[] salt, int iterations, int keysizebits, String digalg,
                                       String keyalg)
            throws WzdException
        {
            if ( BREAKING_PRIVACY )
            {
                LOGGER.debug("PBKDF requested {} bits for key algorithm {}, stretched {} times with {}",
                             keysizebits,keyalg,iterations,digalg);
                LOGGER.debug("PBKDF initial salt {}",StringUtils.toHexString(salt));
                LOGGER.debug("PBKDF length {} passphrase <<{}>>",passphrase.length,String.valueOf(passphrase));
            }
            
            // Integer division: a 255-bit request yields 31 bytes, so keysizebits should be a
            // multiple of 8.
            final int keysizebytes = keysizebits / 8;
            
            final MessageDigest md;
            try {
                md = getMessageDigest(digalg);
            } catch ( GeneralSecurityException gse )
            {
                LOGGER.error(String.format("couldn't get '%s' algorithm for PKCS#5 v2.0 secret key?! dumping stack", digalg),gse);
                // A missing digest yields null, not an exception, so callers must check the
                // result.
                return null;
            }
            final int md_octs = md.getDigestLength();
            
            // Only the low 8 bits of each char are kept, so passphrases that differ only above
            // U+00FF derive the same key.
            byte[] passBytes = new byte[passphrase.length];
            for ( int i=0; i < passphrase.length; ++i )
            {
                passBytes[i] = (byte) ( passphrase[i] & 0xFF );
            }
            
            // Keys longer than the fixed 64-byte pad are hashed first; a result shorter than 64
            // bytes is then zero-padded below. A key of exactly 64 bytes is used as is.
            final int blocks = (int) Math.ceil((double) (keysizebytes + md_octs - 1) / md_octs);
            
            // The four trailing bytes start at zero and hold the big-endian block index INT(i).
            // They are incremented before each block, so the first block uses 1, as PBKDF2
            // requires.
            final byte[] saltplus = new byte[salt.length+4];
            System.arraycopy(salt,0,saltplus,0,salt.length);
            
            final byte[] exKey = new byte[blocks * md_octs];
            int exKey_putpos = 0;
            
            if ( passBytes.length > 64 )
                passBytes = md.digest(passBytes);
            byte[] paddedKey = passBytes;
            if ( passBytes.length < 64 )
            {
                paddedKey = new byte[64];
                System.arraycopy(passBytes, 0, paddedKey, 0, passBytes.length);
            }
            
            // The pad width is fixed at 64 bytes whatever digalg names. The 0x36 and 0x5c masks
            // are the HMAC inner and outer pads.
            final byte[] innerKey = new byte[ 64 ],
                         outerKey = new byte[ 64 ];
            for ( int i=0; i < 64; ++i )
            {
                innerKey[i] = (byte) ( paddedKey[i] ^ 0x36 );
                outerKey[i] = (byte) ( paddedKey[i] ^ 0x5c );
            } // next i
            
            final byte[] il = new byte[md_octs];
            final byte[] ol = new byte[md_octs];
            try {
                /*
                 * Each block is f(password, salt, c, i) = U_1 xor U_2 xor ... xor U_c
                 *
                 * U_1 = PRF(password, salt || INT (i))
                 * U_2 = PRF(password, U_1)
                 * ...
                 * U_c = PRF(password, U_{c-1})
                 */
                for ( int block = 0; block < blocks; ++block )
                {
                    // This must run before the block's first PRF so that block 0 uses INT(1) and
                    // not INT(0).
                    incrementSaltIndex(saltplus, salt.length);
                    byte[] work = saltplus;
                    for ( int q=0; q < iterations; ++q )
                    {
                        // inner hash:  (key ^ i_pad) | U_{q-1}
                        md.update(innerKey);
                        // On the first pass work is salt || INT(i); afterwards it is the previous
                        // U. md.digest() resets the digest, so every update sequence starts from a
                        // clean state.
                        md.update(work);
                        md.digest(il,0,il.length);
                        
                        // outer hash:  (key ^ o_pad) | inner
                        md.update(outerKey);
                        md.update(il);
                        md.digest(ol,0,ol.length);
                        
                        // work aliases ol. This is safe only because md.update(work) consumes the
                        // bytes before the next md.digest() overwrites ol.
                        work = ol;
                        
                        // Each U_q is folded into this block's slice of exKey. exKey starts
                        // zeroed, so after c passes the slice holds U_1 xor ... xor U_c.
                        xor(work,0,work.length,exKey,exKey_putpos);
                    }
                    exKey_putpos += md_octs;
                }
            } catch ( DigestException de )
            {
                LOGGER.error("Exception thrown during key expansion", de);
                throw(new WzdException("Unable to complete passphrase key expansion.  Key not completed.",de));
            }
            
            final byte[] kfin = new byte[keysizebytes];
            System.arraycopy(exKey,0,kfin,0,keysizebytes);
            if ( BREAKING_PRIVACY )
                LOGGER.debug("PBKDF generates secret key:  {}", StringUtils.toHexString(kfin));
            return( new SecretKeySpec(kfin,keyalg) );
        }
        
        /**
         * Increments the big-endian 4-byte block counter stored at {@code whence}.
         */
        private void incrementSaltIndex(final byte[] saltplus, final int whence)
        {
            // Big-endian carry from the last byte towards the first. A wrap of all four bytes,
            // past 2^32 - 1 blocks, throws instead of repeating an index.
            if ( 0 == ++saltplus[whence + 3] )
                if ( 0 == ++saltplus[whence + 2] )
                    if ( 0 == ++saltplus[whence + 1] )
                        if ( 0 == ++saltplus[whence + 0] )
                            throw new ArithmeticException("Value overflow");
        }

        /**
         * XORs {@code len} bytes of {@code cc} starting at {@code ofs} into {@code out} starting at {@code outofs}.
         */
        private void xor(final byte[] cc, int ofs, final int len, final byte[] out, int outofs)
        {
            // No bounds checks beyond the array's own; cc and out must each hold len bytes from
            // their offsets.
            for ( int i=0; i < len; ++i, ++ofs, ++outofs )
            {
                out[outofs] ^= cc[ofs];
            } // next i
        }
        
        public SecretKey generatePbkdf1Key(char[] passphrase, String keyalg)
        {
            byte[] passBytes = new byte[passphrase.length];
            // A plain (byte) cast keeps the low 8 bits, the same truncation as the PBKDF2 path.
            for ( int i=0; i < passphrase.length; ++i )
                passBytes[i] = (byte)passphrase[i];
            MessageDigest md;
            
            md = Hut8.this.getMessageDigest(MessageDigesters.Algorithm.MD5);
            if ( md == null )
            {
                LOGGER.error("couldn't get MD5 algorithm for PKCS#5 v1.5 secret key?!");
                return null;
            }

            // The key is the raw MD5 output, always 16 bytes, regardless of keyalg.
            byte[] digest = md.digest(passBytes);
            final SecretKey secret = new SecretKeySpec(digest,keyalg);
            // SecretKeySpec copies its input array, so zeroing the digest clears only this local
            // copy and leaves the key intact.
            Arrays.fill(digest, (byte) 0);
            
            return( secret );
        }
        
        public StretchBundle bundleStretchingParameters(final SaltMine salts, final int bins, final String digalg,
                                                        final String keyalg)
        {
            return new StretchBundle(salts, getRecommendedStretchIterations(), bins, digalg, keyalg);
        }
        
        public int getRecommendedStretchIterations()
        {
            return( CryptoUtils.getRecommendedStretchIterations() );
        }
        
        public class StretchBundle
        {
            private final SaltMine saltSource;
            private final String 
                digalg,
                keyalg;
            private final int bins;
            public final int iterations;
            
            
            private StretchBundle(SaltMine salts, final int iterations, final int bins, final String digalg,
                                  final String keyalg)
            {
                this.saltSource = salts;
                this.iterations = iterations;
                this.bins = bins;
                this.digalg = digalg;
                this.keyalg = keyalg;
            }

            private SecretKey doStretch(char[] passphrase, byte[] salt)
            {
                SecretKey sk = null;
                try {
                    // bins is passed as the key size in bits.
                    sk = generatePbkdf2Key(passphrase, salt, this.iterations, this.bins, this.digalg, this.keyalg);
                } catch ( WzdException se )
                {
                    // The failure is logged and the result is null, so stretch() can return null.
                    LOGGER.error("Key stretch failed!");
                    LOGGER.error("DigestException follows",se.getCause());
                }
                return( sk );
            }

            public SecretKey stretch(Pass pass, byte[][] salts, int salt_use)
            {
                byte[] salt = this.saltSource.getSalt(salt_use);
                // The salt is written back into the caller's array so it can be kept with the
                // derived key.
                salts[salt_use] = salt;
                
                return( doStretch(pass.asCharArray(),salt) );
            }
            
            public int getSize()
            {
                return( this.saltSource.getNumSalts() );
            }
        }
    } // end of Hut4 class

    public static boolean unlimitedKeys()
    {
        // Uses AES/CBC/PKCS5Padding as the probe and needs createCryptoProvider to have run first,
        // since WP_ACTIVE is dereferenced directly.
        return( WP_ACTIVE.keyUtils().unlimitedKeys("AES/CBC/PKCS5Padding") );
    }
    
    /**
     * Byte-array comparison whose running time does not depend on where the first difference is.
     */
    public static boolean equals(byte[] a, byte[] b)
    {
        // Two nulls compare as not equal.
        if ( (a == null) || (b == null) )
            return(false);
        if ( a.length != b.length )
            return(false);
        
        // Every byte is visited with no early exit on a mismatch, so timing depends only on the
        // length. A length mismatch still returns early.
        int diff = 0;
        for ( int i = 0; i < a.length; ++i )
            diff |= ( a[i] ^ b[i] );
        
        return( diff == 0 );
    }
    /*------------------------------------------------------------------------*/
    /**
     * <p>Holds a pool of salts generated in the background by {@link Hut8#prepareSalts(List, int, int)}.  Salts are
     * returned by {@link SaltMine#getSalt(int)}, indexed by insertion order in the underlying holding container; callers
     * block until generation has finished.</p>
     * 
     * <p>Requesting an index beyond the number of generated salts throws an {@link IndexOutOfBoundsException}.</p>
     */
    public static class SaltMine
    {
        private final List<byte[]> salts;
        /**
         * This is the requested count; after a failed generation the container may hold fewer
         * salts.
         */
        private final int count;
        private final CountDownLatch generation_in_progress = new CountDownLatch(1);
        
        private SaltMine(final List<byte[]> container, final int count)
        {
            this.salts = container;
            this.count = count;
            
            // this lock count must be tracked prior to construction of the data-generation thread
        }
        
        /**
         * Obtain the number of salts appended to this {@link SaltMine}.
         */
        public int getNumSalts()
        {
            return(this.count);
        }
        
        /**
         * <p>Obtain the salt, if available, by indexed value.</p>
         * 
         * <p>The caller MUST <em>retain this salt</em> permanently, saving it in association with
         * wherever it is used.</p> 
         * 
         * @return <ol>
         * <li>The {@code byte[]} salt bytes;</li>
         * <li>{@code null} if interrupted while waiting for generation.</li>
         * </ol>
         * @throws IndexOutOfBoundsException if there is no salt at the specified index.
         */
        public byte[] getSalt(final int index)
        {
            LOGGER.trace("Request for salt #{}...",index);
            
            byte[] salt = null;
            try {
                // Awaiting the latch also makes the worker thread's writes to the container
                // visible here.
                generation_in_progress.await();
                salt = salts.get(index);
                LOGGER.trace("Salt is {}",( BREAKING_PRIVACY ) ? StringUtils.toHexString(salt) : "[redacted]");
            } catch ( InterruptedException ex )
            {
                LOGGER.warn("Interrupted while waiting on salts to be generated!");
            }
            catch ( IndexOutOfBoundsException oob )
            {
                LOGGER.error("...but we only generated {} of them!",count);
                LOGGER.error("Stack trace follows",oob);
                throw(oob);
            }
            // Null is returned only when the wait was interrupted.
            return(salt);
        }
        
        public List<byte[]> getSalts()
        {
            LOGGER.trace("Request for all salts");
            
            try {
                generation_in_progress.await();
            } catch ( InterruptedException ie )
            {
                LOGGER.warn("Interrupted while waiting on salts to be generated!");
            }
            // After an interrupt the container is returned even though generation may still be in
            // progress.
            return salts;
        }
    }


    
    /*------------------------------------------------------------------------*/

    /** "Suspends" the current security provider until the context represented by the described instance is
     *  closed.
     */
    public class Suspension
        implements AutoCloseable
    {
        private boolean active = false;
        private final Hut8 hut8;
        
        private Suspension(boolean iterate, final Hut8 hut8)
        {
            this.hut8 = Objects.requireNonNull(hut8,"null suspension parameter!");
            // The counter rises for every Suspension, including ones that swap nothing.
            final int iter = SUSPENDED_COUNT.incrementAndGet();
        
            if ( iterate )
            {
                // Only the first outstanding suspension removes the JCE provider and redirects
                // WP_ACTIVE to the given descriptor.
                if ( iter == 1 ) synchronized ( WP_LOCK )
                {
                    LOGGER.debug("Provider (0x{}) suspending {} services",Integer.toHexString(Hut8.this.hashCode()),
                                 getName());
                    Security.removeProvider(Hut8.this._JCEprovider.getName());
                    WP_ACTIVE = hut8;
                }
                active = true;
            }
            LOGGER.debug("Now at {} suspended service provider(s)",iter);
        }
        
        public Hut8 get()
        {
            return( this.hut8 );
        }
        
        @Override
        public void close()
        {
            // Every close decrements the counter, so each Suspension must be closed exactly once
            // to keep the count balanced.
            final int iter = SUSPENDED_COUNT.decrementAndGet();
            
            if ( active )
            {
                // Only when the last suspension closes is the primary reinstalled at position 1
                // and made active again.
                if ( iter == 0 )  synchronized ( WP_LOCK )
                {
                    LOGGER.debug("Provider (0x{}) restoring {} services",Integer.toHexString(Hut8.this.hashCode()),
                                 getName());
                    WP_PRIMARY.installProvider(LOGGER.isDebugEnabled());
                }
                active = false;
            }
            LOGGER.debug("Now at {} suspended service provider(s)",iter);
        }
    }


    
    public static Hut8 getActive()
    {
        // Fails with a NullPointerException until createCryptoProvider has finished.
        return( Objects.requireNonNull(WP_ACTIVE,"Crypto getActive too early!") );
    }

}

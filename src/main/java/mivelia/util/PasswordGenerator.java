package mivelia.util;

import mivelia.Log;
import mivelia.crypto.SecureRandomSource;
import mivelia.io.WzdException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

/**
 * A password generator.  Using the current password generator settings, we
 * generate a password and return it.  The process can take many iterations
 * and potentially long execution, so the <code>generate()</code> call pushes
 * the work onto a separate thread, subject to a timeout of
 * {@value mivelia.util.PasswordGenerator#WAIT_SECONDS} seconds.
 * 
 * @see PassGenSettings
 */
public class PasswordGenerator implements ChangeListener {
  // These can be edited if need be
  public static final Character[] ALL_LOWER =
    {'q','w','e','r','t','y','u','i','o','p',
     'a','s','d','f','g','h','j','k','l','z',
     'x','c','v','b','n','m'};
  /**
   * Each character set is an array of boxed Character so the exclusion checks can call
   * Collection.contains on the user's excluded set directly.
   */
  public static final Character[] ALL_UPPER = 
    {'Q','W','E','R','T','Y','U','I','O','P',
     'A','S','D','F','G','H','J','K','L','Z',
     'X','C','V','B','N','M'};
  public static final Character[] ALL_NUMERALS =
    {'1','2','3','4','5','6','7','8','9','0'};
  public static final Character[] ALL_SPECIALS = 
    {'%','-','_','=','+','[',']',':','.','~',
     '!','@','#','$','^','&','*','(',')',';',
     '\'','"',',','<','>','?','/','\\','{','}',
     '|',' '};
  
  /**
   * {@link java.util.concurrent.BlockingQueue#poll(long, java.util.concurrent.TimeUnit)} 
   * timeout, in seconds.
   * @see #WAIT_LOOPS
   */
  public static final int WAIT_SECONDS = 3 * 2;
  /**
   * Infinite loop sanity failsafe:  the thread will spin for no more
   * times than this.  At that point it should be clear something is
   * horribly wrong.
   * @see #WAIT_SECONDS
   */
  public static final int WAIT_LOOPS = 8 * 10000;
  
  // Other internal constants
  /**
   * Local static logger instance.
   */
  private static final Logger LOGGER = Log.getFor(Log.Cat.PASSGEN, PasswordGenerator.class);
  
  /**
   * Type indices, ordered as the slices are laid out in allowed and in bounds; makePassphrase
   * walks them from SPECIAL down to LOWER.
   */
  private static final int LOWER = 0;
  private static final int UPPER = 1;
  private static final int DIGIT = 2;
  private static final int SPECIAL = 3;
  
  /**
   * RNG.
   */
  private final SecureRandom rng;
  /**
   * Hands the final state of the generator thread back to the caller.
   */
  private final BlockingQueue<GenState> quay = new ArrayBlockingQueue<GenState>(1, true);
  
  /**
   * Settings in effect.
   */
  private PassGenSettings settings;
  /**
   * Allowable characters.
   */
  private char[] allowed;
  /**
   * Highest number of times any one character is allowed to occur in a password.
   */
  private int maxOccurrence;
  /**
   * Bounding constants for allowed characters.
   * <em>Note:</em> notation works like this:  the value bounds[2 * b] is the
   * index of the first character of type <em>b</em> (<em>q.v.</em> those constants
   * above), and bounds[2 * b + 1] immediately follows it.
   */
  private int[] bounds;
  /**
   * which allowed bound to consider when generating the starting index.
   * This value takes into account whether the user wishes to exclude
   * special characters as start characters.
   */
  private int boundingStartWith;
  /** <code>Math.log(2.0)</code>.  For computing logarithms with base 2. */
  private static final double loge2 = Math.log(2.0);

  
  /**
   * Construct a new password generator object.
   * 
   * @param settings
   *          Settings to use for generating passwords.  Because this is a
   *          reference, changes made by the user will take effect immediately.
   * @param source
   *          Source of the {@link java.security.SecureRandom} instance.
   * @throws WzdException
   *           If it cannot get a {@link java.security.SecureRandom} instance.
   */
  public PasswordGenerator(PassGenSettings settings, SecureRandomSource source)
      throws WzdException {
    // The RNG is fixed for the life of the generator; only the allowed set is recomputed when the
    // settings change.
    try {
      rng = source.getSecureRandom();
    } catch (GeneralSecurityException e) {
      // Use the WzdException to encode the cause and don't let
      // GeneralSecurityException escape upward
      throw new WzdException(e.getMessage(), e);
    }
    this.settings = settings;
    allowed = null; // signal to calc list of allowed chars upon use
    // Registering here means every later settings change clears the cached allowed set through
    // stateChanged.
    settings.addChangeListener(this);
  }

  @Override
  /**
   * Re-calculate which characters are allowed for passwords.
   */
  public void stateChanged(ChangeEvent ignored) {
    // Setting this to null forces generate() to rebuild allowed, bounds, maxOccurrence and
    // boundingStartWith before its next draw.
    allowed = null; // signal to entomb old values and recalculate
  }

  /**
   * Calculate the allowed characters for a password based on the
   * current settings.  Because this is an expensive method, it is private
   * so it cannot be called by the UI.  To recalculate a cached value, use
   * {@link #stateChanged(ChangeEvent)} instead.
   * 
   * @see #stateChanged(ChangeEvent)
   */
  private void prepareAllowed() {
    // Mostly for convenience
    int npchars = settings.getNumberOfChars();
    // A password length below one leaves no slot for the first character, which is always filled.
    if (npchars < 1)
      throw new IllegalArgumentException("Zero-length password requested!");
    
    // Mostly for convenience, retrieve minimums for each character type
    int ml = settings.getMinimumLower(),
        mu = settings.getMinimumUpper(),
        ms = settings.getMinimumSpecial(),
        md = settings.getMinimumNumerals();
    
    // If all requested minimums are identically zero, all character
    // sets have been disabled, so blow up the process.
    if (ml == 0 && mu == 0 && ms == 0 && md == 0)
      throw new IllegalArgumentException("All character sets disabled!");

    /*
     * If the user has disabled all lower-case, upper-case, and numerals, but
     * still wants to exclude special characters as possible starting characters,
     * then the generator would never find a valid starting character.  These
     * next lines of code prevent this situation.
     */
    if (ml == 0 && mu == 0 && md == 0 && ! settings.getLeadingSpecial())
      throw new IllegalArgumentException("No valid possibilities for first character!");
    
    // If the total requested length cannot support all the minimums,
    // error now.
    if (ml + mu + ms + md > npchars)
      throw new IllegalArgumentException("Requested total length too small for minimums!");
    
    /*
     * Now that we're mostly sure nothing is wrong, populate a temporary list
     * with characters the user desires, then copy them into the final list.
     * Each enabled type gets its own slice, recorded in the bounds array.
     */
    Collection<Character> temp = new ArrayList<>(128);
    Collection<Character> xc = settings.getExcludedChars();
    int start;
    // Eight slots give a start and an end for each of the four types; a disabled type keeps the
    // pair 0,0.
    bounds = new int[8];
    Arrays.fill(bounds, 0);
    start = 0; // slicing starts at zero

    /* lower-case characters */
    if (ml > 0) {
      // lower case a-z
      bounds[LOWER * 2] = start;
      // Excluded characters are skipped, so a slice can come out shorter than its table or even
      // empty; gen asserts on an empty range when a minimum draws from it.
      for (Character lc : ALL_LOWER) {
        if (! xc.contains(lc))
          temp.add(lc);
      }
      // The end of this slice is also the start of the next enabled slice, so the slices are
      // contiguous and never overlap.
      bounds[LOWER * 2 + 1] = start = temp.size();
    }
        
    /* upper-case characters */
    if (mu > 0) {
      // upper case A-Z
      bounds[UPPER * 2] = start;
      for (Character uc : ALL_UPPER) {
        if (! xc.contains(uc))
          temp.add(uc);
      }
      bounds[UPPER * 2 + 1] = start = temp.size();
    }
        
    /* numeric digit characters */
    if (md > 0) {
      // numerical digits 0 - 9, inclusive
      bounds[DIGIT * 2] = start;
      for (Character dc : ALL_NUMERALS) {
        if (! xc.contains(dc))
          temp.add(dc);
      }
      bounds[DIGIT * 2 + 1] = start = temp.size();
    }
        
    /* special characters */
    if (ms > 0) {
      // 32 special characters including spaces (yech!!)
      bounds[SPECIAL * 2] = start;
      for (Character sc : ALL_SPECIALS) {
        if (! xc.contains(sc))
          temp.add(sc);
      }
      bounds[SPECIAL * 2 + 1] = start = temp.size();
    }
    
    // Create the allowed array
    allowed = new char[temp.size()];
    int ender = 0;
    for (Character c : temp)
      allowed[ender++] = c;
    
    /*
     * This is calculated after the array is complete, since the cap depends
     * on the final number of allowed characters.
     */
    float numberFloat = (float) npchars;
    // When the length is at least the pool size, the cap is the even share, rounded up; otherwise
    // it is length over the square root of the pool size. For 20 characters from a pool of 94 this
    // gives 20/9.7, truncated to 2; for 100 characters from 94 it gives 2.
    int occurrence = npchars >= allowed.length ? (int) Math.ceil(numberFloat / allowed.length)
                                               : (int) (numberFloat / Math.sqrt(allowed.length));
    // The cap is never below one, so a short password can still place each character once.
    maxOccurrence = occurrence > 1 ? occurrence : 1;
    LOGGER.debug("Requiring total length {} out of {} permitted characters with occurrence cap {}",
                 npchars, allowed.length, maxOccurrence);
    
    /*
     * OK, now, this should be taken into account when selecting the starting
     * charcter for the password.
     * 
     * * Given user wants special characters:  allow all.
     * * Given user wants leading specials:  allow all.
     * * Given user wants special characters but doesn't want leading: specials
     *   sliced off with bounds.
     * * Given user doesn't want any special characters at all:  there are
     *   none in the array, so allow the whole array.
     */
    if (settings.getMinimumSpecial() > 0 && ! settings.getLeadingSpecial())
      boundingStartWith = bounds[SPECIAL * 2];
    else {
      // With no special slice to leave out, the first character may be drawn from the whole array.
      boundingStartWith = allowed.length;
    }
  }

  /**
   * This nasty little routine constrains the password to have results from
   * the specified range occurring only a limited number of times.  The
   * <code>aptr</code> parameter must point to an array of at least
   * <code>b</code> elements, with each element set equal to the value of
   * {@link #maxOccurrence} on entry.
   * 
   * @param a
   *          Initial bound.
   * @param b
   *          Final bound (one past, so semantics <code>[a, b)</code>).
   * @param aptr
   *          Pointer to array indicating how many times a character from
   *          that index can appear.
   * @return The selected character.  After three tries the last pick is
   *         taken even if its occurrence count is exhausted.
   */
  private char gen(int a, int b, int[] aptr) {
    // The range is half-open, so length is the number of candidate indices.
    int length = b - a, idx, tries;
    
    assert(length > 0) : "PG.g given nonsense space, how?";
    
    // Place a cap of 3 tries on finding a character that is still
    // available.
    tries = 3;
    // At most three draws; the third pick is kept even if its count is used up, so the cap is a
    // soft limit and gen can never loop forever.
    do {
      idx = a + rng.nextInt(length);
      // Trace log is usually disabled, so any impact here should be minimal
      LOGGER.trace("||> try {} index {} occ {}", tries, idx, aptr[idx]);
    } while (--tries > 0 && aptr[idx] < 1);
    // The count can go below zero once the cap is overrun; later draws of that index then fail the
    // availability test until the tries run out.
    aptr[idx]--;
    return allowed[idx];
  }


  /**
   * Generate a password.
   * @return
   *         A password if generated successfully.  If an error happens,
   *         return <code>null</code>.
   */
  public Pass generate() {
    // The cache is rebuilt lazily, so a settings error shows up here as a null result instead of
    // as an exception to the caller.
    if (allowed == null) {
      // We've been signaled to calculate a new value, so do so
      try {
        prepareAllowed();
      } catch (IllegalArgumentException e) {
        LOGGER.error("Cannot generate a password:  " + e.getMessage());
        return null;
      }
    }
    
    /*
     * We want to declare this out here so it can be accessed from within
     * our separate thread, which is the inner class defined below.
     */
    final int[] minsByType = new int[4];
    // These are read again on every call, so a settings change after prepareAllowed can disagree
    // with the slices that were built; the count check in the thread catches such mismatches by
    // retrying.
    minsByType[LOWER] = settings.getMinimumLower();
    minsByType[UPPER] = settings.getMinimumUpper();
    minsByType[DIGIT] = settings.getMinimumNumerals();
    minsByType[SPECIAL] = settings.getMinimumSpecial();
    // The array length comes from the current settings, while allowed was sized from the settings
    // in effect when it was last prepared.
    final char[] passphrase = new char[settings.getNumberOfChars()];
    // This is created as an array so the inner class can access it and
    // yet the value can be set on the outside
    int[] loops = { 0 };
    
    /*
     * Calculate whether to test the trailing character for spaces.  The
     * first character is never space, and therefore not considered, by
     * the generation loop.
     */
    final boolean doSpaceCheck = passphrase.length > 2;
    
    /*
     * Start the generator loop as a thread.  By placing the main loop into
     * a discrete thread, we can avoid unbounded blocking of the caller.
     * All this is done inside an anonymous inner class defined as a
     * {@link java.lang.Thread} that has a local "method" for generating the
     * passphrase.  The thread keeps track of how many times the loop has
     * been executed and gives up after WAIT_LOOPS attempts.
     */
    Thread th = new Thread("EW PassGen loop") {

      // The thread writes into passphrase and loops, and the caller reads them only after a DONE
      // state comes through the queue.
      public void run() {
        int llower;
        int ldigits;
        int lspecials;
        int lupper;
        boolean ok;
        
        /*
         * Main loop and failsafe.
         */
        do {
          // The counters are reset on every attempt because each pass rebuilds the whole
          // passphrase.
          llower = 0;
          lupper = 0;
          ldigits = 0;
          lspecials = 0;
          
          /*
           * Generate, then separately count the number of lowers, uppers,
           * digits, and specials we got.  Keep looping until we meet the
           * minimums or until we time out.
           */
          makePassphrase();
          // Classification goes by Character class methods, not by the slices, so anything that is
          // not a letter or a digit, the space included, counts as special.
          for (char ch : passphrase)
            if (Character.isLowerCase(ch)) {
              llower++;
            } else if (Character.isUpperCase(ch)) {
              lupper++;
            } else if (Character.isDigit(ch)) {
              ldigits++;
            } else {
              // This is simpler than checking if the character is special.
              lspecials++;
            }
          ok = llower >= minsByType[LOWER]
                && lupper >= minsByType[UPPER]
                && lspecials >= minsByType[SPECIAL]
                && ldigits >= minsByType[DIGIT];
          LOGGER.trace(String.format(">> %d/%dL %d/%dU %d/%dS %d/%dD -> %s",
                llower, minsByType[LOWER], lupper, minsByType[UPPER],
                lspecials, minsByType[SPECIAL],  ldigits, minsByType[DIGIT],
                ok));
        } while (! ok && ! Thread.currentThread().isInterrupted()
                 && ++loops[0] < PasswordGenerator.WAIT_LOOPS);
        
        /*
         * Report our state and exit.  The new state will be placed into the
         * blocking queue and read by the main thread using a blocking call
         * with timeout.
         */
        quay.add(ok ? GenState.DONE : GenState.LOOPY);
      }

      
      /**
       * Internal subroutine to construct the passphrase in the array.  The
       * first character is chosen on its own, then the minimums of each
       * type are drawn, then the rest is filled from all allowed characters
       * and shuffled.
       */
      private void makePassphrase() {
        /*
         * Make a fresh occurrence array for this attempt.
         */
        int[] occurrences = new int[allowed.length];
        // A fresh count array per attempt, so a rejected attempt leaves nothing behind for the
        // next one.
        Arrays.fill(occurrences, PasswordGenerator.this.maxOccurrence);
            
        /*
         * Choose a character randomly, and don't let it be a space.
         */
        char picked;
        do {
          // A space is redrawn; if the space is the only character in the start range, this loop
          // never ends and only the caller's timeout stops it.
          picked = gen(0, boundingStartWith, occurrences);
        } while (picked == ' ');
        LOGGER.trace("|| starts:  {}", picked);
        passphrase[0] = picked;
        
        /*
         * If this was a one-character password, we're done.  If it's any
         * other length, though, we need to do more work.  First, ensure that
         * we have met all requested minimums.
         */
        if (passphrase.length == 1)
          return;

        // Position 0 is already filled, so l slots remain for the minimums and the filler.
        int b, l = passphrase.length - 1; // number of chars left free
        int mn = 0;
        List<Character> restOfPassword = new ArrayList<Character>(l);
        b = SPECIAL;
        do {
          // Draw the required minimum of type b from its slice of the
          // allowed array, going from specials down to lower-case.
          mn = minsByType[b];
          LOGGER.trace("Type {} needs {}", b, mn);
          // The minimums were checked against the total length, but the first character is not
          // counted toward them. If they add up to the full length, this list holds l+1 characters
          // and the copy below drops one.
          while (mn-- > 0) {
            picked = gen(bounds[2 * b], bounds[2 * b + 1], occurrences);
            LOGGER.trace("|| {}:  {}", mn, picked);
            restOfPassword.add(picked);
          }
        } while (--b >= 0);
        
        // OK, so now generate whatever else needs to be had.
        mn = l - restOfPassword.size();
        LOGGER.trace("Met requirements, need additional {}", mn);
        // When the minimums already reach l, mn is zero or negative and no filler is drawn.
        while (mn-- > 0) {
          picked = gen(0, allowed.length, occurrences);
          LOGGER.trace("|| {}:  {}", mn, picked);
          restOfPassword.add(picked);
        }
        
        /*
         * OK, we should have all our stuff, so order the characters randomly
         * in their entirety.  Discard if the last character is a space.  Note
         * the Collections class can shuffle for us, if we have a random number
         * generator.
         */
        do {
          // The shuffle repeats until the last character is not a space, but only for lengths of
          // three or more.
          Collections.shuffle(restOfPassword, PasswordGenerator.this.rng);
        } while (doSpaceCheck
                 && restOfPassword.get(restOfPassword.size() - 1) == ' ');
        
        /*
         * Done.  Copy into the output array.
         */
        for (int i = 1; i < passphrase.length; ++i)
          passphrase[i] = restOfPassword.get(i - 1);
      }
    };

    /*
     * Clean off the queue and start our thread.
     */
    quay.clear();
    th.start();
    GenState status;
    try {
      // The queue holds one state; it was cleared before the start, so whatever arrives belongs to
      // this run.
      status = quay.poll(WAIT_SECONDS, TimeUnit.SECONDS);
      if (status == null) {
        // Our blocking call timed out (return value <code>null</code>)
        th.interrupt();
        // This gives the thread half a second to stop after the interrupt; the interrupt flag is
        // checked only between attempts.
        th.join(500);
        status = GenState.INTERRUPT;
      }
    } catch (InterruptedException e) {
      // Interrupting the calling thread counts as a timeout too: the worker is stopped as well,
      // and no result is returned.
      th.interrupt();
      status = GenState.INTERRUPT;
    }
    switch (status) {
      case INTERRUPT:
        LOGGER.warn("Password generator timed out!");
        return null;
      case LOOPY:
        LOGGER.warn("Password generator failed (too many loops)!");
        return null;
      case UNKNOWN:
        LOGGER.warn("password generator in unknown state, how?");
        return null;
      case DONE:
        // Handled in code below
        break;
    }
    
    /*
     * Encapsulate password value into object and zero temporary.
     */
    Pass result = Pass.mkpass(passphrase);
    // The password characters are wiped from the working array once they are held in the Pass
    // object.
    Pass.zap(passphrase);
    
    LOGGER.trace("PG.g finished after {} retries", loops[0]);
    return result;
  }

  
  /**
   * Get settings currently registered with this password generator.  This
   * value is not cached.
   * 
   * @return
   *         The currently registered settings.
   */
  public PassGenSettings getCurrentSettings() {
    return settings;
  }


  /**
   * Size of the password space, expressed as information entropy.  This
   * is calculated with an "ordinary" white-box analysis of the permitted
   * password space; for more intelligent algorithms, use API specifications
   * as appropriate.
   * 
   * <p>The formula assumes that the attacker has unlimited duration in which
   * to perform brute-force cracking attacks at the password space, has no
   * computer speed limitations, and has targeted that particular password.
   * It also tacitly assumes secure storage practices, because if it goes
   * into a password file or other store not properly secured by a salted
   * key derivation scheme, the system carries pretty much no entropy
   * whatsoever.  The results from this calculation should be interpreted
   * with all these caveats in mind.</p>
   * 
   * @param length
   *          The number of characters desired.
   * @param lows
   *          Whether to include lower-case characters.
   * @param ups
   *          Whether to include upper-case characters
   * @param specs
   *          Whether to include special characters.
   * @param digs
   *          Whether to include digits.
   * @param xc
   *          Which characters to exclude from the entire pool.
   * @param lspc
   *          Whether to allow special characters as lead characters.
   * @return
   *          Entropy in bits.
   */
  public static int bitsOfEntropy(int length, boolean lows, boolean ups,
                                  boolean specs, boolean digs,
                                  Collection<Character> xc, boolean lspc) {
    // Count number of lows, ups, specs, digs
    int n = 0;
    // The pool counts here come from the full tables, regardless of any minimums in the settings.
    if (lows)
      n += ALL_LOWER.length;
    if (ups)
      n += ALL_UPPER.length;
    if (specs)
      n += ALL_SPECIALS.length;
    if (digs)
      n += ALL_NUMERALS.length;
    
    // Remove excluded characters
    n -= xc.size();
    /*
     * Note the order if result gymnastics.  Do the floor of the result
     * at the end of the expression so we don't lose precision in the
     * multiplication.
     */
    if (n <= 0)
      return 0;
    else if (lspc)
      return (int) Math.floor(length * (Math.log(n) / loge2));
    else {
      // z is the size of the pool for the first position: n less the specials that remain in the
      // pool. For example, lower and upper with specials and nothing excluded give z = 52 and n =
      // 84.
      int z = n;
      // Specials can only be removed from the first position if they are in the pool
      if (specs)
        for (Character zz : ALL_SPECIALS)
          if (! xc.contains(zz))
            z--;
      // log2(z) for the first position plus log2(n) for each of the others, floored only at the
      // end. For length 10 with n = 84 and z = 52 this is about 5.70 + 9 x 6.39, which floors to
      // 63.
      // No character may come first when z is 0, so no password can be made.
      return z <= 0 ? 0 : (int) Math.floor(Math.log(z) / loge2
                              + (length - 1) * (Math.log(n) / loge2));
    }
  }
  
  
  /** Coarse-grained password thread state codes, for main loop. */
  private enum GenState {
    UNKNOWN, INTERRUPT, LOOPY, DONE
  }
}

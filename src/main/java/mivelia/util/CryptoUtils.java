package mivelia.util;

import mivelia.Log;
import mivelia.wizard.EncryptionWizard;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * Class for various cryptographic utility functions.  Initially, just for stretch count upgrading based on time.  But,
 * that upgrading has to be done for both single and batch encryption, and there's no real place that it could belong
 * besides in a specific EncryptionModes member.
 */
public final class CryptoUtils {

  private final static Logger LOGGER = Log.getFor(CryptoUtils.class);
  /**
   * The one lock guards both methods; it is reentrant, so getRecommendedStretchIterations can call
   * calculate while holding it.
   */
  private final static ReentrantLock _stretchLock = new ReentrantLock();
  /**
   * Volatile so the unlocked null checks see a value set under the lock by another thread.
   */
  private static volatile Integer _stretchCount = null;

  /**
   * Sets the static private numeric field used by {@link #getRecommendedStretchIterations()}.  Once the count has been
   * calculated, later calls do nothing.
   */
  public static void calculateRecommendedStretchIterations() {
    if (_stretchCount == null) {
      _stretchLock.lock();
      try {
        if (_stretchCount == null) {
          // Bounded between 120 and 0x7FFFF; each unit is 2048 iterations, so the default 120
          // gives 245,760.
          int iterations = EncryptionWizard.getStaticBoundedParam("pbkdf.iter", "iteration base", 120, 120, 0x7FFFF);
          // each unit of this reading represents 2k iterations---presuming this is even possible
          iterations = iterations << 11;

          LOGGER.debug("initially {} iterations", iterations);
          Calendar today = Calendar.getInstance();
          Calendar epoch = Calendar.getInstance();
          // clear() zeroes the time fields, so the epoch is midnight local time.
          epoch.clear();
          epoch.set(2015, Calendar.DECEMBER, 1);

          double base = 0;
          long deltaT = today.getTimeInMillis() - epoch.getTimeInMillis();
          if (deltaT > 0) {
            // Days are divided by 30 with integer division, then by 24.0, so the exponent counts
            // 24-month periods. About 720 days gives 24 / 24.0 = 1.0, doubling the count.
            double months = TimeUnit.DAYS.convert(deltaT, TimeUnit.MILLISECONDS) / 30 / 24.0;
            base = Math.pow(2.0, months);

            assert (base >= 1.0) : "how did you break basic math?";
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Scaling PBKDF iterations up by {}", String.format("%.2f", base));
            }
            // The compound assignment casts the double product back to int, which caps at
            // Integer.MAX_VALUE instead of wrapping.
            iterations *= base;
          } // only modify iterations if the epoch has passed

          _stretchCount = iterations;
          LOGGER.debug("calculated {} iterations", _stretchCount);
        } // check in here for null
      } finally {
        _stretchLock.unlock();
      } // end try/finally for lock handling
    } // check for null before taking the lock
  } // end method body

  /**
   * Informs the caller of a number of stretch iterations to use for PBKDF, doubling for every 24 months since the first
   * day of December, 2015.
   *
   * @return A value for PBKDF stretching
   */
  public static int getRecommendedStretchIterations() {
    // Loops until the value is set; the calculation either sets it or throws.
    while (_stretchCount == null) {
      _stretchLock.lock();
      try {
        if (_stretchCount == null) {
          calculateRecommendedStretchIterations();
        }
      } finally {
        _stretchLock.unlock();
      }
    }
    return _stretchCount;
  }
}

/*
 * IOException for WZD format and stream errors that can carry an extra object, tested with
 * compAncillary; LT logs a message and its cause, then throws.
 */
package mivelia.io;

import mivelia.Log;

import java.io.IOException;

import org.slf4j.Logger;

public class WzdException extends IOException {
    private Object ancillary;

    public WzdException(String string) {
        super(string);
        ancillary = null;
    }

    public WzdException(String string, Throwable throwable) {
        super(string, throwable);
        ancillary = null;
    }

    public Object getAncillary() {
        return ancillary;
    }

    public WzdException setAncillary(Object ancillary) {
        this.ancillary = ancillary;
        return this;
    }

    /**
     * False unless e is a WzdException with a non-null ancillary; then the result is that
     * ancillary's equals on compare.
     */
    public static final boolean compAncillary(Exception e, Object compare) {
        if(e instanceof WzdException) {
            Object a = ((WzdException)e).getAncillary();
            if(a != null) {
                return a.equals(compare);
            }
        }
        return false;
    }

    /**
     * Logs the message (and the cause, if any), then always throws a WzdException carrying them.
     */
    static final WzdException LT(Logger L, Throwable te, String msg, Object... args) throws WzdException {
        String emsg = "{WzdException.LT logging pre-throw, stack trace follows} ";
        // msg is treated as a format string only when args are passed, so a message containing %
        // needs no escaping otherwise.
        if(args.length > 0) {
            msg = String.format(msg, args);
        }
        // With no logger, a fallback one is made and the prefix notes that stderr is being tried.
        if(L == null) {
            L = Log.mkfallback();
            emsg = "{No log available! Trying stderr.}" + emsg;
        }

        if(te != null) {
            L.error(emsg + msg, te);
            throw new WzdException(msg, te);
        } else {
            L.error(emsg + msg);
            throw new WzdException(msg);
        }
    }
}

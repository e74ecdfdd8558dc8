/*
 * IOException that TSARFileOutputStream returns when closing and renaming its holding file fails.
 */
package mivelia.io;

import java.io.IOException;

public class TSARException extends IOException {
    public TSARException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

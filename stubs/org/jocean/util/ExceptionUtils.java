/*
 * Stand-in for the class of this name in the maker's org.jocean.util library, written from this
 * code's callers with only the members they call.
 */
package org.jocean.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /**
     * The exception's full detail: its stack trace, causes included, as text.
     */
    public static String exception2detail(final Throwable e) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}

/*
 * An IOException for rejected NTP replies, optionally formatted with the default locale from a
 * check name, an actual value and an expected value.
 */
package app.ntp;

import java.io.IOException;
import java.util.Locale;

public final class NtpException extends IOException {
    public NtpException(String format, String name, float actual, float expected) {
        super(String.format(Locale.getDefault(), format, name, actual, expected));
    }

    public NtpException(String message) {
        super(message);
    }
}

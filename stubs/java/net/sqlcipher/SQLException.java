/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), written for this project. The served
 * SQLCipher AAR holds only Android native libraries, which do not load on the build host, so these
 * classes hand every call on to android.database.sqlite. Nothing is encrypted here.
 */
package net.sqlcipher;

/**
 * SQLCipher's own root SQL exception; it is not an android.database.SQLException.
 */
public class SQLException extends RuntimeException {

    public SQLException(String message) {
        super(message);
    }
}

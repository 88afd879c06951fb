/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), written for this project: see
 * net.sqlcipher.SQLException.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String message) {
        super(message);
    }
}

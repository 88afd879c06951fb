/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), written for this project: see
 * net.sqlcipher.SQLException.
 */
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {

    public SQLiteConstraintException(String message) {
        super(message);
    }
}

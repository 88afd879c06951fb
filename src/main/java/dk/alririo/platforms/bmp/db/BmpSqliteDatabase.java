/*
 * Wraps either a plain Android SQLite database or an SQLCipher one behind one set of methods, so
 * callers can run transactions, queries and writes without knowing which engine they hold. Each
 * method tries the plain handle first and uses the encrypted one only when the plain one is null.
 * If both are null, methods do nothing or return a neutral value: false, 0, -1 or null. The two
 * handles are set only in the constructor, so the engine used is fixed for each instance.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import net.sqlcipher.database.SQLiteException;

/**
 * The BmpSqliteDatabase provides a simple abstraction layer for supporting both encrypted
 * and non-encrypted databases.
 * 
 * It provides access to common methods used to modify/query the database either through an already existing
 * SQLiteDatabase instance (non-encrypted), or an already existing SQLiteDatabase instance (encrypted).
 */
public class BmpSqliteDatabase
{
    /**
     * Plain handle; whenever it is non-null it takes precedence in every delegating method.
     */
    private SQLiteDatabase mDb;
    /**
     * Encrypted handle; reached only while mDb is null.
     */
    private net.sqlcipher.database.SQLiteDatabase mEncryptedDb;
    
    /**
     * Either argument may be null. If both are given, the delegating methods use only the plain
     * one, though getEncryptedDb still returns the other.
     */
    public BmpSqliteDatabase(SQLiteDatabase db, net.sqlcipher.database.SQLiteDatabase encryptedDb)
    {
        mDb = db;
        mEncryptedDb = encryptedDb;
    }
    
    /**
     * Indicates if the database is open or not
     * @return true if database is open, otherwise false
     */
    public boolean isOpen()
    {
        if (mDb != null)
        {
            return mDb.isOpen();
        }
        else if (mEncryptedDb != null)
        {
            return mEncryptedDb.isOpen();
        }

        // With no handle at all the database counts as closed.
        return false;
    }
    
    /**
     * Begins a database transaction
     */
    public void beginTransaction() 
    {
        // The same handle is chosen on every call, so beginTransaction, setTransactionSuccessful
        // and endTransaction on one instance always reach the same engine and can be paired
        // safely.
        if (mDb != null)
        {
            mDb.beginTransaction();
        }
        else if (mEncryptedDb != null)
        {
            mEncryptedDb.beginTransaction();
        }
    }
    
    /**
     * Sets the database transaction to successful
     */
    public void setTransactionSuccessful() 
    {
        if (mDb != null)
        {
            mDb.setTransactionSuccessful();
        }
        else if (mEncryptedDb != null)
        {
            mEncryptedDb.setTransactionSuccessful();
        }
    }
    
    /**
     * Indicates if the database is in a transaction state
     * @return true if database is in a transaction state, otherwise false
     */
    public boolean inTransaction()
    {
        if (mDb != null)
        {
            return mDb.inTransaction();
        }
        else if (mEncryptedDb != null)
        {
            return mEncryptedDb.inTransaction();
        }
        
        // No handle means no transaction can be open.
        return false;
    }
    
    /**
     * Ends the database transaction
     */
    public void endTransaction()
    {
        // With no handle this does nothing, so it can be called in a finally block without
        // checking first.
        if (mDb != null)
        {
            mDb.endTransaction();
        }
        else if (mEncryptedDb != null)
        {
            mEncryptedDb.endTransaction();
        }
    }
    
    /**
     * Returns the database (if non-encrypted), otherwise null
     * @return SQLiteDatabase if non-encrypted, otherwise null
     */
    public SQLiteDatabase getDb()
    {
        return mDb;
    }

    /**
     * Returns the encrypted database if encrypted, otherwise null
     * @return net.sqlcipher.database.SQLiteDatabase if encrypted, otherwise null
     */
    public net.sqlcipher.database.SQLiteDatabase getEncryptedDb()
    {
        return mEncryptedDb;
    }
    
    /**
     * Returns the new row id from whichever engine is used, or -1 when neither handle is set.
     * Errors from either engine reach the caller as exceptions.
     */
    public long insertOrThrow (String table, String nullColumnHack, ContentValues values) throws SQLException, SQLiteException
    {
        try
        {
            if (mDb != null)
            {
                return mDb.insertOrThrow(table, nullColumnHack, values);
            }
            else if (mEncryptedDb != null)
            {
                return mEncryptedDb.insertOrThrow(table, nullColumnHack, values);
            }
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (SQLiteException e)
        {
            throw e;
        }
        
        return -1;
    }

    /**
     * Returns the number of rows changed, or 0 when there is no handle.
     */
    public int update(String table, ContentValues values, String whereClause, String whereArgs[])
    {
        if (mDb != null)
        {
            return mDb.update(table, values, whereClause, whereArgs);
        }
        else if (mEncryptedDb != null)
        {
            return mEncryptedDb.update(table, values, whereClause, whereArgs);
        }
        
        return 0;
    }

    /**
     * Returns null when there is no handle, so callers must null-check the cursor before reading
     * it.
     */
    public Cursor rawQuery(String querySql, String[] selectionArgs)
    {
        if (mDb != null)
        {
            return mDb.rawQuery(querySql, selectionArgs);
        }
        else if (mEncryptedDb != null)
        {
            return mEncryptedDb.rawQuery(querySql, selectionArgs);
        }
        
        return null;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        if (mDb != null)
        {
            return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
        else if (mEncryptedDb != null)
        {
            return mEncryptedDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
        
        return null;
    }

    /**
     * Same as the seven-argument query, plus a LIMIT clause passed as text.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
    {
        if (mDb != null)
        {
            return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
        else if (mEncryptedDb != null)
        {
            return mEncryptedDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
        
        return null;
    }

    public int delete(String table, String whereClause, String whereArgs[])
    {
        if (mDb != null)
        {
            return mDb.delete(table, whereClause, whereArgs);
        }
        else if (mEncryptedDb != null)
        {
            return mEncryptedDb.delete(table, whereClause, whereArgs);
        }
        
        return 0;
    }

    /**
     * Returns the new row id, or -1 when there is no handle. Android's insert also returns -1 on
     * an engine error, so -1 alone does not tell the two cases apart.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) throws SQLException, SQLiteException
    {
        try
        {
            if (mDb != null)
            {
                return mDb.insert(table, nullColumnHack, values);
            }
            else if (mEncryptedDb != null)
            {
                return mEncryptedDb.insert(table, nullColumnHack, values);
            }
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (SQLiteException e)
        {
            throw e;
        }
        
        return -1;
    }

    /**
     * conflictAlgorithm is handed unchanged to whichever engine is used. Returns -1 when there is
     * no handle.
     */
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm)
    {
        if (mDb != null)
        {
            return mDb.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        }
        else if (mEncryptedDb != null)
        {
            return mEncryptedDb.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        }
        
        return -1;
    }

    /**
     * Returns the number of rows changed, or 0 when there is no handle.
     */
    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm)
    {
        if (mDb != null)
        {
            return mDb.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        }
        else if (mEncryptedDb != null)
        {
            return mEncryptedDb.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        }
        
        return 0;
    }

    /**
     * Runs one statement that returns no rows; with no handle it silently does nothing. Both the
     * Android and the SQLCipher SQLException are declared because either engine may be the one
     * running.
     */
    public void execSQL(String sql) throws SQLException, net.sqlcipher.SQLException
    {
        if (mDb != null)
        {
            mDb.execSQL(sql);
        }
        else if (mEncryptedDb != null)
        {
            mEncryptedDb.execSQL(sql);
        }        
    }
}

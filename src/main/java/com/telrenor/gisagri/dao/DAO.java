/*
 * Base class for the table DAOs, holding a Database helper and the SQLiteDatabase it opens.
 * getDbHelper replaces the helper when its database name no longer contains the environment string
 * from preferences, so later opens follow an environment switch. Subclasses call open, run
 * statements on the protected database field, then call close, which shuts both the connection and
 * the helper. attachDb and detachDb mount another SQLite file under an alias, using a copy in a
 * temporary external-storage folder when storage is not the default one, and delete that copy on
 * detach.
 */
package com.telrenor.gisagri.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DAO {
    protected Database dbHelper = null;
    protected SQLiteDatabase database = null;

    public DAO() {
        dbHelper = getDbHelper();
        Log.i("New DB", dbHelper.getDatabaseName());
    }

    public Database getDbHelper() {

        String environment = PreferenceManager.getCurrentEnvironmentForDB();

        if ((dbHelper == null) || (!dbHelper.getDatabaseName().contains(environment)))
        {
            dbHelper = new Database();
        }

        Log.i("Get DB", dbHelper.getDatabaseName());

        return dbHelper;
    }

    public void open(boolean pPRAGMA_FK) throws SQLException {
        if (database == null || !database.isOpen()) {
            database = getDbHelper().getWritableDatabase();
        }
        Log.i("Open DB", dbHelper.getDatabaseName());

        if (!database.isReadOnly()) {
            setPragmaForeignKey(pPRAGMA_FK);
        }
    }

    public void open() throws SQLException {
        if (database == null || !database.isOpen()) {
            database = getDbHelper().getWritableDatabase();
        }
    }

    public void setPragmaForeignKey(boolean lFK) {
        if ((database != null) && database.isOpen()) {
            String pragmaOnOff = (lFK ? "ON" : "OFF");
            String pragmaFK = "PRAGMA foreign_keys=" + pragmaOnOff + ";";
            database.execSQL(pragmaFK);
        }
    }

    /**
     * After this, isOpen is false, so the next open fetches a new connection from getDbHelper.
     */
    public void close() {
        if (database != null)
            database.close();
        if (dbHelper != null)
            dbHelper.close();
    }

    public void closeCursor(Cursor pCursor) {
        if (pCursor != null)
            pCursor.close();
    }

    protected String getDateTime(Date date) {
        // A fresh formatter per call avoids sharing SimpleDateFormat, which keeps mutable state.
        // The zero-padded year-first pattern makes the text sort in time order.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    private void attachDb(String pathToDb, String name, boolean verifyStorage) {
        try {
            // Read-only attaches and default storage attach the file where it is. Otherwise the
            // file is copied into meta_gisagri_temp on external storage and the copy is attached.
            // The alias is concatenated because only the path can be a bound parameter.
            if (!verifyStorage || FileManager.usingDefaultStorage()) {
                database.execSQL("ATTACH DATABASE ? AS " + name, new String[]{pathToDb});
            } else {
                File currentFile = new File(pathToDb);
                File temporaryFile = new File(Environment.getExternalStorageDirectory(), "meta_gisagri_temp");
                temporaryFile.mkdirs();
                temporaryFile = new File(temporaryFile, currentFile.getName());
                FileManager.copy(currentFile, temporaryFile);
                database.execSQL("ATTACH DATABASE ? AS " + name, new String[]{temporaryFile.getAbsolutePath()});
            }
        } catch(Exception ex) {
            ExceptionManager.manageException("DAO", "attachDb", ex);
        }
    }

    public void attachDbToTransaction(String pathToDb, String name) {
        attachDb(pathToDb, name, true);
    }

    /**
     * Returns false without attaching only for a null or empty path. Otherwise it returns true
     * even if attachDb failed, since that method swallows its errors.
     */
    public boolean attachDbToReadyOnly(String pathToDb, String name) {
        if(!TextUtils.isEmpty(pathToDb)) {
            attachDb(pathToDb, name, false);
            return true;
        }
        return false;
    }

    public void detachDb(String name) {
        String attachedPath = null;
        try {
            Cursor c = database.rawQuery("PRAGMA database_list", null);
            while (c.moveToNext()) {
                if (name.equalsIgnoreCase(c.getString(1))) attachedPath = c.getString(2);
            }
            closeCursor(c);
            database.execSQL("DETACH DATABASE " + name);
        } catch(Exception ex) {
            ExceptionManager.manageException("DAO", "detachDb", ex);
            return;
        }
        try {
            File f = new File(Environment.getExternalStorageDirectory(), "meta_gisagri_temp");
            if (!TextUtils.isEmpty(attachedPath)) {
                File attached = new File(attachedPath);
                // Only a file sitting directly in the temporary folder, that is a copy made by
                // attachDb, is deleted. An original attached in place is left alone.
                if (f.getAbsoluteFile().equals(attached.getAbsoluteFile().getParentFile())) {
                    attached.delete();
                }
            }
            // File.delete removes the folder only once it is empty, and any cleanup failure is
            // ignored.
            f.delete();
        } catch(Exception ignore) {
        }
    }

    /**
     * Nulls both fields, so the next getDbHelper builds a new helper and the next open gets a new
     * connection.
     */
    public void disconnectDatabase() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

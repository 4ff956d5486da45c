/*
 * Keeps per-user preferences in two SQLite tables: a parent row holds a key and the logged-in
 * user's code, and child rows each hold one value of that key, linked by the parent's id.
 * Preferences arrive as JSON, are turned into UserPreference objects and are saved one at a time,
 * and each parent insert writes its values in the same open session. Reading goes the other way:
 * it loads the logged-in user's parent rows and fills each one's value list from the child table
 * before the database is closed. Creating and dropping the schema each run statements for both
 * tables.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.UserPreference;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferenceDAO extends DAO implements ITable {

    public String TABLE_NAME = "USER_PREFERENCE";
    public String COLUMN_CD_USER_PREFERENCE = "cd_user_preference";
    public String COLUMN_CD_USUARIO = "cd_usuario";
    public String COLUMN_PREFERENCE_KEY = "preference_key";

    /**
     * The autoincrement id becomes the parent id that child value rows refer to.
     */
    private String CREATE_TABLE =
            " create table "
                    + " if not exists "
                    + TABLE_NAME
                    + " ("
                    + COLUMN_CD_USER_PREFERENCE  + " integer primary key autoincrement,  "
                    + COLUMN_CD_USUARIO + " integer,  "
                    + COLUMN_PREFERENCE_KEY + " text"
                    + ");";

    /**
     * Used only for the child table's name, column names and create statement; it does no database
     * work of its own.
     */
    private PreferenceValueDAO preferenceValueDAO;
    public UserPreferenceDAO() {
        preferenceValueDAO = new PreferenceValueDAO();
    }

    @Override
    public String getCreateTable() {
        return this.CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return this.TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase database) {
        try {
            database.execSQL(this.CREATE_TABLE);
            // The child table is created after the parent in the same try, so if the parent
            // statement throws, the child statement is skipped.
            database.execSQL(preferenceValueDAO.CREATE_TABLE);
        } catch (Exception ex) {
            ExceptionManager.manageException("UserPreferenceDAO", "create", ex);
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            database.execSQL("DROP TABLE IF EXISTS " + preferenceValueDAO.TABLE_NAME);
        } catch (Exception ex) {
            ExceptionManager.manageException("AcaoDAO", "drop", ex);
        }
    }

    public void insert(JSONObject json) throws JSONException {
        // The preferences are expected as an array under the "obj" key; getJSONArray throws
        // JSONException when that key is missing or not an array, and the exception reaches the
        // caller.
        JSONArray preferencesArray = json.getJSONArray("obj");
        insert(preferencesArray);
    }

    public void insert(JSONArray preferencesArray) throws JSONException {
        // Each element is converted and saved in its own open/close session; a JSONException on
        // any element stops the loop, and the elements before it stay saved.
        for (int i = 0; i < preferencesArray.length(); i++) {
            JSONObject userPreferenceJson = preferencesArray.getJSONObject(i);
            UserPreference userPreference = UserPreference.fromJson(userPreferenceJson);
            insert(userPreference);
        }
    }

    public void clear() {
        //TODO não há um delete em fase de sincronização?
    }

    public void insert(UserPreference userPreference) {
        if (userPreference == null) return;
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_PREFERENCE_KEY, userPreference.getPreferenceKey());
        // The user code comes from the logged-in user at save time, not from the preference
        // object; this call sits outside the try, so anything it throws reaches the caller.
        contentValues.put(COLUMN_CD_USUARIO, GISagriApplication.getLoggedUser().getCdUsuario());
        // Only SQLException is caught below; any other exception thrown in this block passes to
        // the caller after close runs in finally.
        try {
            open(true);
            // insertOrThrow returns the new autoincrement id. Values are written only when that id
            // is positive, while the database is still open, because insertPreferenceValue does
            // not open it.
            long rowId = database.insertOrThrow(TABLE_NAME, null, contentValues);
            if (rowId > 0) {
                userPreference.setId((int) rowId);
                insertPreferenceValue(userPreference);
            }
        } catch (SQLException ex) {
            ExceptionManager.manageException("UserPreferenceDAO", "insert", ex);
        } finally {
            close();
        }
    }

    private void insertPreferenceValue(UserPreference userPreference) {
        // One ContentValues object is reused for every value and cleared after each insert, so
        // each child row carries only the parent id and one value; a preference with values
        // ["a","b"] writes two rows with the same parent id.
        ContentValues contentValues = new ContentValues();
        for (String value : userPreference.getPreferenceValues()) {
            contentValues.put(preferenceValueDAO.COLUMN_CD_USER_PREFERENCE, userPreference.getId());
            contentValues.put(preferenceValueDAO.COLUMN_PREFERENCE_VALUE, value);

            try {
                // Skips the write when the caller's session is no longer open; if the insert of
                // one value fails, the failure is logged and the loop goes on to the next value.
                if (database.isOpen())
                    database.insertOrThrow(preferenceValueDAO.TABLE_NAME, null, contentValues);
            } catch (SQLException ex) {
                ExceptionManager.manageException("UserPreferenceDAO", "insertPreferenceValue", ex);
            } finally {
                contentValues.clear();
            }
        }
    }

    public List<UserPreference> getLoggedUserPreference() {
        List<UserPreference> preferenceList = new ArrayList<>();
        Cursor cursor = null;
        try {
            open(true);
            String[] params = new String[]{};
            // The user code is formatted straight into the SQL text, so the bind array is left
            // empty.
            String query = String.format("SELECT * FROM %s WHERE %s=%s", TABLE_NAME, COLUMN_CD_USUARIO, GISagriApplication.getLoggedUser().getCdUsuario());
            cursor = database.rawQuery(query, params);
            while (cursor.moveToNext()) {
                UserPreference userPreference = new UserPreference();
                userPreference.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USER_PREFERENCE)));
                userPreference.setPreferenceKey(cursor.getString(cursor.getColumnIndex(COLUMN_PREFERENCE_KEY)));
                // Values are loaded while this method's session is still open, because
                // getUserPreferencesValues returns early when the database is closed.
                getUserPreferencesValues(userPreference);
                preferenceList.add(userPreference);
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("UserPreferenceDAO", "getLoggedUserPreference", ex);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return preferenceList;
    }

    private void getUserPreferencesValues(UserPreference userPreference) {
        // Relies on a session opened by the caller; with a null preference or a closed database it
        // adds nothing.
        if (userPreference == null || !database.isOpen()) return;
        Cursor cursor = null;
        try {
            String[] params = new String[]{};
            String query = String.format("SELECT * FROM %s WHERE %s = %s",
                    preferenceValueDAO.TABLE_NAME, preferenceValueDAO.COLUMN_CD_USER_PREFERENCE, userPreference.getId());

            cursor = database.rawQuery(query, params);
            while (cursor.moveToNext()) {
                // Values are appended to the list the object already holds rather than replacing
                // it.
                userPreference.getPreferenceValues().add(cursor.getString(cursor.getColumnIndex(preferenceValueDAO.COLUMN_PREFERENCE_VALUE)));
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("UserPreferenceDAO", "getUserPreferencesValues", ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Holds only the names and create statement of the child table, whose rows each store one
     * preference value and the id of its parent row.
     */
    class PreferenceValueDAO {

        public String TABLE_NAME = "USER_PREFERENCE_VALUE";
        public String COLUMN_CD_PREFERENCE_VALUE = "cd_user_preference_value";
        public String COLUMN_CD_USER_PREFERENCE = "cd_user_preference";
        public String COLUMN_PREFERENCE_VALUE = "preference_value";

        public String CREATE_TABLE =
                " create table "
                        + " if not exists "
                        + TABLE_NAME
                        + " ("
                        + COLUMN_CD_PREFERENCE_VALUE + " integer primary key autoincrement,  "
                        + COLUMN_CD_USER_PREFERENCE + " integer,  "
                        + COLUMN_PREFERENCE_VALUE + " text"
                        + ");";
    }
}

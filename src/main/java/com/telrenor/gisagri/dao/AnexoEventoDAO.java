/*
 * Stores the file paths of attachments linked to events in CFG_ANEXO_EVENTO. It reads them back as
 * plain paths, as Anexo objects or as Base64 text of recompressed JPEGs. create and drop use the
 * caller's database, while each query or change opens the inherited connection with open(true) and
 * closes it in finally. deleteAnexoByEvento first calls getImageByEvento, which opens and closes
 * its own connection, and then opens again to delete. Failures are logged through ExceptionManager
 * and show up as empty lists or false.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.telrenor.gisagri.models.Anexo;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AnexoEventoDAO extends DAO implements ITable {

    // region Atributos

    public String TABLE_NAME = "CFG_ANEXO_EVENTO";

    public String COLUMN_CD_ANEXO_EVENTO = "cd_anexo_evento";
    public String COLUMN_CD_EVENTO = "cd_evento";
    public String COLUMN_CAMINHO_ARQUIVO = "caminho_arquivo";

    /**
     * Only the path is stored and the file itself stays on disk, so deleting rows can optionally
     * remove the files as well.
     */
    private String CREATE_TABLE = " create table if not exists " + TABLE_NAME + " (" +
            COLUMN_CD_ANEXO_EVENTO + " integer primary key autoincrement,  " +
            COLUMN_CD_EVENTO + " integer,  " +
            COLUMN_CAMINHO_ARQUIVO + " text  " +
            ");";


    //endregion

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

        } catch (Exception ex) {
            ExceptionManager.manageException("AnexoEventoDAO", "create", ex);
        }
    }


    @Override
    public void drop(SQLiteDatabase database) {

        try {

            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        } catch (Exception ex) {
            ExceptionManager.manageException("AnexoEventoDAO", "drop", ex);
        }
    }


    /**
     * anexo must be non-null because its getters run before the try block. Returns true only when
     * the insert yields a positive row id.
     */
    public Boolean insertAnexo(Anexo anexo) {

        ContentValues values = new ContentValues();

        values.put(COLUMN_CD_EVENTO, anexo.getCdEvento());
        values.put(COLUMN_CAMINHO_ARQUIVO, anexo.getCaminhoArquivo());

        long imageSaved = -1;
        try {

            open(true);
            imageSaved = database.insertOrThrow(this.TABLE_NAME, null, values);

        } catch (SQLException ex) {
            ExceptionManager.manageException("AnexoEventoDAO", "insertAnexo", ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("AnexoEventoDAO", "insertAnexo", ex);
        } finally {
            close();
        }

        return imageSaved > 0 ? true : false;

    }
    /**
     * Returns the paths for one event in query order. An unknown event or a failed query gives an
     * empty list, never null.
     */
    public List<String> getImageByEvento(long cdEvento) {
        List<String> lImages = new ArrayList<>();

        Cursor cursor = null;

        try {

            open(true);

            // The id is converted to text and bound as a query argument instead of being
            // concatenated into the SQL.
            String[] args = {"" + cdEvento};

            cursor = database.rawQuery("select " + COLUMN_CAMINHO_ARQUIVO + " from " + TABLE_NAME + " where " + COLUMN_CD_EVENTO + " = ? ", args);

            for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext()) {

                String path = cursor.getString(cursor.getColumnIndex(COLUMN_CAMINHO_ARQUIVO));

                lImages.add(path);
            }

        } catch (Exception ex) {
            ExceptionManager.manageException("AnexoEventoDAO", "getImageByEvento", ex);
        } finally {

            if (cursor != null)
                cursor.close();

            close();
        }

        return lImages;
    }
    /**
     * Runs the same query as getImageByEvento, but each path is replaced by the Base64 text of its
     * recompressed image.
     */
    public List<String> getImageConvertByEvento(long cdEvento) {
        List<String> lImages = new ArrayList<>();

        Cursor cursor = null;

        try {

            open(true);

            String[] args = {"" + cdEvento};

            cursor = database.rawQuery("select " + COLUMN_CAMINHO_ARQUIVO + " from " + TABLE_NAME + " where " + COLUMN_CD_EVENTO + " = ? ", args);

            for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext()) {

                String path = cursor.getString(cursor.getColumnIndex(COLUMN_CAMINHO_ARQUIVO));

                // If a file cannot be decoded, the conversion throws. The catch below then ends
                // the loop, and the list keeps only the images converted before that file.
                lImages.add(imageToString(path).toString());
            }

        } catch (Exception ex) {
            ExceptionManager.manageException("AnexoEventoDAO", "getImageByEvento", ex);
        } finally {

            if (cursor != null)
                cursor.close();

            close();
        }

        return lImages;
    }

    /**
     * Converte a imagem em Base64, reduzindo a qualidade do JPEG a cada falta de memória.
     */
    private StringBuilder imageToString(String imagePath) {


        File imgFile = new File(imagePath);

        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Starting JPEG quality. Each OutOfMemoryError halves it with integer division: 50, 25,
        // 12, 6, 3, 1.
        int fator = 50;

        StringBuilder strNew = null;

        // Stops at the first successful encoding or when the quality reaches 1. In the second case
        // null is returned after five failed tries, at qualities 50, 25, 12, 6 and 3.
        while (strNew == null && fator != 1) {
            try {

                bitmap.compress(Bitmap.CompressFormat.JPEG, fator, baos);
                byte[] b = baos.toByteArray();
                System.gc();

                strNew = new StringBuilder(Base64.encodeToString(b, Base64.DEFAULT));

            } catch (java.lang.OutOfMemoryError e) {

                System.gc();

                // A fresh stream is needed because a partial write from the failed attempt may be
                // left in the old one.
                baos = new ByteArrayOutputStream();

                fator = fator / 2;

                strNew = null;
            }
        }

        return strNew;
    }

    /**
     * removeFile decides whether the files at the stored paths are deleted before the rows. The
     * method returns false only when an exception is caught.
     */
    public boolean deleteAnexoByEvento(long cdEvento, boolean removeFile) {

        boolean success = true;
        Cursor cursor = null;
        try {


           // The paths are read first, in their own open/close cycle, because the rows that hold
           // them are deleted below.
           List<String> anexos =  getImageByEvento(cdEvento);

            if(removeFile && anexos !=null && anexos.size()>0){

                for (String anexoPath: anexos){

                     File f = new File(anexoPath);

                     FileManager.removeFile(f.getAbsolutePath());
                }
            }

          open(true);

            String[] args = {"" + cdEvento};

            database.delete(TABLE_NAME, COLUMN_CD_EVENTO + " = ? ", args);

        } catch (SQLException ex) {
            ExceptionManager.manageException("AnexoEventoDAO", "deleteAnexoByEvento", ex);
            return false;
        } catch (Exception ex) {
            ExceptionManager.manageException("AnexoEventoDAO", "deleteAnexoByEvento", ex);
            return false;
        } finally {

            if (cursor != null)
                cursor.close();

            close();
        }

        return success;
    }

    /**
     * Builds Anexo objects for one event; cdEvento is copied from the argument rather than read
     * from each row.
     */
    public List<Anexo> getAnexoByEvento(long cdEvento) {
        List<Anexo> lAnexo = new ArrayList<>();

        Cursor cursor = null;

        try {

            open(true);

            String[] args = {"" + cdEvento};

            // Selecting A.* makes every column available by name, so getColumnIndex can find
            // cd_anexo_evento.
            cursor = database.rawQuery("select A.* from " + TABLE_NAME + " A where " + COLUMN_CD_EVENTO + " = ? ", args);

            for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext()) {

                Anexo anexo = new Anexo();

                anexo.setCdAnexoEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_ANEXO_EVENTO)));
                anexo.setCdEvento(cdEvento);
                anexo.setCaminhoArquivo(cursor.getString(cursor.getColumnIndex(COLUMN_CAMINHO_ARQUIVO)));

                lAnexo.add(anexo);
            }

        } catch (Exception ex) {
            ExceptionManager.manageException("AnexoEventoDAO", "getImageByEvento", ex);
        } finally {

            if (cursor != null)
                cursor.close();

            close();
        }

        return lAnexo;
    }


}

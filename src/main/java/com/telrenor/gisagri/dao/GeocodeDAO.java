/*
 * Reads and writes the geocode table VW_GIS_GEOCODE in the local SQLite database, where a row
 * holds a description plus an envelope (ENV_XMIN..ENV_YMAX) and a centroid. Every method opens the
 * connection with open(true) and closes it in finally, so callers need no setup order. Failures go
 * to ExceptionManager and the method returns its default: false, or the list built so far. The two
 * map queries convert map points to decimal degrees with CoordinateConversion and compare them
 * with the stored envelopes rounded to 9 decimals. They also restrict rows to the current
 * management units from Database.TABLE_CFG_UNIDADE_GESTAO.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.esri.core.geometry.CoordinateConversion;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.telrenor.gisagri.models.Geocode;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.Extentions;

import java.util.ArrayList;
import java.util.List;

/**
 * Objeto de acesso a dados para Geocodes
 */

public class GeocodeDAO extends DAO implements ITable{

    public String TABLE_NAME ="VW_GIS_GEOCODE";

    public String COLUMN_CD_GEOCODE = "cd_geocode";
    public String COLUMN_DCR_GEOCODE = "DCR_GEOCODE";
    public String COLUMN_ENV_XMIN = "ENV_XMIN";
    public String COLUMN_ENV_XMAX = "ENV_XMAX";
    public String COLUMN_ENV_YMIN = "ENV_YMIN";
    public String COLUMN_ENV_YMAX = "ENV_YMAX";
    public String COLUMN_CEN_X = "CEN_X";
    public String COLUMN_CEN_Y = "CEN_Y";

    /**
     * The table made here has only the description column, so the envelope, centroid and
     * CD_UNIDADE_GESTAO columns that the queries read exist only in a table built elsewhere;
     * HasLocator tells the two apart by column count.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " (" +
            COLUMN_DCR_GEOCODE + " text  " +
            ");";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase db) {
        try {
            // Because of "if not exists", calling this on an existing table leaves its columns and
            // rows untouched.
            db.execSQL(CREATE_TABLE);
        } catch (Exception ex) {
            ExceptionManager.manageException("GeocodingDAO", "create", ex);
        }

    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception ex) {
            ExceptionManager.manageException("GeocodingDAO", "drop", ex);
        }
    }
    /*----------------------------------------------------------------------------------------------------*/
    /*-------------------------------------    METODOS     ---------------------------------------------*/
    /*----------------------------------------------------------------------------------------------------*/

    /**
     * Insere Geocode
     * @return
     */
    public Boolean insertGeocoding(String dcrGeocoding){

        ContentValues values = new ContentValues();

        values.put(COLUMN_DCR_GEOCODE,dcrGeocoding);

        //Variavel de retorno e id inserido
        long insertId = -1;

        try{
            //Abre Conexao e insere registro
            this.open(true);
            // insertOrThrow returns the new rowid or throws; on a throw insertId stays at -1.
            insertId = database.insertOrThrow(TABLE_NAME, null, values);
        }
        catch(SQLException ex){
            ExceptionManager.manageException("GeocodingDAO", "insertGeocoding", ex);
        }
        catch(Exception ex){
            ExceptionManager.manageException("GeocodingDAO", "insertGeocoding", ex);
        }
        finally{
            this.close();
        }

        // Only a positive rowid counts as success, so a failed or thrown insert yields false.
        return (insertId > 0) ? true : false;
    }

    /**
     * Remove todos os Geocode
     * @return
     */
    public Boolean deleteAllGeocoding(){
        //  Retorno
        Boolean retorno = false;
        //Remove todos os geocodes
        try{
            //Abre conexao
            this.open(true);
            database.delete(TABLE_NAME, null, null);
            // Set once delete returns without throwing, so deleting from an already empty table
            // still reports true.
            retorno = true;
        }
        catch(SQLException ex){
            ExceptionManager.manageException("GeocodingDAO", "deleteAllGeocoding", ex);
        }
        catch(Exception ex){
            ExceptionManager.manageException("GeocodingDAO", "deleteAllGeocoding", ex);
        }
        finally{
            this.close();
        }

        return retorno;
    }

    /**
     * Obtem lista de geocodings localizadas
     *
     * @return List
     */
    public List<String> getAllGeocoding(){

        List<String> lGeocoding = new ArrayList<String>();

        Cursor curGeocoding = null;

        try {

            // A null filter means no management-unit restriction; otherwise its text goes inside
            // IN (...), and rows with a null CD_UNIDADE_GESTAO are kept as well.
            String sqlFilter = Database.TABLE_CFG_UNIDADE_GESTAO.getCurrentUGSqlFilter();

            this.open(true);
            String[] selectionArgs  = new String[0];

            String query ="select distinct A.* from " + TABLE_NAME + " A  ";
            if (sqlFilter != null) {
                query += " Where (A.CD_UNIDADE_GESTAO is null or ";
                query += String.format(" A.CD_UNIDADE_GESTAO in (%s))", sqlFilter);
            }
            query += " order by " + COLUMN_DCR_GEOCODE;

            curGeocoding = database.rawQuery(query, selectionArgs);

            // From the position before the first row this lands on row one, or past the end for an
            // empty result, in which case the loop body never runs and an empty list is returned.
            curGeocoding.moveToNext();
            while (!curGeocoding.isAfterLast()){

                //Obtem index da Coluna
                int indexDescricao = curGeocoding.getColumnIndex(this.COLUMN_DCR_GEOCODE);

                lGeocoding.add(curGeocoding.getString(indexDescricao));

                curGeocoding.moveToNext();
            }


        } catch (Exception ex) {
            // Any failure, including one partway through the loop, is logged and the rows
            // collected so far are returned.
            ExceptionManager.manageException("GeocodingDAO", "getAllGeocoding", ex);
        }
        finally {
            if(curGeocoding != null){
                curGeocoding.close();
            }
            this.close();
        }

        return lGeocoding;

    }

    /**
     * Obtem lista de geocodings localizadas
     *
     *
     * @return List
     */
    public List<String> getGeocodingByExtent(Envelope extent){

        List<String> lGeocoding = new ArrayList<String>();

        Cursor curGeocoding = null;

        try {
            String sqlFilter = Database.TABLE_CFG_UNIDADE_GESTAO.getCurrentUGSqlFilter();

            this.open(true);
            String[] selectionArgs  = new String[0];
            // Create a point to represent the top right corner of the map.
            Point ptTopLeft = new Point(extent.getXMax(), extent.getYMax());

            // Create a point to represent the bottom left corner of the map.
            Point ptOffRight = new Point(extent.getXMin(), extent.getYMin());

            //exists only to allow conversion to decimal degrees
            SpatialReference sr = SpatialReference.create(102100); //web mercator

            //Convert the point to decimal degrees.
            double XMAX, YMAX, XMIN, YMIN;
            try {
                // The converted text is split on spaces; the code reads the second token as X and
                // the first as Y and turns each into a double with Extentions.toDecimalDegress.
                String convertedPoint = CoordinateConversion.pointToDecimalDegrees(ptTopLeft, sr, 9);
                XMAX = Extentions.toDecimalDegress(convertedPoint.split(" ")[1]);
                YMAX = Extentions.toDecimalDegress(convertedPoint.split(" ")[0]);
            } catch (Exception e) {
                // If conversion or parsing fails, the upper bounds fall back to the maximums of
                // the WGS84 pannable extent, which opens that side of the filter to the edge of
                // that extent.
                XMAX = SpatialReference.create(SpatialReference.WKID_WGS84).getPannableExtent().getXMax();
                YMAX = SpatialReference.create(SpatialReference.WKID_WGS84).getPannableExtent().getYMax();
            }
            try {
                //Convert to decimal degrees.
                String convertedPoint2 = CoordinateConversion.pointToDecimalDegrees(ptOffRight, sr, 9);
                XMIN = Extentions.toDecimalDegress(convertedPoint2.split(" ")[1]);
                YMIN = Extentions.toDecimalDegress(convertedPoint2.split(" ")[0]);
            }catch (Exception ex) {
                // Same fallback for the lower bounds, using the minimums of the WGS84 pannable
                // extent.
                XMIN = SpatialReference.create(SpatialReference.WKID_WGS84).getPannableExtent().getXMin();
                YMIN = SpatialReference.create(SpatialReference.WKID_WGS84).getPannableExtent().getYMin();
            }


            // A row matches when its envelope overlaps [XMIN, XMAX] on X and [YMIN, YMAX] on Y,
            // inclusive. With a view of X 10..20, a row spanning 15..25 passes on X, and so does
            // a row spanning 0..30, which covers the whole view.
            String query= "SELECT distinct * FROM " + this.TABLE_NAME + " WHERE " +
                    "((ROUND(ENV_XMAX,9) >= " + XMIN + " AND ROUND(ENV_XMIN,9) <= " + XMAX + ") AND " +
                    "(ROUND(ENV_YMAX,9) >= " + YMIN + " and ROUND(ENV_YMIN,9) <= " + YMAX + ")) ";

            // The unit filter is appended with "and" because the overlap test has already started
            // the WHERE clause.
            if (sqlFilter != null) {
                query += " and (CD_UNIDADE_GESTAO is null or ";
                query += String.format(" CD_UNIDADE_GESTAO in (%s))", sqlFilter);
            }
            query += " ORDER BY " + this.COLUMN_DCR_GEOCODE ;

            curGeocoding  = database.rawQuery(query, selectionArgs);

            curGeocoding.moveToNext();
            while (!curGeocoding.isAfterLast()){

                //Obtem index da Coluna
                int indexDescricao = curGeocoding.getColumnIndex(this.COLUMN_DCR_GEOCODE);

                lGeocoding.add(curGeocoding.getString(indexDescricao));

                curGeocoding.moveToNext();
            }


        } catch (Exception ex) {
            ExceptionManager.manageException("GeocodingDAO", "getAllGeocoding", ex);
        }
        finally {
            if(curGeocoding != null){
                curGeocoding.close();
            }
            this.close();
        }

        return lGeocoding;

    }

    /**
     * Obtem lista de geocodings localizadas
     *
     *
     * @return List
     */
    public List<Geocode> getWhereGeocoding(String parameter, boolean equal) {

        List<Geocode> lGeocoding = new ArrayList<Geocode>();

        Cursor curGeocoding = null;

        try {

            this.open(true);
            // Parametro vinculado em vez de concatenado na consulta
            String[] selectionArgs  = new String[]{ (equal) ? String.valueOf(parameter) : parameter + "%" };

            // Unlike the other lookups, this query adds no management-unit filter and matches on
            // the description only.
            String query = "select distinct A.* from " + TABLE_NAME + " A WHERE " + COLUMN_DCR_GEOCODE + ((equal) ? " = ?" : " LIKE ?") + "  order by " + COLUMN_DCR_GEOCODE;

            curGeocoding = database.rawQuery(query, selectionArgs);

            curGeocoding.moveToNext();
            while (!curGeocoding.isAfterLast()) {

                // Each row becomes a Geocode carrying the description, the envelope bounds and the
                // centroid, all read by column name.
                Geocode geocode = new Geocode();
                geocode.setDescricao(curGeocoding.getString(curGeocoding.getColumnIndex(COLUMN_DCR_GEOCODE)));
                geocode.setX_MIM(curGeocoding.getDouble(curGeocoding.getColumnIndex(COLUMN_ENV_XMIN)));
                geocode.setX_MAX(curGeocoding.getDouble(curGeocoding.getColumnIndex(COLUMN_ENV_XMAX)));
                geocode.setY_MIM(curGeocoding.getDouble(curGeocoding.getColumnIndex(COLUMN_ENV_YMIN)));
                geocode.setY_MAX(curGeocoding.getDouble(curGeocoding.getColumnIndex(COLUMN_ENV_YMAX)));
                geocode.setCentroidX(curGeocoding.getDouble(curGeocoding.getColumnIndex(COLUMN_CEN_X)));
                geocode.setCentroidY(curGeocoding.getDouble(curGeocoding.getColumnIndex(COLUMN_CEN_Y)));
                lGeocoding.add(geocode);
                curGeocoding.moveToNext();
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("GeocodingDAO", "getAllGeocoding", ex);
        }
        finally {
            if (curGeocoding != null) {
                curGeocoding.close();
            }
            this.close();
        }
        return lGeocoding;
    }

    /**
     * Obtem lista de geocodes por geolocalizadores
     *
     *
     * @return List
     */
    public List<String> getReverseGeocoding(Point point, Envelope extent) {

        List<String> lGeocoding = new ArrayList<String>();

        Cursor curGeocoding = null;
        //recupera a ugs para filtro
        String sqlFilter = Database.TABLE_CFG_UNIDADE_GESTAO.getCurrentUGSqlFilter();
        try {

            this.open(true);
            String[] selectionArgs  = new String[0];

            SpatialReference sr = SpatialReference.create(102100); //web mercator
            // Unlike getGeocodingByExtent, this conversion has no fallback; if it or the parsing
            // below fails, control jumps to the outer catch and an empty list is returned.
            String convertedPoint = CoordinateConversion.pointToDecimalDegrees(point, sr, 9);

            double X,Y;

            X = Extentions.toDecimalDegress(convertedPoint.split(" ")[1]);
            Y = Extentions.toDecimalDegress(convertedPoint.split(" ")[0]);

            List<Point> listPts = new ArrayList<Point>();

            // AREA is the envelope's width times its height. The WHERE clause keeps only envelopes
            // that contain the point, edges included; for example, point (5, 5) matches an
            // envelope of 0..10 by 0..10.
            String query = "SELECT        (ENV_YMAX - ENV_YMIN) * (ENV_XMAX - ENV_XMIN) as AREA," +
                    "       DCR_GEOCODE" +
                    "       FROM " + this.TABLE_NAME + " " +
                    "        WHERE (ROUND(ENV_XMIN,9) <= " + X + " AND " +
                    "              ROUND(ENV_XMAX,9) >= " + X + " AND " +
                    "              ROUND(ENV_YMIN,9) <= " + Y + " AND " +
                    "              ROUND(ENV_YMAX,9) >= " + Y + ") ";


            //checa se o extent do mapa é valido.
            if (extent != null) {
                // The max corner is added first and the min corner second, so index 0 of the
                // converted list gives the upper bounds and index 1 the lower bounds; this
                // conversion uses 8 decimals instead of 9.
                listPts.add(new Point(extent.getXMax(), extent.getYMax()));
                listPts.add(new Point(extent.getXMin(), extent.getYMin()));

                //Get two points of extent in DD to use to filter by map extent
                List<String> lstConvertedExtent = CoordinateConversion.pointsToDecimalDegrees(listPts, sr, 8);
                //Transform points in the original xMax,yMax
                double exXMAX, exYMAX, exXMIN, exYMIN;

                //Retrieve xMax,yMax spot.
                exXMAX = Extentions.toDecimalDegress(lstConvertedExtent.get(0).split(" ")[1]);
                exYMAX = Extentions.toDecimalDegress(lstConvertedExtent.get(0).split(" ")[0]);

                //Retrieve xMin,yMin spot
                exXMIN = Extentions.toDecimalDegress(lstConvertedExtent.get(1).split(" ")[1]);
                exYMIN = Extentions.toDecimalDegress(lstConvertedExtent.get(1).split(" ")[0]);

                // Same overlap test as getGeocodingByExtent. A null extent skips this
                // map-window restriction.
                query += " AND ((ROUND(ENV_XMAX,9) >= " + exXMIN + " AND " +
                        "ROUND(ENV_XMIN,9) <= " + exXMAX + ") AND " +
                        "(ROUND(ENV_YMAX,9) >= " + exYMIN + " and " +
                        "ROUND(ENV_YMIN,9) <= " + exYMAX + ")) ";
            }

            // Appended after the optional extent clause; both begin with "and" because the
            // containment test already opened the WHERE clause.
            if (sqlFilter != null) {
                query += " and (CD_UNIDADE_GESTAO is null or ";
                query += String.format(" CD_UNIDADE_GESTAO in (%s))", sqlFilter);
            }

            // Ascending area puts the smallest containing envelope first; for example, an envelope
            // of area 6 is listed before one of area 100.
            query += "  ORDER BY AREA ";

            curGeocoding = database.rawQuery(query, selectionArgs);

            curGeocoding.moveToNext();
            while (!curGeocoding.isAfterLast()){

                //Obtem index da Coluna
                int indexDescricao = curGeocoding.getColumnIndex(this.COLUMN_DCR_GEOCODE);

                lGeocoding.add(curGeocoding.getString(indexDescricao));

                curGeocoding.moveToNext();
            }


        } catch (Exception ex) {
            ExceptionManager.manageException("GeocodingDAO", "getReverseGeocoding", ex);
        }
        finally {
            if (curGeocoding != null) {
                curGeocoding.close();
            }
            this.close();
        }

        return lGeocoding;

    }

    /**
     * Verifica se temos localizador
     *
     * @return boolean
     */
    public boolean HasLocator(){

        Cursor cur = null;
        boolean retorno = false;
        try{
            this.open(true);
            cur = this.database.rawQuery("pragma table_info(" + TABLE_NAME + ")",null);

            // getCount covers all rows, so the result is true only when the table has more than
            // two columns; a missing table, or one made by create with its single column, gives
            // false.
            if (cur.moveToNext()) {
                if (cur.getCount() > 2)
                    retorno = true;
                else
                    retorno = false;
            }
        }
        catch(Exception ex){
            ExceptionManager.manageException("GeocodingDAO", "HasLocator", ex);
        }
        finally{
            if(cur != null)
                cur.close();

            this.close();
        }

        return retorno;
    }
}

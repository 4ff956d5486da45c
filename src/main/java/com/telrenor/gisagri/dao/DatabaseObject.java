package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base genérica dos DAOs de uma tabela: a subclasse informa nome, colunas, chave e a conversão
 * entre o model e a linha (ContentValues / Cursor), e recebe daqui o create/drop do ITable e as
 * operações comuns (insert, update por chave, delete, get, listagens, max).
 *
 * Cada operação abre a conexão do DAO quando ela está fechada e a fecha ao terminar. Se a
 * conexão já estava aberta (por exemplo, dentro de um método da subclasse que chamou open() e
 * tem um cursor ou um banco anexado em uso), ela é usada e fica aberta.
 *
 * @param <T> model da tabela
 */
public abstract class DatabaseObject<T> extends DAO implements ITable {

    /*----------------------------------------------------------------------------------------------------*/
    /*----------------------------------    HOOKS DA SUBCLASSE     ---------------------------------------*/
    /*----------------------------------------------------------------------------------------------------*/

    /**
     * Definição das colunas, como vai entre os parênteses do create table. Ex.: "cd integer primary
     * key, nome text".
     */
    protected abstract String getColumnsAndTypes();

    protected abstract ContentValues getContentValues(T obj);

    /**
     * Lê o model da linha atual do cursor. O cursor traz todas as colunas da tabela.
     */
    protected abstract T getFromCursor(Cursor cursor);

    /**
     * Colunas que identificam a linha, na mesma ordem dos valores de getPrimaryKeysValues.
     */
    protected abstract List<String> getPrimaryKeys();

    protected abstract String[] getPrimaryKeysValues(T obj);

    /*----------------------------------------------------------------------------------------------------*/
    /*----------------------------------    ITable     ----------------------------------------------------*/
    /*----------------------------------------------------------------------------------------------------*/

    @Override
    public String getCreateTable() {
        return " create table if not exists " + getTableName() + " (" + getColumnsAndTypes() + ");";
    }

    @Override
    public void create(SQLiteDatabase database) {
        try {
            database.execSQL(getCreateTable());
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getSimpleName(), "create", ex);
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + getTableName());
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getSimpleName(), "drop", ex);
        }
    }

    /*----------------------------------------------------------------------------------------------------*/
    /*----------------------------------    CONEXÃO     ---------------------------------------------------*/
    /*----------------------------------------------------------------------------------------------------*/

    /**
     * Abre a conexão quando ela está fechada. Retorna true quando foi aberta aqui, e então quem
     * chamou deve fechá-la com closeIfOpened.
     */
    private boolean openIfClosed() {
        if (database != null && database.isOpen()) {
            return false;
        }
        open();
        return true;
    }

    private void closeIfOpened(boolean opened) {
        if (opened) {
            close();
        }
    }

    /*----------------------------------------------------------------------------------------------------*/
    /*----------------------------------    CONSULTAS     -------------------------------------------------*/
    /*----------------------------------------------------------------------------------------------------*/

    /**
     * Nome da coluna qualificado pela tabela, para joins. Ex.: "CFG_UNIDADE_GESTAO.cd_unidade_gestao".
     */
    public String getConcactenatedField(String field) {
        return getTableName() + "." + field;
    }

    /**
     * Cláusula where das chaves, ex.: "cd_grupo=? AND cd_unidade_gestao=?".
     */
    private String getPrimaryKeysWhere() {
        StringBuilder where = new StringBuilder();
        for (String key : getPrimaryKeys()) {
            if (where.length() > 0) where.append(" AND ");
            where.append(key).append("=?");
        }
        return where.toString();
    }

    /**
     * Busca pela chave; os valores seguem a ordem de getPrimaryKeys. Retorna null quando não
     * encontra ou em erro.
     */
    public T get(String[] primaryKeysValues) {
        return getFirst(getPrimaryKeysWhere(), primaryKeysValues);
    }

    /**
     * Primeira linha que atende ao filtro (where com "?" e seus argumentos), ou null.
     */
    public T getFirst(String selection, String[] selectionArgs) {
        T obj = null;
        Cursor cursor = null;
        boolean opened = false;
        try {
            opened = openIfClosed();
            cursor = database.query(getTableName(), null, selection, selectionArgs, null, null, null, "1");
            if (cursor.moveToFirst()) {
                obj = getFromCursor(cursor);
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getSimpleName(), "getFirst", ex);
        } finally {
            closeCursor(cursor);
            closeIfOpened(opened);
        }
        return obj;
    }

    public List<T> listAll() {
        return listAll(null, null);
    }

    /**
     * Linhas que atendem ao filtro, na ordem do banco. Nunca retorna null: sem linhas ou em erro
     * a lista vem vazia (ou com o que foi lido até o erro). A lista é um ArrayList.
     */
    public List<T> listAll(String selection, String[] selectionArgs) {
        ArrayList<T> list = new ArrayList<>();
        Cursor cursor = null;
        boolean opened = false;
        try {
            opened = openIfClosed();
            cursor = database.query(getTableName(), null, selection, selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                list.add(getFromCursor(cursor));
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getSimpleName(), "listAll", ex);
        } finally {
            closeCursor(cursor);
            closeIfOpened(opened);
        }
        return list;
    }

    /**
     * Maior valor da coluna, ou 0 com a tabela vazia ou em erro; usado para gerar o próximo
     * código (max + 1).
     */
    public int max(String column) {
        int max = 0;
        Cursor cursor = null;
        boolean opened = false;
        try {
            opened = openIfClosed();
            cursor = database.rawQuery("select max(" + column + ") from " + getTableName(), null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                max = cursor.getInt(0);
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getSimpleName(), "max", ex);
        } finally {
            closeCursor(cursor);
            closeIfOpened(opened);
        }
        return max;
    }

    private boolean exists(String where, String[] args) {
        Cursor cursor = null;
        try {
            cursor = database.query(getTableName(), getPrimaryKeys().toArray(new String[0]), where, args, null, null, null, "1");
            return cursor.moveToFirst();
        } finally {
            closeCursor(cursor);
        }
    }

    /*----------------------------------------------------------------------------------------------------*/
    /*----------------------------------    ESCRITA     ---------------------------------------------------*/
    /*----------------------------------------------------------------------------------------------------*/

    /**
     * Insere a linha. Retorna false quando o insert falha (ex.: chave repetida).
     */
    public Boolean insert(T obj) {
        boolean ok = false;
        boolean opened = false;
        try {
            opened = openIfClosed();
            ok = database.insertOrThrow(getTableName(), null, getContentValues(obj)) != -1;
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getSimpleName(), "insert", ex);
        } finally {
            closeIfOpened(opened);
        }
        return ok;
    }

    /**
     * Insere todos numa transação, chamando insert(T) para cada um (as subclasses que geram o
     * código no insert continuam gerando). Se um falha nada é gravado e retorna false.
     */
    public boolean insert(List<T> list) {
        return inTransaction(list, this::insert, "insert(List)");
    }

    /**
     * Atualiza a linha com a mesma chave (getPrimaryKeys) quando ela existe; senão insere.
     */
    public boolean insertOrUpdateIfExists(T obj) {
        boolean ok = false;
        boolean opened = false;
        try {
            opened = openIfClosed();
            ok = saveByKey(obj);
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getSimpleName(), "insertOrUpdateIfExists", ex);
        } finally {
            closeIfOpened(opened);
        }
        return ok;
    }

    /**
     * insertOrUpdateIfExists de cada item numa transação: ou todos são gravados (true) ou nenhum.
     */
    public boolean insertOrUpdateIfExists(List<T> list) {
        return inTransaction(list, this::saveByKey, "insertOrUpdateIfExists(List)");
    }

    /** Grava cada item numa transação; se um falha, nada é gravado e retorna false. */
    private boolean inTransaction(List<T> list, java.util.function.Predicate<T> save, String method) {
        if (list == null || list.isEmpty()) return true;
        boolean ok = true;
        boolean opened = false;
        try {
            opened = openIfClosed();
            database.beginTransaction();
            try {
                for (T obj : list) {
                    if (!save.test(obj)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Exception ex) {
            ok = false;
            ExceptionManager.manageException(getClass().getSimpleName(), method, ex);
        } finally {
            closeIfOpened(opened);
        }
        return ok;
    }

    /**
     * Com a conexão aberta: update pela chave se a linha existe, senão insert. Lança a exceção do
     * banco.
     */
    private boolean saveByKey(T obj) {
        String where = getPrimaryKeysWhere();
        String[] args = getPrimaryKeysValues(obj);
        ContentValues values = getContentValues(obj);
        if (exists(where, args)) {
            return database.update(getTableName(), values, where, args) > 0;
        }
        return database.insertOrThrow(getTableName(), null, values) != -1;
    }

    /**
     * Remove a linha com a chave do objeto. Retorna true quando alguma linha foi removida.
     */
    public Boolean delete(T obj) {
        boolean ok = false;
        boolean opened = false;
        try {
            opened = openIfClosed();
            ok = database.delete(getTableName(), getPrimaryKeysWhere(), getPrimaryKeysValues(obj)) > 0;
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getSimpleName(), "delete", ex);
        } finally {
            closeIfOpened(opened);
        }
        return ok;
    }

    public void deleteAll() {
        deleteAll(null, null);
    }

    /**
     * Remove as linhas que atendem ao filtro (todas, com filtro null).
     */
    public void deleteAll(String whereClause, String[] whereArgs) {
        boolean opened = false;
        try {
            opened = openIfClosed();
            database.delete(getTableName(), whereClause, whereArgs);
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getSimpleName(), "deleteAll", ex);
        } finally {
            closeIfOpened(opened);
        }
    }
}

package br.gov.cyraren.android.voos.persistencia;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import br.gov.cyraren.android.voos.util.VoosOnlineUtils;
import br.gov.cyraren.android.voos.util.persistencia.Coluna;
import br.gov.cyraren.android.voos.util.persistencia.Entidade;
import br.gov.cyraren.android.voos.util.persistencia.Tabela;
import br.gov.cyraren.android.voos.util.persistencia.TipoColuna;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Opera&ccedil;&otilde;es de persist&ecirc;ncia.
 */
public final class PersistenceOps {

    // ////////////////////////////////////////////////////////////////
    // Transa&ccedil;&otilde;es.
    // ////////////////////////////////////////////////////////////////

    /**
     * Inicializa uma transa&ccedil;&atilde;o.
     *
     * @param databaseName
     *            Nome do banco.
     * @throws InterruptedException
     *             Em caso do lock n&atilde;o poder ser pego.
     */
    public static final void startTransaction(final String databaseName) throws InterruptedException {
        PersistenceManager.getInstance(databaseName).startTransaction();
    }

    /**
     * Finaliza uma transa&ccedil;&atilde;o.
     *
     * @param databaseName
     *            Nome do banco.
     */
    public static final void commitTransaction(final String databaseName) {
        PersistenceManager.getInstance(databaseName).commitTransaction();
    }

    /**
     * Encerra uma transacao.
     *
     * @param databaseName
     *            Nome do banco.
     */
    public static final void finishTransaction(final String databaseName) {
        PersistenceManager.getInstance(databaseName).finishTransaction();
    }

    // ////////////////////////////////////////////////////////////////
    // Remo&ccedil;&atilde;o.
    // ////////////////////////////////////////////////////////////////

    /**
     * Remove uma dada entidade.
     *
     * @param databaseName
     *            Nome do banco.
     * @param entity
     *            Entidade a ser removida.
     * @return Booleano indicando o sucesso (true) ou falha (false) na
     *         remo&ccedil;&atilde;o.
     * @throws PersistenciaException
     *             Em caso de exce&ccedil;&atilde;o ao remover.
     */
    public static final boolean remove(final String databaseName, final Entidade entity)
            throws PersistenceManager.PersistenciaException {
        return remove(databaseName, entity.getId(), entity.getClass());
    }

    /**
     * Remove uma certa entidade da base de dados, dado seu identificador &uacute;nico.
     *
     * @param databaseName
     *            Nome do banco.
     * @param entityId
     *            Identificador &uacute;nico da entidade.
     * @param entityClass
     *            Classe da entidade.
     * @return Booleano indicando o sucesso (true) ou falha (false) na
     *         remo&ccedil;&atilde;o.
     * @throws PersistenciaException
     *             Em caso de exce&ccedil;&atilde;o ao remover.
     */
    public static final boolean remove(final String databaseName, final Long entityId,
                                       final Class<? extends Entidade> entityClass)
            throws PersistenceManager.PersistenciaException {
        boolean result = false;
        if (entityClass.isAnnotationPresent(Tabela.class)) {
            final String tableName = entityClass.getAnnotation(Tabela.class).value();

            try {
                // Processa a remocao.
                final int rows =
                        PersistenceManager.getInstance(databaseName).getWritableDatabase()
                                .delete(tableName, " id=? ",
                                        new String[] { entityId.toString() });
                // True only when at least one row was deleted. A missing id or a class without
                // @Tabela both give false.
                result = rows > 0;
            } catch (SQLException e) {
                throw new PersistenceManager.PersistenciaException("", e);
            }
        }
        return result;
    }

    /**
     * Remove uma certa entidade da base de dados, dado um crit&eacute;rio.
     *
     * @param databaseName
     *            Nome do banco.
     * @param criteria
     *            Crit&eacute;rio para a exclus&atilde;o.
     * @param whereArgs
     *            Argumentos para a cl&aacute;usula WHERE.
     * @param entityClass
     *            Classe da entidade.
     * @return Booleano indicando o sucesso (true) ou falha (false) na
     *         remo&ccedil;&atilde;o.
     * @throws PersistenciaException
     *             Em caso de exce&ccedil;&atilde;o ao remover.
     */
    public static final boolean removeByCriteria(final String databaseName, final String criteria,
                                                 final String[] whereArgs, final Class<? extends Entidade> entityClass)
            throws PersistenceManager.PersistenciaException {
        boolean result = false;
        if (entityClass.isAnnotationPresent(Tabela.class)) {
            final String tableName = entityClass.getAnnotation(Tabela.class).value();

            try {
                // Processa a remocao.
                final int rows =
                        PersistenceManager.getInstance(databaseName).getWritableDatabase()
                                .delete(tableName, criteria, whereArgs);
                result = rows > 0;
            } catch (SQLException e) {
                throw new PersistenceManager.PersistenciaException("", e);
            }
        }
        return result;
    }

    // ////////////////////////////////////////////////////////////////
    // Atualiza&ccedil;&atilde;o.
    // ////////////////////////////////////////////////////////////////

    /**
     * Atualiza uma dada entidade anteriormente persistida.
     *
     * @param databaseName
     *            Nome do banco.
     * @param entity
     *            Entidade a ser atualizada.
     * @return Booleano indicando o sucesso (true) ou falha (false) na
     *         atualiza&ccedil;&atilde;o.
     * @throws PersistenciaException
     *             Em caso de falha na atualiza&ccedil;&atilde;o.
     */
    @SuppressWarnings("unchecked")
    public static final boolean update(final String databaseName, final Entidade entity)
            throws PersistenceManager.PersistenciaException {
        final Class<? extends Entidade> entityClass =
                (Class<? extends Entidade>) entity.getClass();
        boolean result = false;
        // Classes without @Tabela are skipped and the method returns false without touching the
        // database.
        if (entityClass.isAnnotationPresent(Tabela.class)) {
            final String tableName = entityClass.getAnnotation(Tabela.class).value();
            final ContentValues contentValues =
                    PersistenceManager.prepareSave(entity, entityClass);
            // The id is added after prepareSave so the row is written under the entity's existing
            // id. SQLite REPLACE deletes any row that conflicts on a unique key and then inserts
            // this one. The call therefore succeeds even when no row with that id existed yet.
            contentValues.put("id", entity.getId());
            try {
                // Processa o update.
                final long returnValue =
                        PersistenceManager.getInstance(databaseName).getWritableDatabase()
                                .replace(tableName, null, contentValues);
                // REPLACE returns the rowid of the written row, or -1 on failure, so any positive
                // value counts as success.
                result = returnValue > 0;
            } catch (SQLException e) {
                throw new PersistenceManager.PersistenciaException("SQL update failed.", e);
            }
        }
        return result;
    }

    /**
     * Atualiza uma certa entidade na base de dados, dado um crit&eacute;rio.
     *
     * @param databaseName
     *            Nome do banco.
     * @param contentValues
     *            Valores a serem atualizados.
     * @param criteria
     *            Crit&eacute;rio para a atualiza&ccedil;&atilde;o.
     * @param whereArgs
     *            Argumentos para a cl&aacute;usula WHERE.
     * @param entityClass
     *            Classe da entidade.
     * @return Booleano indicando o sucesso (true) ou falha (false) na
     *         atualiza&ccedil;&atilde;o.
     * @throws PersistenciaException
     *             Em caso de exce&ccedil;&atilde;o ao atualizar.
     */
    public static final boolean updateByCriteria(final String databaseName,
                                                 final ContentValues contentValues, final String criteria, final String[] whereArgs,
                                                 final Class<? extends Entidade> entityClass)
            throws PersistenceManager.PersistenciaException {
        boolean result = false;
        if (entityClass.isAnnotationPresent(Tabela.class)) {
            final String tableName = entityClass.getAnnotation(Tabela.class).value();
            try {
                // Processa o update.
                final long returnValue =
                        PersistenceManager.getInstance(databaseName).getWritableDatabase()
                                .update(tableName, contentValues, VoosOnlineUtils.isNullOrEmptyOrBlank(criteria) ? null : String.format(" %s ", criteria), whereArgs);
                // update returns the number of affected rows, so zero matching rows gives false.
                result = returnValue > 0;
            } catch (SQLException e) {
                throw new PersistenceManager.PersistenciaException("SQL update failed.", e);
            }
        }
        return result;
    }

    // ////////////////////////////////////////////////////////////////
    // Inser&ccedil;&atilde;o.
    // ////////////////////////////////////////////////////////////////

    /**
     * Insere uma entidade no banco de dados.
     *
     * @param databaseName
     *            Nome do banco.
     * @param entity
     *            Entidade a ser persistida.
     * @return Booleano indicando o sucesso (true) ou falha (false) na
     *         inser&ccedil;&atilde;o.
     * @throws PersistenciaException
     *             Em caso de falha na inser&ccedil;&atilde;o.
     */
    @SuppressWarnings("unchecked")
    public static final boolean insert(final String databaseName, final Entidade entity)
            throws PersistenceManager.PersistenciaException {
        final Class<? extends Entidade> entityClass =
                (Class<? extends Entidade>) entity.getClass();
        boolean result = false;
        if (entityClass.isAnnotationPresent(Tabela.class)) {
            final String tableName = entityClass.getAnnotation(Tabela.class).value();
            final ContentValues contentValues =
                    PersistenceManager.prepareSave(entity, entityClass);

            final Long entityId = entity.getId();
            // A null id is left out so SQLite assigns the rowid itself. A non-null id is inserted
            // as given and fails if that id already exists.
            if (entityId != null) {
                contentValues.put("id", entity.getId());
            }

            try {
                // Processa o insert.
                final long returnValue =
                        PersistenceManager.getInstance(databaseName).getWritableDatabase()
                                .insert(tableName, null, contentValues);
                result = returnValue > 0;
                // insert returns -1 on failure. On success the entity takes the returned rowid, so
                // a caller that passed a null id can read the new id back from the entity.
                if (result) {
                    entity.setId(returnValue);
                }
            } catch (SQLException e) {
                throw new PersistenceManager.PersistenciaException("SQL insertion failed.", e);
            }
        }
        return result;
    }

    // ////////////////////////////////////////////////////////////////
    // Consulta.
    // ////////////////////////////////////////////////////////////////

    /**
     * Procura uma instancia de certa classe de entidade dado seu identificador &uacute;nico.
     *
     * @param databaseName
     *            Nome do banco.
     * @param entityId
     *            ID &uacute;nico da entidade.
     * @param entityClass
     *            Classe da entidade.
     * @return Inst&acirc;ncia da entidade procurada, ou null.
     * @throws PersistenciaException
     *             Em caso de falha na procura.
     */
    public static final Entidade findById(final String databaseName, final Long entityId,
                                          final Class<? extends Entidade> entityClass)
            throws PersistenceManager.PersistenciaException {
        Entidade result = null;
        if (entityClass.isAnnotationPresent(Tabela.class)) {
            // Delegates to findUnique with the id bound as the only parameter. entityId must be
            // non-null.
            result =
                    PersistenceOps.findUnique(databaseName, " id=? ", new String[] { entityId
                                    .toString() }, entityClass);
        }
        return result;
    }

    /**
     * Procura uma inst&acirc;ncia de certa classe de entidade na base de dados conforme
     * um dado crit&eacute;rio. Prev&ecirc; o caso de EXISTIREM 0 ou 1 registro denominado como
     * correspondente (n&atilde;o trata o caso de haver mais de 1, apesar de n&atilde;o impedir a leitura).
     *
     * @param databaseName
     *            Nome do banco.
     * @param criteria
     *            Crit&eacute;rio a ser usado na clausula WHERE.
     * @param criteriaValues
     *            Valores para preencher os <i>blanks</i> da clausula WHERE.
     * @param entityClass
     *            Classe da entidade a ser procurada.
     * @return A primeira inst&acirc;ncia encontrada da entidade desejada, ou
     *         null caso n&atilde;o seja encontrada.
     * @throws PersistenciaException
     *             Em caso de exce&ccedil;&atilde;o ao procurar.
     */
    public static final Entidade findUnique(final String databaseName, final String criteria,
                                            final String[] criteriaValues, final Class<? extends Entidade> entityClass)
            throws PersistenceManager.PersistenciaException {
        Entidade result = null;
        if (entityClass.isAnnotationPresent(Tabela.class)) {
            final String tableName = entityClass.getAnnotation(Tabela.class).value();
            final StringBuilder attributeNames = prepareAttributeNames("", entityClass);

            // criteria is inserted into the WHERE clause as written, so it must always be given.
            // Only its '?' placeholders are bound from criteriaValues.
            final String queryStr =
                    String.format("SELECT %s FROM %s WHERE %s ", attributeNames.toString(),
                            tableName, criteria);
            final PersistenceManager persistenceManager =
                    PersistenceManager.getInstance(databaseName);
            PersistenceManager.EntityCursor cursor = null;
            try {
                // Procura pelo registro.
                cursor =
                        (PersistenceManager.EntityCursor) persistenceManager.getReadableDatabase()
                                .rawQueryWithFactory(persistenceManager.cursorFactory, queryStr, criteriaValues, null);

                // Testa se o select gerou um resultado valido.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    result =
                            cursor.getEntity(entityClass);
                }
            } catch (SQLException e) {
                throw new PersistenceManager.PersistenciaException("SQL query failed.", e);
            } finally {
                // The cursor is closed on every path, including when an SQLException is rethrown.
                if (cursor != null) {
                    // Fecha o cursor.
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Procura uma lista de inst&acirc;ncias de certa classe de entidade na base de dados conforme
     * um dado crit&eacute;rio.
     *
     * @param databaseName
     *            Nome do banco.
     * @param criteria
     *            Crit&eacute;rio a ser usado na clausula WHERE.
     * @param criteriaValues
     *            Valores para preencher os <i>blanks</i> da clausula WHERE.
     * @param entityClass
     *            Classe da entidade a ser procurada.
     * @return A lista encontrada da entidade desejada.
     * @throws PersistenciaException
     *             Em caso de exce&ccedil;&atilde;o ao procurar.
     */
    public static final List<? extends Entidade> searchListByCriteria(final String databaseName,
                                                                      final String criteria, final String[] criteriaValues,
                                                                      final Class<? extends Entidade> entityClass)
            throws PersistenceManager.PersistenciaException {
        List<? extends Entidade> result = null;
        if (entityClass.isAnnotationPresent(Tabela.class)) {
            final String tableName = entityClass.getAnnotation(Tabela.class).value();

            final StringBuilder query = new StringBuilder();
            query.append("SELECT ");
            // The column list always begins with id, followed by the @Coluna fields of
            // entityClass.
            query.append(prepareAttributeNames("", entityClass));
            query.append(" FROM ");
            query.append(tableName);
            query.append(' ');

            // With a null criteria no WHERE is added and every row is returned. An empty string
            // still adds a bare WHERE.
            if (criteria != null) {
                query.append(" WHERE ");
                query.append(criteria);
            }

            result = searchListByQuery(databaseName, query.toString(), criteriaValues, entityClass);
        }
        return result;
    }

    /**
     * Procura uma lista de inst&acirc;ncias de certa classe de entidade na base de dados conforme
     * uma query dada.
     *
     * @param databaseName
     *            Nome do banco.
     * @param queryStr
     *            A query a ser usada.
     * @param criteriaValues
     *            Valores para preencher os <i>blanks</i> da query (se houver).
     * @param entityClass
     *            Classe da entidade a ser procurada.
     * @return A lista encontrada da entidade desejada.
     * @throws PersistenciaException
     *             Em caso de exce&ccedil;&atilde;o ao procurar.
     */
    public static final List<? extends Entidade> searchListByQuery(final String databaseName,
                                                                   final String queryStr, final String[] criteriaValues,
                                                                   final Class<? extends Entidade> entityClass)
            throws PersistenceManager.PersistenciaException {
        List<Entidade> results = null;
        final PersistenceManager persistenceManager =
                PersistenceManager.getInstance(databaseName);
        PersistenceManager.EntityCursor cursor = null;

        try {
            // Procura pelo registro, e caso exista, processa.
            cursor =
                    (PersistenceManager.EntityCursor) persistenceManager.getReadableDatabase()
                            .rawQueryWithFactory(persistenceManager.cursorFactory, queryStr, criteriaValues, null);
            // The result is null, not an empty list, when the query yields no rows. Callers must
            // handle null.
            if (cursor.getCount() > 0) {
                results = new ArrayList<Entidade>();
                cursor.moveToFirst();
                // Each row is mapped by EntityCursor.getEntity in query order, so any ORDER BY in
                // queryStr is kept.
                while (!cursor.isAfterLast()) {
                    results.add(
                            cursor.getEntity(entityClass));
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            throw new PersistenceManager.PersistenciaException("SQL query failed.", e);
        } finally {
            if (cursor != null) {
                // Fecha o cursor.
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Executa uma consulta arbitr&aacute;ria na base de dados, sendo que a
     * consulta deve necessariamente possuir a sa&iacute;da limitada.
     *
     * @param databaseName Nome do banco
     * @param queryStr A query.
     * @param criteriaValues Os valores para preencher os blanks, se houver
     * @param returnType Um array de tipos de retorno, dimensionado conforme as colunas esperadas.
     * @return O resultado da opera&ccedil;&atilde;o, ou null caso sem ocorr&ecirc;ncia.
     * @throws PersistenciaException Em caso de exce&ccedil;&atilde;o no acesso.
     */
    public static final List<Object[]> executeQuery(final String databaseName,
             final String queryStr, final String[] criteriaValues,
              final PersistenceManager.QueryReturnType... returnType
            ) throws PersistenceManager.PersistenciaException {

        List<Object[]> results = null;

        final PersistenceManager persistenceManager =
                PersistenceManager.getInstance(databaseName);

        Cursor cursor = null;
        try {
            // Procura pelo registro, e caso exista, processa.
            cursor = persistenceManager.getReadableDatabase().rawQuery(queryStr, criteriaValues);

            if (cursor.getCount() > 0) {

                results = new ArrayList<Object[]>();
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    // Only as many columns as there are return types are read. For example, a
                    // 5-column row with 2 types gives a 2-element array. Extra columns are
                    // ignored, and an empty returnType gives empty arrays.
                    int elementCount = Math.min(cursor.getColumnCount(), returnType.length);

                    final Object[] row = new Object[elementCount];

                    for (int i = 0; i < elementCount; i++) {

                        final PersistenceManager.QueryReturnType currentReturnType = returnType[i];

                        // Each type picks the matching Cursor getter. A NULL value read with
                        // INTEGER or REAL becomes 0 or 0.0, as the Android cursor getters return.
                        switch (currentReturnType) {
                            case INTEGER:
                                row[i] = cursor.getLong(i);
                                break;
                            case STRING:
                                row[i] = cursor.getString(i);
                                break;
                            case REAL:
                                row[i] = cursor.getDouble(i);
                                break;
                            case BLOB:
                                row[i] = cursor.getBlob(i);
                                break;
                            default:
                                // Unreachable for the four current constants. It is reached only
                                // if QueryReturnType gains a value not handled here.
                                throw new PersistenceManager.PersistenciaException("SQL query was run with " +
                                        "unexpected result type.");
                        }
                    }

                    results.add(row);
                    cursor.moveToNext();
                }

            }
        } catch (SQLException e) {
            throw new PersistenceManager.PersistenciaException("SQL query failed.", e);
        } finally {
            if (cursor != null) {
                // Fecha o cursor.
                cursor.close();
            }
        }

        // The result is null when no rows are found, which verifyTableInDatabase relies on.
        return results;
    }

    /**
     * Conta quantas inst&acirc;ncias existem de dada classe de entidade, tendo como base
     * um dado crit&eacute;rio.
     *
     * @param databaseName
     *            Nome do banco.
     * @param criteria
     *            Crit&eacute;rio a ser usado.
     * @param criteriaValues
     *            Valores a serem usados no crit&eacute;rio.
     * @param entityClass
     *            Classe do tipo de entidade a ser usada.
     * @throws PersistenciaException
     *             Em caso de exce&ccedil;&atilde;o.
     */
    public static final int countByCriteria(String databaseName, String criteria, String[] criteriaValues, Class<? extends Entidade> entityClass)
            throws PersistenceManager.PersistenciaException {

        int result = 0;
        if (entityClass.isAnnotationPresent(Tabela.class)) {

            final String tableName =
                    entityClass.getAnnotation(Tabela.class).value();

            // COUNT(id) counts only rows whose id is not NULL.
            final StringBuilder queryBuilder =
                    new StringBuilder("SELECT COUNT(id) ");

            queryBuilder.append(" FROM ");
            queryBuilder.append(tableName);
            queryBuilder.append(' ');
            // Unlike searchListByCriteria, an empty or blank criteria here means no WHERE clause.
            if (!VoosOnlineUtils.isNullOrEmptyOrBlank(criteria)) {
                queryBuilder.append(" WHERE ");
                queryBuilder.append(criteria);
            }

            result = countByQuery(databaseName, queryBuilder.toString(), criteriaValues);
        }
        return result;
    }


    /**
     * Conta quantas inst&acirc;ncias existem de dada classe de entidade, tendo como base
     * uma query pr&eacute;-definida.
     *
     * @param databaseName
     *            Nome do banco.
     * @param criteriaValues
     *            Valores a serem usados como <i>blanks</i> da query.
     * @throws PersistenciaException
     *             Em caso de exce&ccedil;&atilde;o.
     */
    public static final int countByQuery(final String databaseName, final String queryStr, final String[] criteriaValues)
            throws PersistenceManager.PersistenciaException {

        int result = 0;
        final PersistenceManager persistenceManager =
                PersistenceManager.getInstance(databaseName);
        Cursor cursor = null;
        try {
            // Procura pelo registro.
            cursor = persistenceManager.getReadableDatabase().rawQuery(queryStr, criteriaValues);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Reads the first column of the first row as an int, for example the COUNT(id)
                // built by countByCriteria. No rows gives 0.
                result = cursor.getInt(0);
            }
        } catch (final SQLException e) {
            throw new PersistenceManager.PersistenciaException("SQL query failed.", e);
        } finally {
            if (cursor != null) {
                // Fecha o cursor.
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Encerra o acesso a uma base de dados.
     *
     * @param databaseName
     *            Nome do banco.
     * @return Sempre true.
     */
    public static final boolean finish(final String databaseName) {
        PersistenceManager.getInstance(databaseName).releaseResources();
        return true;
    }

    /**
     * Libera os recursos da base de dados.
     *
     * @param databaseName Nome do pool de recursos.
     */
    public static final void releaseDatabaseResources(final String databaseName) {
        VoosOnlineUtils.log("Releasing database " + databaseName);
        PersistenceManager.getInstance(databaseName).releaseResources();
    }

    /**
     * Elimina o banco.
     *
     * @param databaseName Nome do pool de recursos.
     */
    public static final void recreateDatabase(final String databaseName) {
        VoosOnlineUtils.log("Deleting database " + databaseName);
        PersistenceManager.getInstance(databaseName).dropDatabase();
    }

    public static final boolean verifyTableInDatabase(final String database, final String tableName)
            throws PersistenceManager.PersistenciaException {

        // sqlite_master lists every schema object. Filtering on type='table' excludes indexes and
        // views with the same name, and the name is bound as a parameter.
        final String queryStr = "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?";

        final List<Object[]> result = executeQuery(database, queryStr, new String[]{tableName},
                PersistenceManager.QueryReturnType.INTEGER);

        // executeQuery returns null for no rows, so null and empty both mean the table is absent.
        return result != null && !result.isEmpty();
    }

    static final Map<String, String> searchColumnsInTableDatabase(final String db, final String tableName)
            throws PersistenceManager.PersistenciaException {

        final String queryStr = String.format("PRAGMA table_info(%s)", tableName);

        // Three STRING types read the first three table_info columns as text: cid, name and type.
        // For example, a row ["0", "nome", "TEXT"] yields {"nome" -> "TEXT"}.
        final List<Object[]> result = executeQuery(db, queryStr, new String[]{},
                PersistenceManager.QueryReturnType.STRING, PersistenceManager.QueryReturnType.STRING, PersistenceManager.QueryReturnType.STRING);

        Map<String, String> mapa;

        if (result != null && !result.isEmpty()) {
            mapa = new HashMap<String, String>();

            int index = -1;

            for (final Object[] row : result) {

                // The name column is located once, from the first row. It is the first value that
                // does not parse as an Integer; in the example row, index 1. Later rows reuse that
                // index.
                if (index == -1) {
                    // Procura um index de string numa chamada do PRAGMA table_info
                    // E encontra a coluna de interesse.
                    for(int i = 0; i < row.length; i++) {

                        boolean isNumber;
                        try {
                            Integer.valueOf(row[i].toString());
                            isNumber = true;
                        } catch (final NumberFormatException e) {
                            isNumber = false;
                        }

                        if (!isNumber) {
                            index = i;
                            break;
                        }
                    }
                }

                // The type is taken from the column right after the name, so with three columns
                // read, index 1 gives a type at index 2.
                if (index > -1 && index < row.length) {
                    // Names are lowercased and types uppercased so copyDatabaseTable can match
                    // them without regard to case.
                    final String coluna = row[index].toString().toLowerCase(Locale.US).trim(),
                            tipo = row[index + 1].toString().toUpperCase(Locale.US).trim();

                    mapa.put(coluna, tipo);
                }
            }
        } else {
            // Returns null, not an empty map, when the table has no columns or does not exist.
            mapa = null;
        }

        return mapa;
    }

    public static final void copyDatabaseTable(final String srcDatabase, final String srcTable,
                                               final String dstDatabase, final String dstTable)
            throws PersistenceManager.PersistenciaException {

        Cursor query = null;
        try {
            query = PersistenceManager.getInstance(srcDatabase).
                    getReadableDatabase().
                    rawQuery("SELECT * FROM " + srcTable, new String[] {});

            if (query.getCount() > 0) {

                // Destination columns are fetched only when there is something to copy, so an
                // empty source never queries the destination schema.
                final Map<String, String> mapaColuna = searchColumnsInTableDatabase(dstDatabase, dstTable);
                if (mapaColuna == null) {
                    throw new PersistenceManager.PersistenciaException("Database copy failed: no table " + dstTable);
                }

                query.moveToFirst();

                while (!query.isAfterLast()) {

                    // Prepara para efetuar a transferencia das tabelas.
                    final int colCount = query.getColumnCount();
                    ContentValues contentValues = new ContentValues();
                    // Long.MIN_VALUE stays as the id when the source has no id column. In that
                    // case the final update matches no row.
                    long id = Long.MIN_VALUE;
                    for (int i = 0; i < colCount; i++) {
                        final String colName = query.getColumnName(i).toLowerCase(Locale.US).trim();
                        // Source columns absent from the destination are dropped. A column is
                        // copied only if the destination declares it.
                        if (mapaColuna.containsKey(colName)) {

                            final String type = mapaColuna.get(colName).toUpperCase(Locale.US).trim();

                            if (!VoosOnlineUtils.isNullOrEmpty(type)) {
                                // The destination's declared type decides which getter reads the
                                // source value. A declared type other than TEXT, INTEGER, REAL or
                                // BLOB, such as "VARCHAR(10)", is only logged and the column is
                                // skipped.
                                if (TipoColuna.TEXT.name().toUpperCase(Locale.US).trim().equals(type)) {
                                    contentValues.put(colName, query.getString(i));
                                } else if (TipoColuna.INTEGER.name().toUpperCase(Locale.US).trim().equals(type)) {
                                    contentValues.put(colName, query.isNull(i) ? null : query.getLong(i));
                                } else if (TipoColuna.REAL.name().toUpperCase(Locale.US).trim().equals(type)) {
                                    contentValues.put(colName, query.isNull(i) ? null : query.getDouble(i));
                                } else if (TipoColuna.BLOB.name().toUpperCase(Locale.US).trim().equals(type)) {
                                    contentValues.put(colName, query.getBlob(i));
                                } else {
                                    VoosOnlineUtils.log("Unexpected value type found in table " + dstTable + " "
                                            + type);
                                }
                            }
                        }

                        // The id is remembered separately from contentValues. The update fallback
                        // needs it even when the destination map does not list id.
                        if (colName.equals("id")) {
                            id = query.getLong(i);
                        }
                    }

                    // Faz a inserção, e se alguma falha ocorrer,
                    // tenta substituir ou dar um update.
                    long r = PersistenceManager.getInstance(dstDatabase).
                            getWritableDatabase().insert(dstTable, null, contentValues);

                    // insert returns -1 instead of throwing on a constraint conflict. This
                    // triggers the replace attempt, and then an update by id as the last attempt.
                    if (r < 0) {
                        VoosOnlineUtils.log("Failed to insert migrate " + dstTable);

                        // Tenta substituir o velho pelo novo valor.
                        r = PersistenceManager.getInstance(dstDatabase).
                                getWritableDatabase().replace(dstTable, null, contentValues);

                        if (r < 0) {
                            VoosOnlineUtils.log("Failed to replace migrate " + dstTable);

                            // Ultima tentativa: atualiza pelo id.
                            r = PersistenceManager.getInstance(dstDatabase).getWritableDatabase()
                                    .update(dstTable, contentValues, "id=?",
                                            new String[]{String.valueOf(id)});

                            // update returns the number of affected rows, so 0 also means failure
                            // here. The row is then only logged and the copy continues with the
                            // next row.
                            if (r <= 0) {
                                VoosOnlineUtils.log("Failed to update migrate " + dstTable);
                            }
                        }
                    }
                    query.moveToNext();
                }
            }
        } catch (final SQLException ex) {
            throw new PersistenceManager.PersistenciaException("Database copy failed", ex);
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    public static final void dropTable(final String database, final String tableName)
            throws PersistenceManager.PersistenciaException {

        // The table name is formatted into the statement text because DDL cannot take bound
        // parameters.
        final String queryStr = String.format("DROP TABLE %s", tableName);

        try {
            PersistenceManager.getInstance(database).
                    getWritableDatabase().execSQL(queryStr);
        } catch (final SQLException ex) {
            throw new PersistenceManager.PersistenciaException("Drop table failed", ex);
        }
    }

    // ////////////////////////////////////////////////////////////////
    // Outros.
    // ////////////////////////////////////////////////////////////////

    /**
     * Prepara os atributos como nomes de coluna, para colocar na string de
     * comando select.
     *
     * @param columnPrefix
     *            Prefixo de cada nome de coluna.
     * @param entityClass
     *            Classe de entidade.
     * @return StringBuilder preparado.
     */
    public static final StringBuilder prepareAttributeNames(final String columnPrefix,
                                                     final Class<? extends Entidade> entityClass) {
        // id always comes first, followed by each @Coluna name with the same prefix. For example,
        // prefix "t." with fields nome and data gives "t.id, t.nome, t.data".
        final StringBuilder attributeNames = new StringBuilder(columnPrefix + "id");
        // getDeclaredFields returns only fields declared in entityClass itself, so @Coluna fields
        // of superclasses are not included.
        final Field[] attributes = entityClass.getDeclaredFields();
        for (final Field attribute : attributes) {
            if (attribute.isAnnotationPresent(Coluna.class)) {
                attributeNames.append(',');
                attributeNames.append(' ');
                attributeNames.append(columnPrefix);
                attributeNames.append(attribute.getAnnotation(Coluna.class).name());
            }
        }
        return attributeNames;
    }

}

package br.gov.cyraren.android.voos.util.persistencia;

import br.gov.cyraren.android.voos.persistencia.PersistenceManager;
import br.gov.cyraren.android.voos.persistencia.PersistenceOps;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstração de classe para acesso a registros do banco de dados.
 * @param <T> Tipo de {@link Entidade}.
 */
public abstract class GenericDao<T extends Entidade> {

    /** Classe de entidade em tela. */
    protected final Class<T> ofClass;
    
    /**
     * Passed with every call to PersistenceOps, so each DAO works on exactly one database.
     */
    protected final String databaseName;

    /**
     * Construtor padrão.
     * @param ofClass Classe de variação.
     * @param databaseName Nome do banco de dados.
     */
    protected GenericDao(final Class<T> ofClass, String databaseName) {
        this.ofClass = ofClass;
        this.databaseName = databaseName;
    }

    /**
     * Insere um novo registro.
     * @param e Entidade a ser criada.
     * @throws PersistenciaException Problemas para inserir a entidade.
     */
    public void insert(T e) throws PersistenceManager.PersistenciaException {
        // PersistenceOps reports failure with false; every write method here turns false into
        // PersistenciaException.
        if (!PersistenceOps.insert(databaseName, e)) {
            throw new PersistenceManager.PersistenciaException("Failed to insert entity of " + ofClass);
        }
    }

    /**
     * Atualiza um registro no banco.
     * @param e Entidade a ser atualizada.
     * @throws PersistenciaException Problemas para atualizar a entidade.
     */
    public void update(T e) throws PersistenceManager.PersistenciaException {
        if (!PersistenceOps.update(databaseName, e)) {
            throw new PersistenceManager.PersistenciaException("Failed to update entity " + e.getId() + " of " + ofClass);
        }
    }

    /**
     * Remove um registro do banco.
     * @param e Entidade a ser removida.
     * @throws PersistenciaException Problemas para remover a entidade.
     */
    public void remove(T e) throws PersistenceManager.PersistenciaException {
        if (!PersistenceOps.remove(databaseName, e)) {
            throw new PersistenceManager.PersistenciaException("Failed to remove entity " + e.getId() + " of " + ofClass);
        }
    }
    
    /**
     * Remove um registro do banco.
     * @param id Identificador (id) da entidade a ser removida.
     * @throws PersistenciaException Problemas para remover a entidade.
     */
    public void remove(Long id) throws PersistenceManager.PersistenciaException {
        if (!PersistenceOps.remove(databaseName, id, ofClass)) {
            throw new PersistenceManager.PersistenciaException("Failed to remove entity " + id + " of " + ofClass);
        }
    }

    /**
     * Recupera uma entidade pelo seu identificador.
     * @param id Identificador da entidade.
     * @return Entidade recuperada.
     * @throws PersistenciaException Problemas de acesso ao banco de dados.
     */
    @SuppressWarnings("unchecked")
    public T findById(final Long id) throws PersistenceManager.PersistenciaException {
        // Returns whatever PersistenceOps gives back. Nothing in this method checks for a missing
        // id.
        T entity = (T) PersistenceOps.findById(databaseName, id, ofClass);
        return entity;
    }

    /**
     * Busca todos os registro de uma entidade.
     * @return Todas as entidades de uma certa Classe.
     * @throws PersistenciaException Problemas de acesso à dados.
     */
    @SuppressWarnings("unchecked")
    public List<T> searchAll() throws PersistenceManager.PersistenciaException {
        // Null criteria and null arguments select every row. The result is copied into a new
        // ArrayList so callers may change it; a null result is passed through as null.
        List<T> result = (List<T>) PersistenceOps.searchListByCriteria(databaseName, null, null, ofClass);
        return result != null ? new ArrayList<T>(result) : null;
    }

    /**
     * Remove todos os registros de uma entidade.
     * @throws PersistenciaException Problemas ao acessar o banco de dados.
    */
    public final void removeAll() throws PersistenceManager.PersistenciaException {
        // Null criteria delete every row of the table. Unlike the other writes, a failure result
        // is not checked here.
        PersistenceOps.removeByCriteria(databaseName, null, null, ofClass);
    }

}

/*
 * Looks up airlines in the main database by exact sigla and removes airlines recorded before a
 * given time, both through PersistenceOps.
 */
package br.gov.cyraren.android.voos.persistencia;

import br.gov.cyraren.android.voos.modelo.CompanhiaAerea;
import br.gov.cyraren.android.voos.util.persistencia.GenericDao;

import java.util.Calendar;
import java.util.List;

public class CompanhiaAereaDao extends GenericDao<CompanhiaAerea> {
    
    public CompanhiaAereaDao() {
        super(CompanhiaAerea.class, PersistenceFacade.MAIN_DATABASE_NAME);
    }

    public final CompanhiaAerea recuperarPorSigla(String sigla) throws PersistenceManager.PersistenciaException {
        // Exact match on sigla; when several rows match only the first is used.
        List<CompanhiaAerea> lista = (List<CompanhiaAerea>) PersistenceOps.searchListByCriteria(databaseName,
                "sigla = ?",
                new String[] { sigla },
                CompanhiaAerea.class);

        // An empty or null result gives null rather than an exception.
        return lista != null && lista.size() > 0 ?
                lista.get(0) :
                null;
    }
    
    /**
     * Remove objetos em lote.
     * 
     * @param dataDeGravacao - todos os objetos cuja data de gravacao for anterior a este parametro serao removidos
     * 
     * @throws PersistenciaException
     */
    public void removerPorDataDeGravacaoAnteriorA(Calendar dataDeGravacao)
            throws PersistenceManager.PersistenciaException {
        // The cutoff is the Calendar's epoch milliseconds inlined in the clause; the class is
        // passed explicitly instead of the inherited ofClass.
        String whereClause = String.format("dataDeGravacao < '%s'", String.valueOf(dataDeGravacao.getTimeInMillis()));

        PersistenceOps.removeByCriteria(databaseName, whereClause, null, CompanhiaAerea.class);
    }
    
}

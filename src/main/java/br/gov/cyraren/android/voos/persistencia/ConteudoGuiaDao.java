/*
 * Reads the guide contents of one section from the main database, optionally narrowed by words of
 * the title, and purges contents recorded before a cutoff time. Both operations go through
 * PersistenceOps with the databaseName set by the constructor.
 */
package br.gov.cyraren.android.voos.persistencia;

import br.gov.cyraren.android.voos.modelo.ConteudoGuia;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;
import br.gov.cyraren.android.voos.util.persistencia.GenericDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ConteudoGuiaDao extends GenericDao<ConteudoGuia> {
    
    public ConteudoGuiaDao() {
        super(ConteudoGuia.class, PersistenceFacade.MAIN_DATABASE_NAME);
    }
    
    public final List<ConteudoGuia> recuperarPorSecaoENome(Long idSecao, String nome)
            throws PersistenceManager.PersistenciaException {
        // idSecao must be non-null because its toString is bound; spaces in nome become wildcards,
        // so "sao paulo" is sent as "%sao%paulo%" and matches titles containing those words in
        // that order.
        List<ConteudoGuia> lista = (List<ConteudoGuia>) PersistenceOps.searchListByCriteria(
                databaseName,
                (VoosOnlineUtils.isNullOrEmptyOrBlank(nome) ?
                        "idSecao = ?" :
                        "idSecao = ? AND titulo LIKE ?"),
                (VoosOnlineUtils.isNullOrEmptyOrBlank(nome) ?
                        new String[] { idSecao.toString() } :
                        new String[] { idSecao.toString(), "%" + nome.replaceAll(" ", "%") + "%" }),
                ofClass);
        
        // A null result becomes an empty list, so callers never receive null.
        return lista != null ?
                lista :
                new ArrayList<ConteudoGuia>();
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
        // The cutoff is the Calendar's epoch milliseconds written into the clause, so no selection
        // arguments are passed.
        String whereClause = String.format("dataDeGravacao < '%s'", String.valueOf(dataDeGravacao.getTimeInMillis()));

        PersistenceOps.removeByCriteria(databaseName, whereClause, null, ConteudoGuia.class);
    }
    
}

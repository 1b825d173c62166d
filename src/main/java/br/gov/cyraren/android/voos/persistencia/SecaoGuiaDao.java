package br.gov.cyraren.android.voos.persistencia;

import br.gov.cyraren.android.voos.modelo.SecaoGuia;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;
import br.gov.cyraren.android.voos.util.persistencia.GenericDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * DAO de secoes do guia.
 */
public class SecaoGuiaDao extends GenericDao<SecaoGuia> {

	public SecaoGuiaDao() {
		super(SecaoGuia.class, PersistenceFacade.MAIN_DATABASE_NAME);
	}

	public final List<SecaoGuia> recuperarPorNome(final String nome) throws PersistenceManager.PersistenciaException {
		// Blank names search with no filter. Otherwise spaces become wildcards, so "guia rapido"
		// becomes "%guia%rapido%" and matches both words in that order with anything between them.
		List<SecaoGuia> secoes = (List<SecaoGuia>) PersistenceOps
				.searchListByCriteria(this.databaseName, VoosOnlineUtils.isNullOrEmptyOrBlank(nome) ? null : "nome LIKE ?",
						!VoosOnlineUtils.isNullOrEmptyOrBlank(nome) ? new String[] {"%"+nome.replaceAll(" ", "%")+"%"} : null,
						this.ofClass);
		
        // searchListByCriteria returns null when nothing matches, so callers always get a list,
        // possibly empty.
        if (secoes == null) {
        	secoes = new ArrayList<SecaoGuia>();
        }
		
		return secoes;
	}

    /**
     * Remove as secoes gravadas antes da data informada.
     *
     * @param dataDeGravacao
     *            A data limite de gravacao.
     * @throws PersistenciaException Em caso de falha no acesso
     *             a base de persistencia.
     */
    public void removerPorDataDeGravacaoAnteriorA(final Calendar dataDeGravacao
    ) throws PersistenceManager.PersistenciaException {
        // The limit is the date's epoch milliseconds written as a quoted literal. For example,
        // 1000 gives "dataDeGravacao < '1000'". No parameters are bound, hence the null whereArgs.
        PersistenceOps.removeByCriteria(databaseName,
                String.format("dataDeGravacao < '%s'",
                        String.valueOf(dataDeGravacao.getTimeInMillis())), null,
                SecaoGuia.class);
    }

}

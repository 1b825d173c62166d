/*
 * Gives the Metadados entity access to the main "ivo" database, offering only operations inherited
 * from GenericDao.
 */
package br.gov.cyraren.android.voos.persistencia;

import br.gov.cyraren.android.voos.modelo.Metadados;
import br.gov.cyraren.android.voos.util.persistencia.GenericDao;

public class MetadadosDao extends GenericDao<Metadados> {
    
    public MetadadosDao() {
        super(Metadados.class, PersistenceFacade.MAIN_DATABASE_NAME);
    }
    
}

/*
 * Queries the airport table of the main "ivo" database through PersistenceOps, using the
 * databaseName and ofClass fields set by the GenericDao constructor. Lookups by code return the
 * first match or null. Text searches return lists sorted by sigla, and locality searches narrow a
 * first-letter match with VoosOnlineUtils.getSimilarStrings. The proximity search takes rows
 * inside a coordinate box and sorts them by distance from the given point, and old rows are purged
 * in bulk by recording time.
 */
package br.gov.cyraren.android.voos.persistencia;

import android.location.Location;

import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;
import br.gov.cyraren.android.voos.util.persistencia.GenericDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AeroportoDao extends GenericDao<Aeroporto> {
    
    public AeroportoDao() {
        // Binds this DAO to the Aeroporto class and the main database, which sets the databaseName
        // and ofClass fields used by the queries below.
        super(Aeroporto.class, PersistenceFacade.MAIN_DATABASE_NAME);
    }

    public final Aeroporto recuperarPorSiglaOuIdentificacao(String sigla)
            throws PersistenceManager.PersistenciaException {
        // The same value is bound to both placeholders, so an airport matches whether the caller
        // passes its sigla or its idAeroporto.
        List<Aeroporto> lista = (List<Aeroporto>) PersistenceOps.searchListByCriteria(databaseName,
                "sigla = ? OR idAeroporto = ?",
                new String[] { sigla, sigla },
                Aeroporto.class);

        // Only the first row is returned when several match; an empty or null result gives null.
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
        // The cutoff is the Calendar's epoch milliseconds written directly into the where clause,
        // which is why no selection arguments are passed below.
        String whereClause = String.format("dataDeGravacao < '%s'", String.valueOf(dataDeGravacao.getTimeInMillis()));

        PersistenceOps.removeByCriteria(databaseName, whereClause, null, ofClass);
    }
    
    public List<Aeroporto> pesquisarTodosOrdenados(String textoAtual) throws PersistenceManager.PersistenciaException {
        // For a non-blank text the same "%text%" pattern is bound to four columns, so "rio"
        // matches any airport whose nome, nomeLocalidade, sigla or idAeroporto contains "rio"; a
        // blank or null text sends neither clause nor arguments.
        List<Aeroporto> results = (List<Aeroporto>) PersistenceOps.searchListByCriteria(
                databaseName,
                !VoosOnlineUtils.isNullOrEmptyOrBlank(textoAtual) ?
                        "nome LIKE ? OR nomeLocalidade LIKE ? OR sigla LIKE ? OR idAeroporto LIKE ?" : null,
                !VoosOnlineUtils.isNullOrEmptyOrBlank(textoAtual) ?
                        new String[] { "%" + textoAtual + "%", "%" + textoAtual + "%", "%" + textoAtual + "%",
                                "%" + textoAtual + "%" } : null,
                ofClass);
        
        // A null result becomes an empty list, so callers of this method never receive null.
        if(results == null) {
            results = new ArrayList<Aeroporto>();
        } else {
            //ordena a lista sob demanda...
            Collections.sort(results, new Comparator<Aeroporto>() {

                @Override
                public int compare(Aeroporto lhs, Aeroporto rhs) {
                    // Orders by sigla with String.compareTo, which is lexicographic and
                    // case-sensitive.
                    return lhs.getSigla().compareTo(rhs.getSigla());
                }
                
            });
        }
        
        return results;
    }
    
    /**
     * Pesquisa aeroportos por cidade (ou trecho do nome da cidade). Nao ordena os resultados por similaridade.
     * 
     * @param localidade
     * @throws PersistenciaException
     */
    public List<Aeroporto> pesquisarPorLocalidade(String localidade) throws PersistenceManager.PersistenciaException {
        // Only the first character of localidade goes into the query, so localidade needs at least
        // one character; for "Brasilia" every locality starting with "B" is fetched and then
        // filtered in memory.
        List<Aeroporto> results = (List<Aeroporto>) PersistenceOps.searchListByCriteria(
                databaseName,
                "nomeLocalidade LIKE ?",
                new String[] { localidade.substring(0, 1) + "%" },
                ofClass);
        
        if(results != null) {
            List<String> localidades = new ArrayList<String>();
            
            for(Aeroporto aeroporto : results) {
                localidades.add(aeroporto.getNomeLocalidade());
            }
            
            // The fetched locality names are matched against the full search text by
            // VoosOnlineUtils.getSimilarStrings with threshold 0.79.
            List<String> similarResultList = VoosOnlineUtils.getSimilarStrings(0.79, localidade, localidades);
            
            // Unlike the case where the query itself returns null, a null from the similarity
            // check makes this method return null instead of an empty list.
            if(similarResultList == null) {
                //acabaram os resultados que casam com o criterio de pesquisa
                return null;
            }
            
            // A set gives constant-time membership checks while the loop drops airports whose
            // locality was not kept.
            Set<String> similarResults = new HashSet<String>(similarResultList);
            
            for(Iterator<Aeroporto> iterator = results.iterator(); iterator.hasNext(); ) {
                Aeroporto a = iterator.next();
                
                if(!similarResults.contains(a.getNomeLocalidade())) {
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the loop.
                    iterator.remove();
                }
            }
            
            //ordena a lista sob demanda...
            Collections.sort(results, new Comparator<Aeroporto>() {

                @Override
                public int compare(Aeroporto lhs, Aeroporto rhs) {
                    return lhs.getSigla().compareTo(rhs.getSigla());
                }
                
            });
        } else {
            results = new ArrayList<Aeroporto>();
        }
        
        return results;
    }

    
    /**
     * Retorna o aeroporto que esta mais proximo a latitude e longitude informadas. Nem todos os aeroportos tem o
     * atributo latitude preenchido.
     * 
     * @param latitude
     * @param longitude
     * @throws PersistenciaException
     */
    public Aeroporto recuperarMaisProximoPorLatitudeLongitude(double latitude, double longitude)
            throws PersistenceManager.PersistenciaException {
        // Fetches only airports inside a box of 2.5 degrees on each side of the point; for
        // latitude -15.8 the latitude range is -18.3 to -13.3.
        List<Aeroporto> results = (List<Aeroporto>) PersistenceOps.searchListByCriteria(
                databaseName,
                "latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?",
                new String[] {
                        String.valueOf(latitude - 2.5), String.valueOf(latitude + 2.5),
                        String.valueOf(longitude - 2.5), String.valueOf(longitude + 2.5)
                }, ofClass);

        if (results == null) {
            return null;
        } else {
            //latitude e longitude informadas
            final Location l = new Location("VoosOnline");
            // This Location is the reference point that every comparison below measures distance
            // from.
            l.setLatitude(latitude);
            l.setLongitude(longitude);
            
            Collections.sort(results, new Comparator<Aeroporto>() {

                @Override
                public int compare(Aeroporto lhs, Aeroporto rhs) {
                    //aeroportos com latitude / longitude == null sao empurrados para o final da lista
                    if ((lhs.getLatitude() != null && rhs.getLatitude() == null) ||
                            (lhs.getLongitude() != null && rhs.getLongitude() == null)) {
                        // An airport with both coordinates sorts before one missing either
                        // coordinate.
                        return -1;
                    } else if ((rhs.getLatitude() != null && lhs.getLatitude() == null) ||
                            (rhs.getLongitude() != null && lhs.getLongitude() == null)) {
                        return 1;
                    } else if (lhs.getLatitude() == null || rhs.getLatitude() == null ||
                            lhs.getLongitude() == null || rhs.getLongitude() == null) {
                        return 1;
                    }

                    Location ll = new Location("VoosOnline");
                    ll.setLatitude(lhs.getLatitude());
                    ll.setLongitude(lhs.getLongitude());

                    Location rl = new Location("VoosOnline");
                    rl.setLatitude(rhs.getLatitude());
                    rl.setLongitude(rhs.getLongitude());

                    // distanceTo gives metres, so the nearer airport sorts first; the difference
                    // is cast to int, so airports less than one metre apart in distance compare as
                    // equal.
                    return (int) (ll.distanceTo(l) - rl.distanceTo(l));
                }

            });

            // After sorting, the first element is the nearest airport that has coordinates, if any
            // has them.
            Aeroporto maisProximo = results.get(0);

            //tem o caso do aeroporto que esta mais proximo nao ter valor para latitude ou longitude...
            if (maisProximo.getLatitude() == null || maisProximo.getLongitude() == null) {
                // When even the first airport lacks a coordinate, no airport can be placed, so
                // null is returned.
                maisProximo = null;
            }

            return maisProximo;
        }
    }
    
}

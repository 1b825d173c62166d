package br.gov.cyraren.android.voos.persistencia;

import android.content.Context;

import br.gov.cyraren.android.voos.modelo.versao.IvoDbVersao1;
import br.gov.cyraren.android.voos.util.persistencia.DatabaseVersion;
import br.gov.cyraren.android.voos.util.persistencia.DatabaseVersionFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Todo acesso ao banco de dados de quaisquer camadas deve ser feito a partir desta classe.
 * 
 * @see AeroportoDao
 * @see CompanhiaAereaDao
 * @see SecaoGuiaDao
 * @see ConteudoGuiaDao
 */
public final class PersistenceFacade {

    public static final String MAIN_DATABASE_NAME = "ivo";
    
    /**
     * getAndSet makes only the first initialize call configure the database, even when several
     * threads call it at once.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean();
    
    /*
     * DAOs que persistem dados relativos a base principal do aplicativo (ivo).
     */
    private static final MetadadosDao metadadosDao = new MetadadosDao();
    private static final AeroportoDao aeroportoDao = new AeroportoDao();
    private static final CompanhiaAereaDao companhiaAereaDao = new CompanhiaAereaDao();
    private static final SecaoGuiaDao secaoGuiaDao = new SecaoGuiaDao();
    private static final ConteudoGuiaDao conteudoGuiaDao = new ConteudoGuiaDao();
    
    /**
     * This must run before any DAO query or transaction, because those get the PersistenceManager
     * for the database configured here.
     */
    public static final void initialize(Context context) {
        if(!initialized.getAndSet(true)) {
            /*
             * Inicializa a base principal (ivo).
             */
            initializeDatabase(context, IvoDbVersao1.class, MAIN_DATABASE_NAME);
        }
    }
    
    @SuppressWarnings("rawtypes")
    private static void initializeDatabase(Context context, Class<? extends DatabaseVersion> dbClass, String databaseName) {
        String pathToDbVersion = dbClass.getPackage().getName();
        String classSimpleName = dbClass.getSimpleName();
        // The class name without digits gives the version-class prefix, and its digits give the
        // starting version. For example "IvoDbVersao1" gives "IvoDbVersao" and 1.
        String className = classSimpleName.replaceAll("[0-9]", "").trim();
        // Throws NumberFormatException if the simple name has no digits.
        int minVersion = Integer.parseInt(classSimpleName.replaceAll("[A-Za-z\\_]", "").trim());
        int maxVersion = DatabaseVersionFactory.getMaxVersion(pathToDbVersion, className, minVersion);
        
        // The application context is passed so the configuration does not keep a reference to the
        // caller's context.
        PersistenceManager.configure(context.getApplicationContext(),
                pathToDbVersion, databaseName, className, maxVersion);
    }
    
    /**
     * Inicia uma transacao para a base principal (ivo).
     */
    public static final void startTransaction() throws InterruptedException {
        // This may block and throws InterruptedException; pair it with commitTransaction and
        // finishTransaction on the same database.
        PersistenceManager.getInstance(PersistenceFacade.MAIN_DATABASE_NAME).startTransaction();
    }
    
    /**
     * Confirma a transacao para a base principal (ivo).
     */
    public static final void commitTransaction() {
        PersistenceManager.getInstance(PersistenceFacade.MAIN_DATABASE_NAME).commitTransaction();
    }
    
    /**
     * Encerra a transacao para a base principal (ivo).
     */
    public static final void finishTransaction() {
        PersistenceManager.getInstance(PersistenceFacade.MAIN_DATABASE_NAME).finishTransaction();
    }

    public static MetadadosDao getMetadadosDao() {
        return metadadosDao;
    }

    public static AeroportoDao getAeroportoDao() {
        return aeroportoDao;
    }

    public static CompanhiaAereaDao getCompanhiaAereaDao() {
        return companhiaAereaDao;
    }

    public static SecaoGuiaDao getSecaoGuiaDao() {
        return secaoGuiaDao;
    }

    public static ConteudoGuiaDao getConteudoGuiaDao() {
        return conteudoGuiaDao;
    }
    
}

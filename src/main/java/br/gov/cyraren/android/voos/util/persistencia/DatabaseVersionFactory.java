package br.gov.cyraren.android.voos.util.persistencia;

import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Usina de versões de banco de dados.
 * 
 * <p>Cada versão do esquema recebe um número como identificador e é
 * carregada a partir de uma classe cujo nome termina com esse número.
 */
public class DatabaseVersionFactory {

    /** Repositório de esquemas. */
    private static final WeakHashMap<String, DatabaseVersion> schemas =
    		new WeakHashMap<String, DatabaseVersion>();

    /**
     * Obtém uma versão de esquema a partir do número da versão.
     * As instâncias dos esquemas são transitórios, de forma que
     * não ficam ocupando memória.
     * 
     * @param packageName Pacote das classes de versão.
     * @param classNameBasis Prefixo do nome das classes de versão.
     * @param version Número identificador da versão.
     * 
     * @return O esquema do banco a partir do número identificador da
     *         versão.
     * 
     * @throws UnsupportedDBVersionException Se o número da versão não existe.
     */
    public static final DatabaseVersion getVersion(String packageName, String classNameBasis, Integer version)
        throws UnsupportedDBVersionException {
        // The lock covers the lookup, the reflective load and the insert, so a version class is
        // only instantiated once while its entry is cached. Because the map is weak, entries may
        // be dropped and created again later.
        synchronized (schemas) {
            // Builds package, a dot, the prefix, then the number. For example "a.b", "V" and 3
            // give "a.b.V3". Locale.US keeps the digits ASCII. A null version gives a name ending
            // in "null", which then fails to load.
            String className =
                String.format(Locale.US, "%s.%s%d",
                		packageName, classNameBasis, version);
            DatabaseVersion schema = schemas.get(className);
            if (schema == null) {
                try {
                    // The class must be public, have a public no-argument constructor and extend
                    // DatabaseVersion. Otherwise one of the catches below reports it as an
                    // unsupported version.
                    Class<?> schemaClass = Class.forName(className);
                    schema = (DatabaseVersion) schemaClass.newInstance();
                    schemas.put(className, schema);
                } catch (ClassNotFoundException e) {
                    throw new UnsupportedDBVersionException("", e);
                } catch (IllegalAccessException e) {
                    throw new UnsupportedDBVersionException("", e);
                } catch (InstantiationException e) {
                    throw new UnsupportedDBVersionException("", e);
                } catch (ClassCastException e) {
                    throw new UnsupportedDBVersionException("", e);
                }
            }
            return schema;
        }
    }

    /**
     * Tenta obter a última versão de esquema de banco conhecido.
     * 
     * @param packageName Pacote das classes de versão.
     * @param classNameBasis Prefixo do nome das classes de versão.
     * @param startingVersion A primeira versão válida.
     * 
     * @return A última versão conhecida.
     */
    public static final int getMaxVersion(String packageName, String classNameBasis,
    		int startingVersion) {
        // Probes versions one after another until the first gap. If 2 and 3 exist but 4 does not,
        // starting at 1 returns 3. A missing version in the middle stops the search early, and the
        // start version itself is never checked.
        int version = startingVersion;
        while (true) {
            try {
                getVersion(packageName, classNameBasis, version + 1);
                ++version;
            } catch (UnsupportedDBVersionException e) {
                // Talvez não exista uma versão seguinte.
                break;
            }
        }
        return version;
    }

    /**
     * Exceção que ocorre quando tenta acessar uma versão de esquema
     * que não existe.
     */
    public static final class UnsupportedDBVersionException extends Exception {
        private static final long serialVersionUID = 1L;
        public UnsupportedDBVersionException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
        public UnsupportedDBVersionException(String detailMessage) {
            super(detailMessage);
        }
    }

}

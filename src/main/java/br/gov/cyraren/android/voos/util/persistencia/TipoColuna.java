package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Tipos de dados das colunas nas tabelas.
 */
public enum TipoColuna {

    /**
     * These names match SQLite storage classes, so a column's type limits which Java types can map
     * to it.
     */
    INTEGER,
    REAL,
    TEXT,
    BLOB;

}

package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Esquema de uma versão do banco de dados.
 * 
 * <p>Cada aplicativo deve ter suas próprias versões de esquemas.
 */
public abstract class DatabaseVersion {

    /**
     * Diz o esquema do banco de dados desta versão.
     * @return Esquema do banco de dados.
     */
    public abstract String getSchema();
    
    /**
     * Create, alter e drop.
     * 
     * @return string dos comandos.
     */
    public abstract String getUpdates();

}

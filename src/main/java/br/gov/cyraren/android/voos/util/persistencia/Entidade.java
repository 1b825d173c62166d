package br.gov.cyraren.android.voos.util.persistencia;

import java.io.Serializable;

/**
 * Informação de negócios que pode ser persistida.
 * 
 * <p>O método {@link #getId()} pode devolver null enquanto a
 * entidade não tiver um id definido.
 */
public interface Entidade extends Serializable {

    /**
     * Diz a identificação da entidade dentro das informações persistentes.
     * 
     * @return O código identificador da entidade, caso exista. Ou null
     * caso não tenha sido salva ainda.
     */
    public Long getId();

    /**
     * Define o identificador da entidade no conjunto de informações
     * persistentes.
     * 
     * @param id Código identificador.
     */
    public void setId(Long id);

}

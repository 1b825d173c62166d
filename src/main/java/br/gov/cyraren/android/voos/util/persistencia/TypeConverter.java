package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Super classe de conversores de dados.
 * 
 * <p>Cada subclasse deve converter um objeto de tipo K para um
 * objeto do tipo V. Para a conversão ocorrer, deve-se implementar o método
 * {@link #convert(Object)}.
 */
public abstract class TypeConverter<K, V> {

    /** Construtor padrão. */
    protected TypeConverter() {
    }

    /**
     * Tranforma um objeto de uma classe para uma instância de outra classe,
     * de acordo com as regras de conversão.
     * 
     * @param fromValue Instância da classe de origem da conversão.
     * 
     * @return Instância da classe de destino da conversão calculada
     * a partir de alguns dados obtidos da instância de origem da
     * conversão.
     */
    public abstract V convert(K fromValue);

}

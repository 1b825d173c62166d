package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Conversor de dados para o destino conter um inteiro longo, objeto Long.
 * 
 * <p>Se o campo de origem é true o destino recebe o número 1, se falso
 * o destino recebe o número 0.
 */
public class BooleanToLongConverter extends TypeConverter<Boolean, Long> {

    /** Representação do número 0 em Long. */
    private final Long ZERO = Long.valueOf(0);

    /** Representação do número 1 em Long. */
    private final Long UM = Long.valueOf(1);

    /**
     * Converte um valor boolean para um valor Long.
     * @param fromValue Valor boolean de origem.
     * @return Valor Long correspondente de acordo com a regra de conversão.
     */
    @Override public final Long convert(Boolean fromValue) {
        // Unboxing a null Boolean throws NullPointerException; only true maps to 1, false maps to
        // 0.
        return fromValue ? UM : ZERO;
    }

}

package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Conversor de dados para o destino conter um inteiro longo, objeto Long.
 * 
 * <p>O número de origem é expandido para o tipo Long.
 */
public class ShortToLongConverter extends TypeConverter<Short, Long> {

    /**
     * Converte um número inteiro curto em um número inteiro longo.
     * @param fromValue Valor Curto de origem.
     * @return Valor Long correspondente de acordo com a regra de conversão.
     */
    @Override public final Long convert(Short fromValue) {
        // Widening keeps the sign and never loses a value.
        return Long.valueOf(fromValue.shortValue());
    }

}

package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Conversor de dados para o destino conter um inteiro longo, objeto Long.
 * 
 * <p>O número de origem é expandido para o tipo Long.
 */
public class ByteToLongConverter extends TypeConverter<Byte, Long> {

    /**
     * Converte um byte para um valor Long.
     * @param fromValue Valor byte de origem.
     * @return Valor Long correspondente de acordo com a regra de conversão.
     */
    @Override public final Long convert(Byte fromValue) {
        // Widening keeps the sign: a byte of -1 becomes -1L, not 255.
        return Long.valueOf(fromValue.byteValue());
    }

}

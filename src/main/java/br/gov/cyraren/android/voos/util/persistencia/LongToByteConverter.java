package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Conversor de dados para o destino conter um byte.
 * 
 * <p>O número de origem é reduzido para o tipo byte.
 * 
 */
public class LongToByteConverter extends TypeConverter<Long, Byte> {

    /**
     * Converte um valor numérico grande para um byte.
     * @param fromValue Número com valor grande.
     * @return Valor numérico com o tamanho menor.
     */
    @Override public final Byte convert(Long fromValue) {
        // Keeps the low 8 bits only, so 255 becomes -1 and 256 becomes 0. This is the inverse of
        // ByteToLongConverter only for values in the byte range.
        return Byte.valueOf((byte) (fromValue.longValue() & 0x00ff));
    }

}

package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Conversor de dados para o destino conter um inteiro curto, objeto Short.
 * 
 * <p>O número de origem é reduzido para o tipo Short.
 */
public class LongToShortConverter extends TypeConverter<Long, Short> {

    /**
     * Converte um número longo para um curto.
     * @param fromValue Número longo.
     * @return Valor convertido para o tamanho de um curto.
     */
    @Override public final Short convert(Long fromValue) {
        // Keeps the low 16 bits, so 32768 becomes -32768.
        return Short.valueOf((short)(fromValue.longValue()));
    }

}

package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Conversor de dados para o destino conter um caractere único.
 * 
 * <p>O número de origem é reduzido para o tipo char.
 */
public class LongToCharacterConverter extends TypeConverter<Long, Character> {

    /**
     * Converte o número longo para um tipo de caractere.
     * @param fromValue Valor longo.
     * @return Caractere correspondente ao valor.
     */
    @Override public final Character convert(Long fromValue) {
        // Keeps the low 16 bits, so 65601 (65536 + 65) becomes 'A'.
        return Character.valueOf((char) (fromValue.longValue()));
    }

}

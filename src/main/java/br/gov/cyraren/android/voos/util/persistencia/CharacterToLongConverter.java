package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Conversor de dados para o destino conter um número inteiro longo, objeto Long.
 */
public class CharacterToLongConverter extends TypeConverter<Character, Long> {

    /**
     * Converte um objeto Character para um Long.
     * @param fromValue Objeto Character.
     * @return Valor Long correspondente de acordo com a regra de conversão.
     */
    @Override public final Long convert(Character fromValue) {
        // Stores the UTF-16 code unit as an unsigned number, for example 'A' becomes 65. A null
        // input throws NullPointerException.
        return Long.valueOf(fromValue.charValue());
    }
}

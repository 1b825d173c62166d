package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Conversor de dados para o destino conter um número de precisão dupla, objeto Double.
 * 
 * <p>O campo de texto de entrada pode conter valores como se colocado na hierarquia de
 * valor do double.
 */
public class StringToDoubleConverter extends TypeConverter<String, Double> {

    /**
     * Converte um número real em texto para um número real definido
     * como objeto Double.
     * @param fromValue Valor como String.
     * @return Valor de tipo Double.
     */
    @Override public final Double convert(String fromValue) {
        // Throws NumberFormatException for text that is not a number, and NullPointerException for
        // null. Parsing ignores locale, so "1,5" fails.
        return Double.valueOf(fromValue);
    }

}

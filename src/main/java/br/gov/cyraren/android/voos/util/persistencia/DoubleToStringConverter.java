package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Conversor de dados para o destino conter o valor como se fosse uma string de caracteres.
 */
public class DoubleToStringConverter extends TypeConverter<Double, String> {

    /**
     * Converte um objeto Double para uma String de caracteres.
     * @param fromValue Valor numérico como objetoi Double.
     * @return Valor do numérico como String de caracteres.
     */
    @Override public final String convert(Double fromValue) {
        // The output is Java's own format, for example "1.0E10" or "NaN", which
        // StringToDoubleConverter parses back to the same value.
        return fromValue.toString();
    }

}

package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Conversor de dados para o destino conter um valor boleano, ou seja,
 * falso ou verdadeiro.
 * 
 * <p>Se o campo de origem é igual a zero, o destino recebe o valor falso,
 * qualquer outro valor numérico o destino recebe o verdadeiro.
 */
public class LongToBooleanConverter extends TypeConverter<Long, Boolean> {

    /**
     * Converte um valor Long para um valor boleano representado como
     * objetoo Boolean.
     * <p>Se o valor numérico passado for zero é enviada falso, caso
     * contrário enviado o verdadeiro.
     * @param fromValue Valor a ser convertido.
     * @return Valor boleano.
     */
    @Override public final Boolean convert(Long fromValue) {
        // Any nonzero value, negative ones included, becomes TRUE. A null input throws
        // NullPointerException.
        return fromValue.longValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
    }

}

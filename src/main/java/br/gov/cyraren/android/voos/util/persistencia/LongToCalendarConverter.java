package br.gov.cyraren.android.voos.util.persistencia;

import java.util.Calendar;

/**
 * Conversor de dados para o destino conter um objeto Calendar, configurado
 * com o polegar em 01/01/1970.
 * 
 * <p>Se o campo de origem não possuir nulo, ou seja se não possuir o valor MIN_VALUE
 * e nem ZERO o destino obtém o número de milisegundos desde 01/01/1970.
 */
public class LongToCalendarConverter extends TypeConverter<Long, Calendar> {

    /**
     * Converte um número de milisegundos total para objeto de tipo Calendar.
     * <p>Se o tempo total for nulo o retorno também será nulo.
     * @param fromValue Número total de milisegundos desde 01/01/1970.
     * @return Objeto data e hora a partor do polegar de 01/01/1970.
     */
    @Override public final Calendar convert(Long fromValue) {
        // Both 0 and Long.MIN_VALUE are read as "no date" and give null, so a real instant at the
        // epoch cannot be restored. A null input throws NullPointerException.
        Calendar c = null;
        if ( fromValue.longValue() != Long.MIN_VALUE &&
             fromValue.longValue() != 0) {
            // Uses the default time zone and locale; the instant itself is fixed by the
            // milliseconds.
            c = Calendar.getInstance();
            c.setTimeInMillis(fromValue.longValue());
        }
        return c;
    }

}

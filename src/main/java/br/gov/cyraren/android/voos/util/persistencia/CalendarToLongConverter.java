package br.gov.cyraren.android.voos.util.persistencia;

import java.util.Calendar;

/**
 * Conversor de dados para o destino conter um inteiro longo, objeto Long.
 * 
 * <p>Se o campo de origem não é nulo, o destino obtém o número de milisegundos
 * desde 01/01/1970.
 */
public class CalendarToLongConverter extends TypeConverter<Calendar, Long> {

    /**
     * Converte um Calendar para o valor em milisegundos, Long.
     * @param fromValue Data como Calendar.
     * @return Número de milisegundos.
     */
    @Override
	public final Long convert(final Calendar fromValue) {
		// A null Calendar throws NullPointerException here; the result is epoch milliseconds and
		// does not depend on the Calendar's time zone.
		return Long.valueOf(fromValue.getTimeInMillis());
	}
}

package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Classe utilitária para realizar conversões de tipos de dados.
 * 
 * @param <K> Classe do valor de origem.
 * @param <V> Classe do valor de destino.
 */
@SuppressWarnings("unchecked")
public class Conversion<K, V> {

    /**
     * Converte um objeto de uma classe para uma instância de outra classe,
     * de acordo com as regras de conversão impostas pela aplicação.
     * 
     * @param object Objeto origem de onde se pegam as informações.
     * @param classOfValue Classe a qual a origem deseja se transformar.
     * 
     * @return Objeto derivado dos dados do objeto primário.
     * 
     * @throws TypeConverterFactory.UnsupportedConversionException
     */
    @SuppressWarnings("unchecked")
    public V convert(K object, Class<V> classOfValue)
        throws TypeConverterFactory.UnsupportedConversionException {
        // The converter is chosen from the runtime class of the object, so a subclass such as
        // GregorianCalendar has no registered key and fails. A null object throws
        // NullPointerException before any lookup.
        V convertedObject = null;
        TypeConverter<K, V> converter =
            ((TypeConverter<K, V>) TypeConverterFactory
                .getConverter(object.getClass(), classOfValue));
        convertedObject = converter.convert(object);
        return convertedObject;
    }

}

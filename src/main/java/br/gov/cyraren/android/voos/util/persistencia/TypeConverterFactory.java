package br.gov.cyraren.android.voos.util.persistencia;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Fábrica singular de conversores de dados.
 * 
 * <p>As conversões de dados permitidas pelo esquema de persistência são
 * registradas neste discionário. Sendo que o próprio conversor pode lançar
 * uma exceção caso o valor originário não possa ser convertido de forma correta.
 */
public final class TypeConverterFactory {

    /** Uma sala de conversões de dados entre classes. */
    private static final Hashtable<ConversionType, Class> conversions =
        new Hashtable<ConversionType, Class>();
    static {
        // Each key is an exact pair of source and target classes. Pairs are registered in both
        // directions so that values written by one converter can be read back by the other.
        conversions.put(new ConversionType(Calendar.class, Long.class),
            CalendarToLongConverter.class);
        conversions.put(new ConversionType(Long.class, Calendar.class),
            LongToCalendarConverter.class);
        conversions.put(new ConversionType(String.class, Double.class),
            StringToDoubleConverter.class);
        conversions.put(new ConversionType(Double.class, String.class),
            DoubleToStringConverter.class);
        conversions.put(new ConversionType(Boolean.class, Long.class),
            BooleanToLongConverter.class);
        conversions.put(new ConversionType(Long.class, Boolean.class),
            LongToBooleanConverter.class);
        conversions.put(new ConversionType(Byte.class, Long.class),
            ByteToLongConverter.class);
        conversions.put(new ConversionType(Long.class, Byte.class),
            LongToByteConverter.class);
        conversions.put(new ConversionType(Short.class, Long.class),
            ShortToLongConverter.class);
        conversions.put(new ConversionType(Long.class, Short.class),
            LongToShortConverter.class);
        conversions.put(new ConversionType(Character.class, Long.class),
            CharacterToLongConverter.class);
        conversions.put(new ConversionType(Long.class, Character.class),
            LongToCharacterConverter.class);
    }

    /**
     * Adiciona um conversor de dados ao repositório.
     * @param type Duas classes relacionadas que identificam a conversão <K, V>.
     * @param pathToClass A classe de conversão propriamente dita.
     */
    public static final void addConversion(ConversionType type, Class pathToClass) {
        // Replaces any existing class for the same pair. A converter already cached in the
        // singleton is still returned until the singleton is released.
        conversions.put(type, pathToClass);
    }

    /** Instância única da fábrica de relação de dados. */
    private static TypeConverterFactory instance;

    /** Repositorio de conversores de dados. */
    private final Hashtable<ConversionType, TypeConverter<?, ?>> converters =
        new Hashtable<ConversionType, TypeConverter<?, ?>>();

    /**
     * Obtém um conversor de dados apartir das classes similares de origem e
     * de destino de dados.
     * 
     * @param fromClass Classe de origem. 
     * @param toClass Classe de destino.
     * 
     * @return Um conversor de dados. Se não existir um retorno como cheque em
     *         branco, então ocorre um lançamento de UnsupportedConversionException.
     *         
     * @throws UnsupportedConversionException
     */
    @SuppressWarnings("unchecked")
    public static final TypeConverter<Class<?>, Class<?>> getConverter(
    		Class<?> fromClass, Class<?> toClass)
        throws UnsupportedConversionException {
        // Converters are created on first request and cached per pair, so each converter must hold
        // no per-call state.
        TypeConverterFactory factory = getInstance();
        ConversionType conversion = new ConversionType(fromClass, toClass);
        TypeConverter<Class<?>, Class<?>> converter =
            (TypeConverter<Class<?>, Class<?>>) factory.converters.get(conversion);
        if (converter == null) {
            try {
                // An unregistered pair throws here, inside the try block, and is not caught again
                // because only reflection exceptions are caught below.
                Class<?> converterClass = conversions.get(conversion);
                if (converterClass == null) {
                    throw new UnsupportedConversionException(
                        "Can't convert from " + fromClass.toString() + " to " + toClass.toString()
                        );
                }
                // The converter class needs an accessible no-argument constructor. The two
                // Hashtables are synchronized on their own, but two threads may both miss and
                // create converters; the last one stored wins.
                converter = (TypeConverter<Class<?>, Class<?>>)converterClass.newInstance();
                factory.converters.put(conversion, converter);
            } catch (IllegalAccessException e) {
                throw new UnsupportedConversionException("", e);
            } catch (InstantiationException e) {
                throw new UnsupportedConversionException("", e);
            } catch (ClassCastException e) {
                throw new UnsupportedConversionException("", e);
            }
        }
        return converter;
    }

    /**
     * Obtém a instância singleton da fábrica de conversores.
     * @return Instância da fábrica.
     */
    private static final TypeConverterFactory getInstance() {
        // Double-checked lazy initialization. The field is not volatile, so another thread can in
        // theory see the instance before its constructor has finished.
        TypeConverterFactory factory = instance;
        if (factory == null) {
            synchronized (TypeConverterFactory.class) {
                if (instance == null) {
                    instance = new TypeConverterFactory();
                }
                factory = instance;
            }
        }
        return factory;
    }

    /** Construtor padrão. */
    private TypeConverterFactory() {
    }

    /**
     * Libera os recursos do singleton.
     */
    public final void releaseResources() {
        // The next getConverter call creates a new factory with an empty cache. This is an
        // instance method, but it clears the shared singleton reference.
        synchronized (TypeConverterFactory.class) {
            instance = null; 
        }
    }

    /**
     * Classe de exceções caso uma conversão não definida acontecer.
     */
    public static final class UnsupportedConversionException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public UnsupportedConversionException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
        public UnsupportedConversionException(String detailMessage) {
            super(detailMessage);
        }
    }

}

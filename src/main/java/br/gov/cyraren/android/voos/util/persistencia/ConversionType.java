package br.gov.cyraren.android.voos.util.persistencia;

/**
 * Auxiliar para registrar conversões de tipos de dados.
 * 
 * É utilizado como chave de um HashTable cujo conteúdo será um caminho
 * para a classe de conversão.
 * 
 * A especificação da chave é Class de_onde * Class para_onde.
 */
public class ConversionType {

    /** Classe origem da conversão. */
    private final Class<?> from;

    /** Classe destino da conversão. */
    private final Class<?> to;

    /**
     * Constrói um documento do tipo de conversão a partir da classe origem
     * e da classe destino.
     * 
     * @param from Origem.
     * @param to Destino.
     */
    public ConversionType(Class<?> from, Class<?> to) {
        this.from = from;
        this.to = to;
    }
    /**
     * Diz qual é a classe origem desta conversão.
     * @return Classe origem.
     */
    public final Class<?> getFrom() {
        return from;
    }

    /**
     * Diz qual é a classe destino desta conversão.
     * @return Classe destino.
     */
    public final Class<?> getTo() {
        return to;
    }


    /**
     * Gera o código identificador para uma chave de conversão.
     * O HashCode do nome da classe origem de conversão somado com o
     * HashCode do nome da classe destino de conversão.
     * @return O hashCode para uma chave de conversão.
     */
    @Override public final int hashCode() {
        // Agrees with equals, because both use only the two class names. For example, A to B and B
        // to A give the same hash but are still distinct keys.
        return from.getName().hashCode() + to.getName().hashCode();
    }

    /**
     * Compara um objeto passado com o objeto corrente, que
     * neste caso é a respectiva conversão.
     * @param o Objeto para comparação.
     * @return Verdadeiro se a classe origem e classe destino do objeto analisado
     * forem as mesmas classes de origem e destino desta classe.
     */
    @Override public final boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof ConversionType) {
            ConversionType c = (ConversionType) o;
            // Classes are compared by name, so two classes with the same name from different class
            // loaders count as equal.
            equal = from.getName().equals(c.from.getName()) && to.getName().equals(c.to.getName());
        }
        return equal;
    }

}

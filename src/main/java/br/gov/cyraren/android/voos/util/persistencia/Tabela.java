package br.gov.cyraren.android.voos.util.persistencia;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tabela de dados para persistência.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@SuppressWarnings("unchecked")
public @interface Tabela {

    /**
     * Nome da tabela.
     * @return Nome.
     */
    String value();

    /**
     * Indica o nome da coluna de auto incremento desta tabela.
     * @return Nome da coluna identificadora da tabela.
     */
    String nextIdColumn() default "";

}

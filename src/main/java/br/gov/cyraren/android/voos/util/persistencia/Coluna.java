package br.gov.cyraren.android.voos.util.persistencia;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Coluna de acesso a dados persistentes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@SuppressWarnings("unchecked")
public @interface Coluna {

    /**
     * Nome da coluna da tabela.
     * @return Nome da coluna.
     */
    String name();

    /**
     * Tipo de dado da coluna na tabela.
     * @return Tipo de dado da coluna.
     */
    TipoColuna type();

}

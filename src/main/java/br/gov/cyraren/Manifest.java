package br.gov.cyraren;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Permission string used to guard C2D_MESSAGE broadcasts addressed to this package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="br.gov.cyraren.permission.C2D_MESSAGE";
    }
}

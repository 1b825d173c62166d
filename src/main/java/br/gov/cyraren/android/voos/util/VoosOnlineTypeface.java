package br.gov.cyraren.android.voos.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.lang.ref.SoftReference;

/**
 * Controlador de fontes.
 */
public enum VoosOnlineTypeface {

    /** Fontes padrões. */
    MONTSERRAT( "Montserrat-Regular.ttf" ),
    MONTSERRAT_BOLD( "Montserrat-Bold.ttf" ),
    UBUNTU("Ubuntu-Regular.ttf"),
    UBUNTU_LIGHT("Ubuntu-Light.ttf"),
    UBUNTU_MEDIUM("Ubuntu-Medium.ttf"),
    UBUNTU_BOLD("Ubuntu-Bold.ttf"),
    ;

    /** Nome físico do arquivo da fonte. */
    private final String ASSET_NAME;

    /** Instancia da fonte. */
    private SoftReference<Typeface> typeface;

    /**
     * Construtor único.
     * @param nomeDoAsset Nome do arquivo da fonte de saída.
     */
    private VoosOnlineTypeface(final String nomeDoAsset) {
        this.ASSET_NAME = nomeDoAsset;
    }
    /**
     * Loads the font on first use and keeps it behind a SoftReference, so the system may reclaim
     * it under memory pressure and it is simply reloaded next time. The enum constant is shared
     * and this method is not synchronized, so two threads may each create a Typeface; both results
     * are usable.
     */
    public Typeface getTypeface(final AssetManager assets) {
    	  Typeface t = null;
          if(typeface != null)
            t = typeface.get();
          /*
           * We check if the Typeface exists, if 
           * not we try create one and initialize
           * the instance.
           */
          if(t == null){
            // The asset name must match a file in the assets folder exactly, including case.
            t = Typeface.createFromAsset(assets,ASSET_NAME);
            typeface = new SoftReference<Typeface>(t);
          }
          return t;

	}
}

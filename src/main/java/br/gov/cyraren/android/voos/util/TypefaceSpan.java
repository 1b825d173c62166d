package br.gov.cyraren.android.voos.util;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the font of the covered text and enables subpixel positioning. The Typeface is resolved
 * once in the constructor, so later eviction in VoosOnlineTypeface does not affect this span.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private Typeface typeface;
	/**
	 * @param family Fonte a ser aplicada.
	 * @param asset Gerenciador de assets de onde a fonte é carregada.
	 */
	public TypefaceSpan(VoosOnlineTypeface family, AssetManager asset) {
		typeface = family.getTypeface(asset);
	}

    @Override
    public void updateMeasureState(TextPaint p) {
        // Measuring and drawing must use the same typeface and flags, otherwise line breaks are
        // computed with widths that differ from what is painted.
        p.setTypeface(typeface);
        // The flag is OR-ed in so any flags already set on the paint are kept.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}

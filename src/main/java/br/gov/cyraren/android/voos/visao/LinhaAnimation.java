/*
 * Moves a view by absolute offsets while, on each animation frame, resizing its width and its top
 * padding. The width stays at startWidth until the interpolated time reaches widthStartOffset,
 * then grows linearly to endWidth over the rest of the run. The top padding moves linearly from
 * startHeight to endHeight over the whole run.
 */
package br.gov.cyraren.android.voos.visao;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class LinhaAnimation extends TranslateAnimation {
	
	private final float startWidth;
	private final float endWidth;
	private final float startHeight;
	private final float endHeight;
	
	private final float widthStartOffset;
	
	private final View view;
	
	public LinhaAnimation(float fromXValue, float toXValue, float fromYValue, float toYValue, 
			float startWidth, float endWidth, float startHeight, float endHeight, float widthStartOffset,
			View view) {
		// All four translation values are absolute pixel distances, not fractions of the view or
		// its parent.
		super(Animation.ABSOLUTE, fromXValue, Animation.ABSOLUTE, toXValue, 
				Animation.ABSOLUTE, fromYValue, Animation.ABSOLUTE, toYValue);
		
		this.startWidth = startWidth;
		this.endWidth = endWidth;
		this.startHeight = startHeight;
		this.endHeight = endHeight;
		this.widthStartOffset = widthStartOffset;
		
		this.view = view;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (interpolatedTime >= widthStartOffset) {
			// The time left after the offset is rescaled to 0..1: with offset 0.5, time 0.75 and
			// widths 100 to 300, this gives 100 + 0.25 / 0.5 * 200 = 200.
			params.width = (int) (startWidth + (interpolatedTime - widthStartOffset) / (1F - widthStartOffset) * (endWidth - startWidth));
			view.setLayoutParams(params);
		} else {
			params.width = (int) startWidth;
		}
		
		view.setPadding(0, (int) (startHeight + (endHeight - startHeight) * interpolatedTime), 0, 0);
		
		super.applyTransformation(interpolatedTime, t);
	}
	
}

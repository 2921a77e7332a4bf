/*
 * Squashes a page horizontally toward its outer edge: full width at position 0, zero width at ±1.
 */
package pl.dranonia.animation;

import android.view.View;

public class AccordionTransformer extends ABaseTransformer {

	@Override
	protected void onTransform(View page, float position) {
		page.setPivotX(position < 0 ? 0 : page.getWidth());
		page.setScaleX(position < 0 ? 1f + position : 1f - position);
	}

}

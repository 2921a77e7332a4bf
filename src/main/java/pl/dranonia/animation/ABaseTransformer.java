package pl.dranonia.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base of the pager transformers: each page is handed to onTransform with its position.
 */
public abstract class ABaseTransformer implements ViewPager.PageTransformer {

	protected abstract void onTransform(View page, float position);

	public boolean isPagingEnabled() {
		return false;
	}

	@Override
	public void transformPage(View page, float position) {
		onTransform(page, position);
	}
}

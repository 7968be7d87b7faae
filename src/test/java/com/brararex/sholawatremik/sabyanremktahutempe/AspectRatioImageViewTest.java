/*
 * Robolectric test that builds an AspectRatioImageView with both adjust flags and a placeholder
 * drawable, then checks the size the view measures for itself.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Measures the page header's image view as a scrolling parent measures it.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	@Test
	public void bothSidesFollowTheGivenWidthWhenTheHeightIsUnspecified()
	{
		AttributeSet attrs = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.adjust, "heightToWidth|widthToHeight")
			.build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		view.setImageResource(R.drawable.header_placeholder);
		Drawable drawable = view.getDrawable();

		// The width is exactly 320 and the height is unspecified, as a vertical scroller gives it.
		view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(320, view.getMeasuredWidth());
		// The height follows the drawable's ratio, using integer division after the multiply. A
		// drawable 200 wide and 100 high would give 320 * 100 / 200 = 160.
		assertEquals(320 * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth(), view.getMeasuredHeight());
	}
}

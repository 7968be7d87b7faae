package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. The available space can
 * also be capped by the size of a chosen ancestor, scaled by the ratios.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean adjustHeightToWidth;
	private final boolean adjustWidthToHeight;

	private final int parentViewId;
	
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(
			attrs, 
			R.styleable.AspectRatioImageView, 
			defStyle, 
			0);
		
		// Both flags come from one integer attribute. Bit 0x01 derives height from width, bit 0x02
		// derives width from height, and a value of 3 enables both.
		adjustHeightToWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
		adjustWidthToHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
		
		// NO_ID means no ancestor cap. The ratios below only matter when an id is set.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}

	/**
	 * Padding is removed before the drawable is fitted and added back to the measured size, so the
	 * result always includes padding.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Variables to keep track of the mode of the width and height that the
		// parent view said we should use.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// Variables to keep track of the available width and height calculated by
		// subtracting the padding from the size of this view.
		double availableWidth, availableHeight;
		
		// Convenience variable to keep track of the size width and height that
		// the parent view said we should use.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Get the available width and height.
		int pl = getPaddingLeft();
		int pr = getPaddingRight();
		int pt = getPaddingTop();
		int pb = getPaddingBottom();
		availableWidth = widthSize - pl - pr;
		availableHeight = heightSize - pt - pb;
		
		// With both sides adjusted, a side that the parent leaves unspecified has no limit of its
		// own; only the ancestor cap below can limit it.
		if (adjustHeightToWidth && adjustWidthToHeight)
		{
			if (widthMode == MeasureSpec.UNSPECIFIED)
				availableWidth = Double.POSITIVE_INFINITY;
			if (heightMode == MeasureSpec.UNSPECIFIED)
				availableHeight = Double.POSITIVE_INFINITY;
		}
		
		// Variables to keep track of maximum width and height.
		double maximumWidth, maximumHeight;
		
		if (parentViewId != View.NO_ID)
		{
			// With both ratios at 1.0 the ancestor is never looked up and no cap applies.
			if ((widthRatio != 1.0) || (heightRatio != 1.0))
			{
				// Walk up the ancestors until the one with the configured id is found.
				View parentView = (View)getParent();
				while (parentView != null)
				{
					if (parentView.getId() == parentViewId)
					{
						// Limit the available space by the ancestor's size scaled by the ratios.
						ViewGroup.LayoutParams params = parentView.getLayoutParams();
						if (params != null)
						{
							// A fixed layout size takes precedence over the measured size. For
							// example, width 400 with ratio 0.5 and 16+16 padding caps the content
							// width at 168.
							if (params.width > 0)
								maximumWidth = params.width;
							else
								maximumWidth = parentView.getMeasuredWidth();
							
							maximumWidth *= widthRatio;
							maximumWidth -= (pl + pr);
							
							if (params.height > 0)
								maximumHeight = params.height;
							else
								maximumHeight = parentView.getMeasuredHeight();
							
							maximumHeight *= heightRatio;
							maximumHeight -= (pt + pb);
							
							// A cap of zero or less is ignored, and so is a cap larger than the
							// space already given.
							if ((maximumWidth > 0) && (availableWidth > maximumWidth))
								availableWidth = maximumWidth;
							if ((maximumHeight > 0) && (availableHeight > maximumHeight))
								availableHeight = maximumHeight;
						}
						
						// The search stops at the first ancestor with the id, even when it has no
						// layout params.
						break;
					}
					
					parentView = (View)parentView.getParent();
				}
			}
		}

		// Get the Drawable for this view and take its width from it.
		Drawable d = getDrawable();
		if (d != null)
		{
			// Both vertical and horizontal scaling is enabled. All we have to do is scale
			// the size down if needed.
			if (adjustHeightToWidth && adjustWidthToHeight)
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report zero or negative values, so the
				// parent's specs are used unchanged.
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0))
				{
					// Scale down the width and height only as needed, so the view
					// will not be odd (perfect for squares etc where we're not sure
					// one side would be bigger than the size of the layout if that
					// side was scaled up to fill the layout).
					double scale = Math.min(
						Math.abs(availableWidth / intrinsicWidth),
						Math.abs(availableHeight / intrinsicHeight));
					// With no limit on either side the drawable keeps its own size.
					if (Double.isInfinite(scale))
						scale = 1;

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int dw = (int)(intrinsicWidth * scale + 0.5) + pl + pr;
					int dh = (int)(intrinsicHeight * scale + 0.5) + pt + pb;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(dh, MeasureSpec.EXACTLY));
				}
				else
				{
					// Can't use the intrinsic dimension of the drawable, so use the
					// space we were given by the parent. This probably won't look very
					// good, but then again these sources can be fairly unpredicatable
					// so we'll do what we're told :)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			// Only vertical scaling is enabled, so we'll use the width to adjust the
			// height used for this view.
			else if (adjustHeightToWidth)
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0)
				{
					// Use the intrinsic width and height ratio to set the required height
					// so the image doesn't look like it has been stretched or squashed.
					int dh = (int)(availableWidth * intrinsicHeight / intrinsicWidth + 0.5) + pt + pb;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dh, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			// Only horizontal scaling is enabled, so we'll use the height to adjust the
			// width used for this view.
			else if (adjustWidthToHeight)
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0)
				{
					// Use the intrinsic width and height ratio to set the required width
					// so the image doesn't look like it has been stretched or squashed.
					int dw = (int)(availableHeight * intrinsicWidth / intrinsicHeight + 0.5) + pl + pr;

					super.onMeasure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			// Neither scaling option is enabled so we can't do any work. Leave it
			// up to the super class.
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		// We can't do any work - no drawable has been set for this view yet. Leave it
		// up to the super class.
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

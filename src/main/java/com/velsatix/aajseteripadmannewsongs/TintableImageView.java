/*
 * An ImageView that reads a tint attribute into a ColorStateList and draws it as a SRC_IN color
 * filter over the image. The color is picked for the view's current drawable state and picked
 * again whenever that state changes, but only if the list varies by state.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList		tintList;
	private PorterDuff.Mode		tintMode	= PorterDuff.Mode.SRC_IN;

	public TintableImageView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(final Context context, final AttributeSet attrs, final int style)
	{
		super(context, attrs, style);

		loadTintAttributes(context, attrs, style);
	}

	/**
	 * Resources.NotFoundException is caught here and ignored; if it is thrown before tintList is
	 * set, tintList stays null and no filter is applied.
	 */
	private void loadTintAttributes(final Context context, final AttributeSet attrs, final int style)
	{
		try
		{
			if (context != null)
			{
				TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, style, 0);
				// A resource reference goes through AppCompatResources; a plain color gives id 0 and
				// is read directly.
				final int tintId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);

				if (tintId != 0) tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
				else tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);

				typedArray.recycle();
				applyTint();
			}
		}
		catch (Resources.NotFoundException e)
		{
		}
	}

	private void applyTint()
	{
		// The color matching the current drawable state is used; if no state matches, the fallback
		// 0 is fully transparent, and SRC_IN with it draws the image transparent.
		if (tintList != null) setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Only a stateful list can change color with state, so a single-color tint is applied once
		// at construction and not again.
		if (tintList != null && tintList.isStateful()) applyTint();
	}
}

/*
 * A LinearLayout that reads a duration from its SlidingPanel layout attributes (300 when absent)
 * and loads the fade animation from resources while it is built. The field listener sets the panel
 * to GONE when an animation it is attached to ends. SavedState adds the visibility value to the
 * base view state when it is written to a parcel.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int					duration			= 300;
	private boolean				animating			= false;
	private Animation			fadeAnimation		= null;

	/**
	 * Only the end callback acts; setting GONE hides the panel and stops it taking layout space.
	 */
	Animation.AnimationListener	animationListener	= new Animation.AnimationListener()
																				{
																					@Override
																					public final void onAnimationStart(Animation animation) {}

																					@Override
																					public final void onAnimationRepeat(Animation animation) {}

																					@Override
																					public final void onAnimationEnd(Animation animation)
																					{
																						setVisibility(GONE);
																					}
																				};

	/**
	 * writeToParcel writes the base state first and then visibility, and the Parcel constructor
	 * reads them back in that same order, so the two must change together.
	 */
	static class SavedState extends BaseSavedState
	{
		int	visibility;

		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			super.writeToParcel(parcel, flags);
			parcel.writeInt(visibility);
		}

		/**
		 * Android's Parcelable contract requires this static CREATOR to rebuild SavedState
		 * instances and arrays from a parcel.
		 */
		public static final Parcelable.Creator<SavedState>	CREATOR	= new Parcelable.Creator<SavedState>()
																	{
																		@Override
																		public final SavedState createFromParcel(Parcel in)
																		{
																			return new SavedState(in);
																		}

																		@Override
																		public final SavedState[] newArray(int size)
																		{
																			return new SavedState[size];
																		}
																	};

		private SavedState(final Parcel parcel)
		{
			super(parcel);
			visibility = parcel.readInt();
		}
	}

	public SlidingPanel(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		// With defStyleAttr and defStyleRes both 0, values come only from the layout attributes
		// and the theme.
		final TypedArray slidePanelSettings = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// A missing attribute keeps 300, matching the field default.
		duration = slidePanelSettings.getInt(R.styleable.SlidingPanel_duration, 300);
		// The TypedArray must not be read after recycle, so every attribute is read before this
		// line.
		slidePanelSettings.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
}

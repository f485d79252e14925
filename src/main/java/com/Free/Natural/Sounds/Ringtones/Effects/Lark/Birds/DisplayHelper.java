/*
 * Two static lookups on the context's resources: the screen size class and a grid width dimension.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayHelper {
	private DisplayHelper() {
	}

	/**
	 * True on a large or extra-large screen.
	 */
	public static boolean isLargeScreen(Context context) {
		// The mask keeps only the size class. The constants rise from small to extra-large, so >=
		// LARGE also takes extra-large.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The preferred width, in pixels, of the whole grid.
	 */
	public static int getPreferredGridWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
	}
}

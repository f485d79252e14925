/*
 * Checks two UI classes under Robolectric. ColumnGridLayoutManager's span count on a large screen
 * changes once the RecyclerView has a width, and CustomCheckboxPreference's title stops being
 * single-line when bound. The qualifiers fix the screen at 1200 by 800 dp at mdpi, so dp and
 * pixels agree.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	/**
	 * A RecyclerView with a ColumnGridLayoutManager(context, 3) as an activity's content; the span
	 * count before the activity is shown, after it is laid out, then after the list is detached
	 * and attached again.
	 */
	private static int[] spanCounts() {
		// The activity is created but not yet shown, so the first span count is read before any
		// layout happens.
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		RecyclerView recyclerView = new RecyclerView(controller.get());
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(controller.get(), 3);
		recyclerView.setLayoutManager(layoutManager);
		controller.get().setContentView(recyclerView);
		int before = layoutManager.getSpanCount();
		controller.start().resume().visible();
		// Idling the main looper runs the pending layout passes, which give the list its width.
		shadowOf(Looper.getMainLooper()).idle();
		// At mdpi one dp equals one pixel, so the 1200 dp screen width is 1200 pixels.
		assertEquals(1200, recyclerView.getWidth());
		int laidOut = layoutManager.getSpanCount();
		// Swapping in a FrameLayout detaches the list, and setting it back attaches it again, so
		// the third count shows whether the adjusted value survives reattachment.
		controller.get().setContentView(new FrameLayout(controller.get()));
		controller.get().setContentView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		return new int[] {before, laidOut, layoutManager.getSpanCount()};
	}

	/**
	 * The given count of 3 holds only before layout; the adjusted count must then stay the same
	 * through the detach and attach.
	 */
	@Test
	@Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
	public void largeScreenTakesTheColumnCountNearestThePreferredWidth() {
		// preferred width 900 / 3 = 300: four columns of 1200 / 4 come nearest
		int[] spanCounts = spanCounts();
		assertEquals(3, spanCounts[0]);
		assertEquals(4, spanCounts[1]);
		assertEquals(4, spanCounts[2]);
	}

	/**
	 * On a normal-size screen, the same 1200 dp width leaves the given three columns unchanged.
	 */
	@Test
	@Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
	public void normalScreenKeepsTheGivenColumnCount() {
		assertEquals(3, spanCounts()[1]);
	}

	/**
	 * The inflated layout starts with a single-line title; binding makes the title wrap and sets
	 * the preference's title text. A holder with no android.R.id.title view must bind without
	 * throwing.
	 */
	@Test
	public void checkboxPreferenceTitleWraps() {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
				android.support.v7.preference.R.style.PreferenceThemeOverlay);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("Play the lark's song when a message arrives, even when the phone is silent");
		View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
		TextView title = view.findViewById(android.R.id.title);
		assertTrue(title.isSingleLine());

		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
		assertFalse(title.isSingleLine());
		assertEquals(preference.getTitle(), title.getText());
		// a holder without a title view is skipped
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
	}
}

/*
 * Collects intents broadcast through LocalBroadcastManager for a set of actions and hands them to
 * tests in arrival order. take removes what it returns, while all only looks. Waiting works by
 * polling while idling the main looper, where local broadcasts are delivered, so broadcasts sent
 * from worker threads become visible to the test thread.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: records the local broadcasts of the given actions and waits, running the main
 * looper, for what the services' worker threads do.
 */
class LocalBroadcasts extends BroadcastReceiver {
	/**
	 * Shared between the main looper, which adds intents in onReceive, and the test thread, which
	 * reads and removes them. Every access holds this object's lock.
	 */
	final List<Intent> received = new ArrayList<>();

	LocalBroadcasts(String prefix, String... names) {
		IntentFilter filter = new IntentFilter();
		for (String name : names) {
			filter.addAction(prefix + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	void unregister() {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
	}

	/**
	 * Polls every 5 ms for up to 10 s, idling the main looper before each check so pending
	 * broadcasts are delivered first. Past the deadline, the test fails with "timed out".
	 */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The broadcasts so far whose action ends with the given name.
	 */
	synchronized List<Intent> all(String name) {
		List<Intent> matching = new ArrayList<>();
		for (Intent intent : received) {
			if (intent.getAction().endsWith(name)) {
				matching.add(intent);
			}
		}
		return matching;
	}

	/**
	 * Waits for the first broadcast whose action ends with the given name, and takes it.
	 */
	Intent take(String name) {
		// Waits for a match, then removes the oldest one, so repeated takes of one name walk
		// through its broadcasts in order. The lock is held only for the removal: await must not
		// hold it, because onReceive needs the lock while the looper runs.
		await(() -> !all(name).isEmpty());
		Intent intent = all(name).get(0);
		synchronized (this) {
			received.remove(intent);
		}
		return intent;
	}
}

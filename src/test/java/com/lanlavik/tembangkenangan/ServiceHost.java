/*
 * Everything runs on the test thread. send() and startService() hand intents straight to
 * onStartCommand, with ids from one shared counter. step() drains the main looper, starts services
 * queued on the application and destroys those that stopped themselves. settle() repeats step()
 * through runUntil() with short sleeps until no step has found work for 200 ms, and fails after 20
 * seconds. Broadcasts pile up in heard until the caller clears them.
 */
package com.lanlavik.tembangkenangan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for AudioCacheService under Robolectric: creates it, hands it intents,
 * creates and starts each service that it starts, destroys those that stop themselves (with the
 * id of their last start, as Android does), runs the main looper, and keeps what it hears on the
 * local broadcasts it listens for.
 */
class ServiceHost {
	static final String PREFIX = "com.lanlavik.tembangkenangan.";
	final Application application = RuntimeEnvironment.getApplication();
	final ServiceController<AudioCacheService> controller;
	final AudioCacheService service;
	final List<Intent> heard = new ArrayList<Intent> ();
	/**
	 * Started services by class name, at most one instance per class, as on a device.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>> ();
	/**
	 * Id of the latest start per class name; stopSelf with an older id leaves the service running.
	 */
	private final Map<String, Integer> lastStartIds = new HashMap<String, Integer> ();
	/**
	 * Shared by send() and startService(), so ids rise across all services and the first is 1.
	 */
	private int startId;
	/**
	 * Wall-clock time of the last step() that found work; settle() measures quiet from here.
	 */
	private long lastBusy;

	/**
	 * Listens for the given actions, "AudioCache.broadcast.DOWNLOADED" say, and creates the service.
	 */
	ServiceHost(String... actions) {
		// a fresh process: statics of the last test's run go
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		controller = Robolectric.buildService(AudioCacheService.class);
		service = controller.get();
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(PREFIX + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		// Comes after the receiver is registered, so broadcasts sent from onCreate are heard too.
		controller.create();
	}
	void send(Intent intent) {
		controller.withIntent(intent).startCommand(0, ++startId);
	}
	/**
	 * What Context.startService does on a device: the running instance, or a new one, gets the intent.
	 */
	void startService(Intent intent) {
		final String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> worker = running.get(name);
		if (worker == null) {
			try {
				// Built with the intent and created once; later starts of the same class reuse
				// this instance.
				worker = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			running.put(name, worker);
		}
		// Recorded before startCommand, so a stopSelf(startId) made inside it matches this id in
		// step().
		lastStartIds.put(name, ++startId);
		worker.withIntent(intent).startCommand(0, startId);
	}
	/**
	 * What Context.stopService does on a device.
	 */
	void stopService(Class<? extends Service> type) {
		// Only a running service may be stopped: remove() gives null for any other class, and
		// destroy() then throws.
		running.remove(type.getName()).destroy();
	}
	private void step() {
		// Checked before idle() runs the queue, because afterwards the looper is idle and the work
		// would go unseen.
		final boolean looperBusy = !shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idle();
		// Any running service counts as busy, so settle() waits until all have stopped themselves.
		boolean busy = looperBusy || !running.isEmpty();
		// Takes every intent the app passed to startService since the last step; services these
		// start in turn are picked up on the next step.
		for (Intent intent = shadowOf(application).getNextStartedService(); intent != null; intent = shadowOf(application).getNextStartedService()) {
			startService(intent);
			busy = true;
		}
		for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
			final Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
			final ShadowService shadow = shadowOf(entry.getValue().get());
			// With starts 4 and 6 made, stopSelf(4) leaves the service running; only stopSelf(6)
			// destroys it.
			if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(entry.getKey())) {
				entry.getValue().destroy();
				it.remove();
			}
		}
		if (busy) {
			lastBusy = System.currentTimeMillis();
		}
	}
	void runUntil(BooleanSupplier done) {
		final long deadline = System.currentTimeMillis() + 20000;
		// step() runs once before the first check and again after each 5 ms sleep.
		for (step(); !done.getAsBoolean(); step()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
	/**
	 * Runs until nothing has happened for a while: no service running or asked for, no message
	 * on the main looper (a background delete reports through it).
	 */
	void settle() {
		// Reset so the 200 ms quiet window starts now and not at an older busy step.
		lastBusy = System.currentTimeMillis();
		runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// A running service or a busy looper renews lastBusy on every step, so this holds
				// only after 200 ms with neither.
				return System.currentTimeMillis() - lastBusy > 200;
			}
		});
	}
	/**
	 * The extra of that name, without the package prefix, of each broadcast heard with that action.
	 */
	List<Object> heard(String action, String extra) {
		final List<Object> values = new ArrayList<Object> ();
		for (Intent intent : heard) {
			if (intent.getAction().equals(PREFIX + action)) {
				// A matching broadcast without the extra adds null, so the list has one entry per
				// matching broadcast.
				values.add(intent.getExtras().get(PREFIX + "extra." + extra));
			}
		}
		return values;
	}
}

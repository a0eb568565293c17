/*
 * Stand-in for the part of the Android system that Robolectric leaves out: it hands every
 * startService intent to its service (created on the first, the same instance after), destroys a
 * service once it has stopped itself, and idles the main looper while real threads answer.
 */
package com.example.nfc.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class SystemPart {

	private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId = 1;

	private SystemPart() {
	}

	/** The running instance of a service, or null. */
	public static <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller =
				services.get(new ComponentName(RuntimeEnvironment.getApplication(), serviceClass));
		return controller == null ? null : serviceClass.cast(controller.get());
	}

	/** Hands on the startService intents made so far and destroys the services that stopped themselves. */
	public static void dispatch() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		// Android delivers startService intents by itself. Here an intent reaches its service only
		// when dispatch runs, as idleUntil calls it.
		while ((intent = application.getNextStartedService()) != null) {
			ServiceController<? extends Service> controller = services.get(intent.getComponent());
			if (controller == null) {
				controller = Robolectric.buildService(serviceClass(intent), intent).create();
				services.put(intent.getComponent(), controller);
			} else {
				controller.withIntent(intent);
			}
			controller.startCommand(0, startId++);
		}
		for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext();) {
			ServiceController<? extends Service> controller = i.next();
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				i.remove();
				controller.destroy();
			}
		}
	}

	/** Idles the main looper and hands on services until done gives true or timeoutMs passes. */
	public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			dispatch();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Idles for timeoutMs, so that every reply under way has come back. */
	public static void idleFor(long timeoutMs) {
		idleUntil(() -> false, timeoutMs);
	}

	/** Destroys the services still running; a new test starts with none. */
	public static void shutDown() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}

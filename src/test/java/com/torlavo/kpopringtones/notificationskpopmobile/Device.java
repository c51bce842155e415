package com.torlavo.kpopringtones.notificationskpopmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Stands in for the parts of Android that Robolectric only records: it runs the services the app
 * starts or binds (one instance per class, as the system keeps them, IntentServices on their worker
 * thread), runs AsyncTasks, and opens screens from the launcher as a user taps them.
 */
final class Device {
	static final String PACKAGE = "com.torlavo.kpopringtones.notificationskpopmobile";

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Robolectric records a bind as a start too; these intents are only ever bound. */
	private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
	private int startId;

	Device() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every track is prepared at once and plays for 2 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		bindable(AudioService.class, PACKAGE + ".audio.action.START", PACKAGE + ".audio.action.PLAY", null);
		bindable(AudioCacheService.class, (String) null);
	}

	/** The screens the launcher lists, or those named in -Dscreens=AudioNNN,AudioMMM. */
	static List<String> screens() {
		List<String> all = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_screens));
		String only = System.getProperty("screens", "");
		if (only.isEmpty())
			return all;
		List<String> chosen = new ArrayList<>();
		for (String screen : all)
			if (Arrays.asList(only.split(",")).contains(screen.substring(screen.lastIndexOf('.') + 1)))
				chosen.add(screen);
		return chosen;
	}

	/** Starts the launcher and taps the screen's row; the screen is then started, resumed and settled. */
	ActivityController<? extends Activity> open(String screen) throws Exception {
		Activity launcher = LauncherTest.startLauncher();
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		int row = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_screens)).indexOf(screen);
		list.performItemClick(null, row, row);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		ActivityController<? extends Activity> controller = Robolectric
				.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
		settle();
		return controller;
	}

	<T extends Service> T service(Class<T> type) {
		return type.cast(controller(type.getName()).get());
	}

	/** Runs what the app queued on the main thread and in services until nothing is left. */
	void settle() {
		for (int round = 0; round < 100; round++) {
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			if (bindOnly.contains(new Intent.FilterComparison(intent)))
				continue;
			ServiceController<? extends Service> controller = controller(intent.getComponent().getClassName());
			controller.withIntent(intent).startCommand(0, ++startId);
			if (controller.get() instanceof IntentService)
				shadowOf(workerLooper((IntentService) controller.get())).idle();
		}
	}

	/** Settles until the condition holds, for work on threads of the app's own (downloads). */
	void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			settle();
			if (condition.getAsBoolean())
				return;
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Ends the service as the system does once its last client has gone; the next bind makes a new one. */
	void restart(Class<? extends Service> type, String... actions) {
		services.remove(type.getName()).destroy();
		settle();
		bindable(type, actions);
	}

	private void bindable(Class<? extends Service> type, String... actions) {
		Service service = controller(type.getName()).get();
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			if (action == null || action.endsWith(".START"))
				bindOnly.add(new Intent.FilterComparison(intent));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		}
	}

	private ServiceController<? extends Service> controller(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(className, controller);
		}
		return controller;
	}

	private static Looper workerLooper(IntentService service) {
		try {
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}

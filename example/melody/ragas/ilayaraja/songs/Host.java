package melody.ragas.ilayaraja.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part that Robolectric leaves out: each service intent that the app starts is
 * delivered to the real service, created once, as Android would, and the local broadcasts named
 * are recorded.
 */
public class Host implements AutoCloseable
{
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	private int startId;

	/**
	 * Records the broadcasts of the actions prefix + each name.
	 */
	Host(final String prefix, final String... names)
	{
		final IntentFilter filter = new IntentFilter();
		for (final String name : names)
			filter.addAction(prefix + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	/**
	 * The running service of the class, created on first use.
	 */
	<S extends Service> S service(final Class<S> serviceClass)
	{
		return serviceClass.cast(controller(serviceClass.getName()).get());
	}

	private ServiceController<? extends Service> controller(final String className)
	{
		return services.computeIfAbsent(className, name -> Robolectric.buildService(ReflectionHelpers.loadClass(app.getClassLoader(), name).asSubclass(Service.class)).create());
	}

	/**
	 * Delivers a start intent to its service, as startService does on Android.
	 */
	void deliver(final Intent intent)
	{
		controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
	}

	private static Looper workLooper(final Service service)
	{
		return ReflectionHelpers.getField(service, "mServiceLooper");
	}

	/**
	 * Delivers every service intent that the app starts, waits for each IntentService's work and
	 * runs the main looper, until nothing is left.
	 */
	void run()
	{
		boolean busy = true;
		while (busy)
		{
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
				deliver(next);
			for (final ServiceController<? extends Service> controller : services.values())
			{
				if (controller.get() instanceof IntentService)
					shadowOf(workLooper(controller.get())).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
			busy = shadowOf(app).peekNextStartedService() != null;
		}
	}

	@Override
	public void close()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		for (final ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		services.clear();
	}
}

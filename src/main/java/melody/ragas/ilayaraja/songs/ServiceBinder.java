package melody.ragas.ilayaraja.songs;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind: it hands a client in the same process the
 * service itself.
 */
public class ServiceBinder<S> extends Binder
{
	private final S service;

	public ServiceBinder(final S service)
	{
		this.service = service;
	}

	public S getService()
	{
		return service;
	}
}

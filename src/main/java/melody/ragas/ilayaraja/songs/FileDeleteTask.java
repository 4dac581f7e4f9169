package melody.ragas.ilayaraja.songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread, then tells the callback on
 * the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success)
	{
		callback.onDeleted(success);
	}
}

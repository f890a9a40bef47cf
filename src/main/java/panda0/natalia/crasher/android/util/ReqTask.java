package panda0.natalia.crasher.android.util;

import android.os.AsyncTask;

/**
 * Runs the delegate's doTask in the background and hands its answer to doReplay on the main thread.
 */
public class ReqTask extends AsyncTask<Void, Void, String> {

	public interface Delegate {
		String doTask();

		void doReplay(String info);
	}

	private final Delegate delegate;

	public ReqTask(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected String doInBackground(Void... params) {
		return delegate.doTask();
	}

	@Override
	protected void onPostExecute(String result) {
		delegate.doReplay(result);
	}
}

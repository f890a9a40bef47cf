package adapter;

/**
 * The drawing surface's side of the host.
 */
public interface AdaContext {
	void exitApplication();

	Object getProperty(String key);

	int[] getRunInfo();

	int[] getScreenSize();

	boolean platformRequest(String url);
}

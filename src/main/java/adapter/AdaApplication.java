package adapter;

/**
 * The host activity as the engine sees it: overlay views, screenshots, the host's own script
 * functions and its pause policy.
 */
public interface AdaApplication {
	String getViewData();

	void hideView();

	boolean invokeFunction(String name, Object args, Object ret);

	boolean noPause();

	void saveScreenshot(String path, int width, int height, byte[] buffer);

	void showInputView(String text, String hint, int inputMode, int maxlength);

	void showVideoView(String path, boolean allowExit);

	void showWebView(String content, String layout);
}

package adapter;

/**
 * What the surface and its threads drive: frames, input and the life cycle.
 */
public interface Manager {
	void destroy();

	void destroyEGL(AdaGL g);

	void editorDrawFrame(String[] debugParams);

	void editorResourceChanged(String[] changedFiles);

	int getFramePerSecond();

	void gravityChanged(float x, float y, float z);

	void hideNotify();

	void showNotify();

	void keyPressed(int keyCode);

	void keyReleased(int keyCode);

	void paintFrame(AdaGL g);

	void pointerDragged(int id, float x, float y);

	void pointerPressed(int id, float x, float y);

	void pointerReleased(int id, float x, float y);

	boolean requirePaint();

	void updateFrame();
}

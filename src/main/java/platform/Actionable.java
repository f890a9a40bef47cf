package platform;

/**
 * Receives the commands Platform pushes to the game loop ({"InitializeConfig", ...}, {"RestartGame"}, ...).
 */
public interface Actionable {
	void putAction(Object[] param);
}

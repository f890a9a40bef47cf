package platform.network;

/**
 * Reply of one account-server message: state 200 = ok (data is the reply text), -20 = timeout,
 * -21 = SDK version refused, other values = the server's error code.
 */
public interface MessageCallback {
	void operate(int messageType, int state, Object data);
}

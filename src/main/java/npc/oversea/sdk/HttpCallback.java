/*
 * Callback interface that hands an integer code to its single method, succer.
 */
package npc.oversea.sdk;

public interface HttpCallback {
	void succer(int code);
}

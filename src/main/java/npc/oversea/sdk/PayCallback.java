/*
 * Callback interface that receives a payment outcome as an Object array through operate.
 */
package npc.oversea.sdk;

public interface PayCallback {
	void operate(Object[] result);
}

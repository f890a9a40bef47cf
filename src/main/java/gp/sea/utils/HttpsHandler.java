package gp.sea.utils;

/**
 * The store's HTTP helper: the SDK's HttpsHandler (post(url, body, timeout) and the rest).
 */
public class HttpsHandler extends com.zenravio.sdk.caui.HttpsHandler {
}

/* Stand-in for the Adjust SDK (com.adjust.sdk): the attribution service cannot be had here. Tracked events are recorded in Adjust.events. */
package com.adjust.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
	public static final List<AdjustEvent> events = new CopyOnWriteArrayList<AdjustEvent>();

	public static void trackEvent(AdjustEvent event) {
		events.add(event);
	}
}

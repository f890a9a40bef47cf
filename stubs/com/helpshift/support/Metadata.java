/* Stand-in for the Helpshift SDK (com.helpshift.*): the support service cannot be had here. It records what it was asked to show (Support.shown) and who is logged in (Core.user). */
package com.helpshift.support;

import java.util.Map;

public class Metadata {
	public final Map<String, Object> data;
	public final String[] tags;

	public Metadata(Map<String, Object> data, String[] tags) {
		this.data = data;
		this.tags = tags;
	}
}

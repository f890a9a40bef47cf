/* Stand-in for the Helpshift SDK (com.helpshift.*): the support service cannot be had here. It records what it was asked to show (Support.shown) and who is logged in (Core.user). */
package com.helpshift;

public class Core {
	public static HelpshiftUser user;

	public static void login(HelpshiftUser u) {
		user = u;
	}

	public static void logout() {
		user = null;
	}
}

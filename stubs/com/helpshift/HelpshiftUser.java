/* Stand-in for the Helpshift SDK (com.helpshift.*): the support service cannot be had here. It records what it was asked to show (Support.shown) and who is logged in (Core.user). */
package com.helpshift;

public class HelpshiftUser {
	public final String id;
	public final String email;
	public final String name;

	HelpshiftUser(String id, String email, String name) {
		this.id = id;
		this.email = email;
		this.name = name;
	}

	public static class Builder {
		private final String id;
		private final String email;
		private String name;

		public Builder(String id, String email) {
			this.id = id;
			this.email = email;
		}

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public HelpshiftUser build() {
			return new HelpshiftUser(id, email, name);
		}
	}
}

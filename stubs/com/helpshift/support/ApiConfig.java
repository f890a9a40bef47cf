/* Stand-in for the Helpshift SDK (com.helpshift.*): the support service cannot be had here. It records what it was asked to show (Support.shown) and who is logged in (Core.user). */
package com.helpshift.support;

public class ApiConfig {
	public final Metadata metadata;

	ApiConfig(Metadata metadata) {
		this.metadata = metadata;
	}

	public static class Builder {
		private Metadata metadata;

		public Builder setCustomMetadata(Metadata metadata) {
			this.metadata = metadata;
			return this;
		}

		public ApiConfig build() {
			return new ApiConfig(metadata);
		}
	}
}

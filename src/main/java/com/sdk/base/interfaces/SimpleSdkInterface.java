package com.sdk.base.interfaces;

import com.sdk.PackInitializeConfig;

/**
 * An SDK that takes the game's global settings (agent, channel, ...) from Platform.
 */
public abstract class SimpleSdkInterface extends SdkInterface {
	protected PackInitializeConfig globalConfig;

	public void setGlobalConfig(PackInitializeConfig config) {
		this.globalConfig = config;
	}
}

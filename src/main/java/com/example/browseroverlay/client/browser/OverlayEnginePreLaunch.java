/*
 * Fabric calls this client pre-launch entrypoint before the game starts, and it switches AWT out
 * of headless mode.
 */
package com.example.browseroverlay.client.browser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

@Environment(EnvType.CLIENT)
public final class OverlayEnginePreLaunch implements PreLaunchEntrypoint {
	@Override
	public void onPreLaunch() {
		// AWT caches the headless setting on first use, so it must be set this early.
		System.setProperty("java.awt.headless", "false");
	}
}

package com.gardeto.launcher.ui

import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.update.SelfUpdate

/**
 * Fetches the launcher's own latest release manifest.
 */
suspend fun fetchLatestRelease(): ReleaseManifest? = SelfUpdate.fetchLatest()

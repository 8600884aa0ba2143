/*
 * Wraps the window of the Activity hosting this composition; the cast throws ClassCastException
 * when LocalContext is not an Activity.
 */
package org.elleria.peers

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import org.elleria.peers.service.PlatformWindow

@Composable
fun getPlatformWindow(): PlatformWindow {
    return PlatformWindow((LocalContext.current as Activity).window)
}

package org.elleria.peers

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Android creates the content providers of the manifest before the first activity; Robolectric 4.18 creates
 * none. This rule does, in manifest order: the compose resources' AndroidContextProvider (painterResource,
 * Font and stringResource read through it), androidx.startup's InitializationProvider (WorkManager) and the
 * FileProvider. Give it a lower order than an activity rule: `@get:Rule(order = 0)`.
 */
class ManifestProvidersRule : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val providers = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers
        providers.orEmpty().forEach { info ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
        }
    }
}

/*
 * Checks under Robolectric that the app's resources work at run time. Compose Multiplatform
 * drawables, strings and a shared composable render in a live composition, every generated
 * drawable and font yields bytes, and Android resources and the file provider resolve through the
 * application context. ManifestProvidersRule is ordered before the compose rule, and Koin is
 * stopped after each test.
 */
package org.elleria.peers.resources

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.elleria.peers.ManifestProvidersRule
import org.elleria.peers.R
import org.elleria.peers.service.ComposeFileProvider
import org.elleria.peers.ui.widgetPromptScreen.WidgetPromptTitle
import org.jetbrains.compose.resources.getDrawableResourceBytes
import org.jetbrains.compose.resources.getFontResourceBytes
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.koin.core.context.stopKoin
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.allDrawableResources
import peers.composeapp.generated.resources.allFontResources
import peers.composeapp.generated.resources.allStringResources
import peers.composeapp.generated.resources.ob1
import peers.composeapp.generated.resources.save

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @get:Rule(order = 0) val providers = ManifestProvidersRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    @After
    fun tearDown() = stopKoin()

    @Test
    fun screenDrawsComposeDrawableFontAndString() {
        // One row shows a generated drawable, WidgetPromptTitle and a string resource; the tag
        // gives the textless image a node the test can find.
        rule.setContent {
            Row {
                Image(painterResource(Res.drawable.ob1), contentDescription = null, modifier = Modifier.testTag("ob1"))
                WidgetPromptTitle()
                Text(stringResource(Res.string.save))
            }
        }
        rule.onNodeWithTag("ob1").assertIsDisplayed()
        // WidgetPromptTitle must render this text in the default locale.
        rule.onNodeWithText("Add Peers Widget").assertIsDisplayed()
        rule.onNodeWithText("Save").assertIsDisplayed()
    }

    @Test
    fun everyGeneratedResourceShips() = runBlocking {
        val env = getSystemResourceEnvironment()
        Res.allDrawableResources.forEach { (key, res) -> assertTrue(key, getDrawableResourceBytes(env, res).isNotEmpty()) }
        Res.allFontResources.forEach { (key, res) -> assertTrue(key, getFontResourceBytes(env, res).isNotEmpty()) }
        // Looks the string up by key through the generated map instead of its typed accessor.
        assertEquals("Select connections", getString(Res.allStringResources.getValue("select_connections_widget")))
    }

    @Test
    fun androidResourcesAndFileProviderResolve() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // peer is an Android drawable, and default_web_client_id must be a non-empty string.
        assertNotNull(context.getDrawable(R.drawable.peer))
        assertTrue(context.getString(R.string.default_web_client_id).isNotEmpty())
        // getImageUri must return a content URI, meaning the app's file provider resolved it.
        assertEquals("content", ComposeFileProvider.getImageUri(context).scheme)
    }
}

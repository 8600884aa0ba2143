/*
 * Renders a Glance home-screen widget that shows one user's image with their @username overlaid,
 * driven by a stored LargeWidgetState. provideGlance stores Loading when no state exists yet, then
 * WidgetLayout centres a sized, rounded box and LargeWidgetContent chooses error, success or empty
 * content from the current state. Success content decodes the image from a content URI or file
 * path in two passes: it reads the bounds first, then decodes at a power-of-two sample size for a
 * 400 by 400 target. Taps run LargeWidgetClickCallback on success content and
 * LargeWidgetEmptyStateClickCallback on the empty state.
 */
package org.elleria.peers.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.currentState
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.wrapContentWidth
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.io.FileInputStream
import org.elleria.peers.R
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.widgets.theme.getDeviceLarge4x4ResponsiveContentSize
import org.elleria.peers.widgets.theme.getDeviceLarge4x4ResponsiveCornerRadius
import org.elleria.peers.widgets.theme.getDeviceLarge4x4ResponsiveFontSize
import org.elleria.peers.widgets.theme.getDeviceLarge4x4ResponsivePillCornerPadding
import org.elleria.peers.widgets.theme.getDeviceLarge4x4ResponsivePillPaddings
import org.elleria.peers.widgets.theme.getDeviceLarge4x4ResponsiveTextStyle
import org.elleria.peers.widgets.theme.getDeviceLarge4x4SmallOtherResponsiveTextStyle

class LargeWidget : GlanceAppWidget() {

    /**
     * Glance reads currentState from this definition, so the state type read in LargeWidgetContent
     * must be the one this definition stores.
     */
    override val stateDefinition = LargeWidgetStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Keeps any stored state unchanged and writes Loading only when nothing is stored, so a
        // freshly placed widget has a state before its content is composed.
        updateAppWidgetState(context, LargeWidgetStateDefinition, id) { currentState ->
            currentState ?: LargeWidgetState.Loading
        }

        provideContent {
            WidgetLayout()
        }
    }

    @Composable
    private fun WidgetLayout() {
        val contentSize = getDeviceLarge4x4ResponsiveContentSize()
        val cornerRadius = getDeviceLarge4x4ResponsiveCornerRadius()

        // Debug logging for 4x4 widget values
        println("DEBUG_LARGE_WIDGET: Using contentSize: ${contentSize}dp, cornerRadius: ${cornerRadius}dp")

        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Inner box fixes the visible area to the responsive content size and clips it to the
            // responsive corner radius, while the outer full-size box centres it within the widget
            // bounds.
            Box(
                modifier = GlanceModifier
                    .size(contentSize)
                    .cornerRadius(cornerRadius)
                    .background(ColorProvider(Color.Transparent))
            ) {
                LargeWidgetContent()
            }
        }
    }

    @Composable
    internal fun LargeWidgetContent() {
        val state = currentState<LargeWidgetState>()

        // Loading and any other state that is neither Error nor Success fall to the else branch,
        // so they show the tap-to-edit empty state.
        when (state) {
            is LargeWidgetState.Error -> ErrorContent(state.message)
            is LargeWidgetState.Success -> SuccessContent(state)
            else -> EmptyStateContent()
        }
    }

    @Composable
    private fun LoadingContent() {
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ColorProvider(Color(0xFF1A1A1A))),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Loading...",
                style = getDeviceLarge4x4SmallOtherResponsiveTextStyle(Color(0xFF888888), TextAlign.Center)
            )
        }
    }

    @Composable
    private fun ErrorContent(message: String) {
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ColorProvider(Color(0xFF1A1A1A))),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = message,
                style = getDeviceLarge4x4SmallOtherResponsiveTextStyle(Color.Red, TextAlign.Center)
            )
        }
    }

    @Composable
    private fun SuccessContent(success: LargeWidgetState.Success) {
        // Falls back to the empty state when there are no users or the index is past the end, for
        // example index 3 with three users, so the lookup below stays within the list.
        if (success.users.isEmpty() || success.currentUserIndex >= success.users.size) {
            EmptyStateContent()
            return
        }

        val currentUser = success.users[success.currentUserIndex]
        val pillCornerPadding = getDeviceLarge4x4ResponsivePillCornerPadding()

        // The whole content area is clickable and runs the success-state callback, which is
        // separate from the empty-state callback.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .clickable(actionRunCallback<LargeWidgetClickCallback>())
        ) {

            // The image URL is read from the state itself, not from the user, and a null value
            // shows the dark placeholder.
            val imageUrl = success.currentImageUrl
            if (imageUrl != null) {
                // Full-size image
                LargeImage(
                    imageUri = imageUrl,
                    modifier = GlanceModifier.fillMaxSize()
                )
            } else {
                // Placeholder for no image state
                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .background(ColorProvider(Color(0xFF1A1A1A)))
                ) {
                    Text(
                        text = "Tap to edit",
                        style = getDeviceLarge4x4ResponsiveTextStyle(Color.White)
                    )
                }
            }

            // This full-size box is a later child of the same Box, so it draws above the image,
            // and the padding keeps the name away from the bottom-left corner.
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .padding(pillCornerPadding),
                contentAlignment = Alignment.BottomStart
            ) {
                UsernameWithShadow(currentUser.userName)
            }
        }
    }

    @Composable
    internal fun UsernameWithShadow(username: String) {
        // Draws a black copy shifted 2dp right and down first, then a white copy on top, which
        // gives the name a drop shadow.
        Box {
            Text(
                text = "@$username",
                modifier = GlanceModifier.padding(start = 2.dp, top = 2.dp),
                style = TextStyle(
                    color = ColorProvider(Color.Black),
                    fontSize = getDeviceLarge4x4ResponsiveFontSize(),
                    fontWeight = FontWeight.Bold
                )
            )
            Text(
                text = "@$username",
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = getDeviceLarge4x4ResponsiveFontSize(),
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }

    @Composable
    private fun EmptyStateContent() {
        val contentSize = getDeviceLarge4x4ResponsiveContentSize()

        // Tapping the empty state runs its own callback, not the one used for success content.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .clickable(actionRunCallback<LargeWidgetEmptyStateClickCallback>())
                .background(primaryBlack),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = GlanceModifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    provider = ImageProvider(R.drawable.peer),
                    contentDescription = "",
                    modifier = GlanceModifier.size(contentSize / 2)
                )
                Spacer(modifier = GlanceModifier.height(getDeviceLarge4x4ResponsivePillCornerPadding()))
                Text(
                    text = "Tap to edit",
                    style = getDeviceLarge4x4SmallOtherResponsiveTextStyle(Color.White)
                )
            }
        }
    }

    @Composable
    private fun UsernamePill(username: String) {
        val pillPaddings = getDeviceLarge4x4ResponsivePillPaddings()
        val pillRadius = getDeviceLarge4x4ResponsiveCornerRadius() * 0.5f

        Box(
            modifier = GlanceModifier
                .wrapContentWidth()
                .background(ColorProvider(Color.Black.copy(alpha = 0.75f)))
                .cornerRadius(pillRadius)
                .padding(horizontal = pillPaddings.first, vertical = pillPaddings.second)
        ) {
            Text(
                text = "@$username",
                style = getDeviceLarge4x4ResponsiveTextStyle(Color.White)
            )
        }
    }

    @Composable
    internal fun LargeImage(
        imageUri: String,
        modifier: GlanceModifier = GlanceModifier
    ) {
        val context = LocalContext.current
        // The bitmap is loaded synchronously during composition, and a null result selects the
        // "Failed to load..." fallback below.
        val bitmap = loadBitmap(context, imageUri)
        val cornerRadius = getDeviceLarge4x4ResponsiveCornerRadius()

        if (bitmap != null) {
            Image(
                provider = ImageProvider(bitmap),
                contentDescription = "Post Image",
                modifier = modifier.cornerRadius(cornerRadius),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .background(ColorProvider(Color(0xFF1A1A1A))),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Failed to load...",
                    style = getDeviceLarge4x4SmallOtherResponsiveTextStyle(Color(0xFF888888), textAlign = TextAlign.Center)
                )
            }
        }
    }

    private fun loadBitmap(context: Context, imageUri: String): Bitmap? {
        return try {
            // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
            // allocates no pixels.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            val inputStream = if (imageUri.startsWith("content://")) {
                context.contentResolver.openInputStream(Uri.parse(imageUri))
            } else {
                FileInputStream(imageUri)
            }

            // If the resolver returns a null stream, no bounds are read, so outWidth and outHeight
            // stay 0 and the sample size comes out as 1.
            inputStream?.use {
                BitmapFactory.decodeStream(it, null, options)
            }

            val reqWidth = 400
            val reqHeight = 400
            // Requests a decode large enough to cover roughly 400 by 400 pixels without loading
            // the full-resolution image.
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
            // This must be cleared, or the second decode would again return no bitmap.
            options.inJustDecodeBounds = false

            // The first stream was consumed and closed by use, so a fresh stream is opened for the
            // real decode.
            val secondInputStream = if (imageUri.startsWith("content://")) {
                context.contentResolver.openInputStream(Uri.parse(imageUri))
            } else {
                FileInputStream(imageUri)
            }

            // The value of this use block is the result of the try, which is null when the stream
            // is null or the data cannot be decoded.
            secondInputStream?.use {
                BitmapFactory.decodeStream(it, null, options)
            }
        } catch (e: Exception) {
            // Any exception is logged and turned into null, so the caller shows the fallback text.
            Log.e("LargeWidget", "Error loading image: ${e.message}", e)
            null
        }
    }

    /**
     * Returns the largest power of two that keeps both half-dimensions at or above the request;
     * for 3000 by 2000 with a 400 target, halves of 1500 by 1000 allow 2 and then 4, so the decode
     * is 750 by 500.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height: Int = options.outHeight
        val width: Int = options.outWidth
        var inSampleSize = 1

        // Images no larger than the target in either dimension keep a sample size of 1, and so
        // does an 800 by 300 image, because its half-height of 150 already fails the loop test.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            // Both halved dimensions must stay at or above the target before the size doubles, so
            // the decoded image never drops below the request in either dimension.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}

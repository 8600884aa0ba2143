/*
 * Renders a home-screen widget with Jetpack Glance that shows one user's challenge image and
 * username, or a placeholder. provideGlance seeds the stored ChallengeWidgetState. WidgetLayout
 * then frames a responsive square, and WidgetContent picks error, success or empty-state content
 * from that state. On the success path, indexes held in the state choose the user and the
 * challenge, and loadBitmap decodes the state's current image from a content URI or a file path,
 * downsampled by calculateInSampleSize. Taps run ChallengeWidgetClickCallback on a shown challenge
 * and EmptyStateClickCallback on the placeholder.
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
import androidx.glance.LocalState
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentSize
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import org.elleria.peers.R
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.widgets.theme.getDeviceResponsiveContentSize
import org.elleria.peers.widgets.theme.getDeviceResponsiveCornerRadius
import org.elleria.peers.widgets.theme.getDeviceResponsiveFontSize
import org.elleria.peers.widgets.theme.getDeviceResponsivePillCornerPadding
import org.elleria.peers.widgets.theme.getDeviceResponsivePillPaddings
import org.elleria.peers.widgets.theme.getDeviceResponsiveTextStyle
import org.elleria.peers.widgets.theme.getDeviceSmallOtherResponsiveTextStyle
import java.io.FileInputStream

class ChallengeWidget : GlanceAppWidget() {

    /**
     * Binds the widget's persisted state to ChallengeWidgetStateDefinition, which is what
     * LocalState returns inside the composables below.
     */
    override val stateDefinition = ChallengeWidgetStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // A missing stored state is replaced by Loading, so the composables' casts of
        // LocalState.current to ChallengeWidgetState find a value on first render. An existing
        // state is returned unchanged.
        updateAppWidgetState(context, ChallengeWidgetStateDefinition, id) { current ->
            current ?: ChallengeWidgetState.Loading
        }

        // Content is provided only after the state is seeded, so the first composition already
        // sees the seeded value.
        provideContent { WidgetLayout() }
    }

    @Composable
    private fun WidgetLayout() {
        val contentSize = getDeviceResponsiveContentSize()
        val cornerRadius = getDeviceResponsiveCornerRadius()
        // The outer box fills the whole widget and centres an inner square of contentSize with the
        // responsive corner radius, so every content variant is clipped to the same shape.
        val state = LocalState.current as ChallengeWidgetState

        System.out.println("DEBUG_CHALLENGE_WIDGET: Using contentSize: ${contentSize}dp, cornerRadius: ${cornerRadius}dp")

        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = GlanceModifier
                    .size(contentSize)
                    .cornerRadius(cornerRadius)
                    .background(ColorProvider(Color.Transparent))
            ) {
                WidgetContent()
            }
        }
    }

    @Composable
    internal fun WidgetContent() {
        val state = LocalState.current as ChallengeWidgetState

        // Only Error and Success have dedicated content. Loading and any other state fall through
        // to the tappable empty-state placeholder.
        when (state) {
            is ChallengeWidgetState.Error -> ErrorContent(state.message)
            is ChallengeWidgetState.Success -> SuccessContent(state)
            else -> EmptyStateContent()
        }
    }

    @Composable
    private fun LoadingContent() {
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(primaryBlack),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = GlanceModifier.size(32.dp)
            )
        }
    }

    @Composable
    private fun ErrorContent(message: String) {
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(primaryBlack),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = message,
                style = getDeviceSmallOtherResponsiveTextStyle(Color.Red)
            )
        }
    }

    @Composable
    private fun SuccessContent(success: ChallengeWidgetState.Success) {
        // An empty user list or a user index at or past the end shows the placeholder instead of
        // indexing out of range. For example, with 2 users and currentUserIndex 2, the list would
        // otherwise throw.
        if (success.users.isEmpty() || success.currentUserIndex >= success.users.size) {
            EmptyStateContent()
            return
        }

        val currentUser = success.users[success.currentUserIndex]

        // The same bound check is applied to the selected user's challenge list before
        // currentChallengeIndex is used.
        if (currentUser.challenges.isEmpty() || success.currentChallengeIndex >= currentUser.challenges.size) {
            EmptyStateContent()
            return
        }

        val currentChallenge = currentUser.challenges[success.currentChallengeIndex]
        val pillPadding = getDeviceResponsivePillCornerPadding()

        // The whole challenge area is one tap target that runs ChallengeWidgetClickCallback with
        // no parameters.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .clickable(actionRunCallback<ChallengeWidgetClickCallback>(actionParametersOf()))
        ) {
            // With an image URI the picture fills the box. With a null URI a light-gray box with a
            // label is drawn instead.
            success.currentImageUrl?.let { imageUri ->
                ChallengeImage(
                    imageUrl = imageUri,
                    modifier = GlanceModifier.fillMaxSize()
                )
            } ?: Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(ColorProvider(Color.LightGray))
            ) {
                Text(
                    text = "Empty Challenge",
                    style = getDeviceResponsiveTextStyle(Color.White)
                )
            }
            // Declared after the image, this full-size box is drawn on top of it. It is inset by
            // the pill padding and anchors the username to the bottom-left corner.
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .padding(pillPadding),
                contentAlignment = Alignment.BottomStart
            )
            {
                UsernameWithShadow(currentUser.userName)
            }
        }
    }

    @Composable
    private fun NewPostPill() {
        // The responsive pill paddings come back as a pair, destructured as horizontal then
        // vertical.
        val (paddingHorizontal, paddingVertical) = getDeviceResponsivePillPaddings()
        Box(
            modifier = GlanceModifier
                .wrapContentSize()
                .background(ImageProvider(R.drawable.new_post_gradient))
                .cornerRadius(20.dp)
                .padding(horizontal = paddingHorizontal, vertical = paddingVertical)
        ) {
            Row(verticalAlignment = Alignment.Vertical.CenterVertically) {
                Text(
                    "New Post",
                    style = getDeviceResponsiveTextStyle(Color.White)
                )
                Spacer(GlanceModifier.width(2.dp))
                Image(
                    modifier = GlanceModifier
                        .size(10.dp),
                    provider = ImageProvider(R.drawable.arrow),
                    contentDescription = ""
                )
            }
        }
    }

    @Composable
    internal fun UsernameWithShadow(username: String) {
        // Two identical labels are stacked in one Box. The black copy is pushed 1dp right and
        // down, and the white copy, declared later, is drawn over it, so the black shows as a drop
        // shadow. Swapping their order would hide the white text.
        Box {
            // Black shadow offset slightly
            Text(
                text = "@$username",
                modifier = GlanceModifier
                    .padding(start = 1.dp, top = 1.dp),
                style = TextStyle(
                    color = ColorProvider(Color.Black),
                    fontSize = getDeviceResponsiveFontSize(),
                    fontWeight = FontWeight.Bold
                )
            )

            // White text on top
            Text(
                text = "@$username",
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = getDeviceResponsiveFontSize(),
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }

    @Composable
    private fun EmptyStateContent() {
        val contentSize = getDeviceResponsiveContentSize()
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .clickable(actionRunCallback<EmptyStateClickCallback>(actionParametersOf()))
                .background(primaryBlack),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = GlanceModifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The logo is sized to half the responsive content size, so it scales with the
                // widget square.
                Image(
                    provider = ImageProvider(R.drawable.peer),
                    contentDescription = "",
                    modifier = GlanceModifier
                        .size(contentSize / 2)
                )

                // The gap between logo and label reuses the pill corner padding value as its
                // height.
                Spacer(
                    modifier = GlanceModifier
                        .height(getDeviceResponsivePillCornerPadding())
                )
                Text(
                    text = "Tap to edit",
                    style = getDeviceResponsiveTextStyle(Color.White)
                )
            }
        }
    }

    @Composable
    private fun UsernamePill(username: String) {
        val (paddingHorizontal, paddingVertical) = getDeviceResponsivePillPaddings()
        Box(
            modifier = GlanceModifier
                .wrapContentSize()
                .background(ColorProvider(Color.Black.copy(alpha = 0.75f)))
                .cornerRadius(20.dp)
                .padding(horizontal = paddingHorizontal, vertical = paddingVertical)
        ) {
            Text(
                text = "@$username",
                style = getDeviceResponsiveTextStyle(Color.White)
            )
        }
    }

    @Composable
    internal fun ChallengeImage(
        imageUrl: String,
        modifier: GlanceModifier = GlanceModifier
    ) {
        val context = LocalContext.current
        // The bitmap is decoded during composition, so each composition reads and decodes the
        // image again.
        val bitmap = loadBitmap(context, imageUrl)

        val cornerRadius = getDeviceResponsiveCornerRadius()

        // A null bitmap, whether from a missing stream or a caught exception in loadBitmap, shows
        // a dark box with a loading message instead of the image.
        if (bitmap != null) {
            Image(
                provider = ImageProvider(bitmap),
                contentDescription = "Challenge Image",
                modifier = modifier.cornerRadius(cornerRadius),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .background(ColorProvider(Color(0xFF1E1E1E))),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Loading edit...",
                    style = getDeviceResponsiveTextStyle(Color.White)
                )
            }
        }
    }

    fun loadBitmap(context: Context, imageUri: String): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                // In this bounds-only pass, decodeStream fills outWidth and outHeight without
                // allocating pixels, and its returned value is discarded.
                inJustDecodeBounds = true
            }

            if (imageUri.startsWith("content://")) {
                context.contentResolver.openInputStream(Uri.parse(imageUri))?.use {
                    BitmapFactory.decodeStream(it, null, options)
                }
            } else {
                FileInputStream(imageUri).use {
                    BitmapFactory.decodeStream(it, null, options)
                }
            }

            // The sample size targets about 300 by 300. Pixel decoding is then switched back on
            // for the second pass.
            options.inSampleSize = calculateInSampleSize(options, 300, 300)
            options.inJustDecodeBounds = false

            if (imageUri.startsWith("content://")) {
                context.contentResolver.openInputStream(Uri.parse(imageUri))?.use {
                    // If the ContentResolver returns no stream, the safe call yields null, and
                    // that null becomes the method's result.
                    BitmapFactory.decodeStream(it, null, options)
                }
            } else {
                FileInputStream(imageUri).use {
                    BitmapFactory.decodeStream(it, null, options)
                }
            }
        } catch (e: Exception) {
            Log.e("ChallengeWidget", "Error loading image: ${e.message}", e)
            null
        }
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the requested
     * size. Images no larger than the request in either dimension get 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Example: a 1200x1600 image gives halves of 600 and 800. Sample size 1 passes (600
            // and 800 are at least 300) and becomes 2. Sample size 2 passes (300 and 400) and
            // becomes 4. At 4, 150 fails, so 4 is returned and the decode is about 300x400.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }
}

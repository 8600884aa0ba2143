/*
 * Chooses widget sizes, paddings and font sizes from the device's screen width in dp.
 * detectDeviceScreenSize turns the display width into dp and sorts it into one of three buckets.
 * Two selectors map that bucket to a preset: one set for standard widgets and one for the large
 * 4x4 layout. The accessors and text-style helpers each run that detection again and read one
 * field. They all read LocalContext, so they must be called from Glance composable content.
 */
package org.elleria.peers.widgets.theme

import android.content.Context
import android.util.DisplayMetrics
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import androidx.glance.LocalContext
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider


/**
 * Standard presets, one per bucket, are picked by getDeviceResponsiveConfig; corner radius comes
 * from each config's cornerRadiusPercent rather than being set here.
 */
val SmallDeviceConfig = DeviceResponsiveConfig(
    contentSize = 110.dp,
    fontSize = 10.sp,
    pillHorizontalPadding = 8.dp,
    pillVerticalPadding = 10.dp,
    pillCornerPadding = 2.dp,
    smallOtherText = 16.sp

)

val MediumDeviceConfig = DeviceResponsiveConfig(
    contentSize = 150.dp,
    fontSize = 14.sp,
    pillHorizontalPadding = 8.dp,
    pillVerticalPadding = 12.dp,
    pillCornerPadding = 2.dp,
    smallOtherText = 20.sp
)

val LargeDeviceConfig = DeviceResponsiveConfig(
    contentSize = 180.dp,
    fontSize = 18.sp,
    pillHorizontalPadding = 10.dp,
    pillVerticalPadding = 14.dp,
    pillCornerPadding = 4.dp,
    smallOtherText = 24.sp
)

/**
 * The 4x4 presets are larger than the standard ones at every bucket, e.g. content 210 dp against
 * 110 dp for SMALL.
 */
val SmallDeviceLarge4x4Config = DeviceLarge4x4ResponsiveConfig(
    large4x4ContentSize = 210.dp,
    large4x4FontSize = 15.sp,
    large4x4PillHorizontalPadding = 9.dp,
    large4x4PillVerticalPadding = 15.dp,
    large4x4PillCornerPadding = 3.dp,
    large4x4SmallOtherText = 24.sp
)

val MediumDeviceLarge4x4Config = DeviceLarge4x4ResponsiveConfig(
    large4x4ContentSize = 225.dp,
    large4x4FontSize = 21.sp,
    large4x4PillHorizontalPadding = 12.dp,
    large4x4PillVerticalPadding = 18.dp,
    large4x4PillCornerPadding = 3.dp,
    large4x4SmallOtherText = 30.sp
)

val LargeDeviceLarge4x4Config = DeviceLarge4x4ResponsiveConfig(
    large4x4ContentSize = 270.dp,
    large4x4FontSize = 27.sp,
    large4x4PillHorizontalPadding = 15.dp,
    large4x4PillVerticalPadding = 21.dp,
    large4x4PillCornerPadding = 6.dp,
    large4x4SmallOtherText = 36.sp
)


/**
 * Divides physical pixels by density, so 1080 px at density 2.75 gives about 392.7 dp; this is the
 * whole display's current width, not the widget's own size.
 */
fun getDeviceScreenWidthDp(context: Context): Float {
    val displayMetrics: DisplayMetrics = context.resources.displayMetrics
    return displayMetrics.widthPixels / displayMetrics.density
}


@Composable
fun detectDeviceScreenSize(): DeviceScreenSize {
    val screenWidthDp = getDeviceScreenWidthDp(LocalContext.current)
    // Width breakpoints in dp
    return when {
        // Below 380 dp is SMALL, 380 up to 420 is MEDIUM, and 420 or more is LARGE, so exactly 380
        // counts as MEDIUM and 392.7 dp also lands in MEDIUM.
        screenWidthDp < 380f -> DeviceScreenSize.SMALL
        screenWidthDp < 420f -> DeviceScreenSize.MEDIUM
        else -> DeviceScreenSize.LARGE
    }
}


@Composable
fun getDeviceResponsiveConfig(): DeviceResponsiveConfig {
    val screenSize = detectDeviceScreenSize()
    // With no else branch, any new DeviceScreenSize value has to be mapped here and in the 4x4
    // selector for this to compile.
    return when (screenSize) {
        DeviceScreenSize.SMALL -> SmallDeviceConfig
        DeviceScreenSize.MEDIUM -> MediumDeviceConfig
        DeviceScreenSize.LARGE -> LargeDeviceConfig
    }
}


@Composable
fun getDeviceLarge4x4ResponsiveConfig(): DeviceLarge4x4ResponsiveConfig {
    val screenSize = detectDeviceScreenSize()
    return when (screenSize) {
        DeviceScreenSize.SMALL -> SmallDeviceLarge4x4Config
        DeviceScreenSize.MEDIUM -> MediumDeviceLarge4x4Config
        DeviceScreenSize.LARGE -> LargeDeviceLarge4x4Config
    }
}


@Composable
fun getDeviceResponsivePillCornerPadding(): Dp =
    getDeviceResponsiveConfig().pillCornerPadding

@Composable
fun getDeviceResponsiveContentSize(): Dp =
    getDeviceResponsiveConfig().contentSize

@Composable
fun getDeviceResponsiveFontSize(): TextUnit =
    getDeviceResponsiveConfig().fontSize

@Composable
fun getDeviceSmallOtherResponsiveFontSize(): TextUnit =
    getDeviceResponsiveConfig().smallOtherText

@Composable
fun getDeviceResponsiveCornerRadius(): Dp {
    val config = getDeviceResponsiveConfig()
    // Scales the radius with content size, so a fraction of 0.1 on the MEDIUM 150 dp would give 15
    // dp.
    return config.contentSize * config.cornerRadiusPercent
}

@Composable
fun getDeviceResponsivePillPaddings(): Pair<Dp, Dp> {
    val config = getDeviceResponsiveConfig()
    return Pair(config.pillHorizontalPadding, config.pillVerticalPadding)
}


/**
 * These 4x4 accessors mirror the standard ones above but read the large4x4 fields.
 */
@Composable
fun getDeviceLarge4x4ResponsivePillCornerPadding(): Dp =
    getDeviceLarge4x4ResponsiveConfig().large4x4PillCornerPadding

@Composable
fun getDeviceLarge4x4ResponsiveContentSize(): Dp =
    getDeviceLarge4x4ResponsiveConfig().large4x4ContentSize

@Composable
fun getDeviceLarge4x4ResponsiveFontSize(): TextUnit =
    getDeviceLarge4x4ResponsiveConfig().large4x4FontSize

@Composable
fun getDeviceLarge4x4SmallOtherResponsiveFontSize(): TextUnit =
    getDeviceLarge4x4ResponsiveConfig().large4x4SmallOtherText

@Composable
fun getDeviceLarge4x4ResponsiveCornerRadius(): Dp {
    val config = getDeviceLarge4x4ResponsiveConfig()
    // On LARGE the base is 270 dp, times the 4x4 config's own fraction.
    return config.large4x4ContentSize * config.large4x4CornerRadiusPercent
}

@Composable
fun getDeviceLarge4x4ResponsivePillPaddings(): Pair<Dp, Dp> {
    val config = getDeviceLarge4x4ResponsiveConfig()
    return Pair(
        config.large4x4PillHorizontalPadding,
        config.large4x4PillVerticalPadding
    )
}


/**
 * Wraps the colour in a ColorProvider as Glance expects and sets only colour and size, e.g. 14 sp
 * on MEDIUM.
 */
@Composable
fun getDeviceResponsiveTextStyle(color: Color = Color.White): TextStyle =
    TextStyle(color = ColorProvider(color), fontSize = getDeviceResponsiveFontSize())

/**
 * Adds alignment, defaulting to Start, and uses the secondary size, e.g. 20 sp on MEDIUM.
 */
@Composable
fun getDeviceSmallOtherResponsiveTextStyle(
    color: Color = Color.White,
    textAlign: TextAlign = TextAlign.Start
): TextStyle =
    TextStyle(
        color = ColorProvider(color),
        fontSize = getDeviceSmallOtherResponsiveFontSize(),
        textAlign = textAlign
    )

@Composable
fun getDeviceLarge4x4ResponsiveTextStyle(color: Color = Color.White): TextStyle =
    TextStyle(color = ColorProvider(color), fontSize = getDeviceLarge4x4ResponsiveFontSize())

/**
 * Same as the standard secondary style, but sized from the 4x4 preset, e.g. 36 sp on LARGE.
 */
@Composable
fun getDeviceLarge4x4SmallOtherResponsiveTextStyle(
    color: Color = Color.White,
    textAlign: TextAlign = TextAlign.Start
): TextStyle =
    TextStyle(
        color = ColorProvider(color),
        fontSize = getDeviceLarge4x4SmallOtherResponsiveFontSize(),
        textAlign = textAlign
    )

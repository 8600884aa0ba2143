/*
 * Maps each bundled typeface, Jua plus eighteen Nunito weights, styles and variable fonts, to a
 * FontResource that points at one .ttf file under the shared resource folder. Callers reach a font
 * through a read-only property on Res.font, which returns the member of CommonMainFont0 with the
 * same name. Each init_ function builds a FontResource of that shape from a fixed id and file
 * path. _collectCommonMainFont0Resources puts all nineteen fonts into a name-keyed map, so a
 * caller can look them up by string instead of by property.
 */
package peers.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Each getter reads CommonMainFont0 on every access and adds no logic of its own, so whatever
 * object CommonMainFont0 holds for a name is exactly what Res.font returns.
 */
public val Res.font.Jua_Regular: FontResource
    get() = CommonMainFont0.Jua_Regular

public val Res.font.Nunito_Black: FontResource
    get() = CommonMainFont0.Nunito_Black

public val Res.font.Nunito_BlackItalic: FontResource
    get() = CommonMainFont0.Nunito_BlackItalic

public val Res.font.Nunito_Bold: FontResource
    get() = CommonMainFont0.Nunito_Bold

public val Res.font.Nunito_BoldItalic: FontResource
    get() = CommonMainFont0.Nunito_BoldItalic

public val Res.font.Nunito_ExtraBold: FontResource
    get() = CommonMainFont0.Nunito_ExtraBold

public val Res.font.Nunito_ExtraBoldItalic: FontResource
    get() = CommonMainFont0.Nunito_ExtraBoldItalic

public val Res.font.Nunito_ExtraLight: FontResource
    get() = CommonMainFont0.Nunito_ExtraLight

public val Res.font.Nunito_ExtraLightItalic: FontResource
    get() = CommonMainFont0.Nunito_ExtraLightItalic

public val Res.font.Nunito_Italic: FontResource
    get() = CommonMainFont0.Nunito_Italic

/**
 * The variable-weight fonts are separate resources alongside the fixed weights, so choosing one of
 * them over, say, Nunito_Bold is left to the caller.
 */
public val Res.font.Nunito_Italic_VariableFont_wght: FontResource
    get() = CommonMainFont0.Nunito_Italic_VariableFont_wght

public val Res.font.Nunito_Light: FontResource
    get() = CommonMainFont0.Nunito_Light

public val Res.font.Nunito_LightItalic: FontResource
    get() = CommonMainFont0.Nunito_LightItalic

public val Res.font.Nunito_Medium: FontResource
    get() = CommonMainFont0.Nunito_Medium

public val Res.font.Nunito_MediumItalic: FontResource
    get() = CommonMainFont0.Nunito_MediumItalic

public val Res.font.Nunito_Regular: FontResource
    get() = CommonMainFont0.Nunito_Regular

public val Res.font.Nunito_SemiBold: FontResource
    get() = CommonMainFont0.Nunito_SemiBold

public val Res.font.Nunito_SemiBoldItalic: FontResource
    get() = CommonMainFont0.Nunito_SemiBoldItalic

public val Res.font.Nunito_VariableFont_wght: FontResource
    get() = CommonMainFont0.Nunito_VariableFont_wght

/**
 * Adds one entry per font, nineteen in all, keyed by the bare name without the "font:" prefix that
 * the FontResource ids carry: the key is "Nunito_Bold", not "font:Nunito_Bold". Entries already in
 * the map stay unless they share one of these keys, in which case put replaces their values.
 * Because of InternalResourceApi, callers must opt in to use it.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys match the Res.font property names, so a string lookup and a property access reach the
  // same resource; a renamed font needs both updated together.
  map.put("Jua_Regular", CommonMainFont0.Jua_Regular)
  map.put("Nunito_Black", CommonMainFont0.Nunito_Black)
  map.put("Nunito_BlackItalic", CommonMainFont0.Nunito_BlackItalic)
  map.put("Nunito_Bold", CommonMainFont0.Nunito_Bold)
  map.put("Nunito_BoldItalic", CommonMainFont0.Nunito_BoldItalic)
  map.put("Nunito_ExtraBold", CommonMainFont0.Nunito_ExtraBold)
  map.put("Nunito_ExtraBoldItalic", CommonMainFont0.Nunito_ExtraBoldItalic)
  map.put("Nunito_ExtraLight", CommonMainFont0.Nunito_ExtraLight)
  map.put("Nunito_ExtraLightItalic", CommonMainFont0.Nunito_ExtraLightItalic)
  map.put("Nunito_Italic", CommonMainFont0.Nunito_Italic)
  map.put("Nunito_Italic_VariableFont_wght", CommonMainFont0.Nunito_Italic_VariableFont_wght)
  map.put("Nunito_Light", CommonMainFont0.Nunito_Light)
  map.put("Nunito_LightItalic", CommonMainFont0.Nunito_LightItalic)
  map.put("Nunito_Medium", CommonMainFont0.Nunito_Medium)
  map.put("Nunito_MediumItalic", CommonMainFont0.Nunito_MediumItalic)
  map.put("Nunito_Regular", CommonMainFont0.Nunito_Regular)
  map.put("Nunito_SemiBold", CommonMainFont0.Nunito_SemiBold)
  map.put("Nunito_SemiBoldItalic", CommonMainFont0.Nunito_SemiBoldItalic)
  // The map is only added to and never cleared, so calling this again with the same map writes the
  // same nineteen keys again instead of adding new ones.
  map.put("Nunito_VariableFont_wght", CommonMainFont0.Nunito_VariableFont_wght)
}

/**
 * Builds the id by putting "font:" before the name and gives it exactly one ResourceItem. The
 * empty qualifier set ties this file to no language, theme or screen density, so it is the only
 * variant. The file name uses hyphens where the name has underscores, so Jua_Regular becomes
 * Jua-Regular.ttf, and renaming a font means editing both strings.
 */
internal fun init_Jua_Regular(): FontResource =
      FontResource("font:Jua_Regular", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Jua-Regular.ttf", -1, -1),
      ))

internal fun init_Nunito_Black(): FontResource =
      FontResource("font:Nunito_Black", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-Black.ttf", -1, -1),
      ))

internal fun init_Nunito_BlackItalic(): FontResource =
      FontResource("font:Nunito_BlackItalic", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-BlackItalic.ttf", -1, -1),
      ))

internal fun init_Nunito_Bold(): FontResource =
      FontResource("font:Nunito_Bold", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-Bold.ttf", -1, -1),
      ))

internal fun init_Nunito_BoldItalic(): FontResource =
      FontResource("font:Nunito_BoldItalic", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-BoldItalic.ttf", -1, -1),
      ))

internal fun init_Nunito_ExtraBold(): FontResource =
      FontResource("font:Nunito_ExtraBold", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-ExtraBold.ttf", -1, -1),
      ))

internal fun init_Nunito_ExtraBoldItalic(): FontResource =
      FontResource("font:Nunito_ExtraBoldItalic", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-ExtraBoldItalic.ttf", -1, -1),
      ))

internal fun init_Nunito_ExtraLight(): FontResource =
      FontResource("font:Nunito_ExtraLight", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-ExtraLight.ttf", -1, -1),
      ))

internal fun init_Nunito_ExtraLightItalic(): FontResource =
      FontResource("font:Nunito_ExtraLightItalic", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-ExtraLightItalic.ttf", -1, -1),
      ))

internal fun init_Nunito_Italic(): FontResource =
      FontResource("font:Nunito_Italic", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-Italic.ttf", -1, -1),
      ))

/**
 * Only the hyphens before Italic and VariableFont replace underscores; the underscore in
 * VariableFont_wght stays, so the id Nunito_Italic_VariableFont_wght maps to
 * Nunito-Italic-VariableFont_wght.ttf.
 */
internal fun init_Nunito_Italic_VariableFont_wght(): FontResource =
      FontResource("font:Nunito_Italic_VariableFont_wght", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-Italic-VariableFont_wght.ttf", -1, -1),
      ))

internal fun init_Nunito_Light(): FontResource =
      FontResource("font:Nunito_Light", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-Light.ttf", -1, -1),
      ))

internal fun init_Nunito_LightItalic(): FontResource =
      FontResource("font:Nunito_LightItalic", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-LightItalic.ttf", -1, -1),
      ))

internal fun init_Nunito_Medium(): FontResource =
      FontResource("font:Nunito_Medium", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-Medium.ttf", -1, -1),
      ))

internal fun init_Nunito_MediumItalic(): FontResource =
      FontResource("font:Nunito_MediumItalic", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-MediumItalic.ttf", -1, -1),
      ))

internal fun init_Nunito_Regular(): FontResource =
      FontResource("font:Nunito_Regular", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-Regular.ttf", -1, -1),
      ))

internal fun init_Nunito_SemiBold(): FontResource =
      FontResource("font:Nunito_SemiBold", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-SemiBold.ttf", -1, -1),
      ))

internal fun init_Nunito_SemiBoldItalic(): FontResource =
      FontResource("font:Nunito_SemiBoldItalic", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-SemiBoldItalic.ttf", -1, -1),
      ))

/**
 * As in every init_ function, the path begins with the folder that Res puts before paths in
 * readBytes and getUri, so Res.readBytes("font/Nunito-VariableFont_wght.ttf") reads this same
 * file.
 */
internal fun init_Nunito_VariableFont_wght(): FontResource =
      FontResource("font:Nunito_VariableFont_wght", setOf(
        ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/font/Nunito-VariableFont_wght.ttf", -1, -1),
      ))

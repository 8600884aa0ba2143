/*
 * Holds one FontResource per font as properties of a single internal object. Each is created by
 * its init_ function on first read and then cached. A set of Nunito entries sits beside one
 * Jua_Regular entry, and each one loads on its own.
 */
package peers.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource

internal object CommonMainFont0 {
  /**
   * The properties are listed by name only, and their order has no effect on lookup or loading.
   */
  public val Jua_Regular: FontResource by lazy {
      init_Jua_Regular()
    }

  public val Nunito_Black: FontResource by lazy {
      init_Nunito_Black()
    }

  public val Nunito_BlackItalic: FontResource by lazy {
      init_Nunito_BlackItalic()
    }

  public val Nunito_Bold: FontResource by lazy {
      init_Nunito_Bold()
    }

  public val Nunito_BoldItalic: FontResource by lazy {
      init_Nunito_BoldItalic()
    }

  public val Nunito_ExtraBold: FontResource by lazy {
      init_Nunito_ExtraBold()
    }

  public val Nunito_ExtraBoldItalic: FontResource by lazy {
      init_Nunito_ExtraBoldItalic()
    }

  public val Nunito_ExtraLight: FontResource by lazy {
      init_Nunito_ExtraLight()
    }

  public val Nunito_ExtraLightItalic: FontResource by lazy {
      init_Nunito_ExtraLightItalic()
    }

  public val Nunito_Italic: FontResource by lazy {
      init_Nunito_Italic()
    }

  /**
   * Separate from Nunito_Italic, since the two go through different init functions.
   */
  public val Nunito_Italic_VariableFont_wght: FontResource by lazy {
      init_Nunito_Italic_VariableFont_wght()
    }

  public val Nunito_Light: FontResource by lazy {
      init_Nunito_Light()
    }

  public val Nunito_LightItalic: FontResource by lazy {
      init_Nunito_LightItalic()
    }

  public val Nunito_Medium: FontResource by lazy {
      init_Nunito_Medium()
    }

  public val Nunito_MediumItalic: FontResource by lazy {
      init_Nunito_MediumItalic()
    }

  public val Nunito_Regular: FontResource by lazy {
      init_Nunito_Regular()
    }

  public val Nunito_SemiBold: FontResource by lazy {
      init_Nunito_SemiBold()
    }

  public val Nunito_SemiBoldItalic: FontResource by lazy {
      init_Nunito_SemiBoldItalic()
    }

  /**
   * Counterpart of Nunito_Italic_VariableFont_wght without the Italic part. Each keeps its own
   * lazy delegate.
   */
  public val Nunito_VariableFont_wght: FontResource by lazy {
      init_Nunito_VariableFont_wght()
    }
}

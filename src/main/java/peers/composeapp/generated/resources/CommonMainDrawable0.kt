/*
 * Holds one DrawableResource per drawable as properties of a single internal object. Each
 * property's lazy delegate calls its matching init_ function the first time the property is read
 * and caches the result. Later reads return that same instance, and drawables that are never read
 * are never created. The properties do not depend on each other, so reading one does not set up
 * the others.
 */
package peers.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource

internal object CommonMainDrawable0 {
  /**
   * Every property follows this pattern, calling the init_ function that carries the property's
   * own name. The default synchronized lazy makes sure that function runs at most once, even when
   * the first reads happen on several threads at once.
   */
  public val Multiply: DrawableResource by lazy {
      init_Multiply()
    }

  public val Send: DrawableResource by lazy {
      init_Send()
    }

  public val addReaction: DrawableResource by lazy {
      init_addReaction()
    }

  public val add_friend: DrawableResource by lazy {
      init_add_friend()
    }

  /**
   * Separate from add_friend above. The two share a prefix but back distinct properties and
   * distinct init calls.
   */
  public val add_friends: DrawableResource by lazy {
      init_add_friends()
    }

  public val add_widget: DrawableResource by lazy {
      init_add_widget()
    }

  public val back: DrawableResource by lazy {
      init_back()
    }

  public val camera: DrawableResource by lazy {
      init_camera()
    }

  public val chat: DrawableResource by lazy {
      init_chat()
    }

  public val compose_multiplatform: DrawableResource by lazy {
      init_compose_multiplatform()
    }

  public val copy: DrawableResource by lazy {
      init_copy()
    }

  public val delete_account: DrawableResource by lazy {
      init_delete_account()
    }

  public val facebook: DrawableResource by lazy {
      init_facebook()
    }

  public val flash_auto: DrawableResource by lazy {
      init_flash_auto()
    }

  public val flash_off: DrawableResource by lazy {
      init_flash_off()
    }

  public val flash_on: DrawableResource by lazy {
      init_flash_on()
    }

  public val flip_camera: DrawableResource by lazy {
      init_flip_camera()
    }

  public val gallery: DrawableResource by lazy {
      init_gallery()
    }

  public val google_icon: DrawableResource by lazy {
      init_google_icon()
    }

  public val grid: DrawableResource by lazy {
      init_grid()
    }

  public val guitar: DrawableResource by lazy {
      init_guitar()
    }

  public val home: DrawableResource by lazy {
      init_home()
    }

  public val instagram: DrawableResource by lazy {
      init_instagram()
    }

  public val keyboard: DrawableResource by lazy {
      init_keyboard()
    }

  public val notificationImage: DrawableResource by lazy {
      init_notificationImage()
    }

  /**
   * ob1 through ob5 are five independent entries, and nothing here ties their order or count
   * together.
   */
  public val ob1: DrawableResource by lazy {
      init_ob1()
    }

  public val ob2: DrawableResource by lazy {
      init_ob2()
    }

  public val ob3: DrawableResource by lazy {
      init_ob3()
    }

  public val ob4: DrawableResource by lazy {
      init_ob4()
    }

  public val ob5: DrawableResource by lazy {
      init_ob5()
    }

  public val peerLogo: DrawableResource by lazy {
      init_peerLogo()
    }

  public val placeholder: DrawableResource by lazy {
      init_placeholder()
    }

  public val profile: DrawableResource by lazy {
      init_profile()
    }

  /**
   * profilec goes through its own init call, not through profile's, so the two cached values are
   * kept apart.
   */
  public val profilec: DrawableResource by lazy {
      init_profilec()
    }

  public val setting: DrawableResource by lazy {
      init_setting()
    }

  /**
   * setting and settings are two separate properties, each with its own delegate and init call.
   */
  public val settings: DrawableResource by lazy {
      init_settings()
    }

  public val share: DrawableResource by lazy {
      init_share()
    }

  public val shareIc: DrawableResource by lazy {
      init_shareIc()
    }

  public val sign_out: DrawableResource by lazy {
      init_sign_out()
    }

  public val snapchat: DrawableResource by lazy {
      init_snapchat()
    }

  public val tick: DrawableResource by lazy {
      init_tick()
    }

  /**
   * Adding a drawable here means adding both a property like this and the init_ function it calls.
   */
  public val whatsapp: DrawableResource by lazy {
      init_whatsapp()
    }
}

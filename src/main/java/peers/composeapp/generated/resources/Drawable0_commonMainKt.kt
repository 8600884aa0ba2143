/*
 * Declares a fixed catalog of 45 images. Each image is a DrawableResource that pairs an id of the
 * form "drawable:<name>" with one file path in the drawable folder. An internal object holds one
 * lazily built value per image, and a private init function builds that value on its first read.
 * Public extension properties on Res.drawable return the object's cached values, and the collector
 * function copies every value into a caller's map under its bare name. As a result, callers
 * reading by property and callers reading from the map get the same instance for each image.
 */
package peers.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Holds the shared instances and no other state. Because every property is lazy, first access to
 * the object itself builds none of the DrawableResource values. The declaration order here differs
 * from the alphabetical order used below, and this has no effect because no property reads
 * another.
 */
internal object CommonMainDrawable0 {
  /**
   * On first read, the lazy delegate calls init_ob1 once and caches the result. Kotlin's default
   * lazy mode synchronizes that first call, so concurrent first readers still end up sharing one
   * instance.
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

  /**
   * Uses the same pattern as ob1. The property, the id, the file name and the map key all use the
   * exact spelling peerLogo, so a rename has to touch all four.
   */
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
   * This is separate from profile, with its own id and its own file, profilec.png. The two names
   * differ by one letter, so check the property, the init function and the map key together when
   * editing either one.
   */
  public val profilec: DrawableResource by lazy {
      init_profilec()
    }

  public val setting: DrawableResource by lazy {
      init_setting()
    }

  /**
   * setting and settings are two distinct resources backed by two different files. Neither one
   * aliases the other.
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

  public val whatsapp: DrawableResource by lazy {
      init_whatsapp()
    }

  /**
   * The property name is lowercase, but its init function, id, file name and map key all use
   * "Multiply". A lookup for "multiply" in the collected map therefore returns null, while a
   * lookup for "Multiply" finds this value.
   */
  public val multiply: DrawableResource by lazy {
      init_Multiply()
    }

  /**
   * This has the same casing split as multiply. The object exposes send, while the extension
   * property, the id "drawable:Send", the file Send.png and the map key all use Send.
   */
  public val send: DrawableResource by lazy {
      init_Send()
    }

  public val addReaction: DrawableResource by lazy {
      init_addReaction()
    }

  public val add_friend: DrawableResource by lazy {
      init_add_friend()
    }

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

  /**
   * This is the one image in this catalog backed by an xml file rather than a png, and its file
   * name is spelled with a hyphen; see init_compose_multiplatform.
   */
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
   * The three ic_ entries are declared last in the object, but they are inserted among the other
   * "i" names in the collector. The position of a declaration here has no bearing on the order of
   * the map.
   */
  public val ic_chevron_down: DrawableResource by lazy {
      init_ic_chevron_down()
    }

  public val ic_comment: DrawableResource by lazy {
      init_ic_comment()
    }

  public val ic_emoji: DrawableResource by lazy {
      init_ic_emoji()
    }
}

/**
 * Fills `map` with every drawable in this object, keyed by the name after "drawable:" in its id.
 * Reading each property here forces all 45 lazy initializers to run, so after this call none of
 * them is deferred. `put` replaces any entry that already has the same key, so a key collected
 * earlier from elsewhere is overwritten. Callers must opt in to InternalResourceApi.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys are string literals and are not read from each resource's id, so renaming a property or
  // an id leaves its key unchanged. Keep each literal equal to the text after "drawable:" by hand.
  // The entries follow ASCII order, which places "Multiply" and "Send" before the lowercase names.
  map.put("Multiply", CommonMainDrawable0.multiply)
  map.put("Send", CommonMainDrawable0.send)
  map.put("addReaction", CommonMainDrawable0.addReaction)
  // add_friend and add_friends are two separate keys with separate files, so both survive in the
  // map.
  map.put("add_friend", CommonMainDrawable0.add_friend)
  map.put("add_friends", CommonMainDrawable0.add_friends)
  map.put("add_widget", CommonMainDrawable0.add_widget)
  map.put("back", CommonMainDrawable0.back)
  map.put("camera", CommonMainDrawable0.camera)
  map.put("chat", CommonMainDrawable0.chat)
  map.put("compose_multiplatform", CommonMainDrawable0.compose_multiplatform)
  map.put("copy", CommonMainDrawable0.copy)
  map.put("delete_account", CommonMainDrawable0.delete_account)
  map.put("facebook", CommonMainDrawable0.facebook)
  map.put("flash_auto", CommonMainDrawable0.flash_auto)
  map.put("flash_off", CommonMainDrawable0.flash_off)
  map.put("flash_on", CommonMainDrawable0.flash_on)
  map.put("flip_camera", CommonMainDrawable0.flip_camera)
  map.put("gallery", CommonMainDrawable0.gallery)
  map.put("google_icon", CommonMainDrawable0.google_icon)
  map.put("grid", CommonMainDrawable0.grid)
  map.put("guitar", CommonMainDrawable0.guitar)
  map.put("home", CommonMainDrawable0.home)
  map.put("ic_chevron_down", CommonMainDrawable0.ic_chevron_down)
  map.put("ic_comment", CommonMainDrawable0.ic_comment)
  // The map key "ic_chevron_down" matches the extension property Res.drawable.ic_chevron_down
  // exactly. For most entries here, the key, the extension name and the object property share one
  // spelling; the exceptions are Multiply and Send.
  map.put("ic_emoji", CommonMainDrawable0.ic_emoji)
  map.put("instagram", CommonMainDrawable0.instagram)
  map.put("keyboard", CommonMainDrawable0.keyboard)
  map.put("notificationImage", CommonMainDrawable0.notificationImage)
  // ob1 through ob5 are five independent resources, each with its own file. Reading all five here
  // builds five separate DrawableResource values.
  map.put("ob1", CommonMainDrawable0.ob1)
  map.put("ob2", CommonMainDrawable0.ob2)
  map.put("ob3", CommonMainDrawable0.ob3)
  map.put("ob4", CommonMainDrawable0.ob4)
  map.put("ob5", CommonMainDrawable0.ob5)
  map.put("peerLogo", CommonMainDrawable0.peerLogo)
  map.put("placeholder", CommonMainDrawable0.placeholder)
  map.put("profile", CommonMainDrawable0.profile)
  map.put("profilec", CommonMainDrawable0.profilec)
  map.put("setting", CommonMainDrawable0.setting)
  map.put("settings", CommonMainDrawable0.settings)
  map.put("share", CommonMainDrawable0.share)
  map.put("shareIc", CommonMainDrawable0.shareIc)
  map.put("sign_out", CommonMainDrawable0.sign_out)
  map.put("snapchat", CommonMainDrawable0.snapchat)
  map.put("tick", CommonMainDrawable0.tick)
  // This is the last of the 45 puts. Afterwards the map holds these 45 keys, plus any keys it
  // already had under other names.
  map.put("whatsapp", CommonMainDrawable0.whatsapp)
}

/**
 * Reads through to CommonMainDrawable0.multiply. The first read here triggers init_Multiply, and
 * every later read, whether here or through the collector, returns that same object. The extension
 * keeps the capital M even though the object property does not.
 */
public val Res.drawable.Multiply: DrawableResource
  get() = CommonMainDrawable0.multiply

/**
 * Builds one ResourceItem with an empty qualifier set, so this single path is the only variant
 * listed for "drawable:Multiply". The function is private and is called only from the lazy block
 * of multiply, so it runs at most once.
 */
private fun init_Multiply(): DrawableResource = DrawableResource(
  "drawable:Multiply",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/Multiply.png", -1, -1),
    )
)

public val Res.drawable.Send: DrawableResource
  get() = CommonMainDrawable0.send

/**
 * Example: reading Res.drawable.Send calls this once. It yields the id "drawable:Send" and the
 * path composeResources/peers.composeapp.generated.resources/drawable/Send.png, and stripping
 * "drawable:" from the id gives the map key "Send".
 */
private fun init_Send(): DrawableResource = DrawableResource(
  "drawable:Send",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/Send.png", -1, -1),
    )
)

public val Res.drawable.addReaction: DrawableResource
  get() = CommonMainDrawable0.addReaction

private fun init_addReaction(): DrawableResource = DrawableResource(
  "drawable:addReaction",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/addReaction.png", -1, -1),
    )
)

public val Res.drawable.add_friend: DrawableResource
  get() = CommonMainDrawable0.add_friend

private fun init_add_friend(): DrawableResource = DrawableResource(
  "drawable:add_friend",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/add_friend.png", -1, -1),
    )
)

public val Res.drawable.add_friends: DrawableResource
  get() = CommonMainDrawable0.add_friends

private fun init_add_friends(): DrawableResource = DrawableResource(
  "drawable:add_friends",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/add_friends.png", -1, -1),
    )
)

public val Res.drawable.add_widget: DrawableResource
  get() = CommonMainDrawable0.add_widget

/**
 * The folder segment of the path repeats this file's package name as a literal string. It is not
 * computed from the package declaration, so the two are kept in step only by hand.
 */
private fun init_add_widget(): DrawableResource = DrawableResource(
  "drawable:add_widget",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/add_widget.png", -1, -1),
    )
)

public val Res.drawable.back: DrawableResource
  get() = CommonMainDrawable0.back

private fun init_back(): DrawableResource = DrawableResource(
  "drawable:back",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/back.png", -1, -1),
    )
)

public val Res.drawable.camera: DrawableResource
  get() = CommonMainDrawable0.camera

private fun init_camera(): DrawableResource = DrawableResource(
  "drawable:camera",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/camera.png", -1, -1),
    )
)

public val Res.drawable.chat: DrawableResource
  get() = CommonMainDrawable0.chat

private fun init_chat(): DrawableResource = DrawableResource(
  "drawable:chat",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/chat.png", -1, -1),
    )
)

public val Res.drawable.compose_multiplatform: DrawableResource
  get() = CommonMainDrawable0.compose_multiplatform

/**
 * The id keeps the underscore form, while the path names compose-multiplatform.xml. Both are
 * written out separately, so changing the id or the key does not change which file is referenced.
 */
private fun init_compose_multiplatform(): DrawableResource = DrawableResource(
  "drawable:compose_multiplatform",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/compose-multiplatform.xml", -1, -1),
    )
)

public val Res.drawable.copy: DrawableResource
  get() = CommonMainDrawable0.copy

private fun init_copy(): DrawableResource = DrawableResource(
  "drawable:copy",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/copy.png", -1, -1),
    )
)

public val Res.drawable.delete_account: DrawableResource
  get() = CommonMainDrawable0.delete_account

private fun init_delete_account(): DrawableResource = DrawableResource(
  "drawable:delete_account",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/delete_account.png", -1, -1),
    )
)

public val Res.drawable.facebook: DrawableResource
  get() = CommonMainDrawable0.facebook

private fun init_facebook(): DrawableResource = DrawableResource(
  "drawable:facebook",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/facebook.png", -1, -1),
    )
)

/**
 * flash_auto, flash_off and flash_on are three distinct resources, each pointing at its own png,
 * with no shared item between them.
 */
public val Res.drawable.flash_auto: DrawableResource
  get() = CommonMainDrawable0.flash_auto

private fun init_flash_auto(): DrawableResource = DrawableResource(
  "drawable:flash_auto",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/flash_auto.png", -1, -1),
    )
)

public val Res.drawable.flash_off: DrawableResource
  get() = CommonMainDrawable0.flash_off

private fun init_flash_off(): DrawableResource = DrawableResource(
  "drawable:flash_off",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/flash_off.png", -1, -1),
    )
)

public val Res.drawable.flash_on: DrawableResource
  get() = CommonMainDrawable0.flash_on

private fun init_flash_on(): DrawableResource = DrawableResource(
  "drawable:flash_on",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/flash_on.png", -1, -1),
    )
)

/**
 * Like every other extension here, this getter holds no value of its own. It only forwards to the
 * object's lazy property, so the cached instance lives in CommonMainDrawable0.
 */
public val Res.drawable.flip_camera: DrawableResource
  get() = CommonMainDrawable0.flip_camera

private fun init_flip_camera(): DrawableResource = DrawableResource(
  "drawable:flip_camera",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/flip_camera.png", -1, -1),
    )
)

public val Res.drawable.gallery: DrawableResource
  get() = CommonMainDrawable0.gallery

private fun init_gallery(): DrawableResource = DrawableResource(
  "drawable:gallery",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/gallery.png", -1, -1),
    )
)

public val Res.drawable.google_icon: DrawableResource
  get() = CommonMainDrawable0.google_icon

private fun init_google_icon(): DrawableResource = DrawableResource(
  "drawable:google_icon",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/google_icon.png", -1, -1),
    )
)

public val Res.drawable.grid: DrawableResource
  get() = CommonMainDrawable0.grid

private fun init_grid(): DrawableResource = DrawableResource(
  "drawable:grid",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/grid.png", -1, -1),
    )
)

public val Res.drawable.guitar: DrawableResource
  get() = CommonMainDrawable0.guitar

private fun init_guitar(): DrawableResource = DrawableResource(
  "drawable:guitar",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/guitar.png", -1, -1),
    )
)

public val Res.drawable.home: DrawableResource
  get() = CommonMainDrawable0.home

private fun init_home(): DrawableResource = DrawableResource(
  "drawable:home",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/home.png", -1, -1),
    )
)

public val Res.drawable.ic_chevron_down: DrawableResource
  get() = CommonMainDrawable0.ic_chevron_down

private fun init_ic_chevron_down(): DrawableResource = DrawableResource(
  "drawable:ic_chevron_down",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/ic_chevron_down.png", -1, -1),
    )
)

public val Res.drawable.ic_comment: DrawableResource
  get() = CommonMainDrawable0.ic_comment

private fun init_ic_comment(): DrawableResource = DrawableResource(
  "drawable:ic_comment",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/ic_comment.png", -1, -1),
    )
)

public val Res.drawable.ic_emoji: DrawableResource
  get() = CommonMainDrawable0.ic_emoji

/**
 * The item set holds exactly one entry, so there is no alternative file for other qualifiers. The
 * id "drawable:ic_emoji" is the only variant reachable under this name.
 */
private fun init_ic_emoji(): DrawableResource = DrawableResource(
  "drawable:ic_emoji",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/ic_emoji.png", -1, -1),
    )
)

public val Res.drawable.instagram: DrawableResource
  get() = CommonMainDrawable0.instagram

private fun init_instagram(): DrawableResource = DrawableResource(
  "drawable:instagram",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/instagram.png", -1, -1),
    )
)

public val Res.drawable.keyboard: DrawableResource
  get() = CommonMainDrawable0.keyboard

private fun init_keyboard(): DrawableResource = DrawableResource(
  "drawable:keyboard",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/keyboard.png", -1, -1),
    )
)

public val Res.drawable.notificationImage: DrawableResource
  get() = CommonMainDrawable0.notificationImage

private fun init_notificationImage(): DrawableResource = DrawableResource(
  "drawable:notificationImage",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/notificationImage.png", -1, -1),
    )
)

/**
 * ob1 is returned directly from the object's lazy property. The first read of any one of ob1
 * through ob5 builds only that resource, not its siblings.
 */
public val Res.drawable.ob1: DrawableResource
  get() = CommonMainDrawable0.ob1

private fun init_ob1(): DrawableResource = DrawableResource(
  "drawable:ob1",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/ob1.png", -1, -1),
    )
)

public val Res.drawable.ob2: DrawableResource
  get() = CommonMainDrawable0.ob2

private fun init_ob2(): DrawableResource = DrawableResource(
  "drawable:ob2",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/ob2.png", -1, -1),
    )
)

public val Res.drawable.ob3: DrawableResource
  get() = CommonMainDrawable0.ob3

private fun init_ob3(): DrawableResource = DrawableResource(
  "drawable:ob3",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/ob3.png", -1, -1),
    )
)

public val Res.drawable.ob4: DrawableResource
  get() = CommonMainDrawable0.ob4

private fun init_ob4(): DrawableResource = DrawableResource(
  "drawable:ob4",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/ob4.png", -1, -1),
    )
)

public val Res.drawable.ob5: DrawableResource
  get() = CommonMainDrawable0.ob5

private fun init_ob5(): DrawableResource = DrawableResource(
  "drawable:ob5",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/ob5.png", -1, -1),
    )
)

public val Res.drawable.peerLogo: DrawableResource
  get() = CommonMainDrawable0.peerLogo

/**
 * The id and the file share the exact spelling peerLogo, including the capital L. Matching a path
 * by name therefore depends on case.
 */
private fun init_peerLogo(): DrawableResource = DrawableResource(
  "drawable:peerLogo",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/peerLogo.png", -1, -1),
    )
)

public val Res.drawable.placeholder: DrawableResource
  get() = CommonMainDrawable0.placeholder

private fun init_placeholder(): DrawableResource = DrawableResource(
  "drawable:placeholder",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/placeholder.png", -1, -1),
    )
)

public val Res.drawable.profile: DrawableResource
  get() = CommonMainDrawable0.profile

private fun init_profile(): DrawableResource = DrawableResource(
  "drawable:profile",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/profile.png", -1, -1),
    )
)

/**
 * Reads the cached profilec value. Reading Res.drawable.profile instead would return a different
 * instance from a different file.
 */
public val Res.drawable.profilec: DrawableResource
  get() = CommonMainDrawable0.profilec

private fun init_profilec(): DrawableResource = DrawableResource(
  "drawable:profilec",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/profilec.png", -1, -1),
    )
)

public val Res.drawable.setting: DrawableResource
  get() = CommonMainDrawable0.setting

private fun init_setting(): DrawableResource = DrawableResource(
  "drawable:setting",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/setting.png", -1, -1),
    )
)

public val Res.drawable.settings: DrawableResource
  get() = CommonMainDrawable0.settings

/**
 * This is the settings resource, with the file settings.png. It is built independently of
 * init_setting, which points at setting.png.
 */
private fun init_settings(): DrawableResource = DrawableResource(
  "drawable:settings",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/settings.png", -1, -1),
    )
)

public val Res.drawable.share: DrawableResource
  get() = CommonMainDrawable0.share

private fun init_share(): DrawableResource = DrawableResource(
  "drawable:share",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/share.png", -1, -1),
    )
)

/**
 * shareIc and share are separate resources. This getter never triggers init_share, only
 * init_shareIc.
 */
public val Res.drawable.shareIc: DrawableResource
  get() = CommonMainDrawable0.shareIc

private fun init_shareIc(): DrawableResource = DrawableResource(
  "drawable:shareIc",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/shareIc.png", -1, -1),
    )
)

public val Res.drawable.sign_out: DrawableResource
  get() = CommonMainDrawable0.sign_out

/**
 * The id and path both use the underscore form sign_out, which matches the map key "sign_out" used
 * by the collector.
 */
private fun init_sign_out(): DrawableResource = DrawableResource(
  "drawable:sign_out",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/sign_out.png", -1, -1),
    )
)

public val Res.drawable.snapchat: DrawableResource
  get() = CommonMainDrawable0.snapchat

private fun init_snapchat(): DrawableResource = DrawableResource(
  "drawable:snapchat",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/snapchat.png", -1, -1),
    )
)

public val Res.drawable.tick: DrawableResource
  get() = CommonMainDrawable0.tick

private fun init_tick(): DrawableResource = DrawableResource(
  "drawable:tick",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/tick.png", -1, -1),
    )
)

/**
 * This is the last extension property in the file. It forwards to CommonMainDrawable0.whatsapp,
 * the same instance the collector stores under "whatsapp".
 */
public val Res.drawable.whatsapp: DrawableResource
  get() = CommonMainDrawable0.whatsapp

/**
 * This builds the final resource in the catalog, with id "drawable:whatsapp" and whatsapp.png as
 * its single item. It runs at most once, on the first read of whatsapp through either the object,
 * the extension property or the collector.
 */
private fun init_whatsapp(): DrawableResource = DrawableResource(
  "drawable:whatsapp",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/drawable/whatsapp.png", -1, -1),
    )
)

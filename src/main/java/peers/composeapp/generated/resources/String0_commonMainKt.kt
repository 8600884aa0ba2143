/*
 * Exposes two string resources, save and select_connections_widget, through extension properties
 * on Res.string. Each resource is built lazily on first read and then kept in one holder object.
 * The collect function registers both resources under their plain keys in a map that the caller
 * supplies. Each resource has a single item in the common strings file, and that item has no
 * qualifiers.
 */
package peers.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

internal object CommonMainString0 {
  public val save: StringResource by lazy {
      init_save()
    }

  public val select_connections_widget: StringResource by lazy {
      init_select_connections_widget()
    }
}

@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // The map keys match the names given to each StringResource, so a lookup by key returns the same
  // lazily built instance as the extension property.
  map.put("save", CommonMainString0.save)
  map.put("select_connections_widget", CommonMainString0.select_connections_widget)
}

public val Res.string.save: StringResource
  get() = CommonMainString0.save

/**
 * The empty qualifier set makes this item apply to every configuration; the two numbers locate the
 * entry within the shared strings file.
 */
private fun init_save(): StringResource = StringResource(
  "string:save", "save",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/values/strings.commonMain.cvr", 0, 20),
    )
)

public val Res.string.select_connections_widget: StringResource
  get() = CommonMainString0.select_connections_widget

private fun init_select_connections_widget(): StringResource = StringResource(
  "string:select_connections_widget", "select_connections_widget",
    setOf(
      ResourceItem(setOf(), "composeResources/peers.composeapp.generated.resources/values/strings.commonMain.cvr", 21, 57),
    )
)

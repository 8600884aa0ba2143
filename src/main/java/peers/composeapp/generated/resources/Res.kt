/*
 * Res is the root namespace for resource accessors: its empty nested objects only give extension
 * properties such as Res.font.Nunito_Bold a receiver. Its two functions resolve a path relative to
 * the shared resource folder.
 */
package peers.composeapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * Ends with a slash, so callers pass paths like "font/Jua-Regular.ttf" with no leading slash.
 */
private const val MD: String = "composeResources/peers.composeapp.generated.resources/"

public object Res {
  public object drawable

  public object font

  public object string

  public object plurals

  public object array

  @ExperimentalResourceApi
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("$MD$path")

  @ExperimentalResourceApi
  public fun getUri(path: String): String = getResourceUri("$MD$path")
}

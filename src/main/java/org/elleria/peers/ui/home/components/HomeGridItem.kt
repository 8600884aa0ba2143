/*
 * Shows one post as a square, rounded grid tile whose image URL is first resolved through
 * ImageUrlResolver inside a LaunchedEffect. The resolved URL and loading flag are remembered per
 * post id and storage URL, and they choose what the tile draws: the image through Coil, a
 * translucent gray box while resolving, or the bundled placeholder otherwise. A press shrinks the
 * tile with an animated scale. A click hands the resolved URL to onClick, and clicks before
 * resolution finishes are ignored. An optional "@owner" pill is laid over the bottom-left corner.
 */
package org.elleria.peers.ui.home.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.models.Post
import org.elleria.peers.service.ImageUrlResolver
import org.elleria.peers.theme.LocalAppDimens
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.placeholder

/**
 * onClick receives the URL the tile actually loads, which is either the resolver's result or the
 * raw storageUrl after a failure. showOwnerTag only controls the owner overlay.
 */
@Composable
fun HomeGridItem(
    post: Post,
    ownerName: String,
    onClick: (
        imageUrl: String
    ) -> Unit,
    showOwnerTag: Boolean = true
) {
    // Estados para URL resolvida
    var resolvedImageUrl by remember(post.id, post.storageUrl) { mutableStateOf<String?>(null) }
    // This flag is set only while a resolution runs. It keeps the effect from starting a second
    // one and selects the gray loading box.
    var isLoadingUrl by remember(post.id, post.storageUrl) { mutableStateOf(false) }

    // Animação de press (detecção simples)
    val interactionSource = remember { MutableInteractionSource() }
    // The same interactionSource is passed to clickable below, which is what emits press events;
    // with a different source isPressed would never turn true.
    val isPressed by interactionSource.collectIsPressedAsState()
    // The scale moves to 0.92 while pressed and back to 1 when released, over 150 ms each way, so
    // a pressed tile is drawn 8% smaller.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.92f else 1f,
        animationSpec = tween(durationMillis = 150),
        label = "grid_item_press_scale"
    )

    // Resolver URL quando o post mudar
    LaunchedEffect(post.id, post.storageUrl) {
        // Returns early once a URL is held for this post. Both states are remembered under
        // post.id and storageUrl, so a new storageUrl under the same id resolves again.
        if (resolvedImageUrl != null || isLoadingUrl) {
            return@LaunchedEffect
        }
        
        // This is set before the resolver is called, so the when block below shows the gray box
        // instead of the placeholder image.
        isLoadingUrl = true
        try {

            val authenticatedUrl =
                ImageUrlResolver.getAuthenticatedImageUrl(post.storageUrl)
            resolvedImageUrl = authenticatedUrl

            println("DEBUG_HOME_GRID_ENHANCED: URL resolved for post ${post.id}")
            
        } catch (e: Exception) {
            // After any exception the tile falls back to the raw storageUrl. That way
            // resolvedImageUrl is non-null once the effect completes either path, the image still
            // attempts to load and the tile stays clickable.
            println("DEBUG_HOME_GRID_ENHANCED: Error resolving URL: ${e.message}")
            // Fallback para URL original
            resolvedImageUrl = post.storageUrl
        } finally {
            // Runs on success and on failure, so the loading box never outlives the attempt.
            isLoadingUrl = false
        }
    }

    // Padding comes before clip, so the 24 dp rounded corners apply to the inset area. clickable
    // comes after graphicsLayer in the chain.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .padding(LocalAppDimens.current.small1)
            .clip(RoundedCornerShape(24.dp))
            .background(Color.Transparent)
            .size(LocalAppDimens.current.post180)
            .graphicsLayer {
                // graphicsLayer scaling changes only drawing, not the measured size, so
                // neighbouring grid cells do not shift while a tile is pressed.
                scaleX = pressScale
                scaleY = pressScale
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                // Repassar a URL resolvida ao callback de clique
                resolvedImageUrl?.let { url ->

                    println("DEBUG_HOME_GRID_ENHANCED: Clicking with resolved URL: ${url.take(50)}...")
                    // The callback gets the resolved URL, not post.storageUrl. While
                    // resolvedImageUrl is null, the let block skips and the click does nothing.
                    onClick(url)
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Conteúdo baseado no estado da URL
        when {
            // Branch order matters here: a resolved URL wins over the loading flag, and the
            // placeholder image shows only when neither is set.
            resolvedImageUrl != null -> {
                // URL resolvida - carregar imagem
                AsyncImage(
                    model = resolvedImageUrl,
                    contentDescription = "Post by $ownerName",
                    modifier = Modifier.matchParentSize(),
                    placeholder = painterResource(Res.drawable.placeholder),
                    contentScale = ContentScale.Crop,
                )
            }
            // This is a 30% alpha gray fill covering the tile; its inner content is currently
            // empty.
            isLoadingUrl -> {
                // Carregando URL - placeholder
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.Gray.copy(alpha = 0.3f)),
                    contentAlignment = Alignment.Center
                ) {
                    // TODO: Adicionar indicador de loading aqui
                }
            }
            else -> {
                // Fallback - usar placeholder padrão
                Image(
                    painter = painterResource(Res.drawable.placeholder),
                    contentDescription = "Loading...",
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }

        // The overlay is declared after the image content, so it is drawn on top. The full-size
        // wrapper with bottom-start alignment and small insets pins the pill to the lower-left
        // corner.
        if (showOwnerTag) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(color = Color.Transparent)
                    .padding(
                        start = LocalAppDimens.current.small1,
                        bottom = LocalAppDimens.current.small1,
                    ),
                contentAlignment = Alignment.BottomStart
            ) {
                // RoundedCornerShape(50) means 50 percent corners, giving the pill fully rounded
                // ends. The 80% black background keeps the white text readable over any image.
                Box(
                    modifier = Modifier
                        .background(
                            color = Color.Black.copy(alpha = 0.8f),
                            RoundedCornerShape(50)
                        )
                        .clip(RoundedCornerShape(50))
                        .padding(horizontal = LocalAppDimens.current.small1),
                    contentAlignment = Alignment.Center,

                    ) {
                    // The owner name is prefixed with "@" and rendered in Nunito Medium at the
                    // theme's titleMedium font size.
                    Text(
                        text = "@$ownerName",
                        modifier = Modifier
                            .padding(LocalAppDimens.current.extraSmall),
                        color = Color.White,
                        fontSize = MaterialTheme.typography.titleMedium.fontSize,
                        fontFamily = FontFamily(
                            Font(Res.font.Nunito_Medium)
                        ),
                    )
                }
            }
        }
    }
}

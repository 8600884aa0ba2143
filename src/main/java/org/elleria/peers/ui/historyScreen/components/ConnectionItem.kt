/*
 * Draws one row of a connection history list. It picks the other participant's name by comparing
 * the connection's user ids with the current user, and shows that name's first letter in a gray
 * circle next to the full name, with a relative time label on the right. formatTimestamp turns an
 * epoch-millisecond timestamp into a coarse label measured against the system clock. Tapping the
 * row passes the connection back through onConnectionClick, and a divider follows below.
 */
package org.elleria.peers.ui.historyScreen.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Clock
import org.jetbrains.compose.resources.Font
import org.elleria.peers.models.Connection
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.dividerLine
import org.elleria.peers.theme.responsiveTypography
import org.elleria.peers.theme.secondaryLightGray
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res
import androidx.compose.ui.text.font.FontFamily

@Composable
fun ConnectionItem(
    connection: Connection,
    currentUserId: String,
    timestamp: Long = 0L,
    onConnectionClick: (Connection) -> Unit
) {
    val text= responsiveTypography
    // If the current user is user1, the row shows user2's name; any other id, including one that
    // matches neither side, falls through to user1's name.
    val displayName = if (connection.user1Id == currentUserId) {
        connection.user2Name
    } else {
        connection.user1Name
    }
    // An empty name gives "?" as the avatar letter instead of failing.
    val firstLetter = displayName.firstOrNull()?.toString()?.uppercase() ?: "?"
    // Only positive timestamps are formatted; the default of 0, or any negative value, shows the
    // placeholder text.
    val timeText = if (timestamp > 0L) formatTimestamp(timestamp) else "No posts yet"
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ){

        val dimens = LocalAppDimens.current
        // Padding is applied before clip and clickable, so the padded margin is not part of the
        // clipped, tappable surface.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(dimens.small1)
                .clip(CircleShape)
                .background(Color.Transparent)
                .clickable { onConnectionClick(connection) },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(dimens.logo50)
                        .clip(CircleShape)
                        .background(secondaryLightGray),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = firstLetter,
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                    )
                }
                Spacer(
                    modifier = Modifier.width(dimens.pad16)
                )
                Text(
                    text = displayName,
                    color = Color.White,
                    fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                )
            }

            Text(
                text = timeText,
                color = Color.White,
                fontSize = MaterialTheme.typography.titleSmall.fontSize,
                fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
            )
        }
        // The divider sits outside the clickable row, so taps on it do nothing.
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 0.dp,  vertical = dimens.extraSmall),
            thickness = 1.dp,
            color = dividerLine
        )
    }
}

/**
 * The label is chosen from diff, the milliseconds between now and the timestamp, with integer
 * division. For example, 150,000 ms gives "2 min ago", under 86,400,000 ms gives whole hours,
 * under 172,800,000 ms gives "Yesterday", and 200,000,000 ms gives "2 days ago". A timestamp in
 * the future makes diff negative, which lands in "Just now".
 */
private fun formatTimestamp(timestamp: Long): String {
    if (timestamp == 0L) return "No posts yet"
    val now = Clock.System.now().toEpochMilliseconds()
    val diff = now - timestamp
    return when {
        diff < 60000 -> "Just now"
        diff < 3600000 -> "${diff / 60000} min ago"
        diff < 86400000 -> "${diff / 3600000} hours ago"
        diff < 172800000 -> "Yesterday"
        else -> "${diff / 86400000} days ago"
    }
}

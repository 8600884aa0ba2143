/*
 * Builds the widget configuration controls from a WidgetConfigUiState read through a Compose
 * State. The controls are a switch for "Everyone", a checkbox for "My Posts", and a connections
 * section. Every control logs an analytics event first and then calls the matching view model
 * method. The composable keeps no state of its own, so a control changes only after the view model
 * updates uiState and recomposition runs. The connections area shows one of three things: an error
 * with a retry button, an invite message when there are no connections, or a scrolling list whose
 * height is capped.
 */
package org.elleria.peers.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.theme.primaryDGray
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.ui.analytics.AnalyticsWrapper
import peers.composeapp.generated.resources.Nunito_Bold
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res

/**
 * Reads uiState.value again at each use instead of caching it, so every branch and checked flag
 * reflects the state current at this recomposition. The ColumnScope receiver only makes this
 * callable from inside a caller's Column; all layout here happens in its own padded Column.
 */
@Composable
internal fun ColumnScope.WidgetConfigColumnContent(
    uiState: State<WidgetConfigUiState>,
    analyticsWrapper: AnalyticsWrapper,
    viewModel: WidgetConfigViewModel
) {
    // Wraps every section in one Column with pad16 on all sides, so the rows, divider and
    // connections area share the same inset.
    Column(
        modifier = Modifier
            .padding(LocalAppDimens.current.pad16)
    ) {
        // The label has weight 1f and takes all width the switch leaves free, which pushes the
        // switch to the row's end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = LocalAppDimens.current.pad16),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Everyone",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontFamily = FontFamily(Font(Res.font.Nunito_Bold))
            )

            // The new checked value passed to onCheckedChange is ignored. toggleShowEveryone
            // decides the next value from the view model's own state, and the switch shows it only
            // once showEveryone changes in uiState.
            Switch(
                checked = uiState.value.showEveryone,
                onCheckedChange = {
                    analyticsWrapper.logEvent("widget_conf_toggle_everyone")
                    viewModel.toggleShowEveryone()
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = primaryGreen,
                    checkedTrackColor = primaryDGray,
                    checkedBorderColor = Color.Black
                )
            )
        }

        HorizontalDivider(
            modifier = Modifier.padding(vertical = LocalAppDimens.current.small1)
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = LocalAppDimens.current.small1),
            verticalAlignment = Alignment.CenterVertically
        ) {

            Text(
                modifier = Modifier.weight(1f),
                text = "My Posts",
                color = Color.White,
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
            )

            // Works like the switch above: the checkbox's value comes only from showMyPosts, and a
            // tap just asks the view model to toggle it.
            Checkbox(
                checked = uiState.value.showMyPosts,
                onCheckedChange = {
                    analyticsWrapper.logEvent("widget_config_toggle_myposts")
                    viewModel.toggleShowMyPosts()
                },
                colors = CheckboxDefaults.colors(
                    checkedColor = primaryGreen,
                    uncheckedColor = Color.White,
                    checkmarkColor = primaryBlack
                )
            )

        }

        // The header depends only on the list being non-empty, so it also appears when an error is
        // set while earlier connections are still held.
        if(uiState.value.connections.isNotEmpty()) {
            Text(
                text = "Connections",
                modifier = Modifier.padding(
                    top = LocalAppDimens.current.pad16,
                    bottom = LocalAppDimens.current.small1
                ),
                color = Color.White,
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontFamily = FontFamily(Font(Res.font.Nunito_Bold)),
                textAlign = TextAlign.Center,

                )
        }

        // The error takes precedence over the empty message and the list. let returns the Unit
        // from Column, which is not null, so the elvis branch runs only when error is null. For
        // example, error "timeout" with three connections shows the header and the retry block,
        // but no list.
        uiState.value.error?.let { error ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(LocalAppDimens.current.pad16),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = error,
                    modifier = Modifier.padding(bottom = LocalAppDimens.current.pad16),
                    color = Color.Red,
                    fontSize = MaterialTheme.typography.titleLarge.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                    textAlign = TextAlign.Center
                )
                // The retry button only logs and calls retryLoadConnections. It disappears once
                // the view model clears error, and the next branch then depends on whether
                // connections is empty. Its rounded top-start and bottom-end corners and square
                // other corners give it an asymmetric shape.
                Button(
                    modifier = Modifier
                        .height(LocalAppDimens.current.height50)
                        .width(LocalAppDimens.current.width200),
                    onClick = {
                        analyticsWrapper.logEvent("widget_config_retry")
                        viewModel.retryLoadConnections() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primaryGreen
                    ),
                    shape = RoundedCornerShape(
                        topStart = 10.dp,
                        bottomEnd = 10.dp,
                        bottomStart = 0.dp,
                        topEnd = 0.dp
                    )
                ) {
                    Text(
                        text = "Retry",
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        fontSize = MaterialTheme.typography.titleLarge.fontSize,
                        lineHeight = MaterialTheme.typography.titleLarge.lineHeight
                    )
                }
            }
        } ?: if (uiState.value.connections.isEmpty()) {
            // A fixed height100 box keeps the empty message centred in a steady block, so the
            // layout does not collapse when there are no connections.
            Box(
                modifier = Modifier.fillMaxWidth().height(LocalAppDimens.current.height100),
                contentAlignment = Alignment.Center
            ) {
                // This Text comes from androidx.compose.material, not material3, but it takes its
                // font size from the material3 typography like the rest of the file.
                androidx.compose.material.Text(
                    text = "Invite Friends to share your post",
                    color = primaryGreen,
                    fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // heightIn caps the list at post350 but lets it shrink for short lists. With two rows
            // it takes only their height; with many rows it stops at post350 and scrolls inside
            // the column.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = LocalAppDimens.current.post350)
            ) {
                // Each row shows one connection. The switch is keyed to connection.userId, not to the
                // row's position.
                items(uiState.value.connections) { connection ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {

                        // The 0.8 and 0.2 weights split the row's width, for example 320dp into
                        // 256dp for the name and 64dp for the switch, so long names do not push
                        // the switch out of view.
                        Text(
                            modifier = Modifier.weight(0.8f),
                            text = connection.username,
                            color = Color.White,
                            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
                        )

                        // The checked state is derived from selectedConnectionIds on each
                        // recomposition. The switch holds no state of its own, so it flips only
                        // after the view model updates the selection for this id.
                        Switch(
                            modifier = Modifier.weight(0.2f),
                            checked = uiState.value.selectedConnectionIds.contains(connection.userId),
                            onCheckedChange = {
                                analyticsWrapper.logEvent("widget_config_toggle_connections")
                                viewModel.toggleConnection(
                                    connection.userId
                                )
                            }
                        )
                    }

                    // A zero-thickness transparent divider draws nothing. It only adds small1 of
                    // padding above and below, so it acts as the vertical gap after each
                    // connection row.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = LocalAppDimens.current.small1),
                        thickness = 0.dp,
                        color = Color.Transparent
                    )
                }
            }
        }
    }
}

/*
 * Shows a modal bottom sheet, layered over the caller's content, in which the user picks
 * connections to send something to. The caller owns the sheet state, the connection list and the
 * mutable list of selected ids. Row clicks add or remove ids in that list directly, while the Send
 * and back buttons only call the caller's callbacks. A local search query narrows the visible rows
 * by name. An "Everyone" row, listed first, selects or clears every connection at once.
 * FriendSelectionBottomSheet holds the layout and the selection logic, and FriendItem draws each
 * single row.
 */
package org.elleria.peers.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.Font
import org.elleria.peers.models.Connection
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.theme.secondaryLightGray
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res
import java.util.Locale

/**
 * Builds the selection sheet around the caller's content. The caller must pass the same
 * selectedConnectionIds list across recompositions, because the click handlers change that list in
 * place and the Send button's enabled state and every check mark are read from it. isLoading only
 * swaps the Send label for a spinner and keeps the button disabled; it does not block row clicks.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun FriendSelectionBottomSheet(
    bottomSheetState: ModalBottomSheetState,
    connections: List<Connection>,
    selectedConnectionIds: MutableList<String>,
    onBackClick: () -> Unit,
    onSendClick: () -> Unit,
    isLoading: Boolean = false,
    analyticsViewModel: AnalyticsViewModel,
    content: @Composable () -> Unit
) {
    // Keyed on Unit, so the screen-view event is logged once each time this composable enters
    // composition, not on every recomposition. The effect sits outside sheetContent, so it runs
    // whether or not the sheet is currently expanded.
    LaunchedEffect(Unit) {
        analyticsViewModel.logScreenView("FriendSelection")
    }
    val scope = rememberCoroutineScope()
    // Survives recomposition but starts empty again whenever this composable enters composition
    // anew.
    var searchQuery by remember { mutableStateOf("") }
    
    // Optimize filtered connections with key
    val filteredConnections = remember(connections, searchQuery) {
        // Matching is a case-insensitive substring test on user2Name only. An empty query returns
        // the input list itself. For example, the query "an" keeps "Ann Lee" and "Dana" but drops
        // "Bob".
        if (searchQuery.isEmpty()) {
            connections
        } else {
            connections.filter {
                it.user2Name.contains(searchQuery, ignoreCase = true)
            }
        }
    }
    
    // Check if "Everyone" is selected (all connections are selected)
    val isEveryoneSelected = remember(selectedConnectionIds.size, connections) {
        // Compares counts, not ids: with 3 connections, 3 selected ids make this true and 2 make
        // it false. It is keyed on the list's size rather than the list itself, so it is
        // recomputed after an add or remove changes the count and the function recomposes. An
        // empty connection list always yields false, so Everyone never shows as selected when
        // there is nothing to select.
        connections.isNotEmpty() && selectedConnectionIds.size == connections.size
    }

    val sheetShape = RoundedCornerShape(
        topStart = 16.dp,
        topEnd = 16.dp
    )
    // The sheet body lives in sheetContent and the caller's content is drawn beneath it. Showing
    // and hiding the sheet depend only on bottomSheetState, which nothing inside the sheet
    // changes.
    ModalBottomSheetLayout(
        sheetContent = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.9f)
                    .background(Color(0xFF181818))
            ) {
                // The list below takes weight(1f). The handle, header and search field therefore
                // keep their natural height at the top, the Send button stays pinned at the
                // bottom, and the rows scroll between them.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(LocalAppDimens.current.pad16),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Drag handle
                    Box(
                        modifier = Modifier
                            .background(secondaryLightGray, shape = RoundedCornerShape(50))
                            .height(LocalAppDimens.current.small1)
                            .width(LocalAppDimens.current.boxWidth145)
                    )

                    // Back button and title
                    Box (
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = LocalAppDimens.current.height40),
                        contentAlignment = Alignment.TopStart
                    ){
                        // Only forwards to onBackClick. Closing the sheet or clearing the
                        // selection is left to the caller.
                        IconButton(
                            onClick = onBackClick,
                            modifier = Modifier.align(Alignment.CenterStart)
                        ) {
                            Icon(
                                imageVector = Icons.Default.ArrowBack,
                                contentDescription = "Back",
                                tint = Color.White
                            )
                        }
                        // Centred in the Box while the back icon sits at CenterStart, so the title
                        // stays centred across the full width instead of being pushed right by the
                        // icon.
                        Text(
                            text = "Send to",
                            fontSize = MaterialTheme.typography.displaySmall.fontSize,
                            color = Color.White,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }

                    // Search Field
                    TextField(
                        value = searchQuery,
                        onValueChange = {
                            analyticsViewModel.logEvent("FriendSelection onSearch clicked")
                            searchQuery = it
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = LocalAppDimens.current.height40)
                            .clip(RoundedCornerShape(50)),
                        textStyle = androidx.compose.ui.text.TextStyle(
                            color = Color.White,
                            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                        ),
                        placeholder = {
                            Text(
                                text = "Search",
                                color = Color.Gray
                            )
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Default.Search,
                                contentDescription = "Search",
                                tint = Color.White
                            )
                        },
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Done
                        ),
                        singleLine = true,
                        colors = TextFieldDefaults.textFieldColors(
                            textColor = Color.White,
                            backgroundColor = secondaryLightGray,
                            cursorColor = Color.White,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent
                        )
                    )

                    // Friends List
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    ) {
                        // "Everyone" option
                        item {
                            // Remembered against the current selection state so the lambda
                            // captures an up-to-date isEveryoneSelected. A stale value would make
                            // a click select everything when it should clear, or the reverse.
                            val onEveryoneClick: () -> Unit = remember(isEveryoneSelected, selectedConnectionIds, connections) {
                                {
                                    if (isEveryoneSelected) {
                                        // If Everyone is selected, deselect all
                                        selectedConnectionIds.clear()
                                    } else {
                                        // Select all connections
                                        selectedConnectionIds.clear()
                                        // Uses the full connections list, not filteredConnections,
                                        // so Everyone selects all connections even while a search
                                        // hides some rows. Clearing first stops already selected
                                        // ids from being added twice, which would break the count
                                        // comparison in isEveryoneSelected.
                                        selectedConnectionIds.addAll(connections.map { it.id })
                                    }
                                }
                            }
                            // This row is outside the search filter, so it stays at the top
                            // whatever the query is.
                            FriendItem(
                                initials = "EY",
                                name = "Everyone",
                                isSelected = isEveryoneSelected,
                                onClick = onEveryoneClick
                            )
                        }
                        
                        // Individual connections
                        items(filteredConnections.size) { index ->
                            val connection = filteredConnections[index]
                            // While Everyone is active, each row shows as selected from that flag
                            // alone. Clicking such a row removes its id, the count drops below
                            // connections.size, and Everyone turns off on the next recomposition
                            // while the other rows stay selected.
                            val isSelected = isEveryoneSelected || selectedConnectionIds.contains(connection.id)
                            // Takes the first letter of up to two words of the name and skips the
                            // empty pieces left by repeated spaces. For example, "ada  m lovelace"
                            // gives the words "ada" and "m" and the initials "AM". An empty name
                            // gives an empty string and a blank avatar.
                            val initials = connection.user2Name.split(" ")
                                .filter { it.isNotEmpty() }
                                .take(2)
                                .joinToString("") { it.firstOrNull()?.toString() ?: "" }
                                .uppercase(Locale.ROOT)
                            
                            // Keyed on isSelected so each toggle acts on the state the row was
                            // drawn with: a selected row removes its id, and an unselected one
                            // adds it. Without the key, the lambda would keep the first value and
                            // always add or always remove.
                            val onClick: () -> Unit = remember(isSelected, selectedConnectionIds, connection) {
                                {
                                    if (isSelected) {
                                        selectedConnectionIds.remove(connection.id)
                                    } else {
                                        selectedConnectionIds.add(connection.id)
                                    }
                                }
                            }
                            FriendItem(
                                initials = initials.take(2),
                                name = connection.user2Name,
                                isSelected = isSelected,
                                onClick = onClick
                            )
                        }
                    }

                    // Send Button
                    Button(
                        onClick = onSendClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(LocalAppDimens.current.height50),
                        enabled = selectedConnectionIds.isNotEmpty() && !isLoading,
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = primaryGreen,
                            disabledBackgroundColor = Color.Gray
                        )
                    ) {
                        // While isLoading is true, the label is replaced by a spinner, and the
                        // enabled condition above also blocks further taps until loading ends.
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(LocalAppDimens.current.size25),
                                color = Color.Black,
                                strokeWidth = LocalAppDimens.current.extraSmall
                            )
                        } else {
                            Text(
                                text = "Send",
                                color = Color.Black,
                                fontSize = MaterialTheme.typography.headlineMedium.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                            )
                        }
                    }
                }
            }
        },
        sheetState = bottomSheetState,
        sheetShape = sheetShape,
        sheetElevation = 8.dp,
        sheetBackgroundColor = Color(0xFF181818),
        content = content
    )
}

/**
 * Draws one selectable row: an initials avatar, the name filling the middle, and a check badge at
 * the end. The whole row is the click target. It holds no state of its own, so the selected look
 * changes only when the caller passes a new isSelected.
 */
@Composable
private fun FriendItem(
    initials: String,
    name: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // Read once here so every size in the row comes from the same dimension set provided by the
    // theme.
    val dm = LocalAppDimens.current
    // clickable is placed before padding, so the vertical padding is part of the tap area and the
    // row reacts across its full height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = dm.pad16),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Avatar
        Box(
            modifier = Modifier
                .size(dm.logo50)
                .clip(CircleShape)
                .background(secondaryLightGray),
            contentAlignment = Alignment.Center
        ) {
            // Uppercases again with Locale.ROOT, so callers may pass initials in any case.
            // Locale-specific case rules, such as the Turkish dotted i, do not change the letters
            // shown.
            Text(
                text = initials.uppercase(Locale.ROOT),
                color = Color.White,
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
            )
        }

        // Name
        Text(
            text = name,
            color = Color.White,
            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
            fontWeight = FontWeight.Normal,
            modifier = Modifier
                .weight(1f)
                .padding(start = dm.pad16)
        )

        // Selection indicator
        Box(
            modifier = Modifier
                .size(dm.icon35)
                .clip(CircleShape)
                .background(if (isSelected) primaryGreen else secondaryLightGray),
            contentAlignment = Alignment.Center
        ) {
            // The check icon is always drawn. Only the colours tell the two states apart: a green
            // badge with a black check when selected, and a gray badge with a white check when
            // not.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Selected",
                modifier = Modifier.size(16.dp),
                tint = if (isSelected) Color.Black else Color.White
            )
        }
    }
}

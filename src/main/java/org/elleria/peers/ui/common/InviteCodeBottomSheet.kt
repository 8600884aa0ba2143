/*
 * Shows caller-supplied screen content with a modal bottom sheet over it; the sheet collects an
 * invite code and passes the trimmed code to a callback. The typed text is the only state the
 * sheet owns. Loading, error and success come in as parameters, so the caller runs the request and
 * recomposes the sheet with its outcome. Submission can come from the keyboard Done action or from
 * the Add Friend button, and both check the same conditions before calling onInviteCodeSubmit.
 * Cancel hides the keyboard, waits for the sheet to finish closing, and only then calls onDismiss.
 * Whether the sheet is open depends on the bottomSheetState the caller passes in and keeps.
 */
package org.elleria.peers.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.PrimaryGreen
import org.elleria.peers.theme.SecondaryLightGray
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res

/**
 * Draws content behind the sheet. When isLoading is true, the text field and both buttons are
 * disabled and the Add Friend label becomes a spinner. errorMessage and successMessage each add a
 * coloured line only when they are non-null, and both lines show if both are set.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun InviteCodeBottomSheet(
    bottomSheetState: ModalBottomSheetState,
    onInviteCodeSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    successMessage: String? = null,
    content: @Composable () -> Unit
) {
    // The scope is needed because bottomSheetState.hide() is a suspend function, and a click
    // handler is not a coroutine.
    val scope = rememberCoroutineScope()
    // The code survives recomposition through remember, but it is not saved across configuration
    // changes, and nothing here clears it after a submit or cancel, so reopening the sheet in the
    // same composition shows the earlier text.
    var inviteCode by remember { mutableStateOf("") }
    // The controller can be null when no software keyboard is available, which is why every hide
    // call uses a safe call.
    val softwareKeyboardController = LocalSoftwareKeyboardController.current

    // This uses the Material (not Material3) sheet layout, which needs the ExperimentalMaterialApi
    // opt-in, while text sizes come from the Material3 typography. The dark background is set both
    // on the sheet and on the inner Box.
    ModalBottomSheetLayout(
        sheetState = bottomSheetState,
        sheetShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        sheetElevation = 8.dp,
        sheetBackgroundColor = Color(0xFF181818),
        sheetContent = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.6f)
                    .background(Color(0xFF181818))
            ) {
                // The enclosing Box limits the sheet to 60 percent of the available height. The
                // Column stacks items from the top and centres each one horizontally inside the
                // shared padding.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(LocalAppDimens.current.pad16),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This is the drag handle. RoundedCornerShape(50) means 50 percent corners, so
                    // its short ends are fully rounded, giving a pill of small1 height and
                    // boxWidth145 width.
                    Box(
                        modifier = Modifier
                            .background(
                                color = SecondaryLightGray,
                                shape = RoundedCornerShape(50)
                            )
                            .height(LocalAppDimens.current.small1)
                            .width(LocalAppDimens.current.boxWidth145)
                    )
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.pad16))
                        // The title is centred within its own width, and the Column's centre
                        // alignment places that width in the middle of the sheet.
                        Text(
                            text = "Add Friend",
                            color = Color.White,
                            fontSize = MaterialTheme.typography.displaySmall.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                            textAlign = TextAlign.Center,
                            )
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.small1))
                    
                        // The subtitle wraps onto several lines on narrow sheets, and
                        // TextAlign.Center keeps every wrapped line centred.
                        Text(
                            text = "Enter the invite code to connect with your friend",
                            color = Color.Gray,
                            fontSize = MaterialTheme.typography.titleMedium.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                            textAlign = TextAlign.Center,
                            )

                    // This larger gap separates the heading block from the input field.
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical25))
                    
                    // Invite code input field
                    OutlinedTextField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight(),
                        value = inviteCode,
                        onValueChange = { inviteCode = it },
                        label = {
                            Text(
                                text = "Invite Code",
                                color = Color.Gray
                            )
                        },
                        singleLine = true,
                        enabled = !isLoading,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                softwareKeyboardController?.hide()
                                if (inviteCode.isNotBlank() && !isLoading) {
                                    // Only whitespace-only or empty input is rejected, and the
                                    // value is trimmed just before it is handed over. For example,
                                    // "  ab12 " is submitted as "ab12", while "   " hides the
                                    // keyboard and does nothing else.
                                    onInviteCodeSubmit(inviteCode.trim())
                                }
                            }
                        ),
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            textColor = Color.White,
                            backgroundColor = Color.Transparent,
                            focusedBorderColor = PrimaryGreen,
                            unfocusedBorderColor = Color.Gray,
                            cursorColor = PrimaryGreen
                        ),
                        placeholder = {
                            Text(
                                text = "Enter invite code...",
                                color = Color.Gray
                            )
                        }
                    )
                    
                    // This gap always sits below the field, whether or not a message follows.
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.pad16))
                    
                    // Error message
                    errorMessage?.let { error ->
                        Text(
                            text = error,
                            color = Color.Red,
                            fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The spacer sits inside the let, so it adds space only when an error line
                        // is actually shown.
                        Spacer(modifier = Modifier.height(LocalAppDimens.current.small1))
                    }
                    
                    // Success message
                    successMessage?.let { success ->
                        Text(
                            text = success,
                            color = PrimaryGreen,
                            fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // Like the error spacer, this gap appears only when a success line is
                        // present.
                        Spacer(modifier = Modifier.height(LocalAppDimens.current.small1))
                    }
                    
                    // This fixed gap, equal to the button height, pushes the action row down from
                    // the field and messages.
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.height50))
                    
                    // Action buttons
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Cancel button
                        Button(
                            onClick = {
                                scope.launch {
                                    // The keyboard is hidden first, so it does not stay on screen
                                    // while the sheet animates away.
                                    softwareKeyboardController?.hide()
                                    // This suspends until the hide animation ends, so the next
                                    // line runs only after the sheet has closed.
                                    bottomSheetState.hide()
                                    // The caller hears about the dismissal only after hide()
                                    // returns. If the launched coroutine is cancelled before then,
                                    // onDismiss is not called.
                                    onDismiss()
                                }
                            },
                            enabled = !isLoading,
                            modifier = Modifier
                                .weight(1f)
                                .height(LocalAppDimens.current.height50),
                            shape = RoundedCornerShape(50),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = Color.Gray.copy(alpha = 0.3f),
                                disabledBackgroundColor = Color.Gray.copy(
                                    alpha = 0.1f
                                )
                            )
                        ) {
                            // Cancel stays white in both states, and only its background changes
                            // when disabled, from 30 to 10 percent grey.
                            Text(
                                text = "Cancel",
                                color = Color.White,
                                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                                textAlign = TextAlign.Center,
                                )
                        }
                        
                        // Add Friend button
                        Button(
                            onClick = {
                                softwareKeyboardController?.hide()
                                if (inviteCode.isNotBlank() && !isLoading) {
                                    // The button is already disabled when the code is blank or a
                                    // request is running. The handler repeats the same check, so
                                    // its behaviour matches the keyboard Done path exactly.
                                    onInviteCodeSubmit(inviteCode.trim())
                                }
                            },
                            enabled = inviteCode.isNotBlank() && !isLoading,
                            modifier = Modifier
                                .weight(1f)
                                .height(LocalAppDimens.current.height50),
                            shape = RoundedCornerShape(50),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = PrimaryGreen,
                                disabledBackgroundColor = Color.Gray
                            )
                        ) {
                            // While loading, a 20dp spinner replaces the label. The button keeps
                            // its weight(1f) share of the row and its fixed height, so the layout
                            // does not shift.
                            if (isLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.Black,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                    // The black label on the PrimaryGreen background is shown only
                                    // when no request is running.
                                    Text(
                                        text = "Add Friend",
                                        color = Color.Black,
                                        fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                        fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                                        )
                            }
                        }
                    }
                    
                    // This bottom gap keeps the buttons off the lower edge of the sheet, on top of
                    // the Column's padding.
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.pad16))
                }
            }
        },
        content = content
    )
}

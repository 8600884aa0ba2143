/*
 * Builds the sign-up screen's lazy list content. SignUpScreenLambda0 captures every value the form
 * needs. When it is invoked with a LazyListScope, it passes those values and that scope to
 * addSignUpItems, which registers five items in order. Strings and flags are fixed when the object
 * is built, while the MutableState holders keep reflecting edits.
 */
package org.elleria.peers.ui.auth

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * A function object that fits wherever a LazyListScope content lambda is expected. Its only
 * behaviour is invoke.
 */
class SignUpScreenLambda0(
    val boxScope: BoxScope,
    val passwordError: String?,
    val errorMessage: String?,
    val email: MutableState<String>,
    val password: MutableState<String>,
    val confirmPassword: MutableState<String>,
    val onBack: () -> Unit,
    val content: @Composable () -> Unit,
    val isEnabled: Boolean,
    val isLoading: Boolean,
    val showError: Boolean,
    val onSubmit: () -> Unit,
    val title: String
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) = addSignUpItems(
        boxScope,
        passwordError,
        errorMessage,
        email,
        password,
        confirmPassword,
        onBack,
        content,
        isEnabled,
        isLoading,
        showError,
        onSubmit,
        title,
        listScope
    )
}

/**
 * The sign-up form's list items in SignUpScreen's order: header, fields, buttons, divider, then
 * content as the footer. The error text shows only with showError.
 */
internal fun addSignUpItems(
    boxScope: BoxScope,
    passwordError: String?,
    errorMessage: String?,
    email: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
    isEnabled: Boolean,
    isLoading: Boolean,
    showError: Boolean,
    onSubmit: () -> Unit,
    title: String,
    listScope: LazyListScope
) {
    listScope.item { SignUpHeader(boxScope) }
    listScope.item {
        // errorMessage becomes null unless showError is true. passwordError is always passed, so
        // the confirm field can still turn red when showError is false.
        SignUpFields(passwordError, errorMessage.takeIf { showError }, email, password, confirmPassword)
    }
    listScope.item {
        // SignUpButtons passes two arguments to its submit callback. This wrapper ignores both and
        // calls onSubmit with nothing.
        SignUpButtons(onBack, { _, _ -> onSubmit() }, isLoading, isEnabled, email, password, confirmPassword)
    }
    listScope.item { SignUpDivider() }
    listScope.item { content() }
}

/*
 * Copies plain text to the system clipboard as the new primary clip, with label as its
 * user-visible description.
 */
package org.elleria.peers.service

import android.content.ClipData
import android.content.Context

class ClipboardManager(private val context: Context) {
    fun copyToClipboard(text: String, label: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }
}

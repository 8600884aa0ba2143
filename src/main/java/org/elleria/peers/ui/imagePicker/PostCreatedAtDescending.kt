/*
 * Sorts posts newest first by createdAt; private, so usable only here.
 */
package org.elleria.peers.ui.imagePicker

import org.elleria.peers.models.Post

private val postCreatedAtDescending = compareByDescending<Post> { it.createdAt }

/*
 * The same newest-first createdAt ordering of posts, private to this file.
 */
package org.elleria.peers.ui.imagePicker

import org.elleria.peers.models.Post

private val postCreatedAtDescendingDirect = compareByDescending<Post> { it.createdAt }

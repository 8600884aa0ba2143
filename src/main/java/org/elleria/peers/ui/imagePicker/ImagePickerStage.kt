package org.elleria.peers.ui.imagePicker

/**
 * Where the camera page is in the take, send and share flow.
 */
enum class ImagePickerStage { CAPTURE, FRIEND_SELECTION, UPLOADING, SOCIAL_SHARING, POST_SHARING, COMPLETED }

package org.elleria.peers.firebase

/**
 * Storage Service for image operations only.
 */
interface FirebaseStorageService {
    /**
     * Uploads an image to Firebase Storage and returns its download URL.
     *
     * @param imageBytes The byte array of the image to upload.
     * @param path The storage path where the image should be saved.
     * @param caption The caption for the image.
     * @return Result containing the download URL or an error.
     */
    suspend fun uploadImage(imageBytes: ByteArray, path: String, caption: String = ""): Result<String>

    /**
     * Uploads an image from a URI to Firebase Storage.
     *
     * @param uri The URI of the image to upload.
     * @param path The storage path where the image should be saved.
     * @return Result containing the download URL or an error.
     */
    suspend fun uploadImageFromUri(uri: String, path: String): Result<String>

    /**
     * Generates and stores a thumbnail for an image.
     *
     * @param imageBytes The byte array of the original image.
     * @param path The storage path where the thumbnail should be saved.
     * @return Result containing the thumbnail URL or an error.
     */
    suspend fun generateThumbnail(imageBytes: ByteArray, path: String): Result<String>

    /**
     * Deletes an image from Firebase Storage.
     *
     * @param path The storage path of the image to delete.
     * @return Result indicating success or an error.
     */
    suspend fun deleteImage(path: String): Result<Boolean>

    /**
     * Gets the download URL for an image.
     *
     * @param path The storage path of the image.
     * @return Result containing the download URL or an error.
     */
    suspend fun getImageDownloadUrl(path: String): Result<String>
}

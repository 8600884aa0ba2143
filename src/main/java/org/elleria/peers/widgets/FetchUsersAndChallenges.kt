/*
 * Fetches widget data on the IO dispatcher through FirebaseWidgetService.fetchAllUploadedImages,
 * and turns any exception into an empty list so callers always get a list.
 */
package org.elleria.peers.widgets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Simple suspend function to fetch users and challenges from Firebase
 */
suspend fun fetchUsersAndChallenges(): List<UserDataModel> = withContext(Dispatchers.IO) {
    try {
        println("WidgetData:Fetching users and challenges from Firebase")
        val firebaseService = FirebaseWidgetService()
        val uploadedImagesData = firebaseService.fetchAllUploadedImages()
        println("WidgetData:Successfully fetched ${uploadedImagesData.size} users with images")
        uploadedImagesData
    } catch (e: Exception) {
        println("WidgetData:Error fetching data: ${e.message}")
        // Callers cannot tell a failed fetch from one that found no data, since both return an
        // empty list.
        emptyList()
    }
}

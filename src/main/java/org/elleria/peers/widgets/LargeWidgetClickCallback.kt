/*
 * Opens the main app when the large widget is tapped, using the widget's Glance state to attach
 * the post currently on screen. In the Success state it adds the post id, image URL and user name
 * for the user at currentUserIndex and the challenge at currentChallengeIndex. In any other state,
 * or when an index does not resolve, the intent carries no extras. Any exception falls back to a
 * plain launch.
 */
package org.elleria.peers.widgets

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.getAppWidgetState

/**
 * Click callback for widget interactions
 */
class LargeWidgetClickCallback : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        try {
            // Get current widget state
            val state = getAppWidgetState(context, LargeWidgetStateDefinition, glanceId)

            Log.d("ChallengeWidgetClickCallback", "Widget clicked, state: $state")

            // Create intent to launch the app
            val intent = Intent(context, org.elleria.peers.MainActivity::class.java).apply {
                // Together with NEW_TASK, CLEAR_TASK clears the app's existing task, so the main
                // activity starts fresh with these extras instead of resuming an older screen.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

            // Always open the main app
            when (state) {
                is LargeWidgetState.Success -> {
                    // Checks the user index against the list size before indexing. For example,
                    // with 3 users and currentUserIndex 3 the check fails and no extras are added.
                    if (state.users.isNotEmpty() && 
                        state.currentUserIndex < state.users.size &&
                        state.users[state.currentUserIndex].challenges.isNotEmpty()) {
                        
                        val currentUser = state.users[state.currentUserIndex]
                        // getOrNull handles a challenge index past the end of the list, which the
                        // check above does not test.
                        val currentPost = currentUser.challenges.getOrNull(state.currentChallengeIndex)
                        
                        if (currentPost != null) {
                            Log.d("ChallengeWidgetClickCallback", "Launching selection with post: ${currentPost.id}")
                            intent.putExtra("POST_ID", currentPost.id)
                            intent.putExtra("IMAGE_URL", currentPost.challengePicUrl)
                            intent.putExtra("USERNAME", currentUser.userName)
                        }
                    }
                }
                else -> {
                    Log.d("ChallengeWidgetClickCallback", "Widget in loading/error state")
                }
            }

            context.startActivity(intent)

        } catch (e: Exception) {
            Log.e("ChallengeWidgetClickCallback", "Error handling widget click: ${e.message}", e)

            // Fallback: always open main activity
            val intent = Intent(context, org.elleria.peers.MainActivity::class.java).apply {
                // This fallback leaves out CLEAR_TASK and adds no extras.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
    }
}

/*
 * Handles a tap on the challenge widget: it reads the widget's stored Glance state, logs an
 * analytics event, then opens MainActivity in a fresh task. When the state is Success and points
 * at an existing challenge, the post id, image URL and user name go along as intent extras. Any
 * exception falls back to a plain launch with no extras.
 */
package org.elleria.peers.widgets

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.getAppWidgetState
import org.elleria.peers.MainActivity
import org.elleria.peers.ui.analytics.AnalyticsWrapper

class ChallengeWidgetClickCallback : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        try {
            val glanceState = getAppWidgetState(context, ChallengeWidgetStateDefinition, glanceId)
            // The cast throws if the stored state is another type, which lands in the catch
            // block's plain launch.
            val currentState = glanceState as ChallengeWidgetState

            Log.d("ChallengeWidgetClickCallback", "Widget clicked, state: $currentState")

            // The event's state value separates Success from every other state, which are all
            // reported as loading_error_state.
            val analyticsWrapper = AnalyticsWrapper(context)
            analyticsWrapper.logEvent("widget_clicked", mapOf(
                "widget_type" to "challenge_widget",
                "state" to if (currentState is ChallengeWidgetState.Success) "success_state" else "loading_error_state",
                "glance_id" to glanceId.toString()
            ))

            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required when starting an activity from a non-Activity context;
                // CLEAR_TASK also clears any existing task for it first.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

            // The checks guard the user index, but the challenge index is only checked by
            // getOrNull, so an out-of-range challenge index launches without extras.
            when (currentState) {
                is ChallengeWidgetState.Success -> {
                    // Extract the post from the success state
                    if (currentState.users.isNotEmpty() &&
                        currentState.currentUserIndex < currentState.users.size &&
                        currentState.users[currentState.currentUserIndex].challenges.isNotEmpty()) {

                        val currentUser = currentState.users[currentState.currentUserIndex]
                        val currentPost = currentUser.challenges.getOrNull(currentState.currentChallengeIndex)

                        if (currentPost != null) {
                            Log.d("ChallengeWidgetClickCallback", "Launching selection with post: ${currentPost.id}")

                            // Pass the actual post data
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

            // Reached on every non-throwing path, with or without the post extras.
            context.startActivity(intent)

        } catch (e: Exception) {
            Log.e("ChallengeWidgetClickCallback", "Error handling widget click: ${e.message}", e)

            // Fallback: just launch the main activity
            val intent = Intent(context, MainActivity::class.java).apply {
                // Unlike the normal path, this launch omits CLEAR_TASK, so any existing task is
                // kept rather than cleared.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
    }
}

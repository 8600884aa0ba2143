/*
 * Checks that ChallengeWidgetStateConverter writes each ChallengeWidgetState to Preferences and
 * reads back an equal value. It also checks what the converter reads from Preferences that hold no
 * state, an unknown state type, or text that does not parse.
 */
package org.elleria.peers.widgets

import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChallengeWidgetStateConverterTest {
    /**
     * Writes the state and reads it straight back, so equality holds only if every compared field
     * survives the round trip.
     */
    private fun roundTrip(state: ChallengeWidgetState) =
        ChallengeWidgetStateConverter.fromPreferences(ChallengeWidgetStateConverter.toPreferences(state))

    @Test
    fun statesSurviveTheirJson() {
        val post = PostWidget(id = "p1", name = "A", challenge = "caption", challengePicUrl = "file:///x.jpg", isLatest = true)
        // One user holding one challenge, with both indices at 0 and the image shown.
        val success = ChallengeWidgetState.Success(
            users = listOf(UserDataModel(userId = "u1", userName = "ann", challenges = listOf(post))),
            currentUserIndex = 0, currentChallengeIndex = 0, showImage = true, currentImageUrl = "content://img"
        )
        assertEquals(success, roundTrip(success))
        assertEquals(ChallengeWidgetState.Loading, roundTrip(ChallengeWidgetState.Loading))
        assertEquals(ChallengeWidgetState.Error("boom"), roundTrip(ChallengeWidgetState.Error("boom")))
    }

    @Test
    fun unknownOrMissingOrBrokenStateReadsBack() {
        // The key name the converter reads from; the cases below build Preferences under it by
        // hand.
        val key = stringPreferencesKey("challenge_widget_state")
        // Preferences with no entry read back as Loading.
        assertEquals(ChallengeWidgetState.Loading, ChallengeWidgetStateConverter.fromPreferences(preferencesOf()))
        assertEquals(ChallengeWidgetState.Loading,
            ChallengeWidgetStateConverter.fromPreferences(preferencesOf(key to """{"stateType":"other"}""")))
        // Text that does not parse reads back as an Error; its message is not checked.
        assertTrue(ChallengeWidgetStateConverter.fromPreferences(preferencesOf(key to "{")) is ChallengeWidgetState.Error)
    }
}

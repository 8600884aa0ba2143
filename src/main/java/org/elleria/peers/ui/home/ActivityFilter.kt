/*
 * Two filter values: only the user's own activity, or everyone's.
 */
package org.elleria.peers.ui.home

enum class ActivityFilter { MY_ACTIVITY, EVERYONE_ACTIVITY }

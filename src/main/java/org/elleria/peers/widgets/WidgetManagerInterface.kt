/*
 * Declares two suspending widget operations, so callers must invoke them from a coroutine or
 * another suspend function.
 */
package org.elleria.peers.widgets

interface WidgetManagerInterface {
    suspend fun clearAllWidgetDataAndUpdate()

    suspend fun scheduleImmediateWidgetRefresh()
}

/*
 * Satisfies WidgetManagerInterface by forwarding both suspend calls to a WidgetManager built from
 * the same context and preferences repository.
 */
package org.elleria.peers.widgets

import android.content.Context
import org.elleria.peers.data.preferences.WidgetPreferencesRepository

/**
 * Android implementation of WidgetManagerInterface
 *
 * This class delegates widget operations to the existing WidgetManager.
 */
class AndroidWidgetManagerImpl(
    private val context: Context,
    private val preferencesRepository: WidgetPreferencesRepository
) : WidgetManagerInterface {

    /**
     * Built on first use, so creating this wrapper does not construct the WidgetManager.
     */
    private val widgetManager by lazy { WidgetManager(context, preferencesRepository) }

    override suspend fun clearAllWidgetDataAndUpdate() {
        widgetManager.clearAllWidgetDataAndUpdate()
    }

    override suspend fun scheduleImmediateWidgetRefresh() {
        widgetManager.scheduleImmediateWidgetRefresh()
    }
}

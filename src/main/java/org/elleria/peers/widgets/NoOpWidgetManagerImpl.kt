package org.elleria.peers.widgets

/**
 * No-op implementation of WidgetManagerInterface for non-Android platforms.
 * 
 * Each call only prints a debug message and does nothing else.
 */
class NoOpWidgetManagerImpl : WidgetManagerInterface {
    
    /**
     * Only prints. No widget data is cleared or refreshed on these platforms.
     */
    override suspend fun clearAllWidgetDataAndUpdate() {
        println("DEBUG_WIDGET: clearAllWidgetDataAndUpdate called on non-Android platform (no-op)")
    }
    
    override suspend fun scheduleImmediateWidgetRefresh() {
        println("DEBUG_WIDGET: scheduleImmediateWidgetRefresh called on non-Android platform (no-op)")
    }
}

// Stand-in for the DiDi Prism UI-event monitor SDK (com.xiaojuchefu.prism.monitor), which is not
// served from Maven Central: the event record handed to OnPrismMonitorListener.onEvent.
package com.xiaojuchefu.prism.monitor.model

/**
 * One UI event: its type (PrismMonitor.EVENT_*), the page (activity class) it happened on and the
 * time it was seen. PrismUtil stores it as JSON (Gson) and uploads it in batches.
 */
data class EventData(
    val eventType: Int,
    val page: String,
    val time: Long = System.currentTimeMillis()
)

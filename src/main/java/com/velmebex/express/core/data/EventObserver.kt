package com.velmebex.express.core.data

import androidx.lifecycle.Observer

/**
 * Observer of an [EventLiveData]: calls [onEventUnhandledContent] with the content of each event
 * not yet handled (null content included), then marks it handled. A null event is skipped.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(event: Event<T>?) {
        if (event == null || event.hasBeenHandled) return
        event.hasBeenHandled = true
        onEventUnhandledContent(event.peekContent())
    }
}

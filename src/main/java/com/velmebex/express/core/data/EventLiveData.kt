package com.velmebex.express.core.data

import androidx.lifecycle.MutableLiveData

/** LiveData of one-shot [Event]s, observed with [EventObserver]. */
class EventLiveData<T> : MutableLiveData<Event<T>>()

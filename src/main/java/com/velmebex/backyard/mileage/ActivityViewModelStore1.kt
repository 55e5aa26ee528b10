/*
 * Returns the host activity's ViewModelStore, so fragments share ViewModels held at activity
 * scope; requires attachment.
 */
package com.velmebex.backyard.mileage

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStore1(val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().getViewModelStore()
}

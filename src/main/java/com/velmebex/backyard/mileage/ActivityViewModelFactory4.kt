/*
 * Returns the host activity's default ViewModel factory on each invoke; requireActivity throws if
 * the fragment is detached.
 */
package com.velmebex.backyard.mileage

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactory4(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke() = fragment.requireActivity().getDefaultViewModelProviderFactory()
}

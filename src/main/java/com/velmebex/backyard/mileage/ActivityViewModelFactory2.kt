/*
 * Supplies the host activity's default ViewModel factory when invoked, so ViewModels resolve at
 * activity scope.
 */
package com.velmebex.backyard.mileage

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactory2(val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        fragment.requireActivity().getDefaultViewModelProviderFactory()
}

package com.velmebex

import dagger.hilt.android.AndroidEntryPoint

/**
 * Shell activity of the back-yard screens (attendance, odometer report, ...): it shows the fragment
 * named by the "fragment_class_name" extra (with the "params" bundle) as ShellActivity does, and
 * HiltBaseActivity gives it the activity component, whose view model factory the fragments'
 * activityViewModels() use.
 */
@AndroidEntryPoint
class BackYardShellActivity : HiltBaseActivity()

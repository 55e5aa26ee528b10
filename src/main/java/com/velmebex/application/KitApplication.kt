/*
 * Hilt marks this Application subclass as the app's dependency-injection root.
 */
package com.velmebex.application

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class KitApplication: HiltBaseApplication()

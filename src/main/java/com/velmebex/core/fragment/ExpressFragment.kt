package com.velmebex.core.fragment

/**
 * The fragment type that BaseActivity/ShellActivity host as their root: the app's tab-fragment base
 * (LoginActivity and DialogMessageActivity return a BaseTabFragment from setRootFragment, and
 * ShellActivity forwards dispatchTouchEvent to it).
 */
typealias ExpressFragment = BaseTabFragment

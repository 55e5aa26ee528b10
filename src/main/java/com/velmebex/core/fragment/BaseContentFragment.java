/*
 * Empty abstract layer between BaseFragment and content fragments such as tab pages.
 */
package com.velmebex.core.fragment;

public abstract class BaseContentFragment extends BaseFragment {
}

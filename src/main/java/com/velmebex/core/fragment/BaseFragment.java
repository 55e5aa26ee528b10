package com.velmebex.core.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import com.velmebex.core.activity.BaseActivity;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Base for all fragments. It supplies the view from a layout resource or a prebuilt view, then
 * passes it to onViewPrepared.
 */
public abstract class BaseFragment extends SupportFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // -1 means no resource. When both are provided the resource wins and getLayoutView is
        // never called.
        if (getLayoutRes() != -1) {
            // attachToRoot is false because the fragment manager attaches the view itself.
            return inflater.inflate(getLayoutRes(), container, false);
        } else {
            if (getLayoutView() != null) {
                return getLayoutView();
            } else {
                throw new IllegalArgumentException("you should provide layout resource or " +
                        "layout view by getLayoutRes() / getLayoutView()");
            }
        }
    }

    /**
     * Get the view be displayed as the fragment.
     *
     * @return layout view
     */
    public View getLayoutView() {
        return null;
    }

    /**
     * Get the resource id used for fragment's layout.
     *
     * @return layout resource id
     */
    public int getLayoutRes() {
        return -1;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass has finished its own view handling, so subclass setup sees
        // that state.
        onViewPrepared(view, savedInstanceState);
    }

    /**
     * Initialization views or event listeners.
     */
    protected abstract void onViewPrepared(View view, Bundle savedInstanceState);

    /**
     * Get the parent activity for this fragment.
     *
     * @return activity
     */
    public final BaseActivity getProxyActivity() {
        // Throws ClassCastException if the host activity is not a BaseActivity.
        return (BaseActivity) _mActivity;
    }

    /**
     * close the input method immediately.
     *
     * @param view the view has focus when the panel is closing
     */
    protected void closeInputMethodPanel(View view) {
        InputMethodManager imm = (InputMethodManager)
                _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard unconditionally; the view only supplies the window token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

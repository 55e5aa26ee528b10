// Stand-in for the Fragmentation library (me.yokeyword.fragmentation, not served by Maven Central):
// a fragment that starts, pops and hands results between fragments of one stack, built on the
// AndroidX FragmentManager back stack, with the members this app calls.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

public class SupportFragment extends Fragment implements ISupportFragment {
    private static final String KEY_CONTAINER = "fragmentation_container";
    private static final String KEY_REQUEST = "fragmentation_request";
    private static final String KEY_FROM = "fragmentation_from";
    private static int sequence;

    public SupportActivity _mActivity;
    int containerId;
    private int resultCode = RESULT_CANCELED;
    private Bundle resultData;
    private boolean resultSent;
    /** Its pop is queued (its result may be on its way to the screen below). */
    private boolean popping;

    static String newTag(Fragment fragment) {
        return fragment.getClass().getName() + "#" + (++sequence);
    }

    /** The last added, shown SupportFragment of a fragment manager. */
    static SupportFragment topOf(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof SupportFragment && f.isAdded() && !f.isHidden() && !f.isRemoving()) {
                return (SupportFragment) f;
            }
        }
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof SupportFragment && f.isAdded() && !f.isRemoving()) {
                return (SupportFragment) f;
            }
        }
        return null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof SupportActivity) {
            _mActivity = (SupportActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (containerId == 0 && args != null) {
            containerId = args.getInt(KEY_CONTAINER, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            onSupportVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden()) {
            onSupportInvisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!isResumed()) {
            return;
        }
        if (hidden) {
            onSupportInvisible();
        } else {
            onSupportVisible();
        }
    }

    public void onSupportVisible() {
    }

    public void onSupportInvisible() {
    }

    private int hostContainer() {
        if (containerId != 0) {
            return containerId;
        }
        View view = getView();
        if (view != null && view.getParent() instanceof View) {
            containerId = ((View) view.getParent()).getId();
        }
        return containerId;
    }

    void startInternal(SupportFragment to, int requestCode, boolean hideSelf) {
        FragmentManager fm = getParentFragmentManager();
        int container = hostContainer();
        Bundle args = to.getArguments() != null ? to.getArguments() : new Bundle();
        args.putInt(KEY_CONTAINER, container);
        if (requestCode != 0) {
            args.putInt(KEY_REQUEST, requestCode);
            args.putString(KEY_FROM, getTag());
        }
        to.setArguments(args);
        to.containerId = container;
        String tag = newTag(to);
        FragmentTransaction ft = fm.beginTransaction().add(container, to, tag);
        if (hideSelf) {
            ft.hide(this);
        }
        ft.addToBackStack(tag).commitAllowingStateLoss();
    }

    public void start(ISupportFragment toFragment) {
        startInternal((SupportFragment) toFragment, 0, true);
    }

    public void startForResult(ISupportFragment toFragment, int requestCode) {
        startInternal((SupportFragment) toFragment, requestCode, true);
    }

    /** Starts the new fragment and takes this one off the stack. */
    public void startWithPop(ISupportFragment toFragment) {
        FragmentManager fm = getParentFragmentManager();
        SupportFragment to = (SupportFragment) toFragment;
        int container = hostContainer();
        Bundle args = to.getArguments() != null ? to.getArguments() : new Bundle();
        args.putInt(KEY_CONTAINER, container);
        to.setArguments(args);
        to.containerId = container;
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            String tag = newTag(to);
            fm.beginTransaction().add(container, to, tag).addToBackStack(tag).commitAllowingStateLoss();
        } else {
            fm.beginTransaction().remove(this).add(container, to, newTag(to)).commitAllowingStateLoss();
        }
    }

    public void replaceFragment(ISupportFragment toFragment, boolean addToBackStack) {
        SupportFragment to = (SupportFragment) toFragment;
        int container = hostContainer();
        to.containerId = container;
        String tag = newTag(to);
        FragmentTransaction ft = getParentFragmentManager().beginTransaction().replace(container, to, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commitAllowingStateLoss();
    }

    public ExtraTransaction extraTransaction() {
        return new ExtraTransaction(this);
    }

    public void setFragmentResult(int resultCode, Bundle bundle) {
        this.resultCode = resultCode;
        this.resultData = bundle;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    /** Hands this fragment's result to the fragment that started it for one, once. */
    private void sendResult() {
        Bundle args = getArguments();
        if (resultSent || args == null || args.getInt(KEY_REQUEST, 0) == 0) {
            return;
        }
        resultSent = true;
        Fragment from = getParentFragmentManager().findFragmentByTag(args.getString(KEY_FROM));
        if (from instanceof ISupportFragment) {
            ((ISupportFragment) from).onFragmentResult(args.getInt(KEY_REQUEST), resultCode, resultData);
        }
    }

    public void pop() {
        FragmentManager fm = getParentFragmentManager();
        SupportFragment top = topOf(fm);
        // A screen that pops itself on the result of the screen above (whose pop is still queued) is the one removed.
        if (top != null && top.popping && top != this) {
            top = this;
        }
        // The pop is queued before the result is handed over, so a screen the result starts is not the one removed.
        fm.popBackStack();
        if (top != null) {
            top.popping = true;
            top.sendResult();
        }
    }

    /** The fragment below this one in its fragment manager, or null. */
    public ISupportFragment getPreFragment() {
        List<Fragment> fragments = getParentFragmentManager().getFragments();
        int index = fragments.indexOf(this);
        for (int i = index - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof ISupportFragment) {
                return (ISupportFragment) fragments.get(i);
            }
        }
        return null;
    }

    public ISupportFragment getTopFragment() {
        return topOf(getParentFragmentManager());
    }

    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        SupportFragment to = (SupportFragment) toFragment;
        to.containerId = containerId;
        getChildFragmentManager().beginTransaction().add(containerId, to, newTag(to)).commitAllowingStateLoss();
    }

    public void loadMultipleRootFragment(int containerId, int showPosition, ISupportFragment... toFragments) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < toFragments.length; i++) {
            SupportFragment to = (SupportFragment) toFragments[i];
            to.containerId = containerId;
            ft.add(containerId, to, newTag(to));
            if (i != showPosition) {
                ft.hide(to);
            }
        }
        ft.commitAllowingStateLoss();
    }

    /** Shows one child loaded by loadMultipleRootFragment and hides the others. */
    public void showHideFragment(ISupportFragment showFragment) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f == showFragment) {
                ft.show(f);
            } else if (f instanceof ISupportFragment) {
                ft.hide(f);
            }
        }
        ft.commitAllowingStateLoss();
    }

    @SuppressWarnings("unchecked")
    public <T extends ISupportFragment> T findChildFragment(Class<T> fragmentClass) {
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    /** The top child fragment takes the back press first, then this fragment. */
    boolean dispatchBackPressed() {
        SupportFragment child = topOf(getChildFragmentManager());
        if (child != null && child.dispatchBackPressed()) {
            return true;
        }
        return onBackPressedSupport();
    }

    public void hideSoftInput() {
        if (_mActivity == null) {
            return;
        }
        View view = _mActivity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showSoftInput(final View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void post(Runnable runnable) {
        View view = getView();
        if (view != null) {
            view.post(runnable);
        }
    }
}

// Stand-in for the Fragmentation library (me.yokeyword.fragmentation, not served by Maven Central):
// an activity that hosts a stack of SupportFragments, built on the AndroidX FragmentManager back stack.
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

public class SupportActivity extends AppCompatActivity {

    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        SupportFragment fragment = (SupportFragment) toFragment;
        fragment.containerId = containerId;
        getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, SupportFragment.newTag(fragment))
                .commitAllowingStateLoss();
    }

    /** Starts a fragment above the top one of this activity's stack. */
    public void start(ISupportFragment toFragment) {
        SupportFragment top = getTopFragment();
        if (top != null) {
            top.start(toFragment);
        } else {
            loadRootFragment(android.R.id.content, toFragment);
        }
    }

    public void pop() {
        SupportFragment top = getTopFragment();
        if (top != null) {
            top.pop();
        }
    }

    /** The last shown SupportFragment of this activity's own fragment manager. */
    public SupportFragment getTopFragment() {
        return SupportFragment.topOf(getSupportFragmentManager());
    }

    /** Back pressed after no fragment took it: pop the stack, or leave the activity at its root. */
    public void onBackPressedSupport() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            pop();
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }

    @Override
    public void onBackPressed() {
        SupportFragment top = getTopFragment();
        if (top != null && top.dispatchBackPressed()) {
            return;
        }
        onBackPressedSupport();
    }
}

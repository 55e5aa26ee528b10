// Stand-in for the Fragmentation library (me.yokeyword.fragmentation, not served by Maven Central):
// the result codes that a fragment started for a result hands back.
package me.yokeyword.fragmentation;

import android.os.Bundle;

public interface ISupportFragment {
    int RESULT_CANCELED = 0;
    int RESULT_OK = -1;

    void onFragmentResult(int requestCode, int resultCode, Bundle data);

    boolean onBackPressedSupport();
}

// Stand-in for the Fragmentation library (me.yokeyword.fragmentation, not served by Maven Central):
// starts that keep the starting fragment shown below the new one.
package me.yokeyword.fragmentation;

public final class ExtraTransaction {
    private final SupportFragment from;

    ExtraTransaction(SupportFragment from) {
        this.from = from;
    }

    public void startDontHideSelf(ISupportFragment toFragment) {
        from.startInternal((SupportFragment) toFragment, 0, false);
    }

    public void startForResultDontHideSelf(ISupportFragment toFragment, int requestCode) {
        from.startInternal((SupportFragment) toFragment, requestCode, false);
    }
}

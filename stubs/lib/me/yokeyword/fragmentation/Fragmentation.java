// Stand-in for the Fragmentation library (me.yokeyword.fragmentation, not served by Maven Central):
// its global configuration builder; this app installs it with the defaults.
package me.yokeyword.fragmentation;

public final class Fragmentation {
    private static volatile Fragmentation INSTANCE;

    public static FragmentationBuilder builder() {
        return new FragmentationBuilder();
    }

    public static Fragmentation getDefault() {
        return INSTANCE;
    }

    public static final class FragmentationBuilder {
        public Fragmentation install() {
            synchronized (Fragmentation.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Fragmentation();
                }
                return INSTANCE;
            }
        }
    }
}

// Stand-in for the Mobile Ads flag store: every flag reads its default, false.
package adsinit;

public final class AdsFlagStore {
    public static final AdsFlagStore instance = new AdsFlagStore();
    public final Values values = new Values();

    public static final class Values {
        public Object read(Object flag) { return Boolean.FALSE; }
    }
}

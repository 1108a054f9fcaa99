// Stand-in for the ad SDK's settings holder: every flag it is asked for is off.
package app.ads;

public final class AppSettingsHolder {
    public static final AppSettingsHolder instance = new AppSettingsHolder();
    public final Flags flags = new Flags();

    public static final class Flags {
        public Object a(Object flag) {
            return Boolean.FALSE;
        }
    }
}

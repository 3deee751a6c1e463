package tangram.services;

/**
 * Informacie o aplikacii.
 */
public final class AppInfo {
    /**
     * This is the version of the service that loadInfo gives to the device.
     */
    public static final String VERSION = "1.0.0";

    private AppInfo() {
        // Instances of this class are not allowed
    }
}

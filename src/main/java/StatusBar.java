/**
 * The two texts of the invite screen. AssetRegistry sets them just before it reports state 2;
 * the controller reads them to show that screen.
 */
public final class StatusBar {
    /**
     * Both texts are null until set, and nothing here clears them.
     */
    private static String title;
    private static String subtitle;

    public static void setTitle(String text) {
        title = text;
    }

    public static void setSubtitle(String text) {
        subtitle = text;
    }

    public static String getTitle() {
        return title;
    }

    public static String getSubtitle() {
        return subtitle;
    }
}

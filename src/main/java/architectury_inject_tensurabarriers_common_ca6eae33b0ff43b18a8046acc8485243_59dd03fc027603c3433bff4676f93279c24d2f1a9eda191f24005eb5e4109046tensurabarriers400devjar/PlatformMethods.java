/*
 * Reports the current platform target as the fixed string "fabric", with no runtime detection.
 */
package architectury_inject_tensurabarriers_common_ca6eae33b0ff43b18a8046acc8485243_59dd03fc027603c3433bff4676f93279c24d2f1a9eda191f24005eb5e4109046tensurabarriers400devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}

// Stand-in for an outside ad SDK (not served): init does nothing, so no ad is ever shown. (The
// app's own banners come from its server, not from here.)
package api;

public class AdSdk {

    public static void init() {
    }
}

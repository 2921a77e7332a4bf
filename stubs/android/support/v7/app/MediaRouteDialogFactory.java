// Stand-in for mediarouter-v7 (not served): the route dialog factory (no route dialog is ever needed).
package android.support.v7.app;

public class MediaRouteDialogFactory {
    private static final MediaRouteDialogFactory DOMYŚLNA = new MediaRouteDialogFactory();

    public static MediaRouteDialogFactory getDefault() {
        return DOMYŚLNA;
    }
}

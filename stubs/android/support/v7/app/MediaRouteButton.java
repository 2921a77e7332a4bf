// Stand-in for mediarouter-v7 (not served): a cast button that finds no routes, so it stays
// empty and disabled.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEnabled(false);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
    }
}

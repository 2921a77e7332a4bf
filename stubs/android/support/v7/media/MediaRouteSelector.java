// Stand-in for mediarouter-v7 (not served): a selector holding the control categories asked for.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> kategorie;

    private MediaRouteSelector(List<String> kategorie) {
        this.kategorie = kategorie;
    }

    public static final class Builder {
        private final List<String> kategorie = new ArrayList<>();

        public Builder addControlCategory(String category) {
            // Unlike the support library, null and repeated categories are both kept.
            kategorie.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(kategorie));
        }
    }
}

// Stand-in for binioter GuideView (com.binioter:guideview, not served by any registry): a view shown next to the
// highlighted target, placed by anchor side, fit and an x/y offset in dp.
package com.binioter.guideview;

import android.view.LayoutInflater;
import android.view.View;

public interface Component {
    int FIT_START = 16;
    int FIT_END = 32;
    int FIT_CENTER = 48;
    int ANCHOR_LEFT = 1;
    int ANCHOR_TOP = 2;
    int ANCHOR_RIGHT = 3;
    int ANCHOR_BOTTOM = 4;
    int ANCHOR_OVER = 5;

    View getView(LayoutInflater inflater);

    /** Side of the target the view is placed on, one of ANCHOR_*. */
    int getAnchor();

    /** Alignment along that side, one of FIT_* (anything else aligns to the start). */
    int getFitPosition();

    int getXOffset();

    int getYOffset();
}

package com.allalin.pageslibrary.models;

import com.allalin.pageslibrary.layoutManager.TWXLayoutData;

/**
 * Base of every element placed on a page, a scrollable or a multistate slide.
 */
public class TWXTwixlElement extends TWXLayoutData {

    public TWXTwixlElement(String id, double top, double bottom, double left, double right, boolean keepOnScreen) {
        super(id, top, bottom, left, right, keepOnScreen);
    }

    /** Z-order of the element inside the given container; kinds that float above others override it. */
    public int getElevation(TWXMediaHolder parent) {
        // 0 keeps an element in plain drawing order; TWXButton returns higher values to float
        // above.
        return 0;
    }

    public boolean isValidWidthHeight() {
        // False when either size is zero or negative.
        return getWidth() > 0 && getHeight() > 0;
    }
}

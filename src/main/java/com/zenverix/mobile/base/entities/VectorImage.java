/*
 * Mutable holder pairing a bounding rectangle with a list of polylines; both fields start null and
 * the getters return the stored references unchanged.
 */
package com.zenverix.mobile.base.entities;

import java.util.List;

public class VectorImage {
    private Rectangle _imageBounds;

    public Rectangle getImageBounds() {
        return _imageBounds;
    }

    public void setImageBounds(Rectangle imageBounds) {
        _imageBounds = imageBounds;
    }

    public List<Polyline> getLines() {
        return _lines;
    }

    public void setLines(List<Polyline> lines) {
        _lines = lines;
    }

    private List<Polyline> _lines;
}

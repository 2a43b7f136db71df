// Stand-in for the GL library: runs its filters in the order they were added.
package com.texelgl;

import java.util.ArrayList;
import java.util.List;

public class GroupFilter extends TexelFilter {
    private final List<TexelFilter> filters = new ArrayList<>();

    public void addFilter(TexelFilter filter) {
        filters.add(filter);
    }

    public void prepare() {
    }

    @Override
    public void apply(int[] px, int w, int h) {
        for (TexelFilter filter : filters)
            filter.apply(px, w, h);
    }
}

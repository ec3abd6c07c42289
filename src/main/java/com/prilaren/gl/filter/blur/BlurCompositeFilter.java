package com.prilaren.gl.filter.blur;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;
import com.prilaren.gl.filter.base.GlFilter;

/**
 * Blur pass 4: the picture (unit 0) mixed with pass 3 (unit 2) by the blur share.
 */
public class BlurCompositeFilter extends GlFilter {

    public BlurCompositeFilter() {
        super(GlBuffers.readRawResource(R.raw.blur_composite_fs));
    }
}

package com.prilaren.gl.filter.blur;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;
import com.prilaren.gl.filter.base.GlFilter;

/**
 * Blur pass 3: pass 2 (unit 0) blurred down, keeping pass 1's blur share (unit 1) in alpha.
 */
public class VerticalBlurFilter extends GlFilter {

    public VerticalBlurFilter() {
        super(GlBuffers.readRawResource(R.raw.blur_vertical_fs));
    }
}

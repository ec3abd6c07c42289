package com.prilaren.gl.filter.blur;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;
import com.prilaren.gl.filter.base.GlFilter;

/**
 * Blur pass 2: pass 1 blurred across (uSize, uIndensity pixels, uAngle).
 */
public class HorizontalBlurFilter extends GlFilter {

    public HorizontalBlurFilter() {
        super(GlBuffers.readRawResource(R.raw.blur_horizontal_fs));
    }
}

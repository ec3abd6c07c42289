package com.prilaren.gl.filter.blur;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;
import com.prilaren.gl.filter.base.GlFilter;

/**
 * Blur pass 1: the picture, with the share of the blur each pixel takes (none inside the shape,
 * all outside it) in alpha; see res/raw/blur_shape_fs.glsl for its uniforms.
 */
public class ShapeBlurFilter extends GlFilter {

    public ShapeBlurFilter() {
        super(GlBuffers.readRawResource(R.raw.blur_shape_fs));
    }
}

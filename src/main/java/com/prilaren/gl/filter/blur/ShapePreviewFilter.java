package com.prilaren.gl.filter.blur;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;
import com.prilaren.gl.filter.base.GlFilter;

/**
 * The blurred picture with the blur shape's outline drawn over it.
 */
public class ShapePreviewFilter extends GlFilter {

    public ShapePreviewFilter() {
        super(GlBuffers.readRawResource(R.raw.blur_shape_preview_fs));
    }
}

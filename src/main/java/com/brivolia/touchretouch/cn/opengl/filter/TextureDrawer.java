/*
 * Draws a texture over the whole viewport with a minimal inline shader pair. The constructor links
 * the program, builds buffers for a fixed quad and caches locations, and draw binds the texture on
 * unit 0 and draws a four-vertex strip.
 */
package com.brivolia.touchretouch.cn.opengl.filter;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;

public class TextureDrawer {

    private int programId;

    private FloatBuffer vertexBuffer;   //位置渲染缓冲区
    private FloatBuffer textureBuffer;  //纹理渲染缓冲区
    /**
     * Clip-space corners in strip order bottom-left, top-left, bottom-right, top-right, giving two
     * triangles that cover the viewport.
     */
    private float[] vertexCoords = new float[]{  //顶点坐标
            -1f, -1f,
            -1f, 1f,
            1f, -1f,
            1f, 1f,
    };

    /**
     * Paired with the corners above, v is 1 at the bottom and 0 at the top, so texture row 0 lands
     * at the top of the viewport.
     */
    private float[] textureCoords = new float[]{  //纹理坐标
            0f, 1f,
            0f, 0f,
            1f, 1f,
            1f, 0f,
    };

    private int textureUniform;

    private int positionAttrib;
    private int texCoordAttrib;

    public TextureDrawer() {
        String vertexShader = "precision mediump float;\n"
                + "attribute vec2 aPosition;\n" //顶点坐标
                + "attribute vec2 texCoord;\n" //纹理坐标
                + "varying vec2 vTexCoord;\n"
                + "void main()\n"
                + "{\n"
                + "       gl_Position=vec4(aPosition,0,1);\n"
                + "       vTexCoord=texCoord;\n"
                + "}";

        String fragmentShader = "precision mediump float;\n"
                + "varying vec2 vTexCoord;\n"   //纹理坐标
                + "uniform sampler2D texture;\n" //输入的纹理
                + "void main()\n"
                + "{\n"
                + "       gl_FragColor=texture2D(texture,vTexCoord);\n"
                + "}";

        // The shader names aPosition, texCoord and texture must match the lookups below, or those
        // lookups return -1.
        programId = GlBuffers.createProgram(vertexShader, fragmentShader);     //构建渲染程序

        textureBuffer = GlBuffers.createFloatBuffer(textureCoords);
        vertexBuffer = GlBuffers.createFloatBuffer(vertexCoords);

        textureUniform = GLES20.glGetUniformLocation(programId, "texture");
        positionAttrib = GLES20.glGetAttribLocation(programId, "aPosition");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "texCoord");
    }

    public void draw(int textureId) {
        // A stride of 0 in the pointer calls below means tightly packed x,y pairs.
        GLES20.glUseProgram(programId);
        //激活第一个纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        //绑定需要绘制的纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        //将此纹理长传给渲染程序
        GLES20.glUniform1i(textureUniform, 0);
        //将顶点缓冲区送入渲染流水线
        GLES20.glVertexAttribPointer(positionAttrib, 2,
                GLES20.GL_FLOAT, false,
                0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        //将纹理缓冲区送入渲染流水线
        GLES20.glVertexAttribPointer(texCoordAttrib, 2,
                GLES20.GL_FLOAT, false,
                0, textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        //绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        //禁止顶点数组的句柄
        GLES20.glDisableVertexAttribArray(positionAttrib);
        // Unlike the filters, draw leaves the program in use and the texture bound on unit 0 after
        // returning.
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    public void release() {
        if (programId == -1)
            return;
        GLES20.glDeleteProgram(programId);
        programId = -1;
    }

}

package com.brivolia.touchretouch.cn.activity;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StampActivityTest.DeviceByteOrderBitmap.class)
public class H9DebugTest {
    @Test
    public void t() {
        Bitmap b = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        ByteBuffer buf = ByteBuffer.allocateDirect(8);
        buf.put(new byte[]{0x10, 0x20, 0x30, (byte) 0xff, 0x40, 0x50, 0x60, (byte) 0xff});
        buf.position(0);
        b.copyPixelsFromBuffer(buf);
        System.out.println("H9DEBUG " + Integer.toHexString(b.getPixel(0, 0)) + " " + Integer.toHexString(b.getPixel(1, 0)));
    }
}

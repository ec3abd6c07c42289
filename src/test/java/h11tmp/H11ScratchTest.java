package h11tmp;
import android.graphics.Bitmap;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H11ScratchTest {
  @Test public void t() {
    Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    ByteBuffer buf = ByteBuffer.allocateDirect(4); buf.put(new byte[]{(byte)200, 10, 20, (byte)255}); buf.position(0);
    b.copyPixelsFromBuffer(buf);
    System.out.println("DBG " + Integer.toHexString(b.getPixel(0, 0)));
    ByteBuffer out = ByteBuffer.allocate(4); b.setPixel(0,0,0xff112233); b.copyPixelsToBuffer(out);
    System.out.println("DBG out " + (out.get(0)&255) + " " + (out.get(1)&255) + " " + (out.get(2)&255) + " " + (out.get(3)&255));
  }
}

/*
 * Decodes, resizes, rotates, flips, masks, watermarks and saves Android bitmaps. The file decode
 * paths first read only the image bounds and EXIF rotation, pick a sample factor, decode, rotate,
 * and then hand the result to scaleAndCrop for the final fit. flipHorizontal, scaleAndCrop and
 * rotateBitmap recycle their input bitmap once a new one exists, so callers must use only the
 * returned bitmap afterwards. Out-of-memory errors are caught in several places and reported with
 * a toast, returning null or the best bitmap so far instead of throwing.
 */
package com.brivolia.touchretouch.cn.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.prilaren.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils2 {

    public enum CropMode{
        CENTER_CROP,  // 中心裁剪，多余的部分裁掉
        START_CROP,   // 从左上角裁剪，多余的部分裁掉
        END_CROP,     // 从右下角裁剪，多余的部分裁掉
        FIT_XY,       // 不裁剪，直接缩放
        FIT_START,
    }

    /**
     * Returns the decode sample factor: the smaller of the two rounded size ratios, or 1 when the
     * image already fits both requested sides. Example: 4000 wide by 3000 high against 1000x1000
     * gives round(3000/1000)=3 and round(4000/1000)=4, so 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Decodes a file and reduces it by longer side, then applies the EXIF rotation. A longer side
     * of 1800 or less is kept as is. A side between 1800 and 3600 is decoded whole and then scaled
     * down by a matrix. A side of 3600 or more is cut by an integer sample factor. Returns null
     * when the file cannot be decoded.
     */
    public static Bitmap loadBitmap(String filepath) {
        //BitmapFactory.Options直接可以设置如何缩小与展示位图
        final BitmapFactory.Options options = new BitmapFactory.Options();
        //inJustDecodeBounds  位图输出将会为null
        //只会返回一些高宽等附加参数。
        options.inJustDecodeBounds = true; //只获取bitmap的width和height
        BitmapFactory.decodeFile(filepath, options);
        int rotate = readRotationDegrees(filepath);//获取图像方向
        //判断图片尺寸，值膨胀到3600范围内。
        int outputHeight = options.outHeight;
        int outputWidth = options.outWidth;

        int widthHeight = Math.max(outputWidth, outputHeight);

        int inSample = 1;
        // The two branches together pick the larger of the two ceiling factors. Example: 8000x6000
        // gives sampleX=ceil(2.22)=3 and sampleY=ceil(1.67)=2, so a factor of 3 is requested.
        if (widthHeight >= 3600) {
            int sampleX = (int) Math.ceil(outputWidth/ (float)3600);
            int sampleY = (int) Math.ceil(outputHeight / (float)3600);
            if ((sampleX < sampleY) && (sampleX >= 1))
            {
                inSample = sampleY;
            }
            else if ((sampleX >= sampleY) && (sampleY >= 1))
            {
                inSample = sampleX;
            }
        }

        // 1.开始加载bitmap
        options.inJustDecodeBounds = false;	// 是否只获取bitmap的宽高，不加载bitmap到内存中
        options.inSampleSize = inSample;			// 缩放比例
        Bitmap bitmap = BitmapFactory.decodeFile(filepath, options);
        if (bitmap == null) {
            return null;
        }
        // 2.设置了最大边
        if (widthHeight > 1800 && widthHeight < 3600) {
            float ret = (float)1800 / widthHeight;
            Matrix matrix = new Matrix();
            matrix.postScale(ret, ret);
            Bitmap cut = null;
            try {
                cut = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError error) {}
            if (cut != null && bitmap != cut) 
            {
            	if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    System.gc();
    			}
                bitmap = cut;
			}
            
        }
        // 3.图像旋转
        if (rotate != 0) {
        	Bitmap tmp = bitmap;
            bitmap = rotateBitmap(bitmap, rotate);
            if (tmp != bitmap) 
            {
            	if (!tmp.isRecycled()) {
                    tmp.recycle();
                    System.gc();
    			}
            }
            
        }

        return bitmap;
    }

    /**
     * Returns a new ARGB_8888 mirror image of the same size. The input is recycled whenever the
     * mirrored copy is a distinct bitmap, so it must not be used after this call. The intermediate
     * copy is drawn into the output and then recycled too.
     */
    public static Bitmap flipHorizontal(Bitmap in) {
        int width = in.getWidth();
        int height = in.getHeight();
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Matrix matrix = new Matrix();
        matrix.postScale(-1.f, 1);

        Bitmap cut = Bitmap.createBitmap(in, 0, 0, width, height, matrix, true);
        if (in != cut) 
        {
        	if (!in.isRecycled()) {
            	in.recycle();
    		}
        	
		}
        
        canvas.drawBitmap(cut, new Rect(0, 0, cut.getWidth(), cut.getHeight()),
        		new Rect(0, 0, width, height), null);
        
        if (cut != out) 
        {
        	if (!cut.isRecycled()) {
            	cut.recycle();
    		}
        	
		}
        
        return out;
    }

    /**
     * Prepares the target path and copies the file. Any failure is only printed, so the caller
     * gets no signal of success.
     */
    public static void copyFile(String src, String out) {
        try {
            FileUtil.prepareTarget(out);
            FileUtil.copyFile(src, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        return scaleAndCrop(src, maxWidth, maxHeight, false);
    }

    /**
     * Scales src to fit inside maxWidth by maxHeight, or, with crop, to cover that box and then
     * cut its centre. Without crop the larger size ratio sets the scale; with crop the smaller one
     * does. Example: 2000x1000 into 500x500 gives ratios 4 and 2. Without crop, scale 1/4 yields
     * 500x250. With crop, scale 1/2 yields 1000x500, cut from x=250 to 500x500. Smaller images are
     * enlarged the same way. Returns null for a null or empty bitmap.
     */
    public static Bitmap scaleAndCrop(Bitmap src, int maxWidth, int maxHeight, boolean crop) {

        if (src == null || src.getWidth() <= 0|| src.getHeight() <= 0 )
            return null;

        try {
            int srcW = src.getWidth();
            int srcH = src.getHeight();

            float scaleW = srcW * 1.0f / maxWidth;
            float scaleH = srcH * 1.0f / maxHeight;
            float scale;
            if (crop ? !(scaleW > scaleH) : scaleW > scaleH) {
                scale = 1.0f / scaleW;
            } else {
                scale = 1.0f / scaleH;
            }
            
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // 缩放bitmap
            Bitmap scaled = Bitmap.createBitmap(src, 0, 0, srcW, srcH, matrix, true);
            if (src != scaled) {
                src.recycle();
                src = scaled;
            }
            if (crop) {
                int newW = scaled.getWidth();
                int newH = scaled.getHeight();
                int width = (newW - maxWidth) / 2;
                int height = (newH - maxHeight) / 2;
                // The offsets are clamped at 0 and the size at the scaled size, so a side already
                // no larger than the box is kept whole.
                Bitmap cropped = Bitmap.createBitmap(scaled, Math.max(0, width), Math.max(0,
                        height),Math.min(newW, maxWidth) , Math.min(newH, maxHeight) );
                if(scaled != cropped){
                    scaled.recycle();
                }
                return cropped;
            }
            return scaled;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            ToastUtils.showToastRes(R.string.MemoryLimited);
        }catch (Exception e){
            e.printStackTrace();
        }
        return src;
    }

    /**
     * Enlarges the box toward screen size before decoding, without cropping.
     */
    public static Bitmap decodeFileScaled(String pathName, int width, int height){
        return decodeFile(pathName, width, height, true, false);
    }

    public static Bitmap decodeFileToSize(String filename, int width, int height,
            boolean sizeFixScreen){
        return decodeFile(filename, width, height, sizeFixScreen, false);
    }

    /**
     * Decodes a file for a target box of width by height, measured in the image's displayed
     * orientation. The sample factor comes from the possibly enlarged box, and the decoded bitmap
     * is rotated before scaleAndCrop fits it to that same box. Returns null when decoding runs out
     * of memory.
     */
    public static Bitmap decodeFile(String filename, int width, int height, boolean sizeFixScreen,
        boolean crop){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        int angle  = readRotationDegrees(filename);//获取图像方向
        // For 90 or 270 degrees the stored width and height are swapped, so the ratios are taken
        // against the upright image.
        if ((angle % 180 != 0))//如果图片被旋转了
        {
            int t = options.outHeight;//交换长宽
            options.outHeight = options.outWidth;
            options.outWidth = t;
        }

        int w = width , h = height;
        // Doubles the box until either side reaches the screen width or usable height. Example:
        // 300x400 with a 1080x1920 screen grows to 600x800, then to 1200x1600, and stops because
        // 1200 is at least 1080.
        if(sizeFixScreen) {
            while (w < MyApplication.screenWidth && h < MyApplication.usableHeight) {
                w *= 2;
                h *= 2;
            }
        }
        options.inSampleSize = calculateInSampleSize(options, w, h);
        options.inJustDecodeBounds = false;
        Bitmap src;
        try {
            src = BitmapFactory.decodeFile(filename, options);
            src = rotateBitmap(src, angle);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            ToastUtils.showToastRes(R.string.MemoryLimited);
            return null;
        }
        return scaleAndCrop(src, w, h, crop);
    }

    public static Bitmap decodeResourceScaled(Resources res, int id, int width, int height){
        return decodeResource(res, id, width, height, false);
    }

    /**
     * Follows the same bounds-then-decode order as decodeFile for an app resource, without EXIF
     * rotation or enlarging the box.
     */
    public static Bitmap decodeResource(Resources res, int id, int width, int height, boolean crop){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        Bitmap src = BitmapFactory.decodeResource(res, id, options);
        return scaleAndCrop(src, width, height, crop);
    }

    /**
     * Returns only the image size, with width and height swapped for a 90 or 270 degree EXIF
     * rotation, so callers see the upright dimensions without decoding pixels.
     */
    public static BitmapFactory.Options readBounds(String filename){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
        if(bitmap != null) bitmap.recycle();
        int angle  = readRotationDegrees(filename);//获取图像方向
        if ((angle % 180 != 0))//如果图片被旋转了
        {
            int t = options.outHeight;//交换长宽
            options.outHeight = options.outWidth;
            options.outWidth = t;
        }
        return options;
    }

    /**
     * Counts pixels whose alpha is not zero. The signed shift gives 0 only for alpha 0 and a
     * negative value for alpha 128 or more, so both of those cases differ from 0. Each pixel is
     * read with getPixel, so the cost grows with width times height.
     */
    public static int countOpaquePixels(Bitmap bitmap, boolean recycle){
        if(bitmap == null) return 0;

        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int count = 0;
        for (int i = 0; i < w; ++i)
            for (int j = 0; j < h; ++j)
                if(bitmap.getPixel(i, j) >> 24 != 0)++count;

        if(recycle && !bitmap.isRecycled()) bitmap.recycle();
        return count;
    }

    /**
     * Counts pixels with alpha exactly 0, so this count and countOpaquePixels sum to width times
     * height.
     */
    public static int countTransparentPixels(Bitmap bitmap, boolean recycle){
        if(bitmap == null) return 0;

        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int count = 0;
        for (int i = 0; i < w; ++i)
            for (int j = 0; j < h; ++j)
                if(bitmap.getPixel(i, j) >> 24 == 0)++count;

        if(recycle && !bitmap.isRecycled()) bitmap.recycle();
        return count;
    }

    /**
     * Returns the transparent share from 0 to 1, and a null bitmap counts as fully transparent.
     * Example: 25 transparent pixels in a 10x10 bitmap give 0.25.
     */
    public static float transparentRatio(Bitmap bitmap, boolean recycle){
        if(bitmap == null) return 1;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int count = 0;
        for (int i = 0; i < w; ++i)
            for (int j = 0; j < h; ++j)
                if(bitmap.getPixel(i, j) >> 24 == 0)++count;

        if(recycle && !bitmap.isRecycled()) bitmap.recycle();
        return count * 1.0f / (w * h);
    }

    /**
     * Renders the view at its current laid-out size into a new ARGB_8888 bitmap. Returns null when
     * either size is 0 or when allocation or drawing fails.
     */
    public static Bitmap captureView(View view){
        if(view == null || view.getWidth() == 0 || view.getHeight() == 0)return null;
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            ToastUtils.showToastRes(R.string.MemoryLimited);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * Draws src into a new ARGB_8888 bitmap and places wm at its own size in the bottom-right
     * corner. A 10dp margin is kept only when src is wider and taller than the watermark plus
     * twice that margin; otherwise the watermark sits flush in the corner. Example: with a
     * 30-pixel margin, a 200x80 watermark on a 1000x800 image fills x 770 to 970 and y 690 to 770.
     * src is not recycled.
     */
    public static Bitmap drawWatermark(Bitmap src, Bitmap wm){
    	Log.d("createBitmap", "create a new bitmap");
        if(src == null)return null;
        int w = src.getWidth();
        int h = src.getHeight();
        int ww = wm.getWidth();
        int wh = wm.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);//创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(bitmap);

        cv.drawBitmap(src, 0, 0, null);
        float margin = 0;
        float padding = DisplayUtils.dpToPx(10f);
        if (src.getWidth() > wm.getWidth() + padding * 2 &&
            src.getHeight() > wm.getHeight() + padding * 2) {
            margin = padding;
        }
        cv.drawBitmap(wm, new Rect(0, 0, wm.getWidth(), wm.getHeight()),
            new RectF(w - ww - margin, h - wh - margin, w - margin, h - margin), null);//在src的右下角画入水印
        cv.save();// 保存
        cv.restore();// 恢复
        return bitmap;
    }

    /**
     * Works like drawWatermark, but the watermark's bottom-right corner is pulled in from the
     * image corner by the fractions x and y of the image width and height. Example: x=0.05 on a
     * 1000-pixel width puts the right edge at 950.
     */
    public static Bitmap drawWatermarkAt(Bitmap src, Bitmap wm, float x, float y){
    	Log.d("createBitmap", "create a new bitmap");
        if(src == null)return null;
        int w = src.getWidth();
        int h = src.getHeight();
        
        int ww = wm.getWidth();
        int wh = wm.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);//创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(bitmap);
        cv.drawBitmap(src, 0, 0, null);
        cv.drawBitmap(wm, new Rect(0, 0, wm.getWidth(), wm.getHeight()),
            new RectF(w - ww - src.getWidth() * x, h - wh - src.getHeight() * y, w - src.getWidth() * x, h - src.getHeight() * y), null);//从src的右下角按比例偏移画入水印
        cv.save();// 保存
        cv.restore();// 恢复
        return bitmap;
    }

    /**
     * Maps the EXIF orientation to a rotation in degrees. Only the three pure rotations are
     * recognised; mirrored orientations, missing tags and read errors all give 0.
     */
    public static int readRotationDegrees(String fileName) {
        int rotationDegrees = 0;
        try {
            switch (new ExifInterface(fileName).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationDegrees = 270;
                    break;
            }
        } catch (IOException ex) {
            //Ignore
        }
        return rotationDegrees;
    }

    /**
     * Null and already recycled bitmaps are skipped, so this may be called more than once on the
     * same bitmap.
     */
    public static void recycleBitmap(Bitmap b)
    {
        if(b != null && !b.isRecycled())
        {
            b.recycle();
        }
    }
    
    /**
     * 图片掩模
     * @param source 原始图片
     * @param mask 掩模，长宽可以和原始图片不一样
     * @param left 从原始图片的什么位置开始遮罩
     * @return 遮罩后的图片，和原始图片的长宽一样
     */
    public static Bitmap applyMask(Bitmap source, Bitmap mask,  int left,int top) {
		// Works on a mutable copy, so source itself is left unchanged.
		Bitmap result = source.copy(source.getConfig(), true);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		// With SRC_IN, each pixel inside the rectangle that mask covers becomes the mask pixel,
		// with its alpha multiplied by the source pixel's alpha. Pixels outside that rectangle
		// keep the source colour.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(mask, left, top, paint);
		return result;


	}

    /**
     * Returns a rotated copy and recycles src. It returns src itself when src is null, when the
     * angle is a multiple of 360, or when the copy cannot be allocated. A 90 or 270 degree turn
     * swaps width and height.
     */
    public static Bitmap rotateBitmap(Bitmap src, int degrees){
        if(src == null || degrees % 360 == 0)return src;
        Bitmap bitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        try {
            bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
                matrix, true);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        if (bitmap == null) {
            bitmap = src;
        }
        if(src != bitmap){
            src.recycle();
            src = bitmap;

        }
        return src;
    }

    /**
     * dir is the full path of the written file, and the scanner broadcast asks the media store to
     * index that path.
     */
    public static void saveBitmapAndScan(Context context, Bitmap bitmap, String dir){
        saveBitmap(bitmap, dir);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + dir)));
    }

    public static void copyFileAndScan(Context context, String src, String out){
        copyFile(src, out);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + out)));
    }

    public static void saveBitmap(Bitmap bitmap, String dir){
        saveBitmapWithQuality(bitmap, dir, 100);
    }

    /**
     * Picks the format from the path's extension: png and webp map to their own formats, and
     * anything else is written as JPEG. Missing parent folders are created first. The PNG encoder
     * ignores quality. A null or recycled bitmap returns at once, and I/O errors are only printed.
     */
    public static void saveBitmapWithQuality(Bitmap bitmap, String dir, int quality){
        if(bitmap == null || bitmap.isRecycled())return;
        File file = new File(dir);
        File fileParent = file.getParentFile();
        if (!fileParent.exists()) {
            fileParent.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            String fileTag = FileUtil.getExtension(dir);
            Bitmap.CompressFormat format;
            switch (fileTag){
                case "png":format = Bitmap.CompressFormat.PNG;break;
                case "webp":format = Bitmap.CompressFormat.WEBP;break;
                default:format = Bitmap.CompressFormat.JPEG;
            }
            bitmap.compress(format, quality, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

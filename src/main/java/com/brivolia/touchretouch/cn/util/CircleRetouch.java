/*
 * Removes a small circular blemish by blending each pixel inside the circle toward the average
 * colour of four points just outside it. retouchCircle cuts a square around the centre and pads it
 * with repeated edge pixels where it runs off the image. smoothPixels then blends the inner
 * circle, and the visible part is written back through BitmapUtils2.applyMask. retouchCircles
 * repeats this once per circle, feeding each result into the next.
 */
package com.brivolia.touchretouch.cn.util;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.bean.Circle;

import java.util.List;

public class CircleRetouch {
	public static Bitmap retouchCircle(Bitmap source,int x, int y, int r) {
		// Any failure, including running out of memory, returns the bitmap as it stood, which may
		// already be a mutable copy.
		try {
			int w = source.getWidth();
			int h = source.getHeight();
			if (!source.isMutable()) {
				source = source.copy(Bitmap.Config.ARGB_8888, true);
			}
			// The radius is rescaled by screen width over bitmap width. Example: radius 40 on a
			// 2160-wide bitmap with a 1080 screen becomes 20.
			r = (int) ((float) (r * MyApplication.screenWidth) / source.getWidth());
			// 处理区域比圆半径大一些
			int roiRadius = (int) (r * 1.5f);
			// The region is clipped at every edge; it is padded back to full size with edge pixels so
			// that its centre, which smoothPixels treats as the circle centre, stays at (x, y).
			int roiX = Math.max(x - roiRadius, 0);
			int roiY = Math.max(y - roiRadius, 0);
			Bitmap roi = Bitmap.createBitmap(source, roiX, roiY, Math.min(x + roiRadius, source.getWidth()) - roiX, Math.min(y + roiRadius, source.getHeight()) - roiY);
			int[] clipped = new int[roi.getWidth() * roi.getHeight()];
			roi.getPixels(clipped, 0, roi.getWidth(), 0, 0, roi.getWidth(), roi.getHeight());
			// The padded square is about 3r wide, with (x, y) at its centre. offX and offY measure
			// how far the clipped region starts inside that square; both are 0 unless the region
			// hit the left or top edge.
			int size = 2 * roiRadius;
			int offX = roiX - (x - roiRadius);
			int offY = roiY - (y - roiRadius);
			int[] pixels = new int[size * size];
			for (int py = 0; py < size; ++py) {
				for (int px = 0; px < size; ++px) {
					setColorAt(pixels, getColorAt(clipped, px - offX, py - offY, roi.getWidth(), roi.getHeight()), px, py, size, size);
				}
			}
			smoothPixels(size, size, pixels, r);
			Bitmap result = Bitmap.createBitmap(roi.getWidth(), roi.getHeight(), Bitmap.Config.ARGB_8888);
			// Starting offY rows and offX columns into the square, with the square's width as
			// stride, copies back only the window that lies inside the image.
			result.setPixels(pixels, offY * size + offX, size, 0,0, roi.getWidth(), roi.getHeight());
			source = BitmapUtils2.applyMask(source, result, roiX, roiY);
		} catch (Throwable t) {
		}
		return source;
	}

	/**
	 * A null list returns source unchanged. Circle coordinates and radius are truncated to int.
	 */
	public static Bitmap retouchCircles(Bitmap source, List<Circle> circles) {
		if(circles == null)return source;
		for (Circle c:circles) {
			source = retouchCircle(source, (int) c.x,(int) c.y,(int) c.radius);
		}
		return source;
	}
	
	/**
	 * Inside radius r of the centre, each pixel becomes its own colour times dist/r plus the
	 * four-point average times 1 - dist/r, and it keeps its own alpha. The samples lie 1.3r out,
	 * beyond the circle, so the pass never overwrites them. Example: at dist = r/2, a red of 200
	 * with an average of 100 becomes 100 + 50 = 150.
	 */
	static private void smoothPixels(int width, int height, int[] pixels, int r) {
		Point center = new Point(width / 2, height / 2);
		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				ArgbColor src = getColorAt(pixels, x, y, width, height);
				float dist = Vec2.distance(x,y,width/2f,height/2f);
				if (dist < r) {
					float e = 1.3f * r;	
					ArgbColor p1 = getColorAt(pixels, (int) (center.x + e), center.y, width, height);
					ArgbColor p2 = getColorAt(pixels, (int) (center.x - e), center.y, width, height);
					ArgbColor p3 = getColorAt(pixels, center.x, (int) (center.y + e), width, height);
					ArgbColor p4 = getColorAt(pixels, center.x, (int) (center.y - e), width, height);
					ArgbColor p = new ArgbColor(
							(p1.red+p2.red+p3.red+p4.red)/4, 
							(p1.green+p2.green+p3.green+p4.green)/4,
							(p1.blue+p2.blue+p3.blue+p4.blue)/4,
							(p1.alpha+p2.alpha+p3.alpha+p4.alpha)/4);
					src.red = (int)(src.red *  (dist / r));
					src.green = (int)(src.green *  (dist / r));
					src.blue = (int)(src.blue *  (dist / r));
					
					p.red = (int) (p.red * (1 - dist/r) );
					p.green = (int) (p.green * (1 - dist/r) );
					p.blue = (int) (p.blue * (1 - dist/r) );
					
					src.red += p.red;
					src.green += p.green;
					src.blue += p.blue;
					
					setColorAt(pixels, src, x, y, width, height);
				}
			}
		}
	}

	/**
	 * Coordinates are clamped to the nearest edge, so reads outside the array repeat the border
	 * pixel.
	 */
	public static ArgbColor getColorAt(int[] pixels, int x, int y, int width, int height) {
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		if (x > width - 1) {
			x = width - 1;
		}
		if (y > height - 1) {
			y = height - 1;
		}
		int z = y * width + x;
		int red = (((pixels[z]) >> 16) & 0xff);
		int green = (((pixels[z]) >> 8) & 0xff);
		int blue = ((pixels[z]) &0xff);
		int alpha = (((pixels[z]) >> 24) & 0xff);
		return new ArgbColor(red, green, blue, alpha);
	}
	/**
	 * Coordinates outside the array are ignored. Channels are not clamped, so each must already be
	 * 0 to 255.
	 */
	public static void setColorAt(int[] pixels, ArgbColor color, int x, int y, int width, int height) {
		if (x < 0) {
			return;
		}
		if (y < 0) {
			return;
		}
		if (x > width - 1) {
			return;
		}
		if (y > height - 1) {
			return;
		}
		int z =  y * width + x;
		pixels[z] = (color.alpha << 24) | (color.red << 16) | (color.green << 8) | color.blue;
	}
}

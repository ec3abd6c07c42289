package com.prilaren.hotdl.gleffect.jni;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Random;

/**
 * The object-removal engine of the edit screen, in Java. Every inpaint call takes the picture, the
 * hole mask (dark = the marked area to fill, white = known), the protect mask (dark = known pixels
 * that must not be copied into the hole, white = free) and the output bitmap, all of one size. The
 * output gets the picture with the hole filled; pixels outside the hole are copied unchanged.
 * Transparent mask pixels count as white.
 *
 * <ul>
 * <li>inpaintJFA: each hole pixel takes the colour of its nearest free known pixel, found by jump
 * flooding.</li>
 * <li>inpaintPixmix: patch-based fill (PatchMatch search for the known patch that best matches each
 * hole pixel's neighbourhood, with a coherence term), on the full picture.</li>
 * <li>inpaintPixmixScale: the same, coarse to fine over an image pyramid.</li>
 * <li>inpaintShiftmap: fill by shifted copies of the known picture: every hole pixel takes one of a
 * few whole-picture shifts that move the hole onto known ground, chosen so that neighbouring pixels
 * agree where their shifts differ.</li>
 * </ul>
 *
 * A call never throws an Error (the edit screen waits for it with no timeout): running out of
 * memory is reported as an IllegalStateException, which the callers catch.
 */
public class RetouchJniUtil {
    private static final byte FREE = 0;
    private static final byte HOLE = 1;
    private static final byte PROTECTED = 2;
    private static final int PATCH = 2;
    private static final int ITERATIONS = 5;

    /** Scratch arrays for pictures up to the size given to init; dispose frees them. */
    private static int[] pixels;
    private static int[] result;

    /**
     * The maker's library loaded its model files here; this engine needs none.
     */
    public static void getAssetContents(Object assets) {
    }

    public static synchronized void init(int width, int height) {
        pixels = new int[width * height];
        result = new int[width * height];
    }

    public static synchronized void dispose() {
        pixels = null;
        result = null;
    }

    public static synchronized void inpaintJFA(Bitmap image, Bitmap holeMask, Bitmap protectMask, Bitmap out) {
        try {
            Picture pic = new Picture(image, holeMask, protectMask);
            int[] seed = nearestFree(pic);
            for (int i = 0; i < pic.n; i++) {
                pic.out[i] = pic.state[i] == HOLE && seed[i] >= 0 ? pic.img[seed[i]] : pic.img[i];
            }
            pic.write(out);
        } catch (OutOfMemoryError e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void inpaintPixmix(Bitmap image, Bitmap holeMask, Bitmap protectMask, Bitmap out) {
        try {
            Picture pic = new Picture(image, holeMask, protectMask);
            int[] map = nearestFree(pic);
            patchMatch(pic, map, ITERATIONS);
            pic.write(out);
        } catch (OutOfMemoryError e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void inpaintPixmixScale(Bitmap image, Bitmap holeMask, Bitmap protectMask, Bitmap out) {
        try {
            Picture pic = new Picture(image, holeMask, protectMask);
            pyramidFill(pic);
            pic.write(out);
        } catch (OutOfMemoryError e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void inpaintShiftmap(Bitmap image, Bitmap holeMask, Bitmap protectMask, Bitmap out) {
        try {
            Picture pic = new Picture(image, holeMask, protectMask);
            shiftMap(pic);
            pic.write(out);
        } catch (OutOfMemoryError e) {
            throw new IllegalStateException(e);
        }
    }

    /** The picture as pixels, its state per pixel (free, hole, protected) and the output. */
    private static class Picture {
        final int w, h, n;
        final int[] img, out;
        final byte[] state;

        Picture(int w, int h) {
            this.w = w;
            this.h = h;
            n = w * h;
            img = new int[n];
            out = new int[n];
            state = new byte[n];
        }

        Picture(Bitmap image, Bitmap holeMask, Bitmap protectMask) {
            w = image.getWidth();
            h = image.getHeight();
            n = w * h;
            img = pixels != null && pixels.length >= n ? pixels : new int[n];
            out = result != null && result.length >= n ? result : new int[n];
            state = new byte[n];
            image.getPixels(img, 0, w, 0, 0, w, h);
            holeMask.getPixels(out, 0, w, 0, 0, w, h);
            for (int i = 0; i < n; i++) {
                if (marked(out[i])) state[i] = HOLE;
            }
            protectMask.getPixels(out, 0, w, 0, 0, w, h);
            for (int i = 0; i < n; i++) {
                if (state[i] != HOLE && marked(out[i])) state[i] = PROTECTED;
            }
            System.arraycopy(img, 0, out, 0, n);
        }

        void write(Bitmap bitmap) {
            bitmap.setPixels(out, 0, w, 0, 0, w, h);
        }
    }

    /** A mask pixel marks when it is opaque and not white (anti-aliased stroke edges included). */
    private static boolean marked(int c) {
        if (Color.alpha(c) < 128) return false;
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < 240;
    }

    /**
     * Jump flooding: for every pixel, the index of the nearest free pixel (-1 when there is none).
     * Steps of N/2, N/4 ... 1 (N the picture's larger side rounded up to a power of two), then a
     * last step of 1 to mend the few wrong picks the halving steps leave.
     */
    private static int[] nearestFree(Picture pic) {
        int w = pic.w, h = pic.h;
        int[] seed = new int[pic.n];
        int[] next = new int[pic.n];
        for (int i = 0; i < pic.n; i++) seed[i] = pic.state[i] == FREE ? i : -1;
        int size = Integer.highestOneBit(Math.max(w, h));
        if (size < Math.max(w, h)) size <<= 1;
        for (int step = size / 2; step >= 1; step /= 2) {
            floodStep(seed, next, w, h, step, pic.state);
            int[] t = seed; seed = next; next = t;
        }
        floodStep(seed, next, w, h, 1, pic.state);
        return next;
    }

    private static void floodStep(int[] seed, int[] next, int w, int h, int step, byte[] state) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int best = seed[i];
                if (state[i] == FREE) {
                    next[i] = best;
                    continue;
                }
                long bestD = best < 0 ? Long.MAX_VALUE : dist2(x, y, best % w, best / w);
                for (int dy = -step; dy <= step; dy += step) {
                    int qy = y + dy;
                    if (qy < 0 || qy >= h) continue;
                    for (int dx = -step; dx <= step; dx += step) {
                        int qx = x + dx;
                        if (qx < 0 || qx >= w) continue;
                        int s = seed[qy * w + qx];
                        if (s < 0 || s == best) continue;
                        long d = dist2(x, y, s % w, s / w);
                        if (d < bestD) {
                            bestD = d;
                            best = s;
                        }
                    }
                }
                next[i] = best;
            }
        }
    }

    private static long dist2(int x0, int y0, int x1, int y1) {
        long dx = x1 - x0, dy = y1 - y0;
        return dx * dx + dy * dy;
    }

    /**
     * PatchMatch over the hole: map holds, for each hole pixel, the free pixel it copies (seeded
     * with the nearest one). Each sweep tries the shifted matches of the already visited neighbours
     * and random matches in shrinking windows around the current one, keeping whichever patch best
     * matches the current fill; the fill follows the map.
     */
    private static void patchMatch(Picture pic, int[] map, int iterations) {
        int w = pic.w, h = pic.h;
        Random random = new Random(1);
        for (int i = 0; i < pic.n; i++) {
            if (pic.state[i] == HOLE && map[i] >= 0) pic.out[i] = pic.img[map[i]];
        }
        for (int it = 0; it < iterations; it++) {
            boolean forward = it % 2 == 0;
            int dir = forward ? 1 : -1;
            for (int k = 0; k < pic.n; k++) {
                int i = forward ? k : pic.n - 1 - k;
                if (pic.state[i] != HOLE || map[i] < 0) continue;
                int x = i % w, y = i / w;
                int best = map[i];
                long bestCost = cost(pic, map, x, y, best);
                int[][] neighbours = {{x - dir, y}, {x, y - dir}};
                for (int[] q : neighbours) {
                    if (q[0] < 0 || q[0] >= w || q[1] < 0 || q[1] >= h) continue;
                    int m = map[q[1] * w + q[0]];
                    if (pic.state[q[1] * w + q[0]] != HOLE || m < 0) continue;
                    int cx = m % w + (x - q[0]), cy = m / w + (y - q[1]);
                    if (cx < 0 || cx >= w || cy < 0 || cy >= h || pic.state[cy * w + cx] != FREE) continue;
                    long c = cost(pic, map, x, y, cy * w + cx);
                    if (c < bestCost) {
                        bestCost = c;
                        best = cy * w + cx;
                    }
                }
                for (int r = Math.max(w, h); r >= 1; r /= 2) {
                    int cx = best % w + random.nextInt(2 * r + 1) - r;
                    int cy = best / w + random.nextInt(2 * r + 1) - r;
                    if (cx < 0 || cx >= w || cy < 0 || cy >= h || pic.state[cy * w + cx] != FREE) continue;
                    long c = cost(pic, map, x, y, cy * w + cx);
                    if (c < bestCost) {
                        bestCost = c;
                        best = cy * w + cx;
                    }
                }
                map[i] = best;
                pic.out[i] = pic.img[best];
            }
        }
    }

    /**
     * Mean squared colour difference between the patch around (x, y) in the current fill and the
     * patch around the free pixel s in the picture (hole pixels of the source patch are skipped),
     * plus a coherence term for neighbours that copy from elsewhere than next to s.
     */
    private static long cost(Picture pic, int[] map, int x, int y, int s) {
        int w = pic.w, h = pic.h;
        int sx = s % w, sy = s / w;
        long sum = 0;
        int count = 0;
        for (int dy = -PATCH; dy <= PATCH; dy++) {
            int ty = y + dy, uy = sy + dy;
            if (ty < 0 || ty >= h || uy < 0 || uy >= h) continue;
            for (int dx = -PATCH; dx <= PATCH; dx++) {
                int tx = x + dx, ux = sx + dx;
                if (tx < 0 || tx >= w || ux < 0 || ux >= w) continue;
                int u = uy * w + ux;
                if (pic.state[u] == HOLE) continue;
                sum += colorDist(pic.out[ty * w + tx], pic.img[u]);
                count++;
            }
        }
        long appearance = count == 0 ? Long.MAX_VALUE / 4 : sum * 25 / count;
        long coherence = 0;
        int[][] neighbours = {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}};
        for (int[] q : neighbours) {
            if (q[0] < 0 || q[0] >= w || q[1] < 0 || q[1] >= h) continue;
            int qi = q[1] * w + q[0];
            if (pic.state[qi] != HOLE || map[qi] < 0) continue;
            int ex = sx + q[0] - x, ey = sy + q[1] - y;
            coherence += Math.min(dist2(ex, ey, map[qi] % w, map[qi] / w), 4) * 256;
        }
        return appearance + coherence;
    }

    private static long colorDist(int a, int b) {
        long dr = Color.red(a) - Color.red(b);
        long dg = Color.green(a) - Color.green(b);
        long db = Color.blue(a) - Color.blue(b);
        return dr * dr + dg * dg + db * db;
    }

    /**
     * Halves the picture until it is small (a coarse pixel is a hole if any of its four is, else
     * protected if any is), fills the coarsest level by PatchMatch, then at each finer level starts
     * from the coarser map, doubled, and refines it.
     */
    private static int[] pyramidFill(Picture pic) {
        int[] map;
        if (Math.min(pic.w, pic.h) < 64) {
            map = nearestFree(pic);
        } else {
            Picture coarse = halve(pic);
            int[] coarseMap = pyramidFill(coarse);
            int[] seed = nearestFree(pic);
            map = new int[pic.n];
            for (int i = 0; i < pic.n; i++) {
                map[i] = seed[i];
                if (pic.state[i] != HOLE) continue;
                int x = i % pic.w, y = i / pic.w;
                int cx = Math.min(x / 2, coarse.w - 1), cy = Math.min(y / 2, coarse.h - 1);
                int m = coarseMap[cy * coarse.w + cx];
                if (coarse.state[cy * coarse.w + cx] != HOLE || m < 0) continue;
                int fx = (m % coarse.w) * 2 + x % 2, fy = (m / coarse.w) * 2 + y % 2;
                if (fx < pic.w && fy < pic.h && pic.state[fy * pic.w + fx] == FREE) map[i] = fy * pic.w + fx;
            }
        }
        patchMatch(pic, map, ITERATIONS);
        return map;
    }

    private static Picture halve(Picture pic) {
        Picture c = new Picture((pic.w + 1) / 2, (pic.h + 1) / 2);
        for (int y = 0; y < c.h; y++) {
            for (int x = 0; x < c.w; x++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                byte state = FREE;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int fx = x * 2 + dx, fy = y * 2 + dy;
                        if (fx >= pic.w || fy >= pic.h) continue;
                        int p = pic.img[fy * pic.w + fx];
                        a += Color.alpha(p);
                        r += Color.red(p);
                        g += Color.green(p);
                        b += Color.blue(p);
                        count++;
                        byte s = pic.state[fy * pic.w + fx];
                        if (s == HOLE || (s == PROTECTED && state == FREE)) state = s;
                    }
                }
                int i = y * c.w + x;
                c.img[i] = Color.argb(a / count, r / count, g / count, b / count);
                c.out[i] = c.img[i];
                c.state[i] = state;
            }
        }
        return c;
    }

    /**
     * Shift-map fill. The candidate shifts move the hole's bounding box just clear of itself (left,
     * right, up, down and diagonally, by the whole box and by half of it); a pixel may take a shift
     * whose source is free. Each pixel starts with its shortest usable shift (or, with none, the
     * offset to its nearest free pixel), then sweeps pick for each pixel the shift whose seams with
     * its four neighbours (known neighbours keep shift 0) cost least.
     */
    private static void shiftMap(Picture pic) {
        int w = pic.w, h = pic.h;
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int i = 0; i < pic.n; i++) {
            if (pic.state[i] != HOLE) continue;
            x0 = Math.min(x0, i % w);
            x1 = Math.max(x1, i % w);
            y0 = Math.min(y0, i / w);
            y1 = Math.max(y1, i / w);
        }
        if (x1 < 0) return;
        int bw = x1 - x0 + 2, bh = y1 - y0 + 2;
        int[][] shifts = new int[16][];
        int k = 0;
        for (int f = 1; f <= 2; f++) {
            int sw = bw / f + 1, sh = bh / f + 1;
            int[][] base = {{-sw, 0}, {sw, 0}, {0, -sh}, {0, sh}, {-sw, -sh}, {sw, -sh}, {-sw, sh}, {sw, sh}};
            for (int[] s : base) shifts[k++] = s;
        }
        int[] seed = nearestFree(pic);
        int[] label = new int[pic.n];
        int[] own = new int[pic.n];
        for (int i = 0; i < pic.n; i++) {
            label[i] = -1;
            if (pic.state[i] != HOLE) continue;
            long best = Long.MAX_VALUE;
            for (int l = 0; l < shifts.length; l++) {
                if (!usable(pic, i, shifts[l])) continue;
                long d = (long) shifts[l][0] * shifts[l][0] + (long) shifts[l][1] * shifts[l][1];
                if (d < best) {
                    best = d;
                    label[i] = l;
                }
            }
            own[i] = seed[i] >= 0 ? seed[i] - i : 0;
        }
        for (int it = 0; it < ITERATIONS; it++) {
            for (int i = 0; i < pic.n; i++) {
                if (pic.state[i] != HOLE || label[i] < 0) continue;
                long bestCost = seamCost(pic, label, shifts, i, label[i]);
                for (int l = 0; l < shifts.length; l++) {
                    if (l == label[i] || !usable(pic, i, shifts[l])) continue;
                    long c = seamCost(pic, label, shifts, i, l);
                    if (c < bestCost) {
                        bestCost = c;
                        label[i] = l;
                    }
                }
            }
        }
        for (int i = 0; i < pic.n; i++) {
            if (pic.state[i] != HOLE) continue;
            int src = label[i] >= 0 ? source(pic, i, shifts[label[i]]) : i + own[i];
            pic.out[i] = pic.img[src];
        }
    }

    private static int source(Picture pic, int i, int[] shift) {
        int x = i % pic.w + shift[0], y = i / pic.w + shift[1];
        if (x < 0 || x >= pic.w || y < 0 || y >= pic.h) return -1;
        return y * pic.w + x;
    }

    private static boolean usable(Picture pic, int i, int[] shift) {
        int s = source(pic, i, shift);
        return s >= 0 && pic.state[s] == FREE;
    }

    /** The picture's colour at pixel i under a shift, or -1 when that is outside or in the hole. */
    private static int shifted(Picture pic, int i, int[] shift) {
        int s = shift == null ? i : source(pic, i, shift);
        return s < 0 || pic.state[s] == HOLE ? -1 : s;
    }

    /**
     * The seams pixel i makes with its four neighbours under shift l: where a neighbour uses
     * another shift (a known neighbour keeps shift 0), the colour differences between the two
     * shifted pictures at both pixels.
     */
    private static long seamCost(Picture pic, int[] label, int[][] shifts, int i, int l) {
        int w = pic.w, x = i % w, y = i / w;
        long cost = 0;
        int[][] neighbours = {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}};
        for (int[] q : neighbours) {
            if (q[0] < 0 || q[0] >= w || q[1] < 0 || q[1] >= pic.h) continue;
            int qi = q[1] * w + q[0];
            int[] other = null;
            if (pic.state[qi] == HOLE) {
                if (label[qi] < 0 || label[qi] == l) continue;
                other = shifts[label[qi]];
            }
            for (int p : new int[]{i, qi}) {
                int a = shifted(pic, p, shifts[l]);
                int b = shifted(pic, p, other);
                if (a >= 0 && b >= 0) cost += colorDist(pic.img[a], pic.img[b]);
            }
        }
        return cost;
    }
}

/*
 * Produces two filtered copies of a bitmap. getMosaic paints each mosaicSize square of a new
 * ARGB_8888 bitmap with the colour of that square's top-left source pixel. getBlur runs a box blur
 * of width 2*radius+1 by calling blur twice. Each call averages along rows and writes its result
 * transposed, so the second call, given swapped dimensions, blurs the original columns and
 * transposes them back.
 */
package com.video.chat.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class MosaicUtil {

    //马赛克
    public static Bitmap getMosaic(Bitmap bitmap, int mosaicSize) {
        //得到图像的宽和高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap blackSecImg = null;
        blackSecImg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blackSecImg);
        int originPixel = 0;
        int left, right, top, bottom;
        Rect rect;

        //横向矩形个数
        int horzontalCount = (int) Math.ceil(width / (float) mosaicSize);
        //纵向矩形个数
        int verticalCount = (int) Math.ceil(height / (float) mosaicSize);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        //逐一处理马赛克块
        for (int i = 0; i < horzontalCount; ++i) {
            for (int j = 0; j < verticalCount; ++j) {
                left = i * mosaicSize;
                top = j * mosaicSize;
                right = left + mosaicSize;
                bottom = top + mosaicSize;
                if (right > width) {
                    right = width;
                }
                if (bottom > height) {
                    bottom = height;
                }
                // left and top always lie inside the bitmap, so sampling the corner pixel is valid
                // even for a clipped edge block.
                originPixel = bitmap.getPixel(left, top);
                rect = new Rect(left, top, right, bottom);
                paint.setColor(originPixel);
                canvas.drawRect(rect, paint);
            }
        }
        canvas.save();
        return blackSecImg;
    }
    //模糊（先横向后纵向）
    public static Bitmap getBlur(Bitmap sentBitmap, int radius) {
        int[] outPixels = null;
        int[] inPixels = null;
        int width = sentBitmap.getWidth();
        int height = sentBitmap.getHeight();
        int widthXheight = width * height;
        inPixels = new int[widthXheight];
        outPixels = new int[widthXheight];

        Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888);
        sentBitmap.getPixels(inPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < 1; i++) {
            // After both calls the blurred pixels are back in inPixels in row order, which is why
            // setPixels reads from inPixels.
            blur( inPixels,outPixels,width, height, radius);
            blur( outPixels,inPixels,height, width, radius);
        }
        bitmap.setPixels( inPixels, 0, width, 0, 0, width, height);

        return bitmap;
    }
    private static void blur(int[] inPixels, int[] outPixels, int width, int height, int radius) {
        int widthMinus1 = width - 1;
        int tableSize = 2 * radius + 1;

        // A lookup table that replaces division: a channel sum ranges from 0 to 255*tableSize, so
        // divide[sum] is the window average. With radius 2, tableSize is 5 and a sum of 1000 maps
        // to 200.
        int divide[] = new int[256 * tableSize];
        for (int i = 0; i < 256 * tableSize; i++){
            divide[i] = i / tableSize;
        }

        int inIndex = 0;
        int a, r, g, b;
        int rsum, gsum, bsum, asum;
        //循环处理每行的像素值
        for (int j = 0; j < height; j++) {
            rsum = gsum = bsum = asum = 0;
            // Indices are clamped, so edge pixels are counted more than once instead of reading
            // past the row.
            for (int i = -radius; i <= radius; i++){
                int rgb = inPixels[inIndex + clamp(i, 0, width - 1)];
                a = (rgb >> 24) & 0xff;
                r = (rgb >> 16) & 0xff;
                g = (rgb >> 8) & 0xff;
                b = rgb & 0xff;
                rsum += r;
                gsum += g;
                bsum += b;
                asum += a;
            }

            //结果按列写出（转置），便于第二次调用处理纵向
            int outindex = j;
            for (int i = 0; i < width; i++) {

                outPixels[outindex] = (divide[asum] << 24) | (divide[rsum] << 16) | (divide[gsum] << 8) | divide[bsum];

                // Slides the window one step: it adds the pixel at i+radius+1 and drops the one at
                // i-radius, each clamped to the row. With radius 1 at i=0, index 2 is added and
                // index 0 is removed.
                int i1 = i + radius + 1;
                if (i1 > widthMinus1) {
                    i1 = widthMinus1;
                }
                int i2 = i - radius;
                if (i2 < 0) {
                    i2 = 0;
                }
                int rgb1 = inPixels[inIndex + i1];
                int rgb2 = inPixels[inIndex + i2];

                asum += ((rgb1 >> 24) & 0xff) - ((rgb2 >> 24) & 0xff);
                // Masked channel differences can be negative; the arithmetic shift keeps their
                // sign.
                rsum += (((rgb1 & 0xff0000) - (rgb2 & 0xff0000)) >> 16);
                gsum += (((rgb1 & 0xff00) - (rgb2 & 0xff00)) >> 8);
                bsum += ((rgb1 & 0xff) - (rgb2 & 0xff));
                outindex += height;
            }
            inIndex += width;
        }
    }
    private static int clamp(int x, int a, int b) {
        return (x < a) ? a : (x > b) ? b : x;
    }
}

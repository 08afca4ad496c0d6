/*
 * Decodes a bitmap from a stream through a chain of overloads that each fill in one static default
 * and then call the next, ending in decodeWithSampleSize. That method buffers and marks the
 * stream, decodes it with options from buildDecodeOptions, and after an OutOfMemoryError rewinds
 * and retries in RGB_565 with larger sample sizes, returning null if every attempt fails. With
 * downscale on, buildDecodeOptions first runs a bounds-only pass through computeSampleSize, which
 * compares the estimated pixel size with free heap. The public static defaults are shared by every
 * caller, so changing them affects all later decodes.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {
  	/**
  	 * Static and mutable: setDefaultConfig or a direct write changes these for every later decode
  	 * in the process.
  	 */
  	public static boolean defaultDownscale = false;
  	/**
  	 * A mode of -1 resolves to this value in buildDecodeOptions.
  	 */
  	public static int defaultSampleMode = 1;
  	public  static Bitmap.Config defaultConfig = Bitmap.Config.RGB_565;
 	/**
 	 * Used when mode 2 applies and no explicit size (-1) was given.
 	 */
 	public static int defaultSampleSize = 2;
 	public static int memoryThreshold= 1024*1024;
 	/**
 	 * Divisor that turns byte counts into the KB figures of the heap helpers.
 	 */
 	public static int bytesPerKb= 1024;

    public static Bitmap decode(Context context, InputStream inputStream) {
        // Passes -1 as the mode, which buildDecodeOptions resolves to defaultSampleMode.
        return decodeWithMode(context, inputStream,-1);
    }
    public static Bitmap decodeWithMode(Context context, InputStream inputStream,int inSampleMode) {
        return decodeWithScale(context,inputStream,inSampleMode,defaultDownscale);
    }
    public static Bitmap decodeWithScale(Context context, InputStream inputStream,int inSampleMode,boolean downscale) {
        return decodeWithConfig(context,inputStream,inSampleMode,downscale,defaultConfig);
    }
    public static Bitmap decodeWithConfig(Context context, InputStream inputStream,int inSampleMode,boolean downscale,Bitmap.Config config) {
       return  decodeWithSampleSize(context,inputStream,inSampleMode,downscale,config,-1);
    }
    public static Bitmap decodeWithSampleSize(Context context, InputStream inputStream, int inSampleMode, boolean downscale, Bitmap.Config config, int sampleSize) {
        Bitmap bitmap=null;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Marked at the image's start, so the bounds pass and each retry read it from there again.
        if (inputStream != null) {
            inputStream = new BufferedInputStream(inputStream);
            // With this limit the buffer can grow to hold the whole encoded image, so reset works
            // however far a decode has read.
            inputStream.mark(Integer.MAX_VALUE);
        }

        try {
            // Arguments are evaluated before the decode runs, so with downscale set the bounds
            // pass reads the stream and rewinds it before this decode starts.
            bitmap = BitmapFactory.decodeStream(inputStream, null, buildDecodeOptions(metrics,context,0,inputStream,inSampleMode, downscale, config, sampleSize));
        } catch (OutOfMemoryError error) {
            Log.e("TAG", "outOfMemory!");

            // retry with RGB_565 and growing sample sizes
            try {
                // A request already in RGB_565 retries at sample size 2, then 4, then gives up
                // with null; any other config first retries in RGB_565 at the caller's sample size
                // (default rules when -1), then 2, then 4.
                bitmap = config== Bitmap.Config.RGB_565 ?
                        BitmapFactory.decodeStream(rewind(inputStream),null, buildDecodeOptions(metrics,context,0,inputStream,inSampleMode, downscale, Bitmap.Config.RGB_565, 2)) :
                        BitmapFactory.decodeStream(rewind(inputStream),null, buildDecodeOptions(metrics,context,0,inputStream,inSampleMode, downscale, Bitmap.Config.RGB_565, sampleSize));

            } catch (OutOfMemoryError error2) {

                try {
                    bitmap = config== Bitmap.Config.RGB_565 ?
                            BitmapFactory.decodeStream(rewind(inputStream),null, buildDecodeOptions(metrics,context,0,inputStream,inSampleMode, downscale, Bitmap.Config.RGB_565, 4)) :
                            BitmapFactory.decodeStream(rewind(inputStream),null, buildDecodeOptions(metrics,context,0,inputStream,inSampleMode, downscale, Bitmap.Config.RGB_565, 2));
                } catch (OutOfMemoryError error3) {

                    try {
                        bitmap = config!= Bitmap.Config.RGB_565 ?
                                BitmapFactory.decodeStream(rewind(inputStream),null, buildDecodeOptions(metrics,context,0,inputStream,inSampleMode, downscale, Bitmap.Config.RGB_565, 4)) :
                                null;
                    } catch (OutOfMemoryError error4) {
                        bitmap = null;
                    }
                }
            }
        }

        return bitmap;
    }
    /** Back to the mark that decodeWithSampleSize set. */
    private static InputStream rewind(InputStream inputStream) {
        try {
            // On IOException the position is left where the last read stopped and the stream is
            // still returned.
            inputStream.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }
    public static void setDefaultConfig(Bitmap.Config config) {
        defaultConfig = config;
    }

    /**
     * imageId is used only when inputStream is null, for the bounds pass in computeSampleSize.
     */
    private static BitmapFactory.Options buildDecodeOptions(DisplayMetrics metrics, Context context, int imageId,InputStream inputStream, int inSampleMode, boolean optimizeScale, Bitmap.Config inPreferredConfig, int sampleSize) {
        boolean sampleSizeIsDefined;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPreferredConfig = inPreferredConfig;
        // Mode 0 leaves the density options untouched, and mode 1 decodes at screen density
        // without scaling.
        inSampleMode = inSampleMode == -1 ? defaultSampleMode : inSampleMode;
        // A size of -1 means none was given; only mode 2 then falls back to defaultSampleSize.
        sampleSizeIsDefined = sampleSize != -1;
        sampleSize = sampleSize == -1 ? defaultSampleSize : sampleSize;

        // mode 0: no scaling, 1: keep screen density, 2: apply sample size
        switch (inSampleMode) {
            case 0:
                break;

            case 1:
                options.inScaled = false;
                options.inScreenDensity = metrics.densityDpi;
                options.inTargetDensity = metrics.densityDpi;
                break;

            default:
                // Mode 2, or an explicit sample size, also cancels density scaling here.
                if (inSampleMode == 2 || sampleSizeIsDefined) {
                    // Example: mode 2 with size -1 uses defaultSampleSize 2, halving both width
                    // and height.
                    options.inSampleSize = sampleSize;
                    options.inDensity = sampleSize;
                    options.inTargetDensity = sampleSize;
                    options.inScaled = true;
                }
        }
        // An explicit sample size, such as a retry's after running out of memory, applies in
        // every mode.
        if (sampleSizeIsDefined) {
            options.inSampleSize = sampleSize;
        }

        // computeSampleSize returns only 0 or 2, and its result is used only when the caller gave
        // no size, so this step at most halves each side.
        if (optimizeScale) {
            int optimalSampleSize=0;
            if(inputStream!=null) {
                optimalSampleSize = computeSampleSize(context,0,inputStream);
            }else {
                optimalSampleSize = computeSampleSize(context,imageId,null);
            }
            if (optimalSampleSize > 1 && !sampleSizeIsDefined) {
                Log.e("TAG", "optimizeScale: " + optimalSampleSize);
                options.inSampleSize = optimalSampleSize;
                options.inDensity = optimalSampleSize;
                options.inTargetDensity = optimalSampleSize;
                options.inScaled = true;
            }
        }

        return options;
    }
    public static int getMaxHeapKb() {
        return  (int) Runtime.getRuntime().maxMemory() / bytesPerKb;
    }
    public static int getUsedHeapKb() {
        final Runtime runtime = Runtime.getRuntime();
        return  (int) (runtime.totalMemory() - runtime.freeMemory()) / bytesPerKb;
    }
    /**
     * resId is read only when inputStream is null.
     */
    private static int computeSampleSize(Context context,int resId,InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: no pixels are allocated, and outWidth and outHeight report the full
        // image size.
        options.inJustDecodeBounds = true;

        if(inputStream!=null) {
            BitmapFactory.decodeStream(inputStream,null, options);
            // Rewinds so the real decode starts at the image's first byte again.
            rewind(inputStream);
        }else {
            BitmapFactory.decodeResource(context.getResources(), resId, options);
        }

        // Bytes per pixel come from defaultConfig, not from the config of the decode in progress.
        int bpp = defaultConfig == Bitmap.Config.RGB_565 ? 2 : 4;
        int imageSize = options.outHeight * options.outWidth * bpp;
        int maxHeapKb = getMaxHeapKb();
        int usedHeapKb = getUsedHeapKb();
        int freeHeap = (maxHeapKb - usedHeapKb);
        // Needs four times the pixel size free: 1000x800 in RGB_565 is 1,600,000 bytes, times 4
        // and divided by 1024 gives 6250 KB, so less free heap than that returns 2.
        int result = imageSize * 4 / bytesPerKb <= freeHeap ? 0 : 2;

        return result;
    }
}

/*
 * Blurs bitmaps with RenderScript's intrinsic Gaussian blur. The input bitmap is copied into an
 * allocation and blurred into a second allocation of the same type, which is then copied into a
 * new ARGB_8888 bitmap, so the input is not modified. One RenderScript context is created per
 * processor and used for every call.
 */
package com.image.imageloader.core.process;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

public class GaussianBlurProcessor implements BitmapProcessor {
	private final RenderScript renderScript;
	private final int blurRadius;

	public GaussianBlurProcessor(Context context) {
		// Default radius 5; ScriptIntrinsicBlur accepts radii above 0 and up to 25 and throws for
		// other values.
		this(context, 5);
	}

	public GaussianBlurProcessor(Context context, int radius) {
		this.renderScript = RenderScript.create(context);
		this.blurRadius = radius;
	}

	@Override
	public Bitmap process(Bitmap bitmap) {
		// Null, recycled or empty bitmaps are handed back as they are instead of failing in
		// createFromBitmap.
		if ((bitmap == null) || (bitmap.isRecycled())
				|| (bitmap.getWidth() <= 0) || (bitmap.getHeight() <= 0))
			return bitmap;
		// Only ARGB_8888 bitmaps are blurred; others are returned unchanged
		if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
			return bitmap;

		final Allocation input = Allocation.createFromBitmap(renderScript,
				bitmap);

		final Allocation output = Allocation.createTyped(renderScript,
				input.getType());
		// U8_4 matches the four 8-bit channels of ARGB_8888, which is why other configs were
		// turned away above.
		final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(
				renderScript, Element.U8_4(renderScript));

		script.setInput(input);
		script.setRadius(blurRadius);
		script.forEach(output);

		Bitmap mOutBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		output.copyTo(mOutBitmap);
		// The allocations and the script are released on each call, while the RenderScript context
		// is kept for later calls.
		input.destroy();
		output.destroy();
		script.destroy();

		return mOutBitmap;
	}
}

// Stand-in for androidx.renderscript (RenderScript support library, not on Maven Central): plain Java on the bitmap's pixels.
// A Gaussian blur done in two passes (rows, then columns) over each of the four channels.
package androidx.renderscript;

public class ScriptIntrinsicBlur {
    private Allocation input;
    private float radius = 5f;

    private ScriptIntrinsicBlur() {
    }

    /**
     * e is ignored here; the library's create rejects elements other than U8 and U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /** The radius must be above 0 and at most 25. */
    public void setRadius(float radius) {
        // The library throws RSIllegalArgumentException here, not IllegalArgumentException.
        if (radius <= 0f || radius > 25f) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void forEach(Allocation output) {
        int width = input.type.x;
        int height = input.type.y;
        float[] kernel = kernel();
        int[] rows = new int[input.pixels.length];
        pass(input.pixels, rows, width, height, 1, width, kernel);
        pass(rows, output.pixels, height, width, width, 1, kernel);
    }

    /** Frees the script; the stand-in holds no native memory. */
    public void destroy() {
    }

    private float[] kernel() {
        int r = (int) Math.ceil(radius);
        double sigma = radius / 2.0;
        float[] kernel = new float[2 * r + 1];
        float sum = 0f;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    /** Blurs along lines of the given length; step moves along a line, lineStep to the next line. Edges are clamped. */
    private static void pass(int[] src, int[] dst, int length, int lines, int step, int lineStep, float[] kernel) {
        int r = kernel.length / 2;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                float a = 0f, red = 0f, g = 0f, b = 0f;
                for (int k = -r; k <= r; k++) {
                    int j = Math.min(length - 1, Math.max(0, i + k));
                    int c = src[base + j * step];
                    float w = kernel[k + r];
                    a += w * (c >>> 24);
                    red += w * ((c >> 16) & 0xff);
                    g += w * ((c >> 8) & 0xff);
                    b += w * (c & 0xff);
                }
                dst[base + i * step] = (Math.round(a) << 24) | (Math.round(red) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}

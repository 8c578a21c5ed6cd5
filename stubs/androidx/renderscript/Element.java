// Stand-in for androidx.renderscript (RenderScript support library, not on Maven Central): plain Java on the bitmap's pixels.
package androidx.renderscript;

public class Element {
    private static final Element U8_4 = new Element();

    private Element() {
    }

    /** Four unsigned bytes per cell, as in an ARGB_8888 pixel. */
    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}

// Stand-in for androidx.renderscript (RenderScript support library, not on Maven Central): plain Java on the bitmap's pixels.
package androidx.renderscript;

public class Type {
    final int x;
    final int y;

    Type(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

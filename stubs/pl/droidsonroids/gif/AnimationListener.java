// Stand-in for android-gif-drawable (pl.droidsonroids.gif): the served library decodes GIFs in native code that does
// not load on the JVM. The listener type the app hands on; the stand-in shows the first frame, so no loop ends.
package pl.droidsonroids.gif;

/**
 * No callback method, unlike the real onAnimationCompleted.
 */
public interface AnimationListener {
}

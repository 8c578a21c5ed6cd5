// Stand-in for android-gif-drawable (pl.droidsonroids.gif): the served library decodes GIFs in native code that does
// not load on the JVM. Told when an animation loop ends.
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}

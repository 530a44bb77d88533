/* Stand-in for JSR 184's javax.microedition.m3g.Background (a plain stand-in, not a renderer):
 * the two clear flags, stored only. */
package javax.microedition.m3g;

public class Background extends Object3D {
    private boolean colorClear = true, depthClear = true;

    public void setColorClearEnable(boolean enable) { colorClear = enable; }

    public void setDepthClearEnable(boolean enable) { depthClear = enable; }
}

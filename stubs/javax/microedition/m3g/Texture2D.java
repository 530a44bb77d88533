/* Stand-in for JSR 184's javax.microedition.m3g.Texture2D (a plain stand-in, not a renderer):
 * blending and wrapping modes, stored only. Constant values as in JSR 184. */
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;

    private int blending, wrapS, wrapT;

    public void setBlending(int func) { blending = func; }

    public void setWrapping(int wrapS, int wrapT) { this.wrapS = wrapS; this.wrapT = wrapT; }
}

/* Stand-in for JSR 184's javax.microedition.m3g.Material (a plain stand-in, not a renderer):
 * the type only. */
package javax.microedition.m3g;

public class Material extends Object3D {
}

/* Stand-in for JSR 184's javax.microedition.m3g.Node (a plain stand-in, not a renderer):
 * only the common type of what Graphics3D.render takes. */
package javax.microedition.m3g;

public abstract class Node extends Object3D {
}

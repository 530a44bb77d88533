/* Stand-in for JSR 184's javax.microedition.m3g.World (a plain stand-in, not a renderer):
 * holds its children (read by Loader); find(userID), inherited from Object3D, searches them. */
package javax.microedition.m3g;

/**
 * JSR 184's addChild, setActiveCamera and setBackground are absent here.
 */
public class World extends Node {
}

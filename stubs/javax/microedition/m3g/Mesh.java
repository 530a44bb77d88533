/* Stand-in for JSR 184's javax.microedition.m3g.Mesh (a plain stand-in, not a renderer):
 * only its submeshes' appearances; no vertex or index data. */
package javax.microedition.m3g;

public class Mesh extends Node {
    Mesh(Appearance[] appearances) { refs = appearances; }

    public int getSubmeshCount() { return refs.length; }

    public Appearance getAppearance(int index) { return (Appearance) refs[index]; }
}

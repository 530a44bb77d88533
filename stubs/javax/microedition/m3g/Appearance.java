/* Stand-in for JSR 184's javax.microedition.m3g.Appearance (a plain stand-in, not a renderer):
 * a material and the textures of two texture units, stored only. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private Material material;
    private final Texture2D[] textures = new Texture2D[2];

    public void setMaterial(Material material) { this.material = material; }

    public Texture2D getTexture(int index) { return textures[index]; }
}

import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * M3G mesh with its own transform
 */
public final class MeshNode {
   private Transform transform;
   private Mesh mesh;

   /**
    * Creates an instance from M3G Mesh object
    */
   public MeshNode(Mesh mesh) {
      this.transform = new Transform();
      // Starts as identity, so render before any translate draws the mesh in model space.
      this.transform.setIdentity();

      this.mesh = mesh;
   }

   /**
    * Draws the Mesh to screen with current transform
    */
   public final void render() {
      Renderer3D.getGraphics3D().render(mesh, transform);
   }

   /**
    * Sets the materials of drawn object
    */
   public final void resetAppearance() {
      // Set it normally for every sub-mesh
      for (int i = 0; i < mesh.getSubmeshCount(); i++) // Use non-shaded material by default
      {
         // With no Material, M3G disables lighting for this submesh.
         mesh.getAppearance(i).setMaterial(null);

         Texture2D texture;

         if ((texture = mesh.getAppearance(i).getTexture(0)) != null) {
            // REPLACE shows texel colours unmodulated; clamping stops texels wrapping in from the
            // opposite edge.
            texture.setBlending(Texture2D.FUNC_REPLACE);
            texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
         }
      }
   }

   /**
    * Sets transform to identity */
   public final void resetTransform() {
      transform.setIdentity();
   }

   /**
    * Translate drawing position
    */
   public final void translate(float x, float y, float z) {
      // Components within 0.0001 of zero are snapped to exactly 0.
      if (x < 0.0001f && x > -0.0001f) {
         x = 0;
      }

      if (y < 0.0001f && y > -0.0001f) {
         y = 0;
      }

      if (z < 0.0001f && z > -0.0001f) {
         z = 0;
      }

      transform.postTranslate(x, y, z);
   }

   /**
    * Rotates drawing, the angle given in full turns
    */
   public final void rotate(float turns, float x, float y, float z) {
      // 0.25 turns becomes a 90 degree rotation about (x, y, z).
      transform.postRotate(turns * 360.0f, x, y, z);
   }
}

/* Stand-in for JSR 184's javax.microedition.m3g.Graphics3D (a plain stand-in, not a renderer):
 * draws nothing; keeps the bound target and the current camera, and throws where JSR 184 does
 * when no target is bound or no camera is set. */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;
    private Object target;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    private Graphics3D() { }

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) throw new IllegalStateException("a target is already bound");
        if (target == null) throw new NullPointerException();
        this.target = target;
    }

    public void releaseTarget() { target = null; }

    public void clear(Background background) { checkTarget(); }

    public void resetLights() { }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) cameraTransform.setIdentity(); else cameraTransform.set(transform);
    }

    public void render(Node node, Transform transform) {
        checkTarget();
        if (camera == null) throw new IllegalStateException("no camera");
        if (node == null) throw new NullPointerException();
    }

    private void checkTarget() {
        if (target == null) throw new IllegalStateException("no target bound");
    }
}

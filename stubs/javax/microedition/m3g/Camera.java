/* Stand-in for JSR 184's javax.microedition.m3g.Camera (a plain stand-in, not a renderer):
 * a perspective projection, as JSR 184 defines its matrix. Constant values as in JSR 184. */
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int GENERIC = 48, PARALLEL = 49, PERSPECTIVE = 50;

    private boolean perspective;
    private float fovy, aspect, near, far;

    /**
     * Only perspective is kept. JSR 184's setParallel and setGeneric are absent.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0 || near == far)
            throw new IllegalArgumentException();
        this.fovy = fovy; aspect = aspectRatio; this.near = near; this.far = far;
        perspective = true;
    }

    /** Writes the projection matrix into transform (if not null); returns the projection type. */
    public int getProjection(Transform transform) {
        if (!perspective) { // a new Camera: GENERIC with the identity matrix
            if (transform != null) transform.setIdentity();
            return GENERIC;
        }
        if (transform != null) {
            float h = (float) Math.tan(Math.toRadians(fovy) / 2), d = far - near;
            transform.set(new float[] {
                1 / (aspect * h), 0, 0, 0,
                0, 1 / h, 0, 0,
                0, 0, -(near + far) / d, -2 * near * far / d,
                0, 0, -1, 0 });
        }
        return PERSPECTIVE;
    }
}

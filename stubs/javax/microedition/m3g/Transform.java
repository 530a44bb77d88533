/* Stand-in for JSR 184's javax.microedition.m3g.Transform (a plain stand-in, not a renderer):
 * a 4x4 float matrix, row-major as in JSR 184, with the matrix work the game uses. */
package javax.microedition.m3g;

/**
 * JSR 184's get, postMultiply, postScale and transpose are absent here.
 */
public class Transform {
    private final float[] m = new float[16];

    public Transform() { setIdentity(); }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1 : 0;
    }

    public void set(Transform transform) { System.arraycopy(transform.m, 0, m, 0, 16); }

    /** matrix: 16 floats, row-major. */
    public void set(float[] matrix) {
        if (matrix.length < 16) throw new IllegalArgumentException();
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    /** General 4x4 inverse (Gauss-Jordan, partial pivoting); a singular matrix throws ArithmeticException and stays. */
    public void invert() {
        double[] a = new double[16], b = new double[16];
        for (int i = 0; i < 16; i++) { a[i] = m[i]; b[i] = i % 5 == 0 ? 1 : 0; }
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++) if (Math.abs(a[r * 4 + c]) > Math.abs(a[p * 4 + c])) p = r;
            if (a[p * 4 + c] == 0) throw new ArithmeticException("matrix not invertible");
            for (int k = 0; k < 4; k++) {
                double t = a[c * 4 + k]; a[c * 4 + k] = a[p * 4 + k]; a[p * 4 + k] = t;
                t = b[c * 4 + k]; b[c * 4 + k] = b[p * 4 + k]; b[p * 4 + k] = t;
            }
            double d = a[c * 4 + c];
            for (int k = 0; k < 4; k++) { a[c * 4 + k] /= d; b[c * 4 + k] /= d; }
            for (int r = 0; r < 4; r++) {
                double f = a[r * 4 + c];
                if (r == c || f == 0) continue;
                for (int k = 0; k < 4; k++) { a[r * 4 + k] -= f * a[c * 4 + k]; b[r * 4 + k] -= f * b[c * 4 + k]; }
            }
        }
        for (int i = 0; i < 16; i++) m[i] = (float) b[i];
    }

    /** vectors: (x, y, z, w) quadruples, each replaced by M·v. */
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) throw new IllegalArgumentException();
        for (int v = 0; v < vectors.length; v += 4) {
            float x = vectors[v], y = vectors[v + 1], z = vectors[v + 2], w = vectors[v + 3];
            for (int r = 0; r < 4; r++)
                vectors[v + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
        }
    }

    /** this = this · T(tx, ty, tz) */
    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 16; r += 4) m[r + 3] += m[r] * tx + m[r + 1] * ty + m[r + 2] * tz;
    }

    /** this = this · R, R a counter-clockwise rotation of angle degrees about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0) return;
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) throw new IllegalArgumentException("zero rotation axis");
        double x = ax / len, y = ay / len, z = az / len, a = Math.toRadians(angle);
        double c = Math.cos(a), s = Math.sin(a), t = 1 - c;
        double[] r = {
            x * x * t + c, x * y * t - z * s, x * z * t + y * s,
            y * x * t + z * s, y * y * t + c, y * z * t - x * s,
            z * x * t - y * s, z * y * t + x * s, z * z * t + c };
        for (int row = 0; row < 16; row += 4) {
            float m0 = m[row], m1 = m[row + 1], m2 = m[row + 2];
            for (int k = 0; k < 3; k++) m[row + k] = (float) (m0 * r[k] + m1 * r[3 + k] + m2 * r[6 + k]);
        }
    }
}

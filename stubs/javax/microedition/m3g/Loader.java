/* Stand-in for JSR 184's javax.microedition.m3g.Loader (a plain stand-in, not a renderer):
 * reads an uncompressed .m3g resource (JSR 184 file format) and builds only World (type 22,
 * with its children), Mesh (type 14, with its submeshes' appearances) and Appearance (type 3);
 * other objects are skipped. Returns the built objects that no built object references. */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Adler32;

public class Loader {
    private static final byte[] ID = { (byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 13, 10, 26, 10 };

    private Loader() { }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) throw new IOException("no resource " + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            in.close();
        }
        try {
            return parse(out.toByteArray());
        } catch (RuntimeException e) { // index out of range, wrong object type
            throw new IOException("bad .m3g data in " + name + ": " + e);
        }
    }

    private static Object3D[] parse(byte[] b) throws IOException {
        for (int i = 0; i < ID.length; i++)
            if (b[i] != ID[i]) throw new IOException("not an .m3g file");
        Object3D[] objs = new Object3D[b.length / 5]; // by object index; index 0 is the null reference
        int count = 1;
        for (int pos = ID.length; pos < b.length; ) {
            int end = pos + u32(b, pos + 1), p = pos + 9;
            if (b[pos] != 0) throw new IOException("compressed section");
            Adler32 sum = new Adler32();
            sum.update(b, pos, end - 4 - pos);
            if ((int) sum.getValue() != u32(b, end - 4)) throw new IOException("bad section checksum");
            while (p < end - 4) {
                int type = b[p] & 0xFF, d = p + 5;
                p = d + u32(b, p + 1);
                if (type != 3 && type != 14 && type != 22) { count++; continue; } // header etc.
                int q = d + 8 + 4 * u32(b, d + 4), n = u32(b, q); // Object3D: userID, animation tracks,
                for (q += 4; n-- > 0; ) q += 8 + u32(b, q + 4);     // user parameters (id, length, bytes)
                if (type != 3) { // Transformable, then Node
                    if (b[q++] != 0) q += 40;
                    if (b[q++] != 0) q += 64;
                    q += 7;
                    if (b[q++] != 0) q += 10;
                }
                Object3D o;
                if (type == 14) { // vertex buffer, submesh count, (index buffer, appearance) each
                    Appearance[] a = new Appearance[u32(b, q + 4)];
                    for (int i = 0; i < a.length; i++) a[i] = (Appearance) objs[u32(b, q + 12 + 8 * i)];
                    o = new Mesh(a);
                } else if (type == 22) { // Group's children
                    o = new World();
                    o.refs = new Object3D[u32(b, q)];
                    for (int i = 0; i < o.refs.length; i++) o.refs[i] = objs[u32(b, q + 4 + 4 * i)];
                } else {
                    o = new Appearance();
                }
                o.userID = u32(b, d);
                objs[count++] = o;
            }
            if (p != end - 4) throw new IOException("object lengths do not fill the section");
            pos = end;
        }
        Object3D[] roots = new Object3D[count];
        int n = 0;
        for (int i = 1; i < count; i++) if (objs[i] != null && !referenced(objs, count, objs[i])) roots[n++] = objs[i];
        Object3D[] result = new Object3D[n];
        System.arraycopy(roots, 0, result, 0, n);
        return result;
    }

    private static boolean referenced(Object3D[] objs, int count, Object3D o) {
        for (int i = 1; i < count; i++)
            for (int k = 0; objs[i] != null && objs[i].refs != null && k < objs[i].refs.length; k++)
                if (objs[i].refs[k] == o) return true;
        return false;
    }

    private static int u32(byte[] b, int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
    }
}

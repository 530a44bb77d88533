/* Stand-in for JSR 184's javax.microedition.m3g.Object3D (a plain stand-in, not a renderer):
 * a user ID, and find() through the objects this one references. */
package javax.microedition.m3g;

public abstract class Object3D {
    /**
     * JSR 184 also has getUserID and setUserID, which are absent here.
     */
    int userID;
    Object3D[] refs; // objects this one references (set by Loader)

    public Object3D find(int userID) {
        if (this.userID == userID) return this;
        for (int i = 0; refs != null && i < refs.length; i++) {
            Object3D o = refs[i] == null ? null : refs[i].find(userID);
            if (o != null) return o;
        }
        return null;
    }
}

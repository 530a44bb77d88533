/*
 * Drives M3G immediate-mode rendering through static state: init builds the Graphics3D handle, a
 * depth-only Background and the camera, and each frame runs beginFrame, the drawing, then
 * endFrame. Meshes come from the World inside a numbered resource file and are cached by user id.
 * lookAt sets the camera transform that project later reuses to map points to pixels.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Renderer3D
{
	private static Graphics3D g3d;
	/**
	 * Integer user id to MeshNode.
	 */
	private static Hashtable meshCache;
	private static Background background;

	public static float[] projected = new float[4];


	private static Camera camera;
	private static Transform cameraTransform;
	private static Transform transform;
	private static float[] matrix;


	private Renderer3D() { }


	public final static void init(int clipY, int clipWidth, int clipBottom) {
		meshCache = new Hashtable();

		g3d = Graphics3D.getInstance();
		background = new Background();
		// Colour is not cleared, so 2D content already drawn on the Graphics stays under the 3D
		// scene.
		background.setColorClearEnable(false);
		background.setDepthClearEnable(true);
		configure(clipY, clipWidth, clipBottom);
	}

	public final static Graphics3D getGraphics3D() { return g3d; }

	public final static void beginFrame(Object g) { 
		// Clipping first confines 3D output to the rows between clipY and clipBottom.
		setClip(g);
		g3d.bindTarget(g, true, 0);
		g3d.clear(background);
		g3d.resetLights();
	}

	public final static void endFrame(Object g) { g3d.releaseTarget(); }

	public final static void loadMeshes(int[] meshes, int resource) {
		Object3D[] data;
		World world = null;
		try {
			// Masking the sign bit keeps the path non-negative: resource -1 loads /2147483647.
			data = Loader.load("/" + (resource & 0x7FFFFFFF));
			for(int i = 0; i < data.length; ++i)
				if(data[i] instanceof World)
				{
					world = (World) data[i];
					break;
				}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(world == null) {
			return;
		}

		for(int i = 0; i < meshes.length; ++i)
		{
			// Cached ids are skipped, so a repeat call adds only new nodes; ids missing from the
			// World are ignored.
			if(meshCache.get(new Integer(meshes[i])) != null)
				continue;
			Mesh mesh = (Mesh) world.find(meshes[i]);
			if(mesh == null)
				continue;
			MeshNode node = new MeshNode(mesh);
			node.resetAppearance();
			meshCache.put(new Integer(meshes[i]), node);
		}
	} 

	public static final MeshNode getMesh(int mesh, int resource, boolean create) {
		MeshNode node = (MeshNode) meshCache.get(new Integer(mesh));
		// On a miss with create set, the file is loaded again just for this id; null comes back if
		// it has no World or lacks the id.
		if(node != null || !create)
			return node;
		World world = null;
		try {
			Object3D[] data = Loader.load("/" + (resource & 0x7FFFFFFF));
			for(int i = 0; i < data.length; ++i)
				if(data[i] instanceof World)
				{
					world = (World) data[i];
					break;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(world == null)
			System.out.println("NO world");
		if(world == null) {
			return null;
		}
		Mesh found = (Mesh) world.find(mesh);
		if(found == null) {
			return null;
		}
			node = new MeshNode(found);
			node.resetAppearance();
			meshCache.put(new Integer(mesh), node);

		return node;
	}
	
	private static int clipY;
	private static int clipWidth;
	private static int clipBottom;
	private static float aspectX;
	private static float aspectY;
	private static float fov;

	private static final void configure(int top, int width, int bottom) {
		Renderer3D.clipY = top;
		Renderer3D.clipWidth = width;
		Renderer3D.clipBottom = bottom;
		// Each aspect blends the true ratio 70% with 1.0: a 240 wide area spanning 320 rows gives
		// aspectX 0.825 and aspectY about 1.233.
		aspectX = (((float) clipWidth / (float) (clipBottom - top)) * 0.7f) + 0.3f;
		aspectY = (((float) (clipBottom - top) / (float) clipWidth) * 0.7f) + 0.3f;

		camera = new Camera();

		setFov(60.0f);

		cameraTransform = new Transform();


		transform = new Transform();
		matrix = new float[16];
	}

	public final static void setClip(Object g) { ((Graphics) g).setClip(0, clipY, clipWidth, clipBottom - clipY); }

	public final static void project(float[] points) {
		transform.set(cameraTransform);
		transform.invert();
		transform.transform(points);
		camera.getProjection(transform);
		transform.transform(points);

		// Divide by w and map -1..1 to pixels, y flipped; with clipWidth 240, an x/w of 0 lands on
		// pixel 120.
		points[0] = (0.5f * clipWidth * points[0]) / points[3] + (clipWidth >> 1);
		points[1] = (-0.5f * clipBottom * points[1]) / points[3] + (clipBottom >> 1);
	}

	public final static void setFov(float fovy) {
		fov = fovy;
		// For that 240 by 320 example a 60 degree request becomes about 74 degrees vertically.
		camera.setPerspective(fov * aspectY, aspectX, 10.0F, 10000.0F);
	}

	/**
	 * Treats at as a viewing direction, not a target point, with eye as the translation.
	 */
	public final static void lookAt(float eyeX, float eyeY, float eyeZ, float atX, float atY, float atZ, float upX, float upY, float upZ) {

		// Snap near-zero direction components to zero.
		final float epsilon = 0.0001f;
		if(atX < epsilon && atX > -epsilon)
			atX = 0;
		if(atY < epsilon && atY > -epsilon)
			atY = 0;
		if(atZ < epsilon && atZ > -epsilon)
			atZ = 0;

		float crossX = atY * upZ - atZ * upY;
		float crossY = atZ * upX - atX * upZ;
		float crossZ = atX * upY - atY * upX;
		float invLen = 1.0F / (float) Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ);
		crossX *= invLen;
		crossY *= invLen;
		crossZ *= invLen;

		// Up is rebuilt as right × at so all three axes are perpendicular.
		float upCrossX = crossY * atZ - crossZ * atY;
		float upCrossY = crossZ * atX - crossX * atZ;
		float upCrossZ = crossX * atY - crossY * atX;

		// In this row-major matrix the columns are right, up, -at and eye; negating at points the
		// camera's -Z axis along at.
		matrix[0] = crossX;
		matrix[1] = upCrossX;
		matrix[2] = -atX;
		matrix[3] = eyeX;

		matrix[4] = crossY;
		matrix[5] = upCrossY;
		matrix[6] = -atY;
		matrix[7] = eyeY;

		matrix[8] = crossZ;
		matrix[9] = upCrossZ;
		matrix[10] = -atZ;
		matrix[11] = eyeZ;

		matrix[12] = 0;
		matrix[13] = 0;
		matrix[14] = 0;
		matrix[15] = 1;

		cameraTransform.set(matrix);
		getGraphics3D().setCamera(camera, cameraTransform);
	}
}

package unnamed;

// Draws model 11 with its own camera and light, turned about the y axis toward a target angle.
public final class Spinner {
	//rotation applied to the model
	private Transform3D pose;
	private LightSource light;
	private ChaseCamera2 shape;
	private ModelAsset material;

	//reference axis and direction vector
	private FixedVector up;
	private FixedVector direction;
	//current rotation about y, eased toward the target
	private int angle;
	//whether update draws anything
	public boolean enabled;

	/**
	 * Light direction; (4096,0,4096) is diagonal and not unit length.
	 */
	private FixedVector forward = new FixedVector(4096, 0, 4096);

	public Spinner(int screenW, int screenH) {
		up = GameMain.negUnitZ;
		direction = new FixedVector();

		shape = new ChaseCamera2(screenW, screenH);
		shape.setPosition(0, -39 * 128, -96 * 128);
		shape.setTarget(0, -39 * 128, 0);
		pose =new Transform3D();

		light = new LightSource(forward, 1 << 24, 175 << 3);
		material = GameMain.loadModel(11);

		angle = 0;
		enabled = true;
	}

	public final void setDirection(int x, int y, int z) {
		direction.set(x, y, z);
	}

	/**
	 * Renders the model turned toward target when enabled.
	 */
	public final void update(Renderer gl, int target) {
		if (!enabled) {
			return;
		}
		direction.unit();
		
		//angle between up and direction
		int dot = up.dot(direction);
		int swing = GameMain.arcCos(dot);
		// The dot alone can't tell left from right, so negative x mirrors the angle.
		if (direction.x < 0)
			swing = -swing;
		
		//ease a third of the way toward the target each call
		swing = target - swing;
		// Wrapped into [-2048, 2048] before easing a third of the way. Example: a gap of 900 moves
		// angle by 300.
		angle += GameMain.normalizeAngle(swing - angle, -2048, 2048) / 3;
		angle = GameMain.normalizeAngle(angle, -2048, 2048);
		
		//creates the rotation matrix from the angles
		pose.setIdentity();
		pose.setRotation(0, angle, 0);
		material.pose = pose;

		//save the renderer's light and camera and restore them afterwards
		LightSource tmpL = gl.light;
		// The renderer's light and camera are shared, so they are put back after drawing.
		Camera tmpC = gl.camera;
		
		gl.setLight(light);
		gl.setCamera(shape);
		gl.setBlending(true);
		gl.drawModel(material);
		// Flushed while the spinner's own light and camera are still set.
		gl.flush();
		gl.setBlending(false);
		gl.setCamera(tmpC);
		gl.setLight(tmpL);
	}
}

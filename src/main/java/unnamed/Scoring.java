/*
 * Places track items on a 2D position whose y is world z, with height sampled from the shared
 * terrain. A lowered item draws as a six-quad textured ring that sways and can shrink away. A
 * raised item draws model 12, carries two wall Entities that CollisionVisitor tests, and is
 * registered in a two-slot static active list. renderCulled animates the ring and either draws at
 * once or marks the item for a later render call; terrain must be set before positions or walls
 * are used.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Random;

// Track item drawn as a textured six-sided ring on the terrain or, when raised, as model 12 with two wall hitboxes.
public final class Scoring {
	private static Random random = new Random();
	private static ModelAsset model;
	private static TextureHolder texture;
	public static TerrainRenderer terrain;
	//ring vertices and texture coordinates
	private static int[] shapeVerts = null;
	private static int[] colorsA = null;
	private static int[] colorsB = null;
	private static int[] colorsC = null;
	/**
	 * Six quads of four vertices of three ints, 72 in all. renderShape refills it on each draw,
	 * and every item shares it.
	 */
	private static final int[] vertexBuf = new int[6 * 4 * 3];
	private static final Transform3D tmpMatrix = new Transform3D();

	public Heading position;
	private Heading prevPosition;
	private Heading goal;

	/**
	 * 1 when renderCulled deferred drawing to render; cleared whenever either of them runs.
	 */
	private byte dirty;
	private short tilt = 0;
	private short tiltStep = 200;
	public int heading;
	private byte raised;
	/** Lap the node is set for, by Track.setNodeLap. */
	public int lap;
	
	//entity hitboxes here
	private Entity[] walls = new Entity[2];

	/**
	 * Holds up to two raised items; setRaised keeps it in step.
	 */
	private static Scoring[] active = new Scoring[2];

	/**
	 * Milliseconds left of the push set by steer; advance moves the item only while this is
	 * positive.
	 */
	private int boostTimer;
	private Heading velocity;

	private short scale = 4096;
	/**
	 * Amount scale drops per renderShape call; 0 means the ring is not shrinking.
	 */
	private short shrinkRate = 0;

	public Scoring() {
		position = new Heading();
		prevPosition = new Heading();
		goal = new Heading();
		heading = -1;
		velocity = new Heading();
	}

	public static void seedRandom(int seed) {
		random.setSeed(seed);
	}

	public final void setGoal(Heading goal) {
		this.goal.copyFrom(goal);
	}

	public final boolean hasClearPath(int offsetX, int offsetZ) {
		// With no goal, or with the item lowered, the path always counts as clear. Otherwise the
		// offset position must point away from goal, giving a negative dot.
		if (goal.equalsVec(Heading.ZERO)) {
			return true;
		}
		if (!this.isRaised()) {
			return true;
		}
		boolean result;
		Heading adjusted = GameMain.copyVector2(position);
		adjusted.offset(offsetX, offsetZ);
		result = adjusted.dot(goal) < 0;
		GameMain.releaseVector2(adjusted);
		return result;
	}

	private static final int putVertex3(int[] arr, int offset, int a, int b, int c) {
		arr[offset++] = a;
		arr[offset++] = b;
		arr[offset++] = c;
		return offset;
	}

	private static final int putVertex2(int[] arr, int offset, int u, int v) {
		arr[offset++] = u;
		arr[offset++] = v;
		return offset;
	}

	private static final void buildShape() {
		if (shapeVerts == null) {
			shapeVerts = new int[vertexBuf.length];
			colorsA = new int[vertexBuf.length / 3 * 2];
			colorsB = new int[vertexBuf.length / 3 * 2];
			colorsC = new int[vertexBuf.length / 3 * 2];
			int vOff = 0;
			int cOff = 0;
			int sOff = 0;
			int curAngle = 0;
			int nextAngle;
			// the three texture coordinate arrays share one offset
			for (int i = 0; i < vertexBuf.length / 3 / 4; i++) {
				// Each step places a quad between two angles on a circle of radius 2000 (125*16)
				// with height 6000 (375*16): bottom and top at the current angle, then top and
				// bottom at the next.
				int ax = GameMain.cos(curAngle) * 125 * 16 >> 12;
				int az = GameMain.sin(curAngle) * 125 * 16 >> 12;
				vOff = putVertex3(shapeVerts, sOff, ax, 0, az);
				// The colorsA and colorsB writes reuse cOff; only the colorsC write returns the
				// advanced offset.
				putVertex2(colorsA, cOff, 80, 63);
				putVertex2(colorsB, cOff, 88, 63);
				cOff = putVertex2(colorsC, cOff, 88, 63);
				sOff = vOff;
				vOff = putVertex3(shapeVerts, sOff, ax, 375 * 16, az);
				putVertex2(colorsA, cOff, 80, 28);
				putVertex2(colorsB, cOff, 88, 28);
				cOff = putVertex2(colorsC, cOff, 88, 28);
				sOff = vOff;
				nextAngle = curAngle + 682;
				// Forcing the last quad's far edge to angle 0 makes it end exactly where the first
				// quad began, rather than at angle 6*682.
				if (i == vertexBuf.length / 3 / 4 - 1) {
					nextAngle = 0;
				}
				ax = GameMain.cos(nextAngle) * 125 * 16 >> 12;
				az = GameMain.sin(nextAngle) * 125 * 16 >> 12;
				vOff = putVertex3(shapeVerts, sOff, ax, 375 * 16, az);
				putVertex2(colorsA, cOff, 87, 28);
				putVertex2(colorsB, cOff, 95, 28);
				cOff = putVertex2(colorsC, cOff, 95, 28);
				sOff = vOff;
				vOff = putVertex3(shapeVerts, sOff, ax, 0, az);
				putVertex2(colorsA, cOff, 87, 63);
				putVertex2(colorsB, cOff, 95, 63);
				cOff = putVertex2(colorsC, cOff, 95, 63);
				sOff = vOff;
				curAngle += 682;
			}
		}
	}

	public static void loadResources() {
		buildShape();
		if (texture == null) {
			texture = GameMain.loadTexture(1);
		}
		if (model == null) {
			model = GameMain.loadModelTextured(12, texture);
		}
	}

	// pushes the item for 3500 ms in a direction near angle
	public final void steer(int angle) {
		// Adds a jitter of randomBelow(1024) - 512 around angle. velocity is a quarter of the unit
		// direction, and advance adds it once per call, so distance travelled depends on the
		// number of calls.
		angle += GameMain.randomBelow(random, 1024) - 512;
		boostTimer = 3500;
		velocity.x = GameMain.cos(angle) >> 2;
		velocity.y = GameMain.sin(angle) >> 2;
	}

	public final void advance(int dt) {
		if (boostTimer > 0) {
			boostTimer -= dt;
			position.add(velocity);
		}
	}

	public final void setPosition(int x, int y) {
		position.x = x;
		position.y = y;
	}

	public static final Scoring spawn(Heading pos, Heading spawnTo, int minDist, boolean useAngle) {
		// arcCos of x gives the angle's size and the sign of y picks its side. spawnTo is then
		// overwritten with the unit direction, jittered if useAngle is set, so the caller's vector
		// changes.
		int angle = GameMain.arcCos(spawnTo.x);
		if (spawnTo.y < 0)
			angle = -angle;
		if (useAngle)
			angle += GameMain.randomBelow(random, 1024) - 512;
		spawnTo.x = GameMain.cos(angle);
		spawnTo.y = GameMain.sin(angle);
		Scoring item = new Scoring();
		// The item starts minDist along that direction; for example, a direction of (4096, 0) and
		// minDist 3000 put it 3000 along x.
		item.position.x = pos.x + (spawnTo.x * minDist >> 12);
		item.position.y = pos.y + (spawnTo.y * minDist >> 12);
		// prevPosition is set only here and in spawnAt, so snapPrev returns the item to its spawn
		// point.
		item.prevPosition.copyFrom(item.position);
		return item;
	}

	public static final Scoring spawnAt(int x, int y) {
		Scoring item = new Scoring();
		item.position.set(x, y);
		item.prevPosition.copyFrom(item.position);
		return item;
	}

	public final void getPrevPosition(FixedVector out) {
		int px = prevPosition.x;
		int pz = prevPosition.y;
		out.set(px, terrain.sampleHeight(px, pz), pz);
	}

	public final void getPosition(FixedVector out) {
		int px = position.x;
		int pz = position.y;
		out.set(px, terrain.sampleHeight(px, pz), pz);
	}

	private void renderFlat(Renderer gl) {
		ModelAsset mesh = model;
		tmpMatrix.setIdentity();
		tmpMatrix.setTranslation(position.x, terrain.sampleHeight(position.x, position.y), position.y);
		// heading + 2048 turns the model; updateWalls uses the same rotation so the hitboxes line
		// up with it.
		tmpMatrix.setRotation(0, heading + 2048, 0);
		mesh.pose = tmpMatrix;
		gl.setBlending(false);
		gl.drawModel(mesh);
	}

	private void updateWalls(boolean enable) {
		if (enable) {
			// Walls are built once with reach 1000 and height 3000 and reused on later raises;
			// lowering the item drops them.
			if (walls[0] == null) {
				walls[0] = new Entity();
				walls[1] = new Entity();
				for (int i = 0; i < 2; i++) {
					walls[i].reach = 250 * 4;
					walls[i].height = 750 * 4;
				}
			}
			// The hitboxes sit 4600 to either side along the item's local z and are carried to
			// world space by the same matrix as the model.
			FixedVector posA = GameMain.acquireVector3(0, 0, -4600);
			FixedVector posB = GameMain.acquireVector3(0, 0, 4600);
			tmpMatrix.setIdentity();
			tmpMatrix.setRotation(0, heading + 2048, 0);
			tmpMatrix.setTranslation(position.x, terrain.sampleHeight(position.x, position.y), position.y);
			Vector3D worldPosA = tmpMatrix.transformPoint(posA);
			Vector3D worldPosB = tmpMatrix.transformPoint(posB);
			walls[0].setPosition(worldPosA.x, worldPosA.y, worldPosA.z);
			walls[1].setPosition(worldPosB.x, worldPosB.y, worldPosB.z);
			GameMain.releaseVector3(posA);
			GameMain.releaseVector3(posB);
		} else {
			walls[0] = null;
			walls[1] = null;
		}
	}

	public final boolean collidesWith(CollisionVisitor visitor) {
		// The second wall is tested only if the first reports no hit. Both walls exist only while
		// the item is raised.
		return visitor.collideWithWall(walls[0]) || visitor.collideWithWall(walls[1]);
	}

	public final void setRaised(boolean up) {
		this.raised = (byte) (up ? 1 : 0);
		this.updateWalls(up);
		
		// pos finds this item in active and empty finds the first free slot, so raising an item
		// twice never registers it twice.
		int pos = -1;
		int empty = -1;
		for (int i = 0; i < 2; i++) {
			if (active[i] == this)
				pos = i;
			if (active[i] == null && empty == -1)
				empty = i;
		}
		if (up && pos == -1)
			active[empty] = this;
		if (!up && pos != -1)
			active[pos] = null;
	}

	public final boolean isRaised() {
		return this.raised == 1;
	}

	public final void resetScale() {
		this.scale = 4096;
	}

	public final void setLap(int lap) {
		this.lap = lap;
	}

	public final void startShrink() {
		this.shrinkRate = 512;
	}

	private void renderShape(Renderer gl, boolean highlighted) {
		if (this.shrinkRate != 0) {
			// Shrinking advances once per drawn ring: from 4096 at 512 per call, scale reaches 0
			// after eight calls and is clamped and stopped on the ninth.
			this.scale -= this.shrinkRate;
			if (this.scale < 0) {
				this.scale = 0;
				this.shrinkRate = 0;
			}
		}
		if (this.scale <= 0) {
			return;
		}
		int sign = -1;
		// Each step fills two vertices, and sign alternates per pair, so a quad's top edge gets
		// +tilt on one side and -tilt on the other; zero-height bottom vertices get none.
		for (int i = 0; i < vertexBuf.length; i += 6) {
			sign = -sign;
			vertexBuf[i] = shapeVerts[i] * this.scale >> 12;
			vertexBuf[i] += position.x;
			vertexBuf[i + 2] = shapeVerts[i + 2] * this.scale >> 12;
			vertexBuf[i + 2] += position.y;
			// Each vertex sits on the terrain under its own scaled x and z, raised by 500 plus its
			// scaled height.
			vertexBuf[i + 1] = terrain.sampleHeight(vertexBuf[i], vertexBuf[i + 2]) + 125 * 4 + (shapeVerts[i + 1] * this.scale >> 12) + sign * (shapeVerts[i + 1] == 0 ? 0 : this.tilt);
			vertexBuf[i + 3] = shapeVerts[i + 3] * this.scale >> 12;
			vertexBuf[i + 3] += position.x;
			vertexBuf[i + 5] = shapeVerts[i + 5] * this.scale >> 12;
			vertexBuf[i + 5] += position.y;
			vertexBuf[i + 4] = terrain.sampleHeight(vertexBuf[i + 3], vertexBuf[i + 5]) + 125 * 4 + (shapeVerts[i + 4] * this.scale >> 12) + sign * (shapeVerts[i + 4] == 0 ? 0 : this.tilt);
		}
		gl.setBlending(true);
		gl.drawQuads(6, vertexBuf, null, highlighted ? colorsC : colorsA, texture, 64, null);
		gl.setBlending(false);
	}

	//draws the item if renderCulled marked it for later
	public final void render(boolean highlighted, Renderer gl) {
		// Draws only if renderCulled deferred this item since the last draw.
		if (dirty == 0) {
			return;
		}
		this.dirty = 0;
		if (this.isRaised()) {
			this.renderFlat(gl);
			return;
		}
		this.renderShape(gl, highlighted);
	}

	//animates the ring, then by distance to (camX, camY) draws the item now or marks it for render()
	public final void renderCulled(boolean highlighted, Renderer gl, int camX, int camY, long viewDistSq) {
		if (terrain == null) {
			return;
		}
		if (!this.isRaised()) {
			// tilt sways between -1000 and 1000 in steps of 200 and reverses at each end: 0, 200,
			// ..., 1000, 800, and so on.
			tilt += tiltStep;
			if (tilt >= 125 * 8) {
				tilt = 125 * 8;
				tiltStep = (short) -tiltStep;
			} else if (tilt <= -125 * 8) {
				tilt = -125 * 8;
				tiltStep = (short) -tiltStep;
			}
		}
		long dx = position.x - camX;
		long dy = position.y - camY;
		long distSq = dx * dx + dy * dy;
		this.dirty = 0;
		// Nothing is drawn at squared distance 2^30 (distance 32768) or more. An item whose
		// squared distance exceeds viewDistSq by more than 2^28 is drawn now; nearer ones are
		// marked dirty for render.
		if (distSq < 1073741824L) {
			if (distSq - 268435456L > viewDistSq) {
				if (this.isRaised()) {
					this.renderFlat(gl);
					return;
				}
				this.renderShape(gl, highlighted);
				return;
			}
			this.dirty = 1;
		}
	}

	//translate
	public final void translate(int dx, int dy) {
		position.x += dx;
		position.y += dy;
		// The walls move with the item so the hitboxes stay aligned; walls[1] exists whenever
		// walls[0] does.
		if (walls[0] != null) {
			walls[0].translate(dx, dy);
			walls[1].translate(dx, dy);
		}
	}

	public final void snapPrev() {
		position.copyFrom(prevPosition);
	}

	// Resets all active Scoring references to null.
	public static final void clearActive() {
		for (int i = 0; i < Scoring.active.length; i++) {
			Scoring.active[i] = null;
		}
	}

	public static final Scoring[] getActive() {
		// Returns the live array, so callers see later setRaised changes.
		return Scoring.active;
	}
}

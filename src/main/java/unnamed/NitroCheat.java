/*
 * Tracks up to four boost charges and a 3000 ms boost timer, raises speed while the timer runs,
 * and spawns a pair of jet effects behind the kart each frame. trigger must run before update in
 * each frame, since it sets the applying flag that update reads. Jets are placed from the movement
 * between the two most recently stored kart transforms.
 */
package unnamed;

// Nitro boost: holds up to four charges, runs a timed speed boost and spawns jet effects while active.
public final class NitroCheat {

	// When true, boosts don't use up charges.
	public static boolean enabled = false;

	// The kart's last two transforms, used to place the jet effects.
	private Transform3D[] nodes;

	/**
	 * Whether the boost was running at the previous update; a change from false to true reseeds
	 * both stored transforms.
	 */
	private boolean wasActive;

	/**
	 * trigger sets this only when the boost runs and time advanced, so a frame with zero deltaTime
	 * spawns no jets.
	 */
	private boolean applying;
	
    public int charges;
    
	private int timer = 0;

	// Initializes the two Transform3D buffers. Start with 0 charges.
	public NitroCheat() {
		nodes = new Transform3D[2];
		for (int i = 0; i < 2; i++) {
			nodes[i] = new Transform3D();
		}
		wasActive = false;
		charges = 0;
	}

	public final boolean addCharge() {
		// Returns false at the cap of four, so the caller can tell that the charge was not stored.
		if (charges < 4) {
			charges++;
			return true;
		}
		return false;
	}

	public final boolean trigger(boolean keyPressed, int deltaTime, boolean dBoostActive) {
		boolean triggered = false;
		// A charge is spent only when neither enabled nor dBoostActive covers it. A new press
		// restarts the timer at 3000 even while a boost is running.
		if (keyPressed && (enabled || charges > 0 || dBoostActive)) {
			if (!enabled && !dBoostActive) {
				charges--;
			}
			timer = 3000;
			triggered = true;
		}
		if (timer > 0) {
			// The countdown runs in the same call, so a press with deltaTime 50 leaves 2950.
			timer -= deltaTime;
		}
		this.applying = false;
		if (this.isActive() && deltaTime > 0) {
			this.applying = true;
		}
		return triggered;
	}

	public final boolean isActive() {
		return timer > 0;
	}

	public final int scaleSpeed(int speed, int maxSpeed) {
		if (isActive()) {
			// Multiplies by 18/16, so speed 1600 becomes 1800, capped at the same boost applied to
			// maxSpeed.
			int boosted = speed * 18 >> 4;
			int maxBoosted = maxSpeed * 18 >> 4;
			return Math.min(boosted, maxBoosted);
		}
		return speed;
	}

	public final void reset() {
		timer = 0;
	}

	public final void setCharge() {
		charges = 1;
	}

	private void pushNodes(VehicleBody kart) {
		// The loop body runs once and moves the newest transform into slot 1.
		for (int i = 1; i > 0; i--) {
			nodes[1].copyFrom(nodes[0]);
		}
		nodes[0].copyFrom(kart.worldMatrix);
		int[][] mat = nodes[0].getMatrix();
		// Column 3 holds the translation, which is pulled back by one 32nd of the forward vector.
		mat[0][3] -= kart.forward.x >> 5;
		mat[1][3] -= kart.forward.y >> 5;
		mat[2][3] -= kart.forward.z >> 5;
		nodes[0].setMatrix(mat);
	}

	// While active, spawns jet effects behind the kart from its last two transforms.
	public final void update(VehicleBody kart) {
		if (isActive()) {
			if (!wasActive) {
				// Both slots get the same transform, so the first frame's displacement is zero and
				// no jet spawns.
				for (int i = 0; i < 2; i++) {
					nodes[i].copyFrom(kart.worldMatrix);
				}
			}
			if (this.applying) {
				this.pushNodes(kart);
				FixedVector jetColorA = GameMain.acquireVector3Blank();
				FixedVector jetDropA = GameMain.acquireVector3Blank();
				FixedVector jetPosA = GameMain.acquireVector3Blank();
				FixedVector jetPosB = GameMain.acquireVector3Blank();
				FixedVector jetTmp = GameMain.acquireVector3Blank();
				int[][] nmat = nodes[0].getMatrix();
				jetColorA.set(nmat[0][3], nmat[1][3], nmat[2][3]);
				nmat = nodes[1].getMatrix();
				jetColorA.subtractComponents(nmat[0][3], nmat[1][3], nmat[2][3]);
				// Displacement between the two stored translations; a kart that has not moved
				// gives zero and skips spawning.
				if (jetColorA.x != 0 || jetColorA.y != 0 || jetColorA.z != 0) {
					jetDropA.set(jetColorA);
					jetDropA.scale(3000);
					jetDropA.negate();
					jetDropA.y += 500;
					jetColorA.scale(2500);
					jetPosB.set(kart.nodes[5].position);
					jetPosB.add(jetDropA);
					jetPosA.set(kart.nodes[6].position);
					jetPosA.add(jetDropA);
					jetTmp.set(jetPosB);
					jetTmp.subtract(jetPosA);
					// Each jet is moved a quarter of the gap between kart nodes 5 and 6 toward the
					// other jet.
					jetTmp.shiftRight(2);
					jetPosA.add(jetTmp);
					jetPosB.subtract(jetTmp);
					EffectPool.instance.spawnAt(jetPosA, jetColorA, 1);
					EffectPool.instance.spawnAt(jetPosB, jetColorA, 1);
				}
				GameMain.releaseVector3(jetColorA);
				GameMain.releaseVector3(jetDropA);
				GameMain.releaseVector3(jetPosA);
				GameMain.releaseVector3(jetPosB);
				GameMain.releaseVector3(jetTmp);
			}
		}
		this.wasActive = this.isActive();
	}
}

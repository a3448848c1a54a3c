/*
 * Resolves overlaps between a positioned sphere and other transforms, other visitors, upright
 * cylinder walls and track edge segments, by adding impulses to the velocities of the Body
 * segments it owns. Each sphere test first rejects far pairs with a cheap Chebyshev distance, then
 * checks the exact squared length. Edge resolution needs syncFrom to have stored the previous
 * position in offset, because the slide and push-back are worked out from the motion since then.
 * The static scratch vectors are shared by every instance, so their contents mean something only
 * inside one call.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

// Visitor object that resolves collisions between cars and between cars and walls. Holds a
// position, weight, and a list of Body segments whose velocities it adjusts on impact.
public final class CollisionVisitor extends Transform {
	private static final FixedVector tmpA = new FixedVector();
	private static final FixedVector tmpB = new FixedVector();

	// The Bodies this visitor pushes during collisions.
	private Body[] bodies;
	// Number of active bodies in the bodies array.
	private int segmentCount;
	// Scale applied to the impulse given to this visitor's bodies.
	private int weight;
	// If true, this visitor's own bodies are not moved by collisions with other visitors.
	private boolean pinned;
	// Other visitors moved along with this one when it is pushed off a wall segment.
	public CollisionVisitor[] linked;
	/**
	 * Position before the latest syncFrom; resolveCollision measures this step's motion as
	 * position minus offset and slides the visitor from here.
	 */
	private FixedVector offset;

	public CollisionVisitor(int segmentCount) {
		this.bodies = new Body[segmentCount];
		this.segmentCount = segmentCount;
		// 4096 is the unit weight in the 12-bit fixed point that the >>12 shifts use.
		this.weight = 4096;
		this.offset = new FixedVector();
		this.pinned = false;
	}

	// Saves the current position as offset, then takes the position from src.
	public final void syncFrom(FixedVector src) {
		((Vector3D) this.offset).set(super.position);
		// The order matters: copying position into offset first keeps the old position as the
		// start of this step's motion.
		this.copyPosition(src);
	}

	public final void shift(int dx, int dz) {
		// Moving offset and position together relocates both while leaving the measured motion
		// unchanged.
		this.offset.addComponents(dx, 0, dz);
		super.position.addComponents(dx, 0, dz);
	}

	public final void setSegment(int index, Body segment) {
		// Out-of-range indices are ignored. Every slot below segmentCount must be filled before
		// any collision, because the impulse loops dereference each one.
		if (index < this.segmentCount) {
			this.bodies[index] = segment;
		}
	}

	/**
	 * Pushes only this visitor's bodies; the other transform is never moved. The radius fields serve
	 * as radii.
	 */
	public final boolean collideWith(Transform other) {
		boolean collided = false;
		if (super.position == null || other.position == null)
			return false;
		int combinedRadius = super.radius + other.radius;
		// The cheap per-axis test rejects far pairs before the squared length is computed.
		if (GameMain.chebyshevDistance(super.position, other.position) < combinedRadius) {
			((Vector3D) tmpA).set(super.position);
			tmpA.subtract(other.position);
			int lengthSq = tmpA.lengthSquared();
			if (lengthSq < combinedRadius * combinedRadius) {
				int length = GameMain.sqrt(lengthSq);
				// Doubling this visitor's weight takes the place of a two-party weight sum.
				int weightSum = this.weight << 1;
				if (weightSum == 0)
					return false;
				int i = 0;
				if ((i = length * weightSum >> 12) == 0)
					return false;
				// Penetration is divided by the weighted length. For example, with a radius sum of
				// 1000, length 600 and weight 4096: i = 600*8192>>12 = 1200, then (400<<12)/1200 =
				// 1365, and impulse = 1365*500>>12 = 166.
				i = (combinedRadius - length << 12) / i;
				int impulse = i * 500 >> 12;
				tmpA.scale(impulse);
				((Vector3D) tmpB).set(tmpA);
				// The direction from other to this, scaled by the impulse and then by weight, is
				// added to every body, pushing them away from other.
				tmpA.scale(this.weight);
				for (int k = 0; k < this.segmentCount; k++) {
					this.bodies[k].velocity.add(tmpA);
				}
				collided = true;
			}
		}
		return collided;
	}

	public final boolean collideWith(CollisionVisitor visitor) {
		if (super.position == null || ((Transform) visitor).position == null)
			return false;
		boolean collided = false;
		int combinedRadius = super.radius + visitor.radius;
		FixedVector pushDir = tmpA;
		FixedVector pushMag = tmpB;

		if (GameMain.chebyshevDistance(super.position, ((Transform) visitor).position) < combinedRadius) {
			((Vector3D) pushDir).set(super.position);
			pushDir.subtract(((Transform) visitor).position);
			int lengthSq = pushDir.lengthSquared();
			if (lengthSq < combinedRadius * combinedRadius) {
				int length = GameMain.sqrt(lengthSq);
				// The summed weights split the push between both visitors. With 4096 each, length
				// 600 and a radius sum of 1000, weightSum becomes 1200, ratio 1365 and halfImpulse
				// 682.
				int weightSum = this.weight + visitor.weight;
				if (weightSum == 0)
					return false;
				if ((weightSum = length * weightSum >> 12) == 0)
					return false;
				int ratio = (combinedRadius - length << 12) / weightSum;
				int halfImpulse = ratio >> 1;
				pushDir.scale(halfImpulse);
				((Vector3D) pushMag).set(pushDir);
				// A pinned side skips its own push, and the other side's share is scaled by 8192,
				// twice the unit weight, so the free side takes the larger push.
				if (this.pinned) {
					pushMag.scale(8192);
				}
				if (visitor.pinned) {
					pushDir.scale(8192);
				}
				int k;
				if (!this.pinned) {
					pushDir.scale(this.weight);
					for (k = 0; k < this.segmentCount; k++) {
						// This visitor's bodies gain the push while the other visitor's bodies
						// lose the same direction, which drives them apart.
						this.bodies[k].velocity.add(pushDir);
					}
				}
				if (!visitor.pinned) {
					pushMag.scale(visitor.weight);
					for (k = 0; k < visitor.segmentCount; k++) {
						visitor.bodies[k].velocity.subtract(pushMag);
					}
				}
				collided = true;
			}
		}
		return collided;
	}

	/**
	 * Wall as an upright cylinder: its y is the bottom, then its height and its horizontal
	 * reach. Only X and Z get pushed.
	 */
	public final boolean collideWithWall(Entity wall) {
		boolean hit = false;
		Vector3D wallPos = wall.position;
		// Vertical overlap: the sphere's span from y - radius to y + radius must meet the wall's
		// span from its y to y + height.
		if (((Vector3D) super.position).y + super.radius >= wallPos.y) {
			if (((Vector3D) super.position).y - super.radius < wallPos.y + wall.height) {
				int combinedRadius = super.radius + wall.reach;
				if (GameMain.chebyshevDiff(((Vector3D) super.position).x, ((Vector3D) super.position).z, wallPos.x, wallPos.z) < combinedRadius) {
					int dx = ((Vector3D) super.position).x - wallPos.x;
					int dz = ((Vector3D) super.position).z - wallPos.z;
					int distSq = dx * dx + dz * dz;
					if (distSq < combinedRadius * combinedRadius) {
						int weightSum = this.weight + Entity.getUnitScale();
						if (weightSum == 0)
							return false;
						int dist = 0;
						int i = 0;
						dist = GameMain.sqrt(distSq);
						// With a weight sum of 8192, an offset of 300/400 (dist 500) and a
						// combined radius of 800: i = 500*8192>>12 = 1000, then (300<<12)/1000 =
						// 1228, which gives pushes dx = 89 and dz = 119.
						i = dist * weightSum >> 12;
						if (i == 0)
							return false;
						i = (combinedRadius - dist << 12) / i;
						dx = dx * i >> 12;
						dz = dz * i >> 12;
						for (int k = 0; k < this.segmentCount; k++) {
							this.bodies[k].velocity.addComponents(dx, 0, dz);
						}
						hit = true;
					}
				}
			}
		}
		return hit;
	}

	private static Heading segA = new Heading();
	private static Heading segB = new Heading();

	private boolean segmentHits(Heading segStart, Heading segEnd, int radius) {
		int radiusSq = radius * radius;
		Heading carPos = GameMain.acquireVector2(((Vector3D) super.position).x, ((Vector3D) super.position).z);
		long distSq = GameMain.segmentDistanceSq(segStart, segEnd, carPos);
		GameMain.releaseVector2(carPos);
		// The returned squared distance is compared with radiusSq >> 12, so a radius of 1000 gives
		// a limit of 244.
		return distSq < radiusSq >> 12;
	}

	private boolean resolveCollision(FixedVector vertA, FixedVector vertB, int margin) {
		// A segment whose first vertex is more than 4096 away on x or z is skipped before any
		// exact test.
		if (GameMain.chebyshevDiff(((Vector3D) super.position).x, ((Vector3D) super.position).z, ((Vector3D) vertA).x, ((Vector3D) vertA).z) > 4096) {
			return false;
		}
		int avgY = ((Vector3D) vertA).y + ((Vector3D) vertB).y >> 1;
		// A visitor higher than the segment's mid height plus margin and radius passes over it.
		if (((Vector3D) super.position).y > avgY + margin + super.radius) {
			return false;
		}
		segA.set(((Vector3D) vertA).x, ((Vector3D) vertA).z);
		segB.set(((Vector3D) vertB).x, ((Vector3D) vertB).z);
		// The overlap tests use twice the radius.
		int diameter = super.radius << 1;
		if (this.segmentHits(segA, segB, diameter)) {
			// delta is the motion since syncFrom stored offset. normal first becomes the segment's
			// unit direction.
			FixedVector delta = GameMain.copyVector3(super.position);
			delta.subtract(this.offset);
			Heading normal = GameMain.acquireVector2Blank();
			normal.copyFrom(segB);
			normal.subtract(segA);
			GameMain.normalize2D(normal);
			// Projecting delta onto the segment keeps only the sliding part; flipping the sign
			// makes normal point along the motion.
			int normalDot = normal.x * ((Vector3D) delta).x + normal.y * ((Vector3D) delta).z >> 12;
			if (normalDot < 0) {
				normalDot = -normalDot;
				normal.negate();
			}
			normal.scale(normalDot);
			// The position is rebuilt as offset plus the sliding part. savedPos keeps the spot
			// before this correction so the net change can be measured.
			FixedVector savedPos = GameMain.copyVector3(super.position);
			((Vector3D) super.position).x = ((Vector3D) this.offset).x;
			((Vector3D) super.position).z = ((Vector3D) this.offset).z;
			((Vector3D) super.position).x += normal.x;
			((Vector3D) super.position).z += normal.y;
			// A quarter turn of the segment direction gives a perpendicular of length 400, flipped
			// to point against the motion's sideways part. It also serves as the velocity kick
			// applied below.
			normal.rotate90();
			normal.normalize();
			normal.scale(400);
			normalDot = normal.x * ((Vector3D) delta).x + normal.y * ((Vector3D) delta).z >> 12;
			if (normalDot > 0) {
				normal.negate();
			}
			// Fallback in two steps: if the slid position still overlaps, step 400 off the edge;
			// if that still overlaps, set the position to offset minus delta, backing away by the
			// full motion.
			if (segmentHits(segA, segB, diameter)) {
				((Vector3D) super.position).x += normal.x;
				((Vector3D) super.position).z += normal.y;
				if (segmentHits(segA, segB, diameter)) {
					((Vector3D) super.position).x = ((Vector3D) this.offset).x;
					((Vector3D) super.position).z = ((Vector3D) this.offset).z;
					super.position.subtract(delta);
				}
			}
			((Vector3D) delta).set(super.position);
			delta.subtract(savedPos);
			for (int i = 0; i < this.segmentCount; i++) {
				this.bodies[i].translate(delta);
				this.bodies[i].velocity.addComponents(normal.x, 0, normal.y);
			}
			if (this.linked != null) {
				for (int i = 0; i < this.linked.length; i++) {
					// This visitor's own position is already set, so it is skipped here to avoid
					// applying the correction twice.
					if (this.linked[i] != this) {
						CollisionVisitor linkedVisitor = this.linked[i];
						for (int j = 0; j < linkedVisitor.segmentCount; j++) {
							linkedVisitor.bodies[j].translate(delta);
							linkedVisitor.bodies[j].velocity.addComponents(normal.x, 0, normal.y);
						}
						((Transform) linkedVisitor).position.add(delta);
					}
				}
			}
			// Each pooled vector acquired above goes back before returning; the early false
			// returns acquire none.
			GameMain.releaseVector3(delta);
			GameMain.releaseVector2(normal);
			GameMain.releaseVector3(savedPos);
			return true;
		}
		return false;
	}

	/**
	 * Public entry for edge segments. margin raises the height above the segment's mid y that the
	 * visitor must exceed to pass over the segment.
	 */
	public final boolean tryResolve(FixedVector vertA, FixedVector vertB, int margin) {
		return this.resolveCollision(vertA, vertB, margin);
	}
}

/*
 * Wraps one car: a VehicleBody built from one row of carStats, two four-node collision groups, a
 * shadow, a sprite and a controller. dispatch runs the controller and the stuck timer, step
 * advances the physics with the current grip, and updateColliders must run before the contact
 * checks, which set colliding and the collisionFlags bits (1 car, 2 scene actor, 4 obstacle). The
 * controller is not set by the constructor, so it must be assigned before dispatch, any render
 * call, recover or placeAt. computeRanges must run once before drawStatBars, which divides by the
 * ranges it fills.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

public final class CarState {
    /**
     * Scratch position shared by every instance; drawSprite overwrites it on each call.
     */
    private static int[] tmpPosition = {
            0, 0, 0
    };
    /**
     * Added to the sprite's y; model 18 gets half again, 1024 + 512 = 1536.
     */
    private static int baseSpriteOffset = 1024;
    /**
     * One row per sprite frame, chosen by spriteIndex, which must stay within 0..3.
     */
    private static int[][] spriteRegions = {
            { 20, 16, 0, 0, 28, 19, 43, 3 },
            { 20, 16, 0, 20, 28, 39, 43, 3 },
            { 20, 16, 0, 40, 28, 59, 43, 3 },
            { 20, 16, 0, 60, 28, 79, 43, 3 }
    };
    public VehicleBody body;
    public CameraBase controller;
    public Shadow shadow;
    private TextureHolder spriteTexture;
    private TextureHolder shadowTexture;
    private CollisionVisitor[] colliders;
    public int slot;
    private int spriteOffset;
    private boolean pendingRender;
    public boolean visible;
    public boolean nearCamera;
    public boolean colliding;
    public int collisionFlags;
    private long stuckSince;
    public boolean enabled;
    public int spriteIndex;
    public int tier;
    public boolean boosted;
    private byte frameCounter;
    private int carType;
    private int halfLength;
    private static final int[] modelIds = {
            13, 14, 19, 17, 15, 16, 18
    };
    public static final int[] carIds = {
            14, 15, 16, 17, 18, 19, 20
    };
    /**
     * Columns 0..6 go to the VehicleBody constructor in order; column 2 also sets collider radius,
     * halfLength and shadow length, column 1 the shadow width, column 3 is read as mass, column 6
     * indexes SURFACE_FRICTION and column 7 is the default tier. Columns 8, 9 and 10 give top
     * speed, handling and grip at boost offset 0, and each later group of three serves offsets 3,
     * 6 and 9.
     */
    private static final int[][] carStats = {
            { 1099, 710, 1383, 2200, 160, 4000, 2, 11, 700, 7, 4096, 700, 7, 4096, 700, 7, 4096, 700, 7, 4096 },
            { 973, 710, 1590, 2000, 208, 4200, 1, 10, 780, 9, 4096, 780, 9, 4096, 780, 9, 4096, 780, 9, 4096 },
            { 1261, 920, 1569, 1300, 376, 5200, 1, 9, 720, 7, 4096, 720, 7, 4096, 1000, 8, 4596, 720, 7, 4096 },
            { 1309, 1012, 1690, 1400, 352, 4800, 0, 8, 700, 6, 4096, 700, 6, 4096, 700, 6, 4096, 700, 6, 4096 },
            { 973, 710, 1100, 1800, 256, 4400, 0, 11, 670, 8, 4096, 670, 8, 4096, 670, 8, 4096, 670, 8, 4096 },
            { 993, 860, 1389, 1600, 304, 4600, 2, 8, 650, 7, 4096, 650, 7, 4096, 1000, 7, 5096, 650, 7, 4096 },
            { 1478, 1012, 2100, 900, 650, 9000, 2, 10, 720, 6, 4096, 720, 6, 4096, 720, 6, 4096, 720, 6, 4096 }
    };
    /**
     * Body node indices for each of the two collider groups; the body needs at least eight nodes.
     */
    private static final int[][] colliderNodes = {
            { 0, 3, 4, 7 }, { 1, 2, 5, 6 }
    };

    /**
     * Minima start huge and maxima at zero so the first row scanned by computeRanges replaces
     * them.
     */
    private static int minHandling = 268435455;
    private static int minPower = 268435455;
    private static int minMass = 268435455;
    private static int maxHandling = 0;
    private static int maxPower = 0;
    private static int maxMass = 0;

    /**
     * Drive type picks a pair of 4.12 fixed-point friction factors that both scale column 8; drive
     * type 2 is first raised by 4914/4096, so car 0's 700 becomes 839 before the factors apply.
     */
    private static int computePower(int type) {
        int driveType = carStats[type][6];
        int factorA = VehicleBody.SURFACE_FRICTION[driveType][0];
        int factorB = VehicleBody.SURFACE_FRICTION[driveType][1];
        int speed = carStats[type][8];
        if (driveType == 2) {
            speed = speed * 4914 / 4096;
        }

        speed = (factorA * speed + factorB * speed) >> 12;
        return speed;
    }

    /**
     * The minima are halved after the scan so the weakest car still gets a visible bar; a second
     * call would halve them again. Handling spans 8..11, so minHandling ends at 4; mass spans
     * 900..2200, so minMass ends at 450.
     */
    public static void computeRanges() {
        for (int i = 0; i < carStats.length; ++i) {
            maxMass = Math.max(maxMass, carStats[i][3]);
            minMass = Math.min(minMass, carStats[i][3]);
            int power = computePower(i);
            maxPower = Math.max(maxPower, power);
            minPower = Math.min(minPower, power);
            maxHandling = Math.max(maxHandling, carStats[i][9]);
            minHandling = Math.min(minHandling, carStats[i][9]);
        }

        minMass >>= 1;
        minPower >>= 1;
        minHandling >>= 1;
    }

    /**
     * Each stat is mapped to 0..4096 over its range, then to pixels of the bar width. Handling 11
     * gives (11-4)<<12 / 7 = 4096, a full bar; handling 8 gives 16384 / 7 = 2340, about 57%. Mass
     * 900 gives (450<<12) / 1750 = 1053, about 26%.
     */
    public static void drawStatBars(Graphics graphics, int type) {
        int handling = carStats[type][9];
        handling = (handling - minHandling << 12) / (maxHandling - minHandling);
        int power = computePower(type);
        power = (power - minPower << 12) / (maxPower - minPower);
        int mass = carStats[type][3];
        mass = (mass - minMass << 12) / (maxMass - minMass);
        int barWidth = GameMain.canvasScreenWidth - 14;
        // Bars are white outlines at y 30, 38 and 46 filled red for power, green for handling and
        // blue for mass, each anchored at x 8 inside its outline.
        graphics.setColor(-1);
        graphics.drawRect(7, 30, barWidth, 6);
        graphics.setColor(-65536);
        graphics.fillRect(8, 31, power * (barWidth - 1) >> 12, 5);
        graphics.setColor(-1);
        graphics.drawRect(7, 38, barWidth, 6);
        graphics.setColor(-16711936);
        graphics.fillRect(8, 39, handling * (barWidth - 1) >> 12, 5);
        graphics.setColor(-1);
        graphics.drawRect(7, 46, barWidth, 6);
        graphics.setColor(-16776961);
        graphics.fillRect(8, 47, mass * (barWidth - 1) >> 12, 5);
    }

    /**
     * For car 0, column 2 is 1383, so each collider radius is 1383*4/9 = 614, halfLength is 691
     * and the shadow is 2074 by 1065. Both colliders share one linked array holding the pair.
     */
    public CarState(int carType) {
        this.carType = carType;
        this.spriteOffset = baseSpriteOffset;
        if (modelIds[carType] == 18) {
            this.spriteOffset += baseSpriteOffset >> 1;
        }

        resetTier();
        this.spriteTexture = GameMain.loadTexture(1);
        this.shadowTexture = GameMain.loadTexture(1);
        this.body = new VehicleBody(modelIds[carType], carStats[carType][0], carStats[carType][1], carStats[carType][2], carStats[carType][3], carStats[carType][4], carStats[carType][5], carStats[carType][6]);
        this.colliders = new CollisionVisitor[2];
        this.halfLength = carStats[carType][2] / 2;

        for (int i = 0; i < 2; ++i) {
            this.colliders[i] = new CollisionVisitor(4);
            this.colliders[i].radius = carStats[carType][2] * 4 / 9;

            for (int j = 0; j < 4; ++j) {
                int node = colliderNodes[i][j];
                this.colliders[i].setSegment(j, this.body.nodes[node]);
            }

            this.colliders[i].linked = this.colliders;
        }

        this.shadow = new Shadow();
        this.visible = true;
        this.shadow.setSize(new FixedVector(carStats[carType][2] * 3 / 2, 0, carStats[carType][1] * 3 / 2));
        this.boosted = false;
        // -1 marks "not tipped over" for updateStuckTimer.
        this.stuckSince = -1L;
        this.enabled = true;
        this.collisionFlags = 0;
    }

    public final void step(int time, TerrainRenderer terrain, FixedVector force, int steer, boolean trackTakeoff) {
        // Grip comes from the boost-adjusted column, so boosting changes traction as well as
        // speed.
        this.body.update(time, terrain, force, steer, trackTakeoff, getGrip());
    }

    private int getBoostLevel() {
        if (Level.view != null && this.boosted) {
            // Grip, top speed and handling read column 3*orientation further on, so it must stay
            // within 0..3 to stay inside the 20 columns.
            return 3 * Level.view.orientation;
        }
        return 0;
    }

    /**
     * Car 2 boosted with orientation 2 reads offset 6: grip column 16 is 4596, top speed column 14
     * is 1000, handling column 15 is 8, and reverse speed becomes 1000/3 = 333.
     */
    private int getGrip() {
        return carStats[this.carType][10 + getBoostLevel()];
    }

    public final int getTopSpeed() {
        return carStats[this.carType][8 + this.getBoostLevel()];
    }

    public final int getReverseSpeed() {
        return this.getTopSpeed() / 3;
    }

    public final int getHandling() {
        return carStats[this.carType][9 + this.getBoostLevel()];
    }

    public final boolean isNitroActive() {
        return this.controller.nitro.isActive();
    }

    // Resets the car once it has been tipped over for 1.5 seconds
    private void updateStuckTimer() {
        if (this.body.tippedOver) {
            // The first tipped frame only records the time; recovery waits for 1500 ms of
            // continuous tipping.
            if (this.stuckSince < 0L) {
                this.stuckSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.stuckSince >= 1500L) {
                recover();
                // Cleared so a car that stays tipped needs another full 1.5 s before the next
                // recover.
                this.stuckSince = -1L;
            }
        } else {
            // Any upright frame restarts the count.
            this.stuckSince = -1L;
        }

    }

    public final void dispatch(int time, KeyState input) {
        // A disabled car neither reads input nor runs the stuck timer.
        if (this.enabled) {
            this.controller.handle(time, input);
            this.updateStuckTimer();
        }
    }

    private void drawShadow(Renderer renderer) {
        if (this.isActive()) {
            // The value passed falls as the body's average height rises.
            this.shadow.applyScale(4096 - this.body.averageHeight);
            this.shadow.render(renderer, this.shadowTexture);
        }
    }

    private void drawSprite(Renderer renderer) {
        // Copies the body centre, then raises y by spriteOffset before drawing region spriteIndex.
        this.body.center.writeTo(tmpPosition, 0);
        tmpPosition[1] += this.spriteOffset;
        renderer.drawTextured(1, tmpPosition, this.spriteTexture, spriteRegions[this.spriteIndex], 16);
    }

    private void render(Renderer renderer, boolean flag1, boolean flag2, boolean withShadow, boolean withSprite) {
        // The shadow goes down before the body and the sprite after it.
        if (withShadow) {
            this.drawShadow(renderer);
        }

        int steer = this.controller.steer;
        this.frameCounter++;
        this.body.drawWithOffset(renderer, steer);
        if (withSprite) {
            this.drawSprite(renderer);
        }

        // The nitro is updated from the body after it is drawn.
        this.controller.nitro.update(this.body);
    }

    public final void renderIfActive(Renderer renderer, boolean flag1, boolean flag2, boolean withShadow, boolean withSprite) {
        if (this.isActive()) {
            this.render(renderer, flag1, flag2, withShadow, withSprite);
        }

    }

    /**
     * Cars beyond the outer squared distance are skipped entirely. Within it, those whose distSq
     * minus 268435456 exceeds threshold draw now; the rest are flagged for renderPending. With
     * threshold 0, distSq 300000000 draws now and 200000000 is deferred.
     */
    public final void renderIfNear(Renderer renderer, boolean flag1, boolean flag2, boolean withShadow, boolean withSprite, int x, int z, long threshold) {
        if (this.isActive()) {
            int dx = ((Vector3D) this.body.center).x - x;
            int dz = ((Vector3D) this.body.center).z - z;
            long distSq = (long) dx * (long) dx + (long) dz * (long) dz;
            if (distSq < 1514143744L) {
                if (distSq - 268435456L > threshold) {
                    this.render(renderer, flag1, flag2, withShadow, withSprite);
                } else {
                    this.pendingRender = true;
                }
            }
        }

    }

    /**
     * Draws a deferred car once and always clears the flag, so it belongs after the renderIfNear
     * pass of the same frame.
     */
    public final void renderPending(Renderer renderer, boolean flag1, boolean flag2, boolean withShadow, boolean withSprite) {
        if (this.pendingRender) {
            this.render(renderer, flag1, flag2, withShadow, withSprite);
        }

        this.pendingRender = false;
    }

    /**
     * Rights the car in place: nitro reset, body realigned, throttle and steer zeroed, position
     * unchanged.
     */
    private void recover() {
        this.controller.nitro.reset();
        this.body.realign();
        ((CameraBase) this.controller).throttle = 0;
        ((CameraBase) this.controller).steer = 0;
    }

    public final boolean isActive() {
        return this.visible && this.enabled;
    }

    public final void updateColliders() {
        if (this.enabled) {
            // Collision state is cleared here each frame, so colliding and collisionFlags reflect
            // only checks made after this call.
            this.colliding = false;
            this.collisionFlags = 0;
            // Collider centres sit halfLength ahead of and behind the body centre along its
            // forward axis.
            int[] offsets = { this.halfLength, -this.halfLength };

            for (int i = 0; i < 2; ++i) {
                FixedVector pos;
                (pos = GameMain.copyVector3(this.body.center)).addScaled(this.body.forward, offsets[i]);
                this.colliders[i].syncFrom(pos);
                // The pooled vector is returned right after syncing.
                GameMain.releaseVector3(pos);
            }
        }

    }

    public final void checkContacts(StageScene scene) {
        if (this.enabled) {
            for (int i = 0; i < scene.actorCount; ++i) {
                for (int j = 0; j < 2; ++j) {
                    if (scene.getActor(i).checkMove(this.colliders[j])) {
                        // The throttle is cut by 1/16 only on the first hit of the frame, so 320
                        // becomes 300 once however many actors touch.
                        if (!this.colliding) {
                            ((CameraBase) this.controller).throttle = this.controller.getThrottle() - (this.controller.getThrottle() >> 4);
                        }

                        this.colliding = true;
                        this.collisionFlags |= 2;
                    }
                }
            }
        }

    }

    /**
     * Null slots are skipped. The first hit cuts throttle by 1/8 (320 becomes 280) unless the car
     * is already colliding, sets bit 4, and ends the scan.
     */
    public final void checkObstacles(Scoring[] obstacles) {
        if (this.enabled) {
            for (int i = 0; i < obstacles.length; ++i) {
                if (obstacles[i] != null) {
                    for (int j = 0; j < 2; ++j) {
                        if (obstacles[i].collidesWith(this.colliders[j])) {
                            if (!this.colliding) {
                                ((CameraBase) this.controller).throttle = this.controller.getThrottle() - (this.controller.getThrottle() >> 3);
                            }

                            this.colliding = true;
                            this.collisionFlags |= 4;
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Marks both cars with bit 1 and stops at the first overlapping collider pair; throttle is
     * left unchanged.
     */
    public final boolean collidesWith(CarState other) {
        if (this.enabled && other.enabled) {
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < 2; ++j) {
                    if (this.colliders[i].collideWith(other.colliders[j])) {
                        this.colliding = true;
                        this.collisionFlags |= 1;
                        other.colliding = true;
                        other.collisionFlags |= 1;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Each node is reset and rotated about the vertical axis by angle through a pooled transform,
     * then the whole body is moved to x, y, z. The controller is reset and toggled from option 0,
     * and the car is shown and enabled.
     */
    public final void placeAt(int x, int y, int z, int angle) {
        Transform3D transform;
        (transform = GameMain.acquireTransform()).setIdentity();
        transform.setRotation(0, angle, 0);
        Body[] nodes = this.body.nodes;

        for (int i = 0; i < nodes.length; ++i) {
            nodes[i].reset();
            FixedVector pos = transform.transformPoint(nodes[i].position);
            nodes[i].setPosition(pos);
        }

        GameMain.releaseTransform(transform);
        this.body.move(x, y, z);
        this.body.updateFrame();
        this.body.tippedOver = false;
        this.controller.reset();
        this.controller.onToggle(GameMain.getOption(0) == 1);
        this.visible = true;
        this.enabled = true;
    }

    public final void moveBy(int dx, int dz) {
        // Colliders are shifted by the same amount so they stay aligned with the body until the
        // next updateColliders.
        this.body.moveXZ(dx, dz);

        for (int i = 0; i < this.colliders.length; ++i) {
            this.colliders[i].shift(dx, dz);
        }

    }

    public final boolean addNitroCharge() {
        return this.controller.nitro.addCharge();
    }

    public final boolean checkFinish() {
        // State 4 is ignored by HudRenderer unless its final message is allowed; the charge is
        // added whether boosted or not.
        if (this.boosted) {
            HudRenderer.instance.setStateTimed(4, 2000);
            Level.currentType.onCheckpoint();
        }

        return this.controller.nitro.addCharge();
    }

    public final void resetTier() {
        // Column 7 holds each car's default tier.
        this.tier = carStats[this.carType][7];
    }

    public final void setTier(int tier) {
        this.tier = tier;
        System.out.println("Set " + this.tier);
    }
}

/*
 * Gives ActorBase its sizes and sprite rectangles, and lets a car pass only when its checkFinish
 * test holds.
 */
package unnamed;

public final class Checkpoint extends ActorBase
{
    
    @Override
    public final void init() {
        this.width = 40;
        this.height = 20;
        this.scale = 50;
        this.baseSprite = new int[] {40, 20, -1024, 0, 44, 39, 63, 0};
        this.glowSprite = new int[] {40, 20, -1024, 40, 44, 79, 63, 0};
    }

    @Override
    public final boolean canPass(CarState player) {
        return player.checkFinish();
    }
    
}

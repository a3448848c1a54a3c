/*
 * Contract for world objects that report position and grid cell, hold two draw flags, draw
 * themselves, test collision through a visitor and move.
 */
package unnamed;

public interface Collidable
{
    FixedVector getPosition();
    byte getCellX();
    byte getCellY();
    
    void setDrawDeferred(boolean flag);
    boolean isDrawDeferred();
    boolean isFixed();
    void setTranslucent(boolean flag);
    void draw(Renderer renderer, TerrainRenderer terrain);
    boolean checkMove(CollisionVisitor visitor);
    void restore();
    void translate(int dx, int dz);
}

/*
 * Mutable 2D int vector in 12-bit fixed point, where 4096 is 1.0, with in-place arithmetic; dot,
 * scale and normalize keep that scale.
 */
package unnamed;

public final class Heading
{
            /**
             * A single shared instance with public fields, so any write to it changes it for every
             * user.
             */
            public static final Heading ZERO;
            public int x, y;
    
    static {
                        ZERO = new Heading(0, 0);
                }
    
    public Heading() {
                        this.x = 0;
                        this.y = 0;
                }
        
        public Heading(int x, int y) {
                        this.x = x;
                        this.y = y;
                }
        
        public Heading(Heading other) {
                        this.x = other.x;
                        this.y = other.y;
                }
        
        public final void set(int x, int y) { this.x = x; this.y = y; }
        
        public final void copyFrom(Heading other) {
                        set(other.x, other.y);
                }
        
        public final long dot(Heading other) {
                        // Products are taken in long so large components do not overflow; e.g.
                        // (4096, 0) dot (4096, 0) = 16777216 >> 12 = 4096.
                        return (((long)x * other.x) + ((long)y * other.y)) >> 12;
                }
        
        public final void add(Heading other) { x += other.x; y += other.y; }
        
        public final void subtract(Heading other) { x -= other.x; y -= other.y; }
        
        public final void shiftRight(int shift) {
                        x >>= shift;
                        y >>= shift;
                }
        
        /**
         * Subtracts dx and dy, moving the vector by their negation.
         */
        public final void offset(int dx, int dy) {
                        x -= dx;
                        y -= dy;
                }
        
        /**
         * factor is fixed point, so 2048 halves the vector; x * factor must fit in an int before
         * the shift.
         */
        public final void scale(int factor) {
                        x *= factor;
                        x >>= 12;
                        y *= factor;
                        y >>= 12;
                }
        
        // approximate length: average of the two distance metrics
        public final void normalize() {
                        int len;
                        // A zero length leaves the vector unchanged; otherwise the shift needs
                        // each component below 524288 in magnitude to stay in an int.
                        if((len = ((GameMain.chebyshev(x, y) + GameMain.manhattan(x, y)) >> 1)) > 0) {
                                this.x = ((x << 12) / len);
                                this.y = ((y << 12) / len);
                        }
                }
                
        public final void negate() {
                this.x = -x;
                this.y = -y;
        }
        
        /**
         * Turns (x, y) into (y, -x), e.g. (4096, 0) becomes (0, -4096).
         */
        public final void rotate90() {
                int oldX = this.x;
                this.x = y;
                this.y = -oldX;
        }
        
        public final boolean equalsVec(Heading other) {
                if(this.x == other.x && this.y == other.y) return true;
                return false;
        }
        
}

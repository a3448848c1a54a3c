/*
 * Wraps a Micro3D FigureLayout: a parallel projection of the window size when type is 1, otherwise
 * a perspective one, with the projection centre at the middle of the window. It also keeps the
 * last Transform3D passed to setAffine so callers can read it back.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.FigureLayout;

public class Camera
{
            public FigureLayout layout;
            public int centerX, centerY;
            private Transform3D transform;
    
        public Camera(int width, int height, int type) {
                        this.layout = new FigureLayout();
                        if(type == 1) {
                                this.layout.setParallelSize(width, height);
                        } else {
                                this.layout.setPerspective(64, 32767, 512);
                        }
                        // Half the window, e.g. 240 x 320 gives a centre of 120, 160.
                        centerX = (width >> 1);
                        centerY = (height >> 1);
                        this.layout.setCenter(centerX, centerY);
                }
    
        public final void setPerspective(int fov, int far, int near) {
                this.layout.setPerspective(fov, far, near);
        }
        
        public final void setAffine(Transform3D m) {
                this.layout.setAffineTrans(m.affine);
                this.transform = m;
        }
        
        /**
         * Returns null until setAffine has been called.
         */
        public Transform3D getAffine() {
                return this.transform;
        }
}

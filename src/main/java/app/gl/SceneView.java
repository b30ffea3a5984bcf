/*
 * GLSurfaceView that turns touch gestures into SceneRenderer camera changes: a one-finger drag
 * rotates, and a two-finger move pans by the midpoint and zooms by the change in finger spacing.
 * touchMode records the gesture in progress (0 none, 1 one finger, 2 two fingers). On the first
 * move of a new gesture the last positions are re-based instead of producing a jump. Frames are
 * drawn only when a move event requests one.
 */
package app.gl;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import util.GlUtil;

public class SceneView extends GLSurfaceView {
   private final Context context;
   private final SceneRenderer renderer;
   private final PointF touchMidpoint = new PointF();
   private float lastTouchX;
   private float lastTouchY;
   private float lastPinchSpan = 0.0F;
   private int touchMode = 0;

   public SceneView(Context context, BaseModel model) {
      super(context);
      // An OpenGL ES 2.0 context is requested before the renderer is set.
      this.setEGLContextClientVersion(2);
      this.context = context;
      this.renderer = new SceneRenderer(model);
      this.setRenderer(this.renderer);
      this.setRenderMode(RENDERMODE_WHEN_DIRTY);
   }

   private void computeMidpoint(MotionEvent event, PointF point) {
      point.x = (event.getX(0) + event.getX(1)) * 0.5F;
      point.y = (event.getY(0) + event.getY(1)) * 0.5F;
   }

   private float computeSpan(MotionEvent event) {
      float dx = event.getX(0) - event.getX(1);
      float dy = event.getY(0) - event.getY(1);
      return (float)Math.sqrt(dx * dx + dy * dy);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Masking strips the pointer index, so pointer-down and pointer-up events reach no case and
      // are ignored; a change in finger count is caught by the touchMode check instead.
      switch(event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
         this.lastTouchX = event.getX();
         this.lastTouchY = event.getY();
         break;
      case MotionEvent.ACTION_UP:
         this.touchMidpoint.x = 0.0F;
         this.touchMidpoint.y = 0.0F;
         this.touchMode = 0;
         break;
      case MotionEvent.ACTION_MOVE:
         if(event.getPointerCount() == 1) {
            if(this.touchMode != 1) {
               this.lastTouchX = event.getX();
               this.lastTouchY = event.getY();
            }

            this.touchMode = 1;
            float dx = event.getX();
            float dy = event.getY();
            float deltaX = dx - this.lastTouchX;
            float deltaY = dy - this.lastTouchY;
            this.lastTouchX = dx;
            this.lastTouchY = dy;
            // Vertical drag distance goes in as the X-axis turn and horizontal drag distance as
            // the Y-axis turn, each converted by GlUtil.toAngle.
            this.renderer.rotate(GlUtil.toAngle(deltaY, this.context), GlUtil.toAngle(deltaX, this.context));
         } else if(event.getPointerCount() == 2) {
            if(this.touchMode != 2) {
               // The first two-finger move only records the spacing and midpoint as the baseline.
               this.lastPinchSpan = this.computeSpan(event);
               this.computeMidpoint(event, this.touchMidpoint);
               this.lastTouchX = this.touchMidpoint.x;
               this.lastTouchY = this.touchMidpoint.y;
               this.touchMode = 2;
            } else {
               PointF midpoint = new PointF();
               this.computeMidpoint(event, midpoint);
               float deltaX = midpoint.x - this.lastTouchX;
               float deltaY = midpoint.y - this.lastTouchY;
               this.lastTouchX = midpoint.x;
               this.lastTouchY = midpoint.y;
               // The ratio of new to previous spacing, e.g. 200 to 300 pixels gives 1.5, which
               // zooms in.
               float scale = this.computeSpan(event) / this.lastPinchSpan;
               this.lastPinchSpan = this.computeSpan(event);
               this.renderer.moveCamera(GlUtil.toAngle(deltaX, this.context), GlUtil.toAngle(deltaY, this.context), scale);
            }
         }

         // Needed because the view renders only on request.
         this.requestRender();
      }

      return true;
   }
}

/*
 * Renders one BaseModel with an orbiting camera: rotation, pan and zoom distance build the view
 * matrix, and onSurfaceChanged builds the projection frustum. The GL thread calls
 * onSurfaceCreated, which initializes the model, then onSurfaceChanged, which resets the camera
 * and places the light, then onDrawFrame for each frame. rotate and moveCamera are driven by
 * SceneView touches and only rebuild the view matrix, which the next frame uses.
 */
package app.gl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer implements GLSurfaceView.Renderer {
   private final float[] projectionMatrix;
   private final float[] viewMatrix;
   private final Lighting light;
   private final BaseModel model;
   private float rotationY;
   private float rotationX;
   private float translationX;
   private float translationY;
   private float zoomDistance;

   public SceneRenderer(BaseModel model) {
      this.light = new Lighting(new float[]{0.0F, 0.0F, 500.0F, 1.0F});
      this.projectionMatrix = new float[16];
      this.viewMatrix = new float[16];
      this.model = model;
   }

   private void updateViewMatrix() {
      // The camera sits on the z axis at zoomDistance looking at the origin with y up; pan and
      // rotation follow, so the model turns about its origin.
      Matrix.setLookAtM(this.viewMatrix, 0, 0.0F, 0.0F, this.zoomDistance, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
      Matrix.translateM(this.viewMatrix, 0, -this.translationX, -this.translationY, 0.0F);
      Matrix.rotateM(this.viewMatrix, 0, this.rotationX, 1.0F, 0.0F, 0.0F);
      Matrix.rotateM(this.viewMatrix, 0, this.rotationY, 0.0F, 1.0F, 0.0F);
   }

   public void rotate(float deltaX, float deltaY) {
      // Input is scaled by 0.4 degrees per unit before accumulating.
      this.rotationX -= deltaX * 0.4F;
      this.rotationY += deltaY * 0.4F;
      this.updateViewMatrix();
   }

   public void moveCamera(float deltaX, float deltaY, float scaleFactor) {
      this.translationX += deltaX * 0.25F;
      this.translationY += deltaY * 0.25F;
      if(scaleFactor != 0.0F) {
         // Dividing by the pinch ratio moves the camera closer as fingers spread, e.g. -75 / 1.5 =
         // -50; a zero ratio is skipped.
         this.zoomDistance /= scaleFactor;
      }

      this.updateViewMatrix();
   }

   @Override
   public void onDrawFrame(GL10 gl) {
      GLES20.glClear(16640);
      if(this.model != null) {
         this.model.draw(this.viewMatrix, this.projectionMatrix, this.light);
      }

   }

   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height) {
      GLES20.glViewport(0, 0, width, height);
      // The width-to-height ratio widens the frustum so the image is not stretched; near and far
      // planes are 2 and 500.
      float ratio = (float)width / (float)height;
      Matrix.frustumM(this.projectionMatrix, 0, -ratio, ratio, -1.0F, 1.0F, 2.0F, 500.0F);
      this.rotationX = 0.0F;
      this.rotationY = 0.0F;
      this.translationX = 0.0F;
      this.translationY = 0.0F;
      this.zoomDistance = -75.0F;
      this.updateViewMatrix();
      // The light is placed once, with the untilted starting view, and rotate and moveCamera never
      // move it, so it stays fixed relative to the camera while the model turns.
      this.light.transformLightPosition(this.viewMatrix);
      // The starting tilt is applied only after the light is placed.
      this.rotationX = -20.0F;
      this.rotationY = 20.0F;
      this.updateViewMatrix();
   }

   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      GLES20.glClearColor(0.2F, 0.2F, 0.2F, 0.5F);
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      if(this.model != null) {
         // Scales the model so its largest bounding-box side is 50 units.
         this.model.initialize(50.0F);
      }

   }
}

/*
 * Draws the shaded model through a 32-bit index buffer of indexCount entries instead of sequential
 * vertices, and draws nothing while no indices are set.
 */
package app.gl;

import android.opengl.GLES20;

import java.nio.IntBuffer;

public class IndexedShadedModel
  extends ShadedModel
{
  protected IntBuffer indexBuffer;
  protected int indexCount;
  
  @Override
  protected void drawTriangles()
  {
    if ((this.indexBuffer == null) || (this.indexCount == 0)) {
      return;
    }
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indexCount, GLES20.GL_UNSIGNED_INT, this.indexBuffer);
  }
}

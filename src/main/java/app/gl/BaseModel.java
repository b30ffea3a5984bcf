/*
 * Base for 3D models: subclasses pass each vertex to updateBounds to grow an axis-aligned bounding
 * box, and initialize builds modelMatrix from rotations, a uniform scale derived from that box and
 * a translation by the origin. Subclasses implement draw using modelMatrix, with tempMatrix and
 * mvpMatrix as scratch space for combining it with view and projection.
 */
package app.gl;

import android.opengl.Matrix;

public abstract class BaseModel
{
  protected int programId;
  protected float originY;
  protected float originZ;
  protected float originX;
  protected float size;
  protected float[] modelMatrix;
  protected float[] tempMatrix;
  protected float[] mvpMatrix;
  protected float maxX;
  protected float maxY;
  protected float maxZ;
  protected float minX;
  protected float minY;
  private String modelName;
  protected float minZ;
  
  public BaseModel()
  {
    // -1 marks that no shader program exists yet.
    this.programId = -1;
    this.modelMatrix = new float[16];
    this.tempMatrix = new float[16];
    this.mvpMatrix = new float[16];
    // Bounds start inverted so the first updateBounds call sets both the minimum and the maximum
    // on every axis.
    this.maxX = -Float.MAX_VALUE;
    this.maxY = -Float.MAX_VALUE;
    this.maxZ = -Float.MAX_VALUE;
    this.minX = Float.MAX_VALUE;
    this.minY = Float.MAX_VALUE;
    this.minZ = Float.MAX_VALUE;
    this.modelName = "";
  }
  
  private void applyNormalizingScale(float targetSize)
  {
    // Scaling by the reciprocal makes the largest box side equal targetSize: sides 10, 20 and 5
    // with target 50 give extent 0.4 and scale 2.5. A zero extent skips scaling rather than
    // dividing by zero.
    float extent = computeExtent(targetSize);
    if (extent != 0.0F)
    {
      float scale = 1.0F / extent;
      Matrix.scaleM(this.modelMatrix, 0, scale, scale, scale);
    }
  }
  
  protected void updateBounds(float x, float y, float z)
  {
    if (x > this.maxX) {
      this.maxX = x;
    }
    if (y > this.maxY) {
      this.maxY = y;
    }
    if (z > this.maxZ) {
      this.maxZ = z;
    }
    if (x < this.minX) {
      this.minX = x;
    }
    if (y < this.minY) {
      this.minY = y;
    }
    if (z < this.minZ) {
      this.minZ = z;
    }
  }
  
  public abstract void draw(float[] viewMatrix, float[] projectionMatrix, Lighting lighting);
  
  protected float computeExtent(float targetSize)
  {
    // Each side is divided by targetSize, and the largest ratio wins.
    float extentX = (this.maxX - this.minX) / targetSize;
    float extentY = (this.maxY - this.minY) / targetSize;
    float extentZ = (this.maxZ - this.minZ) / targetSize;
    if (extentY > extentX) {
      extentX = extentY;
    }
    if (extentZ > extentX) {
      extentX = extentZ;
    }
    return extentX;
  }
  
  public String getModelName()
  {
    return this.modelName;
  }
  
  public void initialize(float targetSize)
  {
    resetTransform(targetSize);
  }
  
  protected void resetTransform(float targetSize)
  {
    computeModelMatrix(targetSize, 0.0F, 0.0F, 0.0F);
  }
  
  protected void computeModelMatrix(float targetSize, float angleX, float angleY, float angleZ)
  {
    // The matrix is rebuilt from identity, so earlier transforms are discarded. Because each call
    // multiplies on the right, the last one acts first on vertices: they are moved by minus the
    // origin, then scaled, then rotated about Z, Y and X.
    Matrix.setIdentityM(this.modelMatrix, 0);
    Matrix.rotateM(this.modelMatrix, 0, angleX, 1.0F, 0.0F, 0.0F);
    Matrix.rotateM(this.modelMatrix, 0, angleY, 0.0F, 1.0F, 0.0F);
    Matrix.rotateM(this.modelMatrix, 0, angleZ, 0.0F, 0.0F, 1.0F);
    applyNormalizingScale(targetSize);
    Matrix.translateM(this.modelMatrix, 0, -this.originX, -this.originY, -this.originZ);
  }
  
  public void setModelName(String modelName)
  {
    this.modelName = modelName;
  }
}

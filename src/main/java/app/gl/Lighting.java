/*
 * Holds a point light and fixed ambient, diffuse and specular colors; transformLightPosition
 * multiplies the light position by a view matrix into eyeLightPosition, the eye-space position
 * that draw passes to the shader. The getters return the internal arrays themselves.
 */
package app.gl;

import android.opengl.Matrix;

public class Lighting
{
  private final float[] eyeLightPosition = new float[4];
  private float[] ambientColor = { 0.1F, 0.1F, 0.0F };
  private float[] diffuseColor = { 1.0F, 1.0F, 1.0F };
  private float[] specularColor = { 1.0F, 1.0F, 1.0F };
  private float[] lightPosition;
  
  public Lighting(float[] lightPosition)
  {
    // The caller's array is kept by reference, so later changes to it change the light.
    this.lightPosition = lightPosition;
  }
  
  public void transformLightPosition(float[] viewMatrix)
  {
    Matrix.multiplyMV(this.eyeLightPosition, 0, viewMatrix, 0, this.lightPosition, 0);
  }
  
  public float[] getAmbientColor()
  {
    return this.ambientColor;
  }
  
  public float[] getDiffuseColor()
  {
    return this.diffuseColor;
  }
  
  public float[] getEyeLightPosition()
  {
    return this.eyeLightPosition;
  }
  
  public float[] getSpecularColor()
  {
    return this.specularColor;
  }
}

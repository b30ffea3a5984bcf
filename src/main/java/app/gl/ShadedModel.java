/*
 * Draws a non-indexed triangle mesh with per-vertex normals, using a half-vector specular shader
 * that initialize compiles. initialize replaces any earlier program and then calls
 * BaseModel.initialize to build the model matrix, so draw needs it to have run first on the GL
 * thread. draw binds the position and normal buffers, combines the matrices into mvpMatrix,
 * uploads the light uniforms and calls drawTriangles, which subclasses override to change how the
 * triangles are issued.
 */
package app.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

import util.GlUtil;

public class ShadedModel
  extends BaseModel
{
  protected int vertexCount;
  protected FloatBuffer vertexBuffer;
  protected FloatBuffer normalBuffer;
  
  @Override
  public void draw(float[] viewMatrix, float[] projectionMatrix, Lighting lighting)
  {
    // Nothing is drawn until a subclass has filled both buffers.
    if ((this.vertexBuffer == null) || (this.normalBuffer == null)) {
      return;
    }
    GLES20.glUseProgram(this.programId);
    int mvpLocation = GLES20.glGetUniformLocation(this.programId, "u_MVP");
    int positionLocation = GLES20.glGetAttribLocation(this.programId, "a_Position");
    int normalLocation = GLES20.glGetAttribLocation(this.programId, "a_Normal");
    int lightPosLocation = GLES20.glGetUniformLocation(this.programId, "u_LightPos");
    int ambientLocation = GLES20.glGetUniformLocation(this.programId, "u_ambientColor");
    int diffuseLocation = GLES20.glGetUniformLocation(this.programId, "u_diffuseColor");
    int specularLocation = GLES20.glGetUniformLocation(this.programId, "u_specularColor");
    
    GLES20.glEnableVertexAttribArray(positionLocation);
    // A stride of 12 bytes means three packed 4-byte floats per vertex.
    GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 12, this.vertexBuffer);
    
    GLES20.glEnableVertexAttribArray(normalLocation);
    GLES20.glVertexAttribPointer(normalLocation, 3, GLES20.GL_FLOAT, false, 12, this.normalBuffer);
    
    // MVP is projection times view times model.
    Matrix.multiplyMM(this.tempMatrix, 0, viewMatrix, 0, this.modelMatrix, 0);
    Matrix.multiplyMM(this.mvpMatrix, 0, projectionMatrix, 0, this.tempMatrix, 0);
    GLES20.glUniformMatrix4fv(mvpLocation, 1, false, this.mvpMatrix, 0);
    // The eye light position has four elements, but only the first three are uploaded as a vec3.
    GLES20.glUniform3fv(lightPosLocation, 1, lighting.getEyeLightPosition(), 0);
    GLES20.glUniform3fv(ambientLocation, 1, lighting.getAmbientColor(), 0);
    GLES20.glUniform3fv(diffuseLocation, 1, lighting.getDiffuseColor(), 0);
    GLES20.glUniform3fv(specularLocation, 1, lighting.getSpecularColor(), 0);
    drawTriangles();
    
    GLES20.glDisableVertexAttribArray(normalLocation);
    GLES20.glDisableVertexAttribArray(positionLocation);
  }
  
  @Override
  public void initialize(float targetSize)
  {
    // Deletes a program left from an earlier call before creating a new one.
    if (GLES20.glIsProgram(this.programId))
    {
      GLES20.glDeleteProgram(this.programId);
      this.programId = -1;
    }
    // Normals are transformed by the full MVP with w set to 0, which drops translation; v_Position
    // is the clip position after the perspective divide.
    String vertexShaderSource = "precision mediump float;\n\nattribute vec4 a_Position;\nattribute vec3 a_Normal;\nvarying vec3 v_Normal;\nvarying vec3 v_Position;\nuniform mat4 u_MVP;\n\n\nvoid main() {\n    v_Normal =  normalize(vec3(u_MVP * vec4(a_Normal, 0.0)));\n    gl_Position = u_MVP * a_Position;\n    v_Position = gl_Position.xyz / gl_Position.w;\n}";
    
    // The fragment shader takes diffuse from the dot product of light direction and normal and
    // specular as that half-vector dot product raised to 16; ambient is weighted by one minus
    // diffuse. The attribute names are passed alongside the sources.
    this.programId = GlUtil.createProgram(vertexShaderSource, "precision mediump float;\n\nuniform vec3 u_LightPos;\nuniform vec3 u_ambientColor;\nuniform vec3 u_diffuseColor;\nuniform vec3 u_specularColor;\nconst float specular_exp = 16.0;\nvarying vec3 v_Normal;\nvarying vec3 v_Position;\n\nvoid main()\n{\n    vec3 lightPosNorm = normalize(u_LightPos);\n    vec3 cameraDir = normalize(-v_Position);\n    vec3 halfDir = normalize(lightPosNorm + cameraDir);\n    float specular = pow(max(dot(halfDir, v_Normal), 0.0), specular_exp);\n    float diffuse = max(dot(lightPosNorm, v_Normal), 0.0);\n    gl_FragColor = vec4(u_ambientColor * (1.0 - diffuse) + u_diffuseColor * (diffuse - specular) + u_specularColor * specular, 1.0);\n}", new String[] { "a_Position", "a_Normal" });
    
    super.initialize(targetSize);
  }
  
  protected void drawTriangles()
  {
    // Reads vertexCount vertices in order, three per triangle.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.vertexCount);
  }
}

package util;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

/**
 * OpenGL ES 2.0 helpers for app.gl: touch distances as angles, and shader programs.
 */
public class GlUtil {

    /**
     * A touch distance in pixels as a screen-independent amount: one dp is one degree.
     */
    public static float toAngle(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Compiles both shaders, binds attribs[i] to location i, links, and returns the program id.
     * A shader or link failure is logged with its info log.
     */
    public static int createProgram(String vertexSource, String fragmentSource, String[] attribs) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        for (int i = 0; i < attribs.length; i++) {
            GLES20.glBindAttribLocation(program, i, attribs[i]);
        }
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("GlUtil", "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("GlUtil", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}

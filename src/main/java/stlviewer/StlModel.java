/*
 * Loads the whole STL stream into memory, decides between the binary and ASCII layouts, and reads
 * a flat array of vertex coordinates, nine floats per triangle. The constructor then computes one
 * unit normal per triangle from its vertex order and repeats it for all three vertices. It also
 * passes every vertex to updateBounds and sets the origin to the centre of the resulting box.
 * Vertices and normals become direct float buffers in native byte order, and vertexCount is set
 * for drawing.
 */
package stlviewer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.gl.ShadedModel;

/**
 * A triangle mesh read from an STL file, ASCII or binary, drawn by ShadedModel: three vertices
 * per facet, each with the facet's normal, centred on the middle of its bounds.
 */
public class StlModel extends ShadedModel {

    public StlModel(InputStream in) throws IOException {
        byte[] data = readAll(in);
        float[] vertices = isBinary(data) ? readBinary(data) : readAscii(data);
        float[] normals = new float[vertices.length];
        // Steps through one triangle, nine floats, at a time; both readers return a multiple of
        // nine, so t + 8 stays in range.
        for (int t = 0; t < vertices.length; t += 9) {
            // the normal follows the winding; the one stored in the file is often zero
            float ux = vertices[t + 3] - vertices[t], uy = vertices[t + 4] - vertices[t + 1], uz = vertices[t + 5] - vertices[t + 2];
            float vx = vertices[t + 6] - vertices[t], vy = vertices[t + 7] - vertices[t + 1], vz = vertices[t + 8] - vertices[t + 2];
            // This is the cross product of the edges u and v. Example: (0,0,0), (1,0,0), (0,1,0)
            // gives u=(1,0,0), v=(0,1,0) and n=(0,0,1), facing the side from which the vertices
            // run counter-clockwise.
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A degenerate triangle has length 0 and keeps its zero normal, which avoids dividing
            // by zero.
            if (length > 0) {
                nx /= length;
                ny /= length;
                nz /= length;
            }
            for (int v = 0; v < 3; v++) {
                normals[t + 3 * v] = nx;
                normals[t + 3 * v + 1] = ny;
                normals[t + 3 * v + 2] = nz;
                updateBounds(vertices[t + 3 * v], vertices[t + 3 * v + 1], vertices[t + 3 * v + 2]);
            }
        }
        // Three floats per vertex: 10 triangles give 90 floats and 30 vertices.
        vertexCount = vertices.length / 3;
        vertexBuffer = toBuffer(vertices);
        normalBuffer = toBuffer(normals);
        // The origin is the middle of the bounds gathered in the loop above.
        originX = (minX + maxX) / 2;
        originY = (minY + maxY) / 2;
        originZ = (minZ + maxZ) / 2;
    }

    /**
     * Binary when the size is exactly an 84-byte header plus 50 bytes per counted facet, or when
     * the file does not start with "solid".
     */
    private static boolean isBinary(byte[] data) {
        if (data.length >= 84) {
            // The facet count at offset 80 is an unsigned 32-bit little-endian int. Masking it
            // into a long keeps large counts positive and 50 * count from overflowing. Example: a
            // count of 2 expects 84 + 100 = 184 bytes.
            long count = ByteBuffer.wrap(data, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            if (84 + 50 * count == data.length) {
                return true;
            }
        }
        // A binary header may itself start with "solid", which is why the exact-size test runs
        // first. Otherwise a header that starts with "solid" after trimming is read as ASCII.
        return !new String(data, 0, Math.min(data.length, 80), StandardCharsets.US_ASCII).trim().startsWith("solid");
    }

    private static float[] readBinary(byte[] data) throws IOException {
        if (data.length < 84) {
            throw new IOException("Not an STL file");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The count is read as signed here, so a count of 2^31 or more comes out negative and is
        // rejected below.
        int count = buffer.getInt(80);
        // 50L keeps the product in long, so a huge count cannot wrap around and pass the size
        // test.
        if (count < 0 || 84 + 50L * count > data.length) {
            throw new IOException("Truncated STL file");
        }
        float[] vertices = new float[count * 9];
        for (int f = 0; f < count; f++) {
            // each record: normal (3 floats), three vertices (9 floats), attribute count (2 bytes)
            int offset = 84 + 50 * f + 12;
            for (int k = 0; k < 9; k++) {
                vertices[f * 9 + k] = buffer.getFloat(offset + 4 * k);
            }
        }
        return vertices;
    }

    private static float[] readAscii(byte[] data) throws IOException {
        // Only "vertex" tokens are used; facet, normal, loop and name tokens are passed over, so
        // stored normals are ignored here too.
        String[] tokens = new String(data, StandardCharsets.US_ASCII).trim().split("\\s+");
        ArrayList<Float> values = new ArrayList<>();
        try {
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i].equals("vertex")) {
                    for (int k = 1; k <= 3; k++) {
                        values.add(Float.parseFloat(tokens[i + k]));
                    }
                    // Skips the three numbers just read, so they are not tested as keywords.
                    i += 3;
                }
            }
        } catch (RuntimeException e) {
            // A "vertex" with fewer than three following tokens (index out of bounds) or a
            // non-numeric token both end up as an IOException.
            throw new IOException("Bad ASCII STL file", e);
        }
        // Each triangle needs nine values, so a remainder means some facet did not have exactly
        // three vertices.
        if (values.size() % 9 != 0) {
            throw new IOException("Bad ASCII STL file");
        }
        float[] vertices = new float[values.size()];
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = values.get(i);
        }
        return vertices;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static FloatBuffer toBuffer(float[] values) {
        // Four bytes per float in direct memory with native order, the form OpenGL ES reads vertex
        // data from.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // position(0) rewinds after put, so readers start at the first value.
        buffer.put(values).position(0);
        return buffer;
    }
}

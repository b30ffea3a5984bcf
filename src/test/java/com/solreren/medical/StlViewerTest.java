/*
 * Drives the STL viewer activity under Robolectric and checks what it loads by reading private
 * fields of the scene view, its renderer and the model by reflection. Each test writes a model
 * into the patient folder p1 and opens the viewer either with a FileProvider URI or by answering
 * its file-picker request. The @Before step must run first: it resets FileProvider's cached roots
 * and sets the storage preference, so the folder the tests write to is the one the activity reads.
 * Touch checks call onSurfaceChanged before any gesture.
 */
package com.solreren.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.gl.SceneView;
import stlviewer.StlMainActivity;

/** The STL viewer: models read from ASCII and binary files, and the touch camera. */
@RunWith(RobolectricTestRunner.class)
public class StlViewerTest {
    /**
     * One facet whose vertices give x from -1 to 4, y from -2 to 5 and z from -3 to 6, so a
     * swapped axis or a swapped min and max fails assertBounds.
     */
    static final String ASCII = "solid cube\n facet normal 0 0 1\n  outer loop\n   vertex -1 -2 -3\n"
            + "   vertex 4 0 0\n   vertex 0 5 6\n  endloop\n endfacet\nendsolid cube\n";
    /**
     * The patient folder photos/p1 under the storage location; the import tests count its entries
     * to see whether a picked file was kept.
     */
    File dir;

    @Before
    public void patientFolder() throws Exception {
        // getUriForFile in open resolves against this test's files dirs, which differ in each
        // test, so the cached roots are cleared before any URI is made.
        TestSupport.forgetFileProviderRoots();
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Set before any activity starts, so the viewer resolves the patient folder under the same
        // external files dir as dir.
        new StoragePrefs(RuntimeEnvironment.getApplication()).setStorageLocation(storage.getPath());
        dir = new File(storage, "photos/p1");
        dir.mkdirs();
    }

    /** A binary STL: 80-byte header, facet count, then per facet a zero normal, three vertices, attributes. */
    static byte[] binary(String header, float[]... facets) {
        // 84 bytes are the 80-byte header plus the 4-byte facet count, and each facet takes 50
        // bytes: a 12-byte normal, nine 4-byte floats and a 2-byte attribute field. Two facets
        // give 84 + 100 = 184 bytes.
        ByteBuffer b = ByteBuffer.allocate(84 + 50 * facets.length).order(ByteOrder.LITTLE_ENDIAN);
        // position(80) skips the rest of the header, which allocate left zero-filled.
        b.put(header.getBytes(StandardCharsets.US_ASCII)).position(80);
        b.putInt(facets.length);
        for (float[] facet : facets) {
            // Skipping 12 bytes leaves the normal as zeros, so the reader cannot depend on the
            // stored normal.
            b.position(b.position() + 12);
            // Each facet array must hold exactly nine floats, the x, y and z of three vertices; a
            // shorter array shifts every later facet.
            for (float v : facet) b.putFloat(v);
            // The 2-byte attribute field is left at zero.
            b.position(b.position() + 2);
        }
        return b.array();
    }

    /** Opens the viewer as the photos tab does for a model file of the patient. */
    StlMainActivity open(String name, byte[] content) throws Exception {
        // The file goes into the patient folder first, because getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured roots.
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.solreren.medical.provider", file);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StlMainActivity.class).putExtra("pid", "p1").setData(uri);
        // setup() runs create, start and resume; idle() then drains what the activity posted to
        // the main looper, so the returned activity is checked after that work.
        StlMainActivity activity = Robolectric.buildActivity(StlMainActivity.class, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    static SceneView sceneView(Activity activity) {
        // Assumes the activity puts the scene view at index 0 of the container.
        return (SceneView) ((ViewGroup) activity.findViewById(R.id.stl_container)).getChildAt(0);
    }

    /** A private field of the GL classes (drawing itself needs a device). */
    static Object get(Object object, String name) throws Exception {
        // getDeclaredField sees only fields declared in that exact class, so the loop climbs
        // superclasses until one declares the name. Field.get boxes primitives, which is why
        // callers cast to float.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void assertBounds(Object model, float... expected) throws Exception {
        String[] names = {"minX", "maxX", "minY", "maxY", "minZ", "maxZ"};
        for (int i = 0; i < names.length; i++) {
            // A delta of 0 makes the comparison exact; expected must list six values in the order
            // of names.
            assertEquals(names[i], expected[i], (float) get(model, names[i]), 0f);
        }
    }

    static MotionEvent touch(int action, float... xy) {
        // One pointer per x,y pair, with ids 0 to n-1; an odd trailing value is dropped by the
        // integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The action is passed as given, so a two-finger ACTION_MOVE arrives with no pointer-down
        // event before it; times, meta state, device, edge flags, source and flags are zero, and
        // both precisions are 1.
        return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * xhdpi sets density 2, which the pixel-to-dp arithmetic in the assertions depends on.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void asciiAndBinaryModelsShowAndTouchMovesTheCamera() throws Exception {
        StlMainActivity ascii = open("stl1700000000001.stl", ASCII.getBytes(StandardCharsets.US_ASCII));
        assertEquals("stl1700000000001.stl", ascii.getTitle().toString());
        Object model = get(get(sceneView(ascii), "renderer"), "model");
        assertEquals(3, get(model, "vertexCount"));
        // The bounds match the three ASCII vertices.
        assertBounds(model, -1, 4, -2, 5, -3, 6);

        // Two facets give six vertices; the bounds come out as x 0 to 10, y 0 to 20 and z 0 to 30.
        StlMainActivity binary = open("stl1700000000002.stl", binary("exported",
                new float[]{0, 0, 0, 10, 0, 0, 0, 20, 0}, new float[]{0, 0, 0, 0, 20, 0, 0, 0, 30}));
        SceneView view = sceneView(binary);
        Object renderer = get(view, "renderer");
        assertEquals(6, get(get(renderer, "model"), "vertexCount"));
        assertBounds(get(renderer, "model"), 0, 10, 0, 20, 0, 30);

        // the GL thread sets the camera up once the surface has its size
        ((GLSurfaceView.Renderer) renderer).onSurfaceChanged(null, 480, 800);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 120));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 160, 120));
        // 50 px right and 20 px down at density 2: 25 and 10 dp, damped by 0.4, from the -20/20 tilt
        assertEquals(-24f, (float) get(renderer, "rotationX"), 1e-4f);
        assertEquals(30f, (float) get(renderer, "rotationY"), 1e-4f);

        // The first two-finger move sets the baseline: midpoint (150, 100), spread 100. The second
        // has midpoint (160, 120) and spread 140.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 120, 230, 120));
        // the midpoint moved 10 and 20 px (5 and 10 dp, times 0.25); the fingers spread from 100 to 140 px
        assertEquals(1.25f, (float) get(renderer, "translationX"), 1e-4f);
        assertEquals(2.5f, (float) get(renderer, "translationY"), 1e-4f);
        // The expected distance is -75 divided by the spread ratio 140 / 100 = 1.4.
        assertEquals(-75f / 1.4f, (float) get(renderer, "zoomDistance"), 1e-3f);
    }

    @Test
    public void binaryStartingWithSolidAndNegativeModelFitTheView() throws Exception {
        // many exporters begin the binary header with "solid" too
        StlMainActivity activity = open("stl1700000000003.stl", binary("solid exported by a scanner",
                new float[]{-10, -20, -30, -4, -20, -30, -10, -12, -25}));
        Object renderer = get(sceneView(activity), "renderer");
        Object model = get(renderer, "model");
        assertEquals(3, get(model, "vertexCount"));
        // The spans are 6, 8 and 5, so y is the longest.
        assertBounds(model, -10, -4, -20, -12, -30, -25);

        ((GLSurfaceView.Renderer) renderer).onSurfaceCreated(null, null);
        // the model matrix centres the bounds on the origin and stretches the longest span (8) to 50
        float[] matrix = (float[]) get(model, "modelMatrix");
        float[] low = new float[4];
        float[] high = new float[4];
        // With a centre y of -16 and a scale of 50 / 8 = 6.25, y = -20 maps to -25 and y = -12
        // maps to 25. For x and z only symmetry about the origin is checked, not the scale.
        Matrix.multiplyMV(low, 0, matrix, 0, new float[]{-10, -20, -30, 1}, 0);
        Matrix.multiplyMV(high, 0, matrix, 0, new float[]{-4, -12, -25, 1}, 0);
        assertEquals(-25f, low[1], 1e-4f);
        assertEquals(25f, high[1], 1e-4f);
        assertEquals(0f, low[0] + high[0], 1e-4f);
        assertEquals(0f, low[2] + high[2], 1e-4f);
    }

    @Test
    public void anImportedModelStaysOnTheScreenAfterARotation() throws Exception {
        // Without a data URI the activity asks for a file and waits for a result, which the test
        // answers with jaw.stl from the cache dir.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), StlMainActivity.class).putExtra("pid", "p1");
        ActivityController<StlMainActivity> controller = Robolectric.buildActivity(StlMainActivity.class, start).setup();
        StlMainActivity importer = controller.get();
        Intent pick = shadowOf(importer).getNextStartedActivityForResult().intent;
        File jaw = new File(RuntimeEnvironment.getApplication().getCacheDir(), "jaw.stl");
        Files.write(jaw.toPath(), ASCII.getBytes(StandardCharsets.US_ASCII));
        shadowOf(importer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(importer, "com.solreren.medical.provider", jaw)));
        TestSupport.idle();

        // recreate() destroys and rebuilds the activity as a configuration change does; after it
        // the model is still shown and the folder still holds one file.
        StlMainActivity turned = controller.recreate().get();
        TestSupport.idle();
        assertEquals(3, get(get(get(sceneView(turned), "renderer"), "model"), "vertexCount"));
        assertEquals(1, dir.list().length);
    }

    @Test
    public void brokenOrCancelledModelsLeaveNothing() throws Exception {
        byte[] truncated = binary("exported", new float[9], new float[9]);
        // The count at offset 80 now claims 5 facets (334 bytes) while the file has 184 bytes, so
        // the viewer finishes and shows a toast about truncation.
        ByteBuffer.wrap(truncated).order(ByteOrder.LITTLE_ENDIAN).putInt(80, 5);
        StlMainActivity viewer = open("stl1700000000004.stl", truncated);
        assertTrue(viewer.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Truncated"));

        // importing: a picked file that is no model is not kept; a cancelled pick keeps nothing either
        Intent start = new Intent(RuntimeEnvironment.getApplication(), StlMainActivity.class).putExtra("pid", "p1");
        // The picked file has solid and a vertex but no facet, so the OK round rejects it; the
        // cancelled round picks nothing.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            StlMainActivity importer = Robolectric.buildActivity(StlMainActivity.class, start).setup().get();
            Intent pick = shadowOf(importer).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
            Files.write(notes.toPath(), "solid notes\n vertex 1 2 3\n".getBytes(StandardCharsets.US_ASCII));
            shadowOf(importer).receiveResult(pick, result, new Intent().setData(
                    FileProvider.getUriForFile(importer, "com.solreren.medical.provider", notes)));
            TestSupport.idle();
            assertTrue(importer.isFinishing());
            // The one entry is the truncated file open wrote, so neither round added a file.
            assertEquals(1, dir.list().length);
        }
    }
}

/*
 * Displays a 3D STL model. The model comes either from the intent's data uri or, when there is
 * none, from a file the user picks, which is first copied into the storage folder for the patient
 * id given in "pid". onActivityResult copies the picked stream, then showModel parses it into an
 * StlModel and adds a SceneView to the container. A file that fails to parse is deleted and the
 * activity finishes. importedUri is saved across recreation, so a recreated activity shows the
 * copied file again instead of reopening the picker. onResume and onPause are forwarded to the
 * SceneView once it exists.
 */
package stlviewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solreren.medical.R;
import com.solreren.medical.StoragePrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.gl.SceneView;

/**
 * Shows the STL model of the content uri in the intent data in a SceneView. Without data it
 * imports an STL file the user picks into the patient's folder ("pid") as "stl<millis>.stl" and
 * shows it.
 */
public class StlMainActivity extends AppCompatActivity {
    static final int PICK_STL_REQUEST_CODE = 1;

    String patientId;
    SceneView sceneView;
    Uri importedUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stl_main);
        patientId = getIntent().getStringExtra("pid");

        // Intent data takes priority: it is shown directly and nothing is copied.
        if (getIntent().getData() != null) {
            showModel(getIntent().getData());
        } else if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("*/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(pick, getString(R.string.import_stl)), PICK_STL_REQUEST_CODE);
        } else if (savedInstanceState.getParcelable("importedUri") != null) {
            // A saved uri means an import already succeeded before recreation, so the copied file
            // is shown again without asking.
            importedUri = savedInstanceState.getParcelable("importedUri");
            showModel(importedUri);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stays null until an import succeeds, and a null entry makes onCreate show nothing after
        // recreation.
        outState.putParcelable("importedUri", importedUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode != PICK_STL_REQUEST_CODE) {
            return;
        }
        // A cancelled pick or an empty result closes the activity, since there is no model to
        // show.
        if (resultCode != RESULT_OK || result == null || result.getData() == null) {
            finish();
            return;
        }
        // The copy goes under <storage>/photos/<pid>. mkdirs creates any missing folders, and the
        // millisecond timestamp keeps successive imports apart.
        File folder = new File(new StoragePrefs(this).getStorageLocation() + "/photos/" + patientId);
        folder.mkdirs();
        File file = new File(folder, "stl" + System.currentTimeMillis() + ".stl");
        try (InputStream in = getContentResolver().openInputStream(result.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            // read returns -1 at end of stream, and the > 0 test ends the loop on that.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // A partial copy is deleted so no broken file stays in the patient's folder.
            file.delete();
            Toast.makeText(this, getString(R.string.error) + ": " + e, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // a file that is no STL model is not kept
        if (showModel(Uri.fromFile(file))) {
            // The local file uri is kept rather than the picked content uri, so recreation reopens
            // the copy.
            importedUri = Uri.fromFile(file);
            Toast.makeText(this, getString(R.string.saved) + "\n" + file.getName(), Toast.LENGTH_SHORT).show();
        } else {
            // By this point showModel has already shown the error and called finish.
            file.delete();
        }
    }

    /**
     * Reads the model and puts its SceneView on the screen; on failure tells the user and closes.
     */
    private boolean showModel(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            StlModel model = new StlModel(in);
            // The model is named after the uri's last path segment, which for an import is the
            // copied file name.
            model.setModelName(uri.getLastPathSegment());
            setTitle(model.getModelName());
            sceneView = new SceneView(this, model);
            ((FrameLayout) findViewById(R.id.stl_container)).addView(sceneView);
            return true;
        } catch (Exception e) {
            // Any open or parse failure lands here, including an IOException from StlModel for a
            // bad or truncated file.
            Toast.makeText(this, getString(R.string.error) + ": " + e, Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sceneView stays null until a model loads, so lifecycle calls made before that are
        // skipped.
        if (sceneView != null) {
            sceneView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sceneView != null) {
            sceneView.onPause();
        }
    }
}

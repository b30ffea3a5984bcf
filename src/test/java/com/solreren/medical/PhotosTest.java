/*
 * Robolectric tests that drive the photos tab of a patient folder through its buttons, grid cells,
 * popup menus and dialogs, then check the files written, the grid's entries, the toasts and the
 * snackbars. openPhotosTab runs before each test. It signs in, stores the patient record, opens
 * PatientFolderActivity on the photos tab, and keeps the activity, its PhotosFragment, the local
 * photo folder and the cloud folder in fields that every helper reads. The cloud side is a plain
 * folder under LocalDropboxService.folder(), so uploads, downloads and deletes are checked by
 * listing it. Every interaction helper ends in settle(), which lets posted results arrive and
 * gives each new file a distinct time-based name.
 */
package com.solreren.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import dropbox.LocalDropboxService;
import model.Patient;
import stlviewer.StlMainActivity;

/** The photos tab of an open patient folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
    /**
     * The same id serves as the "pid" intent extra, the patient document id and the last folder
     * name, both locally and in the cloud.
     */
    static final String PID = "anna01";
    /**
     * The model's name starts with "stl", so in the sorted listings it comes after the pic1 files,
     * e.g. pic1.jpg, pic1.thumb, then this name.
     */
    static final String MODEL = "stl1700000000000.stl";
    /**
     * Set in openPhotosTab; pause() and resume() on it reproduce returning from the Dropbox
     * sign-in screen.
     */
    ActivityController<PatientFolderActivity> controller;
    PatientFolderActivity folder;
    PhotosFragment photos;
    /**
     * The patient's local photo folder: the StoragePrefs storage location plus "/photos/" plus
     * PID.
     */
    File dir;
    /**
     * The patient's cloud folder, emptied before each test so entries left by an earlier test do
     * not appear.
     */
    File cloud;

    @Before
    public void openPhotosTab() throws Exception {
        // the Dropbox tasks run at once; their results come on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestSupport.forgetFileProviderRoots();
        cloud = new File(LocalDropboxService.folder(), "photos/" + PID);
        // Clearing the cloud folder comes before the activity starts, so the first album load sees
        // no leftover cloud thumbnails.
        DropboxThumbnailTask.deleteRecursive(cloud);
        // signIn returns the user id that scopes the Firestore path of the patient document.
        String uid = TestSupport.signIn("photos@example.com");
        Patient patient = new Patient();
        patient.name = "Anna Photo";
        patient.email = "anna@example.com";
        // The stored email is the address the email-photo intent later carries in EXTRA_EMAIL.
        FirebaseFirestore.getInstance().collection("users/" + uid + "/patients").document(PID).set(patient);
        // setup() creates, starts and resumes the activity; the "pid" extra selects the patient
        // stored above.
        controller = Robolectric.buildActivity(PatientFolderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PatientFolderActivity.class).putExtra("pid", PID)).setup();
        // Idling here comes before the tab is selected, so the tab layout is looked up on a screen
        // that has finished starting.
        TestSupport.idle();
        folder = controller.get();
        ((TabLayout) folder.findViewById(R.id.patient_folder_tabs)).getTabAt(4).select();
        TestSupport.idle();
        // The fragment is found by its type among those the manager holds; if none matches, photos
        // stays null and later reads of photoPaths fail.
        for (Fragment f : folder.getSupportFragmentManager().getFragments()) {
            if (f instanceof PhotosFragment) photos = (PhotosFragment) f;
        }
        dir = new File(new StoragePrefs(folder).getStorageLocation() + "/photos/" + PID);
        // mkdirs lets tests write photos here before any app code has created the folder.
        dir.mkdirs();
    }

    /** A photo: left half red, right half blue. */
    static void writeJpg(File file, int width, int height) throws Exception {
        // The parent may be the cloud folder or a new subfolder, so it is created first.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            writeJpg(out, width, height);
        }
    }

    /**
     * Fills the whole bitmap blue, then paints x from 0 to width/2 red. A 400x300 photo is red for
     * x < 200 and blue beyond, so a turn can be detected by colour. It is written as a JPEG at
     * quality 95.
     */
    static void writeJpg(OutputStream out, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height, red);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }

    /** A tap, then a second passes (the app names files by the time). */
    void tap(int id) {
        folder.findViewById(id).performClick();
        settle();
    }

    static void settle() {
        // idleFor moves the main looper's clock one second ahead and runs every task due by then,
        // so two files made by successive taps get different names.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    GridView grid() {
        return folder.findViewById(R.id.photos_gridview);
    }

    /** Taps the grid cell whose path ends with name. */
    void select(String name) {
        // Finds the grid position by searching photoPaths in order, so position i in the grid
        // matches entry i. A name that no path ends with runs past the list and throws.
        int i = 0;
        while (!photos.photoPaths.get(i).endsWith(name)) i++;
        GridView grid = grid();
        // getChildAt takes an on-screen index, hence the subtraction of the first visible
        // position; the cell must be laid out for this to find it.
        grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
        settle();
    }

    /** Taps the item at position of the popup menu on the screen. */
    static void popupItem(int position) {
        // The newest window is last in the list, and that is the popup just opened.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The popup's rows live in a ListView somewhere below its window root.
        ListView list = findList(windows.get(windows.size() - 1));
        // Clicking the child view at that position runs the popup's item listener as a tap would.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    /**
     * Depth-first search that returns the first ListView in pre-order, or null if the tree has
     * none; a non-group leaf ends the loop at once.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** Compress, then one of its choices: 0 none, 1 half size best quality, 2 half size smaller file. */
    void compress(int choice) {
        tap(R.id.button_compress_photo);
        // clickOnItem picks the list entry at choice in the latest alert dialog, which is the
        // compress dialog just opened by the tap.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        settle();
    }

    static void confirm() {
        // The latest dialog is the one the preceding tap opened, e.g. the delete or profile
        // confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    static String toast() {
        // Returns only the newest toast's text, so tests that need an earlier toast use toasted or
        // call ShadowToast.reset first.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether a toast beginning with text was shown. */
    static boolean toasted(String text) throws ReflectiveOperationException {
        // The shadow's private "text" field is read by reflection so that every toast shown so far
        // can be checked, not just the latest; a prefix is enough, since some toast texts go on
        // after a fixed start.
        Field field = ShadowToast.class.getDeclaredField("text");
        field.setAccessible(true);
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (((String) field.get(Shadow.extract(toast))).startsWith(text)) return true;
        }
        return false;
    }

    String snackbar() {
        TextView text = folder.findViewById(R.id.snackbar_text);
        // Null when no snackbar is on screen, so a test can tell "no snackbar" apart from a wrong
        // message.
        return text == null ? null : text.getText().toString();
    }

    /** A picked file as a content uri of another app; reading it takes a moment. */
    Uri picked(Activity activity, String name, byte[] content) throws Exception {
        // The bytes are kept in the cache folder, and the content uri is served from there by the
        // shadow content resolver.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        Uri uri = Uri.parse("content://media/external/file/" + name);
        // Each opening of the uri returns a new stream over the cached file and moves the clock 20
        // ms on. If the file was deleted, opening it throws an IllegalStateException, the case
        // aPickedPhotoThatIsGoneLeavesNoFile relies on.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            try {
                return new FileInputStream(file);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    static byte[] jpgBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same 400x300 red-and-blue picture that loadPhoto writes, returned as bytes for a
        // picked uri.
        writeJpg(out, 400, 300);
        return out.toByteArray();
    }

    /** The names in a folder, sorted. */
    static List<String> names(File folder) {
        // list() returns null for a missing folder, so calling this before anything was uploaded
        // throws instead of returning an empty list.
        return Arrays.stream(folder.list()).sorted().collect(Collectors.toList());
    }

    List<String> files() {
        return names(dir);
    }

    /** The one file in the patient folder with this extension. */
    File only(String extension) {
        // Asserts that exactly one file matches, with the matches as the failure message, so
        // renames that leave an old copy behind are caught.
        File[] found = dir.listFiles((d, name) -> name.endsWith(extension));
        assertEquals(Arrays.toString(found), 1, found.length);
        return found[0];
    }

    static Intent chosen(Intent chooser) {
        // Checks that the started intent is a chooser, then returns the intent it wraps, whose
        // action, type and uri the tests inspect.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** A photo (no thumbnail yet) in the patient folder; Load album. */
    void loadPhoto() throws Exception {
        // No thumbnail is written here: Load album has to create pic1.thumb from the photo.
        writeJpg(new File(dir, "pic1.jpg"), 400, 300);
        tap(R.id.load_photo_album);
    }

    void loadPhotoAndModel() throws Exception {
        // The model holds the ASCII STL text shared with StlViewerTest.
        Files.write(new File(dir, MODEL).toPath(), StlViewerTest.ASCII.getBytes());
        loadPhoto();
    }

    void connectFromMenu() {
        // The menu item starts the Dropbox connection; after the resume the activity is expected
        // to report itself connected.
        shadowOf(folder).clickMenuItem(R.id.action_folder_dropbox);
        // the sign-in is another screen: the folder pauses and resumes
        controller.pause().resume();
        settle();
        assertTrue(folder.dropboxConnected);
    }

    @Test
    public void loadAlbumShowsPhotosModelsThenCloudFiles() throws Exception {
        // A 100x100 thumbnail that exists only in the cloud folder; it should appear as a "cloud_"
        // grid entry after the local ones.
        writeJpg(new File(cloud, "pic2.thumb"), 100, 100);
        connectFromMenu();

        loadPhotoAndModel();

        // The sorted listing shows that Load album wrote pic1.thumb beside the photo and left the
        // model alone.
        assertEquals(Arrays.asList("pic1.jpg", "pic1.thumb", MODEL), files());
        Bitmap thumb = BitmapFactory.decodeFile(new File(dir, "pic1.thumb").getPath());
        // The 400x300 photo's thumbnail comes out 100x100.
        assertEquals(100, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
        // Three cells: the local thumbnail, the model, then the cloud thumbnail.
        assertEquals(3, grid().getAdapter().getCount());
        assertEquals("cloud_pic2.thumb", photos.photoPaths.get(2));
        // The cloud entry's cell draws a LayerDrawable, not a single bitmap.
        assertTrue(((ImageView) grid().getChildAt(2)).getDrawable() instanceof LayerDrawable);
        assertEquals(View.GONE, folder.findViewById(R.id.photos_instructions_layout).getVisibility());
        assertEquals(folder.getString(R.string.loading_complete), toast());
        // No "temp" folder is left under the storage location once loading ends.
        assertFalse(new File(new StoragePrefs(folder).getStorageLocation() + "/temp").exists());
    }

    @Test
    public void takePhotoImportPhotosAndModel() throws Exception {
        // Registering a camera activity lets the capture intent resolve, so the take-photo tap
        // starts it for a result.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(folder.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        tap(R.id.btn_take_photo);
        Intent capture = shadowOf(folder).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The test writes the picture into the EXTRA_OUTPUT uri, as a camera app would, before
        // reporting RESULT_OK.
        try (OutputStream out = folder.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            writeJpg(out, 400, 300);
        }
        shadowOf(folder).receiveResult(capture, Activity.RESULT_OK, new Intent());
        settle();
        // The captured photo is stored under a name starting with "photo", and the grid shows one
        // cell.
        File shot = only(".jpg");
        assertTrue(shot.getName().startsWith("photo"));
        assertEquals(1, grid().getAdapter().getCount());
        // Without Dropbox, the snackbar joins two strings with one space.
        assertEquals(folder.getString(R.string.dropbox_not_connected) + " " + folder.getString(R.string.photos_stored_only_locally), snackbar());

        tap(R.id.btn_add_photo);
        // Item 0 of the add menu picks from the gallery; item 1 opens the model viewer.
        popupItem(0);
        Intent gallery = shadowOf(folder).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery request must allow several picks, since the result below carries two uris in
        // its ClipData.
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent two = new Intent();
        // A two-item ClipData result: each uri is read once and becomes its own photo.
        two.setClipData(ClipData.newRawUri("", picked(folder, "a.jpg", jpgBytes())));
        two.getClipData().addItem(new ClipData.Item(picked(folder, "b.jpg", jpgBytes())));
        shadowOf(folder).receiveResult(gallery, Activity.RESULT_OK, two);
        settle();
        // Three cells: the shot plus the two picks, each with its own thumbnail.
        assertEquals(3, grid().getAdapter().getCount());
        assertEquals(3, dir.listFiles((d, name) -> name.endsWith(".thumb")).length);

        tap(R.id.btn_add_photo);
        popupItem(1);
        // The viewer is started without expecting a result, so getNextStartedActivity, not the
        // for-result queue, holds it.
        Intent stl = shadowOf(folder).getNextStartedActivity();
        assertEquals(StlMainActivity.class.getName(), stl.getComponent().getClassName());
        // Robolectric does not launch started activities, so the viewer is built from the intent
        // here, and its own file pick is answered the same way.
        StlMainActivity viewer = Robolectric.buildActivity(StlMainActivity.class, stl).setup().get();
        Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
        shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(picked(viewer, "jaw.stl", StlViewerTest.ASCII.getBytes())));
        settle();
        // The model copied from the picked uri is stored under a name starting with "stl", and the
        // viewer adds one child to its container.
        assertTrue(only(".stl").getName().startsWith("stl"));
        assertNotNull(viewer.findViewById(R.id.stl_container));
        assertEquals(1, ((ViewGroup) viewer.findViewById(R.id.stl_container)).getChildCount());

        // Reloading the album adds the model as the fourth cell.
        tap(R.id.load_photo_album);
        assertEquals(4, grid().getAdapter().getCount());
    }

    // Opening the selected file elsewhere
    @Test
    public void viewEmailAndShareTheSelectedFile() throws Exception {
        loadPhotoAndModel();
        // The thumbnail is selected, but view, email and share all point at the matching full-size
        // .jpg.
        select("pic1.thumb");

        tap(R.id.button_view_photo);
        Intent view = chosen(shadowOf(folder).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertTrue(view.getData().getPath().endsWith("/pic1.jpg"));

        tap(R.id.button_email_photo);
        Intent email = chosen(shadowOf(folder).getNextStartedActivity());
        // The email goes to the patient address stored in openPhotosTab, with the photo attached
        // as EXTRA_STREAM.
        assertEquals("anna@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/pic1.jpg"));

        tap(R.id.button_share_photo);
        Intent share = chosen(shadowOf(folder).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/pic1.jpg"));

        // A model opens in StlMainActivity directly, with the file in the intent data rather than
        // in a chooser.
        select(MODEL);
        tap(R.id.button_view_photo);
        Intent model = shadowOf(folder).getNextStartedActivity();
        assertEquals(StlMainActivity.class.getName(), model.getComponent().getClassName());
        assertTrue(model.getData().getPath().endsWith("/" + MODEL));
    }

    // Changing the selected photo
    @Test
    public void rotateNoteCompressProfileAndDelete() throws Exception {
        loadPhoto();

        select("pic1.thumb");
        // Rotating writes new files under a new name and removes pic1.*; the .jpg and .thumb keep
        // a common base name.
        tap(R.id.button_rotate_photo);
        File thumb = only(".thumb");
        assertNotEquals("pic1.thumb", thumb.getName());
        assertEquals(thumb.getName().replace(".thumb", ".jpg"), only(".jpg").getName());
        // turned a quarter clockwise: the red left half is now on top
        Bitmap turned = BitmapFactory.decodeFile(thumb.getPath());
        // On a 100x100 thumbnail, a quarter clockwise turn makes the red left half the top half,
        // so (50,10) must be red and (50,90) blue. nearest absorbs JPEG colour noise.
        assertEquals(Color.RED, nearest(turned.getPixel(50, 10)));
        assertEquals(Color.BLUE, nearest(turned.getPixel(50, 90)));

        select(thumb.getName());
        tap(R.id.button_edit_photo);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) details.findViewById(R.id.dialog_photo_name)).getText().toString().endsWith(only(".jpg").getName()));
        ((EditText) details.findViewById(R.id.dialog_photo_notes_txt)).setText("upper@molar");
        details.findViewById(R.id.dialog_photo_button_ok).performClick();
        settle();
        assertEquals("upper molar", new ExifInterface(only(".jpg").getPath()).getAttribute(ExifInterface.TAG_USER_COMMENT));

        select(only(".thumb").getName());
        // Choice 2 halves the size: 400 wide becomes 200. The new file's name starts with "pic",
        // and the EXIF note carries over.
        compress(2);
        File small = only(".jpg");
        assertTrue(small.getName().startsWith("pic"));
        assertEquals(200, BitmapFactory.decodeFile(small.getPath()).getWidth());
        assertEquals("upper molar", new ExifInterface(small.getPath()).getAttribute(ExifInterface.TAG_USER_COMMENT));

        select(only(".thumb").getName());
        tap(R.id.button_make_profile_photo);
        // After confirming, both files are renamed to profile.jpg and profile.thumb, and the
        // general tab's static photoView shows a bitmap.
        confirm();
        assertEquals(Arrays.asList("profile.jpg", "profile.thumb"), files());
        assertNotNull(((BitmapDrawable) PatientGeneralFragment.photoView.getDrawable()).getBitmap());

        select("profile.thumb");
        tap(R.id.button_delete_photo);
        confirm();
        // Deleting the profile photo removes both files and leaves the folder empty.
        assertEquals(Arrays.asList(), files());
        assertEquals(folder.getString(R.string.deleted), toast());
    }

    /**
     * Chooses RED when the red channel is larger and BLUE otherwise, ties included.
     */
    static int nearest(int pixel) {
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }

    @Test
    public void connectUploadListDownloadAndDeleteInTheCloud() throws Exception {
        loadPhoto();
        // Loading without Dropbox shows a snackbar whose action button starts the same connection
        // as the menu.
        assertEquals(folder.getString(R.string.dropbox_not_connected), snackbar());
        folder.findViewById(R.id.snackbar_action).performClick();
        controller.pause().resume();
        settle();
        assertTrue(folder.dropboxConnected);

        select("pic1.thumb");
        tap(R.id.button_upload_photo);
        // Uploading copies both the photo and its thumbnail, and adds a "cloud_" entry after the
        // local path.
        assertEquals(Arrays.asList("pic1.jpg", "pic1.thumb"), names(cloud));
        assertEquals(Arrays.asList(new File(dir, "pic1.thumb").getPath(), "cloud_pic1.thumb"), photos.photoPaths);

        // With the local copies gone, the reloaded album lists only the cloud entry.
        new File(dir, "pic1.jpg").delete();
        new File(dir, "pic1.thumb").delete();
        tap(R.id.load_photo_album);
        select("cloud_pic1.thumb");
        // A cloud cell opens a popup: 0 downloads, 1 opens, 2 deletes from the cloud.
        popupItem(0);
        assertTrue(ShadowToast.showedToast(folder.getString(R.string.saved)));
        // The download is byte-for-byte the cloud photo, and the local thumbnail is listed again
        // before the cloud entry.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(cloud, "pic1.jpg").toPath()), Files.readAllBytes(new File(dir, "pic1.jpg").toPath())));
        assertEquals(Arrays.asList(new File(dir, "pic1.thumb").getPath(), "cloud_pic1.thumb"), photos.photoPaths);

        select("cloud_pic1.thumb");
        popupItem(1);
        // Opening a cloud photo goes through a view chooser on the local pic1.jpg.
        Intent open = chosen(shadowOf(folder).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().getPath().endsWith("/pic1.jpg"));

        select("cloud_pic1.thumb");
        popupItem(2);
        confirm();
        // After confirming, the cloud folder is empty and only the local entry is left.
        assertEquals(0, cloud.list().length);
        assertEquals(Arrays.asList(new File(dir, "pic1.thumb").getPath()), photos.photoPaths);
    }

    @Test
    public void actionsNeedALocalPhotoSelected() throws Exception {
        // Nothing is selected before any album is loaded, so the view button only toasts.
        tap(R.id.button_view_photo);
        assertEquals(folder.getString(R.string.no_image_selected), toast());

        loadPhotoAndModel();
        select(MODEL);
        // None of these four actions applies to a model: each must toast not_avilable_stl. The
        // reset keeps the check to this button's own toast.
        for (int button : new int[]{R.id.button_compress_photo, R.id.button_rotate_photo, R.id.button_edit_photo,
                R.id.button_make_profile_photo}) {
            ShadowToast.reset();
            tap(button);
            assertEquals(folder.getString(R.string.not_avilable_stl), toast());
        }
        // a second tap on the selected cell clears the selection
        select(MODEL);
        // With the selection cleared, delete only toasts, and the listing shows nothing removed.
        tap(R.id.button_delete_photo);
        assertEquals(folder.getString(R.string.no_image_selected), toast());
        assertEquals(Arrays.asList("pic1.jpg", "pic1.thumb", MODEL), files());
    }

    @Test
    public void compressChoicesAndTheProfilePhoto() throws Exception {
        // Two 400x300 photos and a small 40x30 profile photo, all without thumbnails until the
        // album loads.
        writeJpg(new File(dir, "a.jpg"), 400, 300);
        writeJpg(new File(dir, "b.jpg"), 400, 300);
        writeJpg(new File(dir, "profile.jpg"), 40, 30);
        tap(R.id.load_photo_album);

        select("a.thumb");
        // Choice 0 changes nothing: the six files keep their names.
        compress(0);
        assertEquals(Arrays.asList("a.jpg", "a.thumb", "b.jpg", "b.thumb", "profile.jpg", "profile.thumb"), files());

        // best quality and smaller file: both at half size, the second one smaller
        select("a.thumb");
        compress(1);
        select("b.thumb");
        compress(2);
        // Both compressed photos get new names starting with "pic"; the time-based names sort a's
        // result, made a second earlier, first.
        File[] halves = dir.listFiles((d, name) -> name.startsWith("pic") && name.endsWith(".jpg"));
        Arrays.sort(halves);
        // Still six files: each compressed copy with its thumbnail replaces the original pair,
        // beside the profile pair.
        assertEquals(6, dir.list().length);
        assertEquals(200, BitmapFactory.decodeFile(halves[0].getPath()).getWidth());
        assertEquals(200, BitmapFactory.decodeFile(halves[1].getPath()).getWidth());
        // At the same 200 width, the best-quality copy is larger on disk than the smaller-file
        // choice.
        assertTrue(halves[0].length() > halves[1].length());

        // a new profile photo keeps the old one in the album; turning it keeps its name
        select(halves[0].getName().replace(".jpg", ".thumb"));
        tap(R.id.button_make_profile_photo);
        confirm();
        // The new profile.jpg is the 200-wide copy, and the old profile stays as an album photo:
        // still six files, three of them thumbnails.
        assertEquals(200, BitmapFactory.decodeFile(new File(dir, "profile.jpg").getPath()).getWidth());
        assertEquals(6, dir.list().length);
        assertEquals(3, dir.listFiles((d, name) -> name.endsWith(".thumb")).length);
        select("profile.thumb");
        tap(R.id.button_rotate_photo);
        // Rotating the profile photo keeps the profile names, unlike the rename seen for other
        // photos.
        assertTrue(new File(dir, "profile.thumb").exists());
        assertTrue(new File(dir, "profile.jpg").exists());
    }

    @Test
    public void compressingTheProfilePhotoKeepsItTheProfilePhoto() throws Exception {
        writeJpg(new File(dir, "profile.jpg"), 400, 300);
        tap(R.id.load_photo_album);
        select("profile.thumb");
        compress(1);
        // Compressing the profile photo halves it (400 to 200) in place under the same two names.
        assertEquals(Arrays.asList("profile.jpg", "profile.thumb"), files());
        assertEquals(200, BitmapFactory.decodeFile(new File(dir, "profile.jpg").getPath()).getWidth());
    }

    @Test
    public void aPickedPhotoThatIsGoneLeavesNoFile() throws Exception {
        tap(R.id.btn_add_photo);
        popupItem(0);
        Intent gallery = shadowOf(folder).getNextStartedActivityForResult().intent;
        // The file is deleted after the uri is registered, so reading the pick fails; the folder
        // must stay empty, with no partial file.
        Uri gone = picked(folder, "a.jpg", jpgBytes());
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg").delete();
        shadowOf(folder).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(gone));
        settle();
        assertEquals(Arrays.asList(), files());
    }

    @Test
    public void deletingAModelKeepsThePhotos() throws Exception {
        loadPhotoAndModel();
        select(MODEL);
        tap(R.id.button_delete_photo);
        // A model's delete asks with the same dialog_delete_photo message as a photo's, then
        // removes only the model.
        assertEquals(folder.getString(R.string.dialog_delete_photo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertEquals(Arrays.asList("pic1.jpg", "pic1.thumb"), files());
        assertEquals(1, grid().getAdapter().getCount());
    }

    @Test
    public void uploadNeedsTheNetworkAndDropbox() throws Exception {
        loadPhoto();
        select("pic1.thumb");
        tap(R.id.button_upload_photo);
        assertEquals(folder.getString(R.string.dropbox_not_connected), snackbar());

        // A null active network means no connection; Dropbox still connects from the menu, but
        // upload must toast no_internet and never create the cloud folder.
        shadowOf((ConnectivityManager) folder.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        connectFromMenu();
        tap(R.id.button_upload_photo);
        assertEquals(folder.getString(R.string.no_internet), toast());
        assertFalse(cloud.exists());
    }

    @Test
    public void newPhotoIsOfferedForUploadWhenConnected() throws Exception {
        connectFromMenu();
        tap(R.id.btn_add_photo);
        popupItem(0);
        Intent gallery = shadowOf(folder).getNextStartedActivityForResult().intent;
        shadowOf(folder).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked(folder, "a.jpg", jpgBytes())));
        settle();
        // With Dropbox connected, a new gallery pick is followed by an offer to upload; the
        // positive button uploads at once.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(folder.getString(R.string.upload_image_to_cloud_message), shadowOf(offer).getMessage());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The stored photo's base name, used to check both cloud files and the "cloud_" entry
        // after the local one.
        String name = only(".jpg").getName().replace(".jpg", "");
        assertEquals(Arrays.asList(name + ".jpg", name + ".thumb"), names(cloud));
        assertEquals("cloud_" + name + ".thumb", photos.photoPaths.get(1));
    }

    @Test
    public void cloudModelOpensInTheViewerAndAMissingOneGivesAnError() throws Exception {
        Files.write(new File(dir, MODEL).toPath(), StlViewerTest.ASCII.getBytes());
        connectFromMenu();
        tap(R.id.load_photo_album);
        select(MODEL);
        tap(R.id.button_upload_photo);
        // Only the model goes up: a model has no thumbnail to copy.
        assertEquals(Arrays.asList(MODEL), Arrays.asList(cloud.list()));
        assertEquals("cloud_" + MODEL, photos.photoPaths.get(1));

        select("cloud_" + MODEL);
        // Item 1 of a cloud model's popup opens it in the app's viewer on the local copy.
        popupItem(1);
        Intent open = shadowOf(folder).getNextStartedActivity();
        assertEquals(StlMainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getData().getPath().endsWith("/" + MODEL));

        // another device removed it meanwhile: no half file is left, and the user is told
        new File(cloud, MODEL).delete();
        new File(dir, MODEL).delete();
        select("cloud_" + MODEL);
        popupItem(0);
        // The toast starts with dropbox_try_again and " : ", then more text, hence the prefix
        // check.
        assertTrue(toasted(folder.getString(R.string.dropbox_try_again) + " : "));
        assertFalse(new File(dir, MODEL).exists());
    }
}

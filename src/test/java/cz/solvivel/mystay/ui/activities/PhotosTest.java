/*
 * Robolectric tests with native graphics for the gallery and photo viewers, the postcard, the
 * souvenir-photo camera screen and the photo disk cache. The camera is replaced by PhoneCamera,
 * which records the previewing instance and returns a red JPEG. sync() loads the hotel data
 * through AppHost. tap() opens the parent sub page of a page type and clicks that type's button,
 * the way a guest would reach these screens. Results are checked on screen state, toasts and the
 * shared or saved bitmaps, using pixel helpers: near() compares colours and ink() counts light or
 * dark pixels in a rectangle.
 */
package cz.solvivel.mystay.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.time.Duration;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.cache.DiskCache;
import cz.solvivel.mystay.camera.CameraPreview;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataGallery;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.utils.WebUtils;

/** The gallery and photos, the postcard and the souvenir photo, from the buttons of the "Memories" sub page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotosTest.PhoneCamera.class)
public class PhotosTest {

    /** Robolectric's camera with a sensor: a picture is a red 1280x960 JPEG. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * Set on every startPreview, so a test can reach the shadow of the camera the screen
         * opened; being static, it keeps the last camera that previewed.
         */
        static PhoneCamera previewing;
        /**
         * The real Camera, handed to the JPEG callback as the camera that took the picture.
         */
        @RealObject Camera real;

        @Implementation
        protected void startPreview() {
            super.startPreview();
            previewing = this;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Ignores the shutter and raw callbacks and calls the JPEG callback synchronously with
            // a 1280x960 red picture compressed at quality 90.
            Bitmap red = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, so what AppHost holds is reset before the next test.
        AppHost.reset();
    }

    @Test
    public void galleryShowsThumbnailsAndOpensSwipeableZoomablePhotos() throws Exception {
        GridView grid = (GridView) tap(sync(), MenuPage.PageType.Gallery).findViewById(R.id.gallery);
        // Thumbnails load asynchronously; the test waits for three cells and for the third cell's
        // image.
        assertTrue(AppHost.runUntil(() -> grid.getChildCount() == 3
                && ((ImageView) grid.getChildAt(2).findViewById(R.id.galleryImage)).getDrawable() != null, 5000));
        grid.getChildAt(1).findViewById(R.id.galleryImage).performClick();
        // Tapping the second thumbnail opens the pager at item 1.
        PhotoViewActivity photos = (PhotoViewActivity) AppHost.nextActivity(5000);
        ViewPager pager = (ViewPager) photos.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        long t = SystemClock.uptimeMillis();
        // Synthesises a drag: DOWN at x=280, four MOVEs 50 px apart, UP at x=30, 10 ms apart, a
        // 250 px swipe to the left that moves the pager from item 1 to item 2.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 280 - 50 * i, 200, 0));
        }
        assertEquals(2, pager.getCurrentItem());
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its page
        // fragments, here the fragment at position 2.
        assertZoomsOnDoubleTap((ImageView) photos.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView().findViewById(R.id.image1));
    }

    @Test
    public void singlePhotoScreensShowThePhotoAndOfflineTheirMessage() throws Exception {
        DatabaseHelper db = sync();
        // Takes the images of the first content of the gallery page.
        List<ExtraData> images = db.loadContentListByParent(
                db.loadPageByType(false, MenuPage.PageType.Gallery).id_link).get(0).getExtraData();
        String url = ((ExtraDataGallery) images.get(0)).image;
        assertZoomsOnDoubleTap((ImageView) single(PhotoSingleActivity.class, url).findViewById(R.id.iv_photo));
        WebView web = (WebView) single(PhotoSingleActivityExt.class, url).findViewById(R.id.web);
        // The Ext screen embeds the picture in HTML as a base64 PNG data URI rather than a remote
        // URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<img src='data:image/png;base64,"));

        // Offline from here; the second image, not loaded before, cannot be fetched.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        url = ((ExtraDataGallery) images.get(1)).image;
        assertEquals(View.INVISIBLE, single(PhotoSingleActivity.class, url).findViewById(R.id.iv_photo).getVisibility());
        assertEquals(AppHost.app().getString(R.string.img_offline), ShadowToast.getTextOfLatestToast());
        // Clears the toasts, so the next check sees only the toast of the Ext screen.
        ShadowToast.reset();
        // Unlike the plain screen, which hides its image, the Ext screen finishes.
        assertTrue(single(PhotoSingleActivityExt.class, url).isFinishing());
        assertEquals(AppHost.app().getString(R.string.img_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postcardComposesChosenPhotoWithGuestTextSavesAndShares() throws Exception {
        AppHost.cameraPhone();
        Activity postcard = tap(sync(), MenuPage.PageType.Postcard);
        TextView text = (TextView) postcard.findViewById(R.id.postcardText);
        assertEquals("Greetings from the spa!", text.getText().toString());
        postcard.findViewById(R.id.btnSave).performClick();
        assertTrue(AppHost.runUntil(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals(postcard.getString(R.string.postcard_saved), ShadowToast.getTextOfLatestToast());
        // The save goes to the Downloads folder of external storage; the first listed file is the
        // saved postcard.
        File[] saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).listFiles();
        Bitmap first = BitmapFactory.decodeFile(saved[0].getPath());

        postcard.findViewById(R.id.btnChangeImage).performClick();
        // Changing the image starts the chooser for a result; the test launches it with that
        // intent, picks the second picture and delivers its result back to the postcard.
        Intent choose = shadowOf(postcard).getNextStartedActivityForResult().intent;
        Activity select = AppHost.launch(PostcardSelectActivity.class, choose);
        ((GridView) select.findViewById(R.id.gallery)).getChildAt(1).findViewById(R.id.galleryImage).performClick();
        shadowOf(postcard).receiveResult(choose, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        text.setText("Hi");
        postcard.findViewById(R.id.btnSave).performClick();
        // Two toasts by now: one for each save.
        assertTrue(AppHost.runUntil(() -> ShadowToast.shownToastCount() == 2, 5000));
        postcard.findViewById(R.id.btnShare).performClick();
        assertTrue(AppHost.runUntil(() -> shadowOf(postcard).peekNextStartedActivityForResult() != null, 5000));
        Bitmap shared = sharedPicture(postcard);

        // A different pixel at (500, 700) shows that the picture was replaced.
        assertNotEquals(first.getPixel(500, 700), shared.getPixel(500, 700));
        // Dark pixels (channel sum < 300) in the text band x 0..1000, y 1246..1455: the short "Hi"
        // must leave some ink, but less than half of what the default greeting left.
        int ink = ink(shared, 0, 1000, 1246, 1455, false);
        assertTrue(ink > 20 && ink < ink(first, 0, 1000, 1246, 1455, false) / 2);
    }

    @Test
    public void souvenirPhotoIsFramedWithDateAndHotelUrlSavedAndShared() throws Exception {
        AppHost.cameraPhone();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DatabaseHelper db = sync();
        Activity camera = tap(db, MenuPage.PageType.Photo);
        CameraPreview preview = (CameraPreview) ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        // The surface callback is called by hand so the preview starts with this holder.
        preview.surfaceCreated(preview.getHolder());
        assertTrue(PhoneCamera.previewing.isPreviewing());
        assertEquals(preview.getHolder(), PhoneCamera.previewing.getPreviewDisplay());
        assertEquals("www.thermal.example", ((TextView) camera.findViewById(R.id.url)).getText().toString());
        MenuPage page = db.loadPageByType(false, MenuPage.PageType.Photo);
        page.loadContentFromDb(db);
        // Waits until the page's photo frame is loaded, so the next visit can take it from the
        // cache.
        assertTrue(AppHost.runUntil(() -> WebUtils.getInstance().loadBitmap(page.getPhotoFrameUrl()) != null, 5000));

        // a second visit shows the frame from the cache, and the screen still draws after the picture
        camera = tap(db, MenuPage.PageType.Photo);
        camera.findViewById(R.id.btnTakePhoto).performClick();
        View progress = camera.findViewById(R.id.progress);
        // The progress view is gone once the picture has been processed.
        assertTrue(AppHost.runUntil(() -> progress.getVisibility() == View.GONE, 5000));
        View root = camera.getWindow().getDecorView();
        // Drawing the whole window must not fail after the picture.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        camera.findViewById(R.id.btnSave).performClick();
        assertEquals(camera.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
        camera.findViewById(R.id.btnShare).performClick();
        Bitmap shared = sharedPicture(camera);

        // The shared picture is 768 pixels wide.
        assertEquals(768, shared.getWidth());
        // The corner shows the frame colour, and the centre shows the camera's red.
        assertTrue(near(0xff1f6fb2, shared.getPixel(20, 20)));
        assertTrue(near(Color.RED, shared.getPixel(384, 538)));
        // Light pixels (channel sum > 600) in two strips of the bottom band, y 970..992, show that
        // both texts were drawn.
        assertTrue(ink(shared, 630, 740, 970, 992, true) > 10);
        assertTrue(ink(shared, 20, 160, 970, 992, true) > 10);
    }

    @Test
    public void missingCameraAndRefusedCameraPermissionShowTheCodesMessages() throws Exception {
        DatabaseHelper db = sync();
        // Without a camera phone, no screen starts within the 2000 ms wait and the
        // no_backfacing_camera alert is shown.
        assertNull(tap(db, MenuPage.PageType.Photo));
        assertEquals(AppHost.app().getString(R.string.no_backfacing_camera),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AppHost.cameraPhone();
        Activity camera = tap(db, MenuPage.PageType.Photo);
        // The screen asks for the camera with request code 30; a refusal closes it without a
        // toast.
        assertEquals(30, shadowOf(camera).getLastRequestedPermission().requestCode);
        camera.onRequestPermissionsResult(30, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(camera.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void cameraRefusedOnceIsAskedAgainAndItsGrantAsksNoMore() throws Exception {
        DatabaseHelper db = sync();
        AppHost.cameraPhone();
        // the guest refused the camera on an earlier visit
        shadowOf(AppHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Activity camera = tap(db, MenuPage.PageType.Photo);
        assertEquals(30, shadowOf(camera).getLastRequestedPermission().requestCode);
        camera.onRequestPermissionsResult(30, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant, the last recorded permission request still has code 30, and no toast
        // has been shown.
        assertEquals(30, shadowOf(camera).getLastRequestedPermission().requestCode);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void postcardKeepsTheGuestsTextAndReportsAPictureItCannotRead() throws Exception {
        AppHost.cameraPhone();
        DatabaseHelper db = sync();
        Activity postcard = tap(db, MenuPage.PageType.Postcard);
        postcard.findViewById(R.id.btnSave).performClick();
        // The first save, with the default picture, produces exactly one toast.
        assertTrue(AppHost.runUntil(() -> ShadowToast.shownToastCount() == 1, 5000));
        TextView text = (TextView) postcard.findViewById(R.id.postcardText);
        text.setText("Hi");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(postcard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(postcard);
        // Pausing and resuming the screen keeps the guest's text.
        assertEquals("Hi", text.getText().toString());

        // the postcard's pictures are now a page that no picture can be read from
        String page = URI.create(AppHost.server().apiRoot()).resolve("/files/info.html").toString();
        // Points both the image and the thumbnail of every postcard row at that HTML page.
        db.getWritableDatabase().execSQL("UPDATE ExtraData SET gallery_image = ?, gallery_image_thumb = ? WHERE type = ?",
                new Object[] {page, page, "postcard"});
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(postcard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(postcard);
        postcard.findViewById(R.id.btnSave).performClick();
        assertTrue(AppHost.runUntil(() -> ShadowToast.shownToastCount() > 1, 5000));
        // The save now reports postcard_error instead of a saved file.
        assertEquals(postcard.getString(R.string.postcard_error), ShadowToast.getTextOfLatestToast());
    }

    /** Syncs with the hotel server the way the app's alarm does. */
    private static DatabaseHelper sync() throws Exception {
        return AppHost.reload();
    }

    /** Opens the "Memories" sub page as its button does, taps the button of the page of this type. */
    private static Activity tap(DatabaseHelper db, MenuPage.PageType type) throws Exception {
        // The page of the requested type gives the id of its parent, the sub page that holds its
        // button.
        MenuPage memories = db.loadPageById(db.loadPageByType(false, type).getParent(), true);
        SubPageActivity sub = AppHost.launch(SubPageActivity.class,
                new Intent(AppHost.app(), SubPageActivity.class).putExtra("menu_page", memories));
        // Button fragments on the sub page are tagged with the type name and an index, e.g.
        // "Postcard:0".
        sub.getSupportFragmentManager().findFragmentByTag(type.name() + ":0").getView()
                .findViewById(R.id.buttonFrame).performClick();
        Activity started = AppHost.nextActivity(2000);
        // These screens are started for a result; that record is taken off the sub page's queue
        // once a screen has started.
        if (started != null) shadowOf(sub).getNextStartedActivityForResult(); // started for a result
        return started;
    }

    @Test
    public void photoCacheKeepsPhotosWithOrWithoutSharedStorage() throws Exception {
        byte[] photo = { 1, 2, 3 };
        String url = "http://127.0.0.1/files/pool.jpg";
        DiskCache cache = new DiskCache(AppHost.app());
        cache.init(AppHost.app());
        // Stores and reads back the photo before shared storage is available.
        assertTrue(cache.storeFile(url, photo));
        assertArrayEquals(photo, cache.loadFile(url));

        // on shared storage, reading a photo leaves no file open
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Re-initialised after the permission and the mounted card, so the cache now uses shared
        // storage.
        cache.init(AppHost.app());
        assertTrue(cache.storeFile(url, photo));
        // Counts this process's open file descriptors through /proc/self/fd, which exists on
        // Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) cache.loadFile(url);
        // Fifty reads may add fewer than 25 descriptors; a read that left its file open would add
        // one descriptor each.
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
    }

    /** Opens a one-photo screen as the links to a photo do. */
    private static Activity single(Class<? extends Activity> screen, String url) {
        // The photo screens take the picture's URL from the "photo_url" extra.
        return AppHost.launch(screen, new Intent(AppHost.app(), screen).putExtra("photo_url", url));
    }

    private static void assertZoomsOnDoubleTap(ImageView photo) throws Exception {
        // Waits for the picture before reading the matrix, since a matrix with no drawable gives
        // no meaningful scale.
        assertTrue(AppHost.runUntil(() -> photo.getDrawable() != null, 5000));
        float[] before = new float[9];
        float[] after = new float[9];
        photo.getImageMatrix().getValues(before);
        long t = SystemClock.uptimeMillis();
        // DOWN, UP, DOWN, UP 100 ms apart at the same point form a double tap.
        for (int i = 0; i < 4; i++) {
            int action = i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            photo.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, action, 100, 100, 0));
        }
        // Lets the zoom animation run for a second of main looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        photo.getImageMatrix().getValues(after);
        // Index 0 of the 3x3 matrix values is the x scale, which must grow by more than half.
        assertTrue(after[0] > before[0] * 1.5f);
    }

    /** The picture the screen handed to the share chooser. */
    private static Bitmap sharedPicture(Activity activity) throws Exception {
        // The screen starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent; its
        // EXTRA_STREAM URI is read through the content resolver, and try-with-resources closes the
        // stream.
        Intent send = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        try (InputStream in = AppHost.app().getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static boolean near(int a, int b) {
        // Sum of the absolute channel differences below 60; e.g. 0xff1f6fb2 is (31, 111, 178), and
        // a pixel at (40, 120, 170) differs by 9+9+8=26.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 60;
    }

    /** Counts the light (or dark) text pixels in the rectangle. */
    private static int ink(Bitmap bitmap, int x0, int x1, int y0, int y1, boolean light) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = bitmap.getPixel(x, y);
                // Bounds are inclusive at x0 and y0 and exclusive at x1 and y1; white (765) counts
                // as light, and black (0) counts as dark.
                int sum = Color.red(c) + Color.green(c) + Color.blue(c);
                if (light ? sum > 600 : sum < 300) count++;
            }
        }
        return count;
    }
}

/*
 * Drives MainActivity end to end under Robolectric. Each test launches it, answers its image
 * request with a blank PNG or a cancel, and checks the crop, the markers, the toast and what the
 * view draws. Faces come from ShadowFaceDetector. Touches go through dispatchTouchEvent, and
 * drawings are compared as the shadow canvas's text description.
 */
package rallario.agefacemaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app from MainActivity under Robolectric on the default 320 px screen. A photo of
 * 960 x 1280 px is scaled by 0.5 for the detector, so a face placed at (240, 300) with eyes 80 px
 * apart lies at (480, 600) with eyes 160 px apart, and the 480 px window is scaled by 2/3.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private Intent request;

    @Before
    public void launch(){
        // The placed face is static, so without this a face from an earlier test would be found.
        ShadowFaceDetector.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The image request made in onCreate; every answer is given against it.
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void answerWithPhoto() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black photo; its pixels do not matter, since detection only reports the placed
        // face.
        ImageIO.write(new BufferedImage(960, 1280, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://photos/1");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private FatBooth faceWithMarkers() throws Exception {
        // Placed before answering, because the face is looked for inside onActivityResult.
        ShadowFaceDetector.placeFace(240, 300, 80);
        answerWithPhoto();
        return (FatBooth) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void touch(FatBooth view, int action, float x, float y){
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static String drawn(FatBooth view){
        // Sized like the cropped face, 320 x 480.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    private static void assertAt(float x, float y, Marker marker){
        assertEquals(x, marker.getX(), 0.01f);
        assertEquals(y, marker.getY(), 0.01f);
    }

    @Test
    public void launchAsksForAnImage(){
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
    }

    @Test
    public void faceIsCroppedScreenWideWithMarkersAtEyesMouthAndChin() throws Exception {
        faceWithMarkers();
        assertEquals(320, FatBooth.faceBitmap.getWidth());
        assertEquals(480, FatBooth.faceBitmap.getHeight());
        assertEquals(320, FatBooth.imageWidth);
        assertEquals(480, FatBooth.imageHeight);
        MarkerController controller = activity.markerController;
        // The eyes lie at photo x 400 and 560 and y 600, inside a 480 x 720 window from (240,
        // 280); times 2/3 this gives x 106.67 and 213.33 and y 213.33.
        assertAt(106.67f, 213.33f, controller.getMarkerAt(0));
        assertAt(213.33f, 213.33f, controller.getMarkerAt(1));
        assertAt(160, 320, controller.getMarkerAt(2));
        assertAt(160, 405.33f, controller.getMarkerAt(3));
        // Four markers only: past the last one getMarkerAt gives null.
        assertNull(controller.getMarkerAt(4));
    }

    @Test
    public void photoWithoutFaceShowsMessageAndAsksAgain() throws Exception {
        answerWithPhoto();
        // Runs pending main-looper work so the toast is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_face), ShadowToast.getTextOfLatestToast());
        // The controller made for this photo holds no markers, since no face was found.
        assertNull(activity.markerController.getMarkerAt(0));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cancelFinishes(){
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchHoldsMarkerMoveDragsItAndPreviewShowsWhileHeld() throws Exception {
        FatBooth view = faceWithMarkers();
        Marker eye = activity.markerController.getMarkerAt(0);
        // Within a pixel of the left eye at (106.67, 213.33), so it is held.
        touch(view, MotionEvent.ACTION_DOWN, 106, 213);
        touch(view, MotionEvent.ACTION_MOVE, 116, 218);
        // The marker moves by the step (10, 5) since the last touch, not to the touch point, so it
        // keeps its 0.67 and 0.33 offset.
        assertAt(116.67f, 218.33f, eye);
        String held = drawn(view);
        assertTrue(held.contains("drawable/markers_chin at (140,385)"));
        assertTrue(held.contains("drawable/mask_eye"));
        assertTrue(held.contains("drawable/preview_eyeboundry"));
        // near the top edge the face under the eye is drawn 31 px down the preview, aligned
        touch(view, MotionEvent.ACTION_MOVE, 116, 68);
        assertTrue(drawn(view).contains("at (16,0) with width 200 and height 200 at (0,31)"));
        // Back to where it was, so the release below happens at the same place.
        touch(view, MotionEvent.ACTION_MOVE, 116, 218);

        touch(view, MotionEvent.ACTION_UP, 116, 218);
        // After release, a move no longer reaches the marker and the preview art is gone.
        touch(view, MotionEvent.ACTION_MOVE, 150, 250);
        assertAt(116.67f, 218.33f, eye);
        assertFalse(drawn(view).contains("mask_eye"));
    }

    @Test
    public void touchOffEveryMarkerHoldsNone() throws Exception {
        FatBooth view = faceWithMarkers();
        touch(view, MotionEvent.ACTION_DOWN, 300, 20);
        // -1 means no marker is held.
        assertEquals(-1, activity.markerController.selectedIndex);
    }

    @Test
    public void previewArtFollowsTheHeldMarker() throws Exception {
        faceWithMarkers();
        MarkerController controller = activity.markerController;
        int[][] art = {
                {R.drawable.mask_eye, R.drawable.preview_eyeboundry, R.drawable.markers_eye},
                {R.drawable.mask_mouth, R.drawable.preview_mouthboundry, R.drawable.markers_mouth},
                {R.drawable.mask_mouth, R.drawable.preview_mouthboundry, R.drawable.markers_chin}};
        // Starts at 1: marker 0 is an eye, whose art the drag test checks.
        for(int i = 1; i<4; i++){
            Marker marker = controller.getMarkerAt(i);
            controller.selectMarker(marker.getX(), marker.getY());
            assertEquals(i, controller.selectedIndex);
            assertEquals(art[i - 1][0], shadowOf(controller.maskBitmap).getCreatedFromResId());
            assertEquals(art[i - 1][1], shadowOf(controller.boundaryBitmap).getCreatedFromResId());
            assertEquals(art[i - 1][2], shadowOf(controller.markerIcon).getCreatedFromResId());
            // Releases the marker so each pass selects from nothing held.
            controller.releaseSelected(0, 0);
        }
    }

    @Test
    public void markerMoveUndoesStepsPastLeftAndTopAndStopsAtRightAndBottom(){
        FatBooth.imageWidth = 100;
        FatBooth.imageHeight = 100;
        // Bounds come from FatBooth's statics, set just above to 100 x 100.
        Marker marker = new Marker(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), 10, 20);
        // Not yet movable, so the step is ignored.
        marker.move(5, 5);
        assertAt(10, 20, marker);
        marker.setMovable(true);
        // The step would reach (-5, -5), past left and top, so it is undone.
        marker.move(-15, -25);
        assertAt(10, 20, marker);
        marker.move(200, 300);
        // Past right and bottom it stops at the bounds instead.
        assertAt(100, 100, marker);
    }

    @Test
    public void detectFaceCutsTheWindowAtThePhotoEdges(){
        MarkerController controller = new MarkerController(activity);
        Bitmap photo = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888);
        FatBooth.faceBitmap = photo;
        ShadowFaceDetector.placeFace(440, 600, 80);
        // The face is at photo (880, 1200), eyes 160 apart. The 480 x 720 window from (640, 880)
        // is cut at 960 and 1280 to 320 x 400, and times 2/3 that is 213 x 267. The left eye at x
        // 800 lands at 106.67.
        assertTrue(controller.detectFace(photo));
        assertEquals(213, FatBooth.faceBitmap.getWidth());
        assertEquals(267, FatBooth.faceBitmap.getHeight());
        assertAt(106.67f, 213.33f, controller.getMarkerAt(0));

        // Restored, because the last call replaced it with the crop.
        FatBooth.faceBitmap = photo;
        ShadowFaceDetector.placeFace(40, 60, 80);
        assertTrue(controller.detectFace(photo));
        assertEquals(320, FatBooth.faceBitmap.getWidth());
        // Near the top-left corner the window starts at the photo's edge, so the left eye at photo
        // (0, 120) lands at (0, 80), and the crop keeps its full 320 px width.
        assertAt(0, 80, controller.getMarkerAt(0));
    }
}

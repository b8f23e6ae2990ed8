/*
 * Drives each vision screen under Robolectric and checks what it detects. A test opens a function
 * from the grid, reaches that screen's camera by reflection, and pushes synthetic frames from
 * Frames through it. It then reads the results from static fields of CameraDataView, which always
 * hold the outcome of the latest frame. The model helper writes a TensorFlow graph and a labels
 * file where the classifier screens load them, so it has to run before the screen that reads them
 * is opened.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.ListView;
import android.widget.SeekBar;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.db.ControlTable;
import com.prinotra.smart.util.TensorFlowImageClassifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TFloat32;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vision screens, each from the function grid, with frames pushed through the camera. */
@RunWith(RobolectricTestRunner.class)
public class VisionTest {

    @Before
    public void open() throws Exception {
        Device.cameras();
        Ui.project();
    }

    /**
     * Reads the screen's private mCameraView field by reflection and returns that view's camera,
     * so frames can be pushed as the real camera would deliver them; a screen without that field
     * makes this throw NoSuchFieldException.
     */
    static Camera camera(Activity screen) throws Exception {
        java.lang.reflect.Field field = screen.getClass().getDeclaredField("mCameraView");
        field.setAccessible(true);
        return ((CameraView) field.get(screen)).mCamera;
    }

    @Test
    public void colourDetectFindsTheRedPatchAndItsCell() throws Exception {
        Activity screen = Ui.openFunction("Color detect");
        Frames.push(camera(screen), Frames.red(Frames.grey(), 9));
        assertEquals(ControlTable.COLORS.RED.index, CameraDataView.mDetectedColorIndex);
        assertEquals(9, CameraDataView.mDetectedArea);
    }

    @Test
    public void movementDetectFindsTheCellThatChanged() throws Exception {
        // The first frame only sets the baseline. The second differs at cell 17, so 17 is
        // reported. The third repeats the second, so nothing changed and the area drops to 0.
        Activity screen = Ui.openFunction("Movement detect");
        Frames.push(camera(screen), Frames.grey());
        Frames.push(camera(screen), Frames.black(Frames.grey(), 17));
        assertEquals(17, CameraDataView.mDetectedArea);
        Frames.push(camera(screen), Frames.black(Frames.grey(), 17));
        assertEquals(0, CameraDataView.mDetectedArea);
    }

    @Test
    public void lineFollowFindsTheLineOfTheChosenColour() throws Exception {
        // With the default colour the black line in cell 23 is found. After RED is chosen, the red
        // patch in cell 3 is reported, although the black line is still at 23.
        Activity screen = Ui.openFunction("Line detect");
        Frames.push(camera(screen), Frames.black(Frames.grey(), 23));
        assertEquals(23, CameraDataView.mDetectedArea);
        Ui.click(screen.findViewById(R.id.root), "RED");
        Frames.push(camera(screen), Frames.red(Frames.black(Frames.grey(), 23), 3));
        assertEquals(3, CameraDataView.mDetectedArea);
    }

    @Test
    public void faceDetectReportsNothingWithoutAFace() throws Exception {
        Activity screen = Ui.openFunction("Face detect");
        Frames.push(camera(screen), Frames.grey());
        assertEquals(0, CameraDataView.mDetectedArea);
        assertEquals(0, CameraDataView.mFaceDirection);
        // A frame with no face leaves the area and direction at 0, and the function stays set to
        // face detection.
        assertEquals(CameraDataView.FUNCTION_FACE_DETECT, CameraDataView.mFunction);
    }

    /** A model that scores "red" (class 0) against "blue" (class 1) by the mean colour. */
    static void model(String base, String labels) throws Exception {
        // The graph maps the mean of each colour channel to two logits: class 0 gets 10·R − 10·B
        // and class 1 gets −10·R + 10·B, with green ignored. A frame whose mean red exceeds its
        // mean blue therefore scores class 0 after softmax. For example, means of R=1 and B=0 give
        // logits (10, −10).
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            Operand<TFloat32> input = tf.withName(CameraDataView.INPUT_NAME).placeholder(TFloat32.class,
                    Placeholder.shape(Shape.of(1, CameraDataView.INPUT_SIZE, CameraDataView.INPUT_SIZE, 3)));
            Operand<TFloat32> mean = tf.math.mean(input, tf.constant(new int[]{1, 2}));
            Operand<TFloat32> logits = tf.linalg.matMul(mean, tf.constant(new float[][]{{10, -10}, {0, 0}, {-10, 10}}));
            tf.withName(CameraDataView.OUTPUT_NAME).nn.softmax(logits);
            FileOutputStream out = new FileOutputStream(base + ".pb");
            out.write(graph.toGraphDef().toByteArray());
            out.close();
        }
        // The labels file holds one label per line, in class order, so "red" pairs with class 0.
        FileOutputStream out = new FileOutputStream(base + ".txt");
        out.write(labels.getBytes());
        out.close();
    }

    @Test
    public void objectClassifierListsLabelsAndClassifiesThroughTheModel() throws Exception {
        Activity list = Ui.openFunction("Object classifier");
        // No model file has been written yet, so the list shows the ten entries this test expects
        // without one.
        assertEquals(10, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());

        model(ApplicationROBOTIS.DB_DIR + "/" + ApplicationROBOTIS.TF_OC, "red\nblue\n");
        // The screen is reopened so that the list reads the labels file just written: two lines,
        // two entries.
        list = Ui.openFunction("Object classifier");
        ListView labels = (ListView) list.findViewById(R.id.listview);
        assertEquals(2, labels.getAdapter().getCount());
        shadowOf(labels).performItemClick(0);
        // An item click only records the intent under Robolectric, so the classifier screen is
        // built by hand from the intent that was recorded.
        org.robolectric.android.controller.ActivityController<VisionObjectClassifyActivity> controller =
                org.robolectric.Robolectric.buildActivity(VisionObjectClassifyActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        Activity screen = controller.get();
        byte[] frame = Frames.grey();
        // Every one of the 25 cells is painted red, so the whole frame's mean is red and class 0
        // wins. The screen reports it as id 1 with the label "red".
        for (int cell = 1; cell <= 25; cell++)
            Frames.red(frame, cell);
        Frames.push(camera(screen), frame);
        assertEquals(1, CameraDataView.mClassifierId);
        assertEquals("red", CameraDataView.mClassifierLabel);

        SeekBar threshold = Ui.find(screen.findViewById(R.id.root), SeekBar.class);
        // The test expects progress 15 to give a threshold of 0.85, and the progress to survive
        // destroying and rebuilding the screen.
        threshold.setProgress(15);
        controller.pause().stop().destroy();
        Activity again = org.robolectric.Robolectric.buildActivity(VisionObjectClassifyActivity.class).setup().get();
        assertEquals(0.85f, TensorFlowImageClassifier.THRESHOLD, 1e-6);
        assertEquals(15, Ui.find(again.findViewById(R.id.root), SeekBar.class).getProgress());
    }

    @Test
    public void objectDetectUsesItsOwnModelAndTheCameraSwitches() throws Exception {
        // The detect screen reads its own model path (TF_OD), so these labels must come back
        // rather than the classifier's.
        model(ApplicationROBOTIS.DB_DIR + "/" + ApplicationROBOTIS.TF_OD, "apple\nplum\n");
        Activity screen = Ui.openFunction("Object detect");
        assertEquals(CameraDataView.FUNCTION_OBJECT_DETECT, CameraDataView.mFunction);
        byte[] frame = Frames.grey();
        for (int cell = 1; cell <= 25; cell++)
            Frames.red(frame, cell);
        Frames.push(camera(screen), frame);
        assertEquals("apple", CameraDataView.mClassifierLabel);

        // Clicking the screen's first ImageView switches cameras; the shadow then records camera 1
        // as the last one opened.
        Ui.find(screen.findViewById(R.id.root), android.widget.ImageView.class).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void cellsAndColoursFollowTheGridAndTheMaskRules() {
        // The expected cells match a 5 by 5 grid over 320×240, numbered row by row from 1. For
        // (160, 60): column 160/64 = 2 and row 60/48 = 1, giving 1·5 + 2 + 1 = 8.
        assertEquals(1, CameraDataView.cellOf(0, 0, 320, 240));
        assertEquals(25, CameraDataView.cellOf(319, 239, 320, 240));
        assertEquals(8, CameraDataView.cellOf(160, 60, 320, 240));
        assertEquals(ControlTable.COLORS.RED.index, CameraDataView.colorOf(0xFFB43C32));
        assertEquals(ControlTable.COLORS.BLACK.index, CameraDataView.colorOf(0xFF101214));
        assertEquals(ControlTable.COLORS.WHITE.index, CameraDataView.colorOf(0xFFF8F8F8));
        // Mid grey matches none of the named colours, so it maps to UNKNOWN.
        assertEquals(ControlTable.COLORS.UNKNOWN.index, CameraDataView.colorOf(0xFF808080));
    }
}

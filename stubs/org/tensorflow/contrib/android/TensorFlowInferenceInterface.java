// Stand-in for the Android build of TensorFlow's inference interface, whose native part loads only
// on Android: the members the app calls, handing on to TensorFlow Java (org.tensorflow).
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import org.tensorflow.Graph;
import org.tensorflow.Operation;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TensorFlowInferenceInterface {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final Graph graph = new Graph();
    private final Session session;
    private final Map<String, TFloat32> feeds = new HashMap<String, TFloat32>();
    private final Map<String, Tensor> fetched = new HashMap<String, Tensor>();
    private long lastRunMillis;

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        try {
            InputStream in = model.startsWith(ASSET_PREFIX)
                    ? assetManager.open(model.substring(ASSET_PREFIX.length()))
                    : new java.io.FileInputStream(model);
            graph.importGraphDef(GraphDef.parseFrom(readAll(in)));
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
        session = new Session(graph);
    }

    public TensorFlowInferenceInterface(InputStream is) {
        try {
            graph.importGraphDef(GraphDef.parseFrom(readAll(is)));
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from the input stream", e);
        }
        session = new Session(graph);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    public Operation graphOperation(String operationName) {
        Operation operation = graph.operation(operationName);
        if (operation == null)
            throw new RuntimeException("Node '" + operationName + "' does not exist in model");
        return operation;
    }

    public void feed(String inputName, float[] src, long... dims) {
        TFloat32 old = feeds.put(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src, true, true)));
        if (old != null)
            old.close();
    }

    /**
     * enableStats is ignored, and getStatString gives only the last run's wall time. The Android
     * library gathers per-node run statistics when stats are enabled.
     */
    public void run(String[] outputNames, boolean enableStats) {
        closeFetched();
        long start = System.currentTimeMillis();
        Session.Runner runner = session.runner();
        for (Map.Entry<String, TFloat32> feed : feeds.entrySet())
            runner.feed(feed.getKey(), feed.getValue());
        for (String name : outputNames)
            runner.fetch(name);
        Result result = runner.run();
        for (int i = 0; i < outputNames.length; i++)
            fetched.put(outputNames[i], result.get(i));
        lastRunMillis = System.currentTimeMillis() - start;
    }

    public void fetch(String outputName, float[] dst) {
        ((TFloat32) fetched.get(outputName)).copyTo(DataBuffers.of(dst, false, false));
    }

    public String getStatString() {
        return "last run: " + lastRunMillis + " ms";
    }

    private void closeFetched() {
        for (Tensor t : fetched.values())
            t.close();
        fetched.clear();
    }

    public void close() {
        closeFetched();
        List<TFloat32> open = new ArrayList<TFloat32>(feeds.values());
        for (TFloat32 t : open)
            t.close();
        feeds.clear();
        session.close();
        graph.close();
    }
}

/*
 * Models one drawing layer as a named list of strokes with a visibility flag. It adds a
 * bounding-box helper, a Kryo serializer and a deep copy. getSize passes a single box through each
 * stroke's getRect. LayerSerializer writes strokes, visibility and name in a fixed order that read
 * follows. copyList copies each layer through the private constructor, which also copies each
 * Stroke.
 */
package com.dortatix.drawingsketch.data;

import android.graphics.RectF;

import com.dortatix.drawingsketch.Utils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.ArrayList;
import java.util.List;

public class Layer {
    public List<Stroke> strokes = new ArrayList<>();
    public boolean visible = true;
    public String name = "Layer";

    public Layer() {
    }

    @Override
    public String toString() {
        // For example, a visible layer named Sky prints as "Layer [Sky] +", and a hidden one ends
        // in "-".
        return String.format(Utils.LCLFMT, "Layer [%s] %s", name, (visible ? "+" : "-"));
    }

    /**
     * Every stroke's getRect receives the same box, so a caller can pass one box through several
     * layers to collect their extent. A null box starts inverted, with left and top at +∞ and
     * right and bottom at −∞, and comes back that way if there are no strokes.
     */
    public RectF getSize(RectF box) {
        if (box == null) {
            box = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        }
        for (Stroke s: strokes) {
            s.getRect(box);
        }
        return box;
    }

    public static class LayerSerializer extends Serializer<Layer> {
        @Override
        public void write(Kryo kryo, Output output, Layer layer) {
            // This order is the stored format, so read must consume strokes, then visibility, then
            // name.
            kryo.writeObject(output, layer.strokes);
            output.writeBoolean(layer.visible);
            output.writeString(layer.name);
        }

        @Override
        public Layer read(Kryo kryo, Input input, Class<Layer> type) {
            Layer layer = new Layer();
            layer.strokes = kryo.readObject(input, ArrayList.class);
            layer.visible = input.readBoolean();
            layer.name = input.readString();
            return layer;
        }
    }

    /**
     * Builds new Layer objects holding new Stroke objects, so the result shares no Layer or Stroke
     * instances with source.
     */
    public static List<Layer> copyList(List<Layer> source) {
        List<Layer> newlist = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            newlist.add(new Layer(source.get(i)));
        }
        return newlist;
    }

    private Layer(Layer source) {
        this();
        visible = source.visible;
        name = source.name;
        for(int i = 0; i < source.strokes.size(); i++) {
            strokes.add(new Stroke(source.strokes.get(i)));
        }
    }
}

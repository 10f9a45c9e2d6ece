package com.dortatix.drawingsketch;

/**
 * An object placed in a sketch besides strokes. The view's hooks return none, so it has no members.
 */
public class EmbeddedObject {
}

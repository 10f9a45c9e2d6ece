/*
 * Holds one joined row: the embedded Sketch columns plus its folder's filename and color. Equality
 * delegates to Sketch.equals and then compares both folder fields, so sketch must be non-null.
 */
package com.dortatix.vectordrawing.data;

import androidx.room.Embedded;

import com.dortatix.vectordrawing.Utils;

public class SketchWithFolder {
  @Embedded
  public Sketch sketch;
  public String folderFilename;
  public int folderColor;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SketchWithFolder s = (SketchWithFolder) o;
    return sketch.equals(s.sketch)
            && Utils.stringsEqual(folderFilename, s.folderFilename)
            && folderColor == s.folderColor;
  }
}

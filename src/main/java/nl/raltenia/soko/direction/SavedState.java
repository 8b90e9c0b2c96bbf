/*
 * Stores one recorded move: its direction, plus flags for whether it moved or pushed and where it
 * sits within a run. It can be passed through an Android Parcel or cloned.
 */
package nl.raltenia.soko.direction;

import android.os.Parcel;
import android.os.Parcelable;

public class SavedState implements Parcelable, Cloneable {
  public int direction;
  boolean moved;
  public boolean firstOfRun;
  public boolean pushed;
  public boolean completed;
  boolean insideRun;
  public boolean lastOfRun;

  public boolean isMoved() {
    return moved;
  }

  /**
   * Every field is a primitive, so the field-by-field copy from Object.clone is independent of the
   * original.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, final int flags) {
    dest.writeInt(direction);
    // The six flags travel as one array whose order must match the indices read in
    // createFromParcel.
    dest.writeBooleanArray(new boolean[]{moved, pushed, completed, firstOfRun, lastOfRun, insideRun});
  }

  public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

    public SavedState createFromParcel(Parcel in) {
      SavedState result = new SavedState();
      result.direction = in.readInt();
      // The array length must equal the six flags written; reordering either side swaps the flags.
      boolean[] flags = new boolean[6];
      in.readBooleanArray(flags);
      result.moved = flags[0];
      result.pushed = flags[1];
      result.completed = flags[2];
      result.firstOfRun = flags[3];
      result.lastOfRun = flags[4];
      result.insideRun = flags[5];
      return result;
    }

    public SavedState[] newArray(int size) {
      return new SavedState[size];
    }
  };
}

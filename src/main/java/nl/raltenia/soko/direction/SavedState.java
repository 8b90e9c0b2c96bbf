package nl.raltenia.soko.direction;

import android.os.Parcel;
import android.os.Parcelable;

public class SavedState implements Parcelable, Cloneable {
  public int index;
  boolean solved;
  public boolean started;
  public boolean locked;
  public boolean hidden;
  boolean paused;
  public boolean muted;

  public boolean getSolved() {
    return solved;
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, final int flags) {
    dest.writeInt(index);
    dest.writeBooleanArray(new boolean[]{solved, locked, hidden, started, muted, paused});
  }

  public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {

    public SavedState createFromParcel(Parcel in) {
      SavedState result = new SavedState();
      result.index = in.readInt();
      boolean[] boparray = new boolean[6];
      in.readBooleanArray(boparray);
      result.solved = boparray[0];
      result.locked = boparray[1];
      result.hidden = boparray[2];
      result.started = boparray[3];
      result.muted = boparray[4];
      result.paused = boparray[5];
      return result;
    }

    public SavedState[] newArray(int size) {
      return new SavedState[size];
    }
  };
}

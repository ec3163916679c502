/*
 * Holds a snapshot of one display: id, name, app and real sizes, rotation, state, flags, insets,
 * the two sets of density values, and a topology offset. Only the display id has a getter. The
 * other fields are read back only through toString, which prints every field in a fixed
 * name='value' form.
 */
package app.logging2;

import android.graphics.Point;
import android.graphics.Rect;

public class DisplayScreen {
  private int displayId;
  private String mName;
  private Point mSize;
  private Point mRealSize;
  private int mRotation;
  private int mState;
  private int mFlags;
  private float mDensity;
  private int mDensityDpi;
  private float mScaledDensity;
  private float mRealDensity;
  private int mRealDensityDpi;
  private float mRealScaledDensity;
  private Rect mInsets;
  private Point mTopologyOffset;

  /**
   * Size, real size and insets are copied into new Point and Rect objects, so later changes to the
   * caller's objects do not reach this record. _TopologyOffset is stored as the same object. A
   * null _Size, _RealSize or _Insets throws NullPointerException here.
   */
  public DisplayScreen(int _DisplayId, String _Name, Point _Size, Point _RealSize, int _Rotation, int _State, int _Flags,
                       Rect _Insets, float _Density, int _DensityDPI, float _ScaledDensity,
                       float _RealDensity, int _RealDensityDPI, float _RealScaledDensity, Point _TopologyOffset ) {
    displayId = _DisplayId;
    mName = _Name;

    mSize = new Point(_Size.x, _Size.y);
    mRealSize = new Point(_RealSize.x, _RealSize.y);
    mRotation = _Rotation;
    mState = _State;
    mFlags = _Flags;

    mInsets = new Rect(_Insets.left, _Insets.top, _Insets.right, _Insets.bottom);

    mDensity = _Density;
    mDensityDpi = _DensityDPI;
    mScaledDensity = _ScaledDensity;
    mRealDensity = _RealDensity;
    mRealDensityDpi = _RealDensityDPI;
    mRealScaledDensity = _RealScaledDensity;
    mTopologyOffset =  _TopologyOffset;
  }

  public int getDisplayId() {
    return displayId;
  }

  /**
   * Insets print through Rect.toShortString(), and a null name prints as "null". A null topology
   * offset makes this throw, because toString() is called on it.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CtxDisplayScreen: { ");
    sb.append("DisplayId='"); sb.append(displayId); sb.append('\'');
    sb.append(", mName='"); sb.append(mName); sb.append('\'');
    sb.append(", mSize='x="); sb.append(mSize.x); sb.append(", y="); sb.append(mSize.y); sb.append('\'');
    sb.append(", mRealSize='x="); sb.append(mRealSize.x); sb.append(", y="); sb.append(mRealSize.y); sb.append('\'');
    sb.append(", mRotation='"); sb.append(mRotation); sb.append('\'');
    sb.append(", mState='"); sb.append(mState); sb.append('\'');
    sb.append(", mFlags='"); sb.append(mFlags); sb.append('\'');
    sb.append(", mDensity='"); sb.append(mDensity); sb.append('\'');
    sb.append(", mDensityDPI='"); sb.append(mDensityDpi); sb.append('\'');
    sb.append(", mScaledDensity='"); sb.append(mScaledDensity); sb.append('\'');
    sb.append(", mRealDensity='"); sb.append(mRealDensity); sb.append('\'');
    sb.append(", mRealDensityDPI='"); sb.append(mRealDensityDpi); sb.append('\'');
    sb.append(", mRealScaledDensity='"); sb.append(mRealScaledDensity); sb.append('\'');
    sb.append(", mInsets='"); sb.append(mInsets.toShortString()); sb.append('\'');
    sb.append(", mTopologyOffset='"); sb.append(mTopologyOffset.toString()); sb.append('\'');
    sb.append('}');
    return sb.toString();
  }

}

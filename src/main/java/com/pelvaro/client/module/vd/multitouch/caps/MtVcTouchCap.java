/*
 * Models the multi-touch capability as a fixed-size element holding a features bitmask and a
 * maximum touch count. It can be read from a virtual stream or written into a byte buffer after an
 * element header.
 */
package com.pelvaro.client.module.vd.multitouch.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.multitouch.MtVcConstants;
import com.pelvaro.client.module.vd.multitouch.MtVcElementHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MtVcTouchCap extends WireCap
{

  private static final  int CAP_SIZE = 12;
  private int m_featuresBitmask;
  private int m_maxTouches;

  public MtVcTouchCap(int wireData, int wireData2) {
    m_featuresBitmask = wireData;
    m_maxTouches = wireData2;
  }
  
  /**
   * Reads the two values in the same order that serialize writes them: the features bitmask first,
   * then the maximum touches.
   */
  public static MtVcTouchCap createFromStream(VirtualStream stream) throws EOFException {
    int wireData = stream.readInt2();
    int wireData2 = stream.readInt2();
    return new MtVcTouchCap(wireData, wireData2);
  }
  

  @Override
  public int serialize(byte[] buf, int off)
  {
    // The header records CAP_SIZE, which is the same value getSize reports when packet lengths are
    // summed. Each write returns the offset for the next one.
    int capHeaderEnd = MtVcElementHeader.serialize(buf, off, CAP_SIZE, MtVcConstants.MT_EL_TYPE_CAP_MULTI_TOUCH);
    int tofeaturesBitmask = ArrayWriter.writeInt2(buf, capHeaderEnd, m_featuresBitmask);
    return ArrayWriter.writeInt2(buf, tofeaturesBitmask, m_maxTouches);
  }


  @Override
  public int getSize()
  {
    return CAP_SIZE;
  }


}

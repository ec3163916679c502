/*
 * Holds one frame's images, an H.264 underlay and an RGBA overlay, with a frame number. Plain
 * accessors set and read them without checks, so the images stay null and the number zero until
 * set.
 */
package com.pelvaro.graphics;

public class IcaSessionImages
{

    private IcaSessionImage h264Underlay;
    private IcaSessionImageRgba rgbaOverlay;
    private int iFrameNum;

    public IcaSessionImage getH264Underlay()
    {
        return h264Underlay;
    }

    public IcaSessionImageRgba getRgbaOverlay()
    {
        return rgbaOverlay;
    }

    public int getiFrameNum()
    {
        return iFrameNum;
    }

    public void setH264Underlay(IcaSessionImage h264Underlay)
    {
        this.h264Underlay = h264Underlay;
    }

    public void setRgbaOverlay(IcaSessionImageRgba rgbaOverlay)
    {
        this.rgbaOverlay = rgbaOverlay;
    }

    public void setiFrameNum(int iFrameNum)
    {
        this.iFrameNum = iFrameNum;
    }

    
}

package com.pelvaro.graphics;

import java.nio.ByteBuffer;

import geometry.DimSize;

/**
 * YUV frame image with four regions that track dirty, occupied, screen-update and decoder-copyback
 * pixels, plus the plane layout and strides needed to read the buffer.
 */
public class IcaSessionImageYuv extends IcaSessionImage
{

    /**
     * Order in which the Y, U and V samples appear in the buffer; readers need this together with
     * the strides to locate a chroma sample.
     */
    public enum PixelArrangement
    {
        // order: Y, U, V
        PLANAR_UV,
        PLANAR_VU,

        // order: Y, U0V0, U1V1, U2V2, U3V3, U4V4...
        CHROMAS_INTERSPERSED_BY_SAMPLE_UV,

        // order: Y, V0U0, V1U1, V2U2, V3U3...
        CHROMAS_INTERSPERSED_BY_SAMPLE_VU,
        
        // order: Y0, Y1, Y2, Y3, Y4, ... UV-samples: [U0-U1-U2...][V0-V1-V2...]
        CHROMAS_INTERSPERSED_BY_LINE_UV,

        // order: Y0, Y1, Y2, Y3, Y4, ... Vu-samples: [V0-V1-V2...][U0-U1-U2...]
        CHROMAS_INTERSPERSED_BY_LINE_VU;
    }

    private Region rgnDirtyRegionFromTw;    // pixels that TW says are "dirty" compared to the previous frame

    private Region rgnOccupied;             // pixels that the decoder has written to, but that haven't been "committed"

    private Region rgnScreenUpdate;         // pixels that need to be copied to the drawing surface

    private Region rgnDecoderCopyback;      // pixels that need to be copied back to the decoder

    private PixelArrangement ePixelArrangement = null;

    private int iYStride = 0;
    private int iUStride = 0;
    private int iVStride = 0;

    /**
     * Stride used when chroma samples share one plane (the interspersed arrangements), where the
     * separate U and V strides alone do not describe the layout.
     */
    private int iChromasStride = 0;

    private ByteBuffer bbImage = null;


    /**
     * Each region is created at the full allocated bitmap size, so any pixel of the image can be
     * marked.
     */
    public IcaSessionImageYuv(DimSize f_dimAllocatedBitmap, IRegionFactory f_rfactory)
    {
        super(f_dimAllocatedBitmap);

        rgnDirtyRegionFromTw = f_rfactory.CreateRegionForGlH264(f_dimAllocatedBitmap);
        rgnOccupied = f_rfactory.CreateRegionForGlH264(f_dimAllocatedBitmap);
        rgnScreenUpdate = f_rfactory.CreateRegionForGlH264(f_dimAllocatedBitmap);
        rgnDecoderCopyback = f_rfactory.CreateRegionForGlH264(f_dimAllocatedBitmap);
    }


    // ***************************************************************************
    //
    // The following constructor is PRIVATE, as it is only used by
    // CloneMetadata().
    // ***************************************************************************

    private IcaSessionImageYuv(DimSize f_dimAllocatedBitmap)
    {
        super(f_dimAllocatedBitmap);
    }


    // ***************************************************************************
    //
    // Returns a PARTLY-populated IcaSessionImageYuv object (metadata only).
    //
    // ***************************************************************************

    public IcaSessionImageYuv CloneMetadata()
    {
        // The private constructor leaves all four regions and the image buffer null, so the clone
        // carries layout metadata only; callers must set regions and a buffer before using them.
        IcaSessionImageYuv isiyNew = new IcaSessionImageYuv(this.getDimSize());

        // populate the NEW object with as much metadata as possible
        copyMetadataTo(isiyNew);

        // populate IcaSessionImageYuv members
        isiyNew.ePixelArrangement = ePixelArrangement;
        // Strides and arrangement are copied so the clone describes the same buffer layout as the
        // source.
        isiyNew.iYStride = iYStride;
        isiyNew.iUStride = iUStride;
        isiyNew.iVStride = iVStride;
        isiyNew.iChromasStride = iChromasStride;

        // The clone has no regions, so toStringDetails prints "(null)" for each of them.
        return isiyNew;
    }

    
    public ByteBuffer getBbImage()
    {
        return bbImage;
    }

    public Region getRgnDecoderCopyback()
    {
        return rgnDecoderCopyback;
    }

    public Region getRgnDirtyRegionFromTw()
    {
        return rgnDirtyRegionFromTw;
    }

    public Region getRgnOccupied()
    {
        return rgnOccupied;
    }

    public Region getRgnScreenUpdate()
    {
        return rgnScreenUpdate;
    }

    public PixelArrangement getePixelArrangement()
    {
        return ePixelArrangement;
    }

    public int getiChromasStride()
    {
        return iChromasStride;
    }

    public int getiUStride()
    {
        return iUStride;
    }

    public int getiVStride()
    {
        return iVStride;
    }

    public int getiYStride()
    {
        return iYStride;
    }

    /**
     * The buffer is stored by reference; it is not copied.
     */
    public void setBbImage(ByteBuffer bbImage) 
    {
        this.bbImage = bbImage;
    }

    public void setRgnDecoderCopyback(Region rgnDecoderCopyback)
    {
        this.rgnDecoderCopyback = rgnDecoderCopyback;
    }

    public void setRgnDirtyRegionFromTw(Region rgnDirtyRegionFromTw)
    {
        this.rgnDirtyRegionFromTw = rgnDirtyRegionFromTw;
    }

    public void setRgnOccupied(Region rgnOccupied)
    {
        this.rgnOccupied = rgnOccupied;
    }

    public void setRgnScreenUpdate(Region rgnScreenUpdate)
    {
        this.rgnScreenUpdate = rgnScreenUpdate;
    }

    public void setePixelArrangement(PixelArrangement f_ePixelArrangement)
    {
        ePixelArrangement = f_ePixelArrangement;
    }

    public void setiChromasStride(int iChromasStride)
    {
        this.iChromasStride = iChromasStride;
    }

    public void setiUStride(int iUStride)
    {
        this.iUStride = iUStride;
    }

    public void setiVStride(int iVStride)
    {
        this.iVStride = iVStride;
    }

    public void setiYStride(int iYStride)
    {
        this.iYStride = iYStride;
    }


    @Override
    public void toStringDetails(StringBuilder io_sb)
    {
        super.toStringDetails(io_sb);

        // Regions may be null on metadata-only clones, so each one is checked before printing.
        io_sb.append("\n  rgnDirtyRegionFromTw: ").append((rgnDirtyRegionFromTw == null) ? "(null)" : rgnDirtyRegionFromTw.toStringDetails(true));
        io_sb.append("\n  rgnOccupied: ").append((rgnOccupied == null) ? "(null)" : rgnOccupied.toStringDetails(true));
        io_sb.append("\n  rgnDecoderCopyback: ").append((rgnDecoderCopyback == null) ? "(null)" : rgnDecoderCopyback.toStringDetails(true));
        io_sb.append("\n  rgnScreenUpdate: ").append((rgnScreenUpdate == null) ? "(null)" : rgnScreenUpdate.toStringDetails(true));
    }


}

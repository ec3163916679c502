/*
 * Adds three regions, a pixel IntBuffer, a stride and a framebuffer texture to a session image.
 * The regions come from the factory's GL-overlay method at construction, and the other members are
 * set later through setters. CloneMetadata produces a lightweight copy that holds only size, show
 * flag and stride. Its region, buffer and framebuffer references stay null, so code using a clone
 * must check for null or set them first. toStringDetails appends each region's details, or
 * "(null)" for an unset one, after the base text.
 */
package com.pelvaro.graphics;

import com.pelvaro.client.module.vd.thinwire.bitmap.DirectFrameBufferTexture;

import java.nio.IntBuffer;

import geometry.DimSize;

public class IcaSessionImageRgba extends IcaSessionImage {

    private Region rgnDirtyRegionFromTw;
    private Region rgnOccupied;
    private Region rgnScreenUpdate;
    private IntBuffer ibImage;
    private int iStrideInPixels;
    private DirectFrameBufferTexture framebuffer;

    public IcaSessionImageRgba( DimSize dimSize_in, IRegionFactory icRegionFactory_in ) {
        super( dimSize_in );

        // Each call creates a separate Region, so the three fields do not share one instance.
        rgnDirtyRegionFromTw = icRegionFactory_in.CreateRegionForGlTwOverlays(dimSize_in);
        rgnOccupied = icRegionFactory_in.CreateRegionForGlTwOverlays(dimSize_in);
        rgnScreenUpdate = icRegionFactory_in.CreateRegionForGlTwOverlays(dimSize_in);

    }

    // Used for metadata clones, which carry no regions
    private IcaSessionImageRgba( DimSize dimSize_in ) {
        super( dimSize_in );
    }

    /**
     * Copies the show flag through copyMetadataTo and the stride directly. Regions, image buffer
     * and framebuffer are left null.
     */
    public IcaSessionImageRgba CloneMetadata() {
        IcaSessionImageRgba iiClone = new IcaSessionImageRgba( getDimSize() );

        copyMetadataTo( iiClone );

        iiClone.iStrideInPixels = iStrideInPixels;

        return iiClone;
    }

    public Region getRgnDirtyRegionFromTw() { return rgnDirtyRegionFromTw; }
    public Region getRgnOccupied() { return rgnOccupied; }
    public Region getRgnScreenUpdate() { return rgnScreenUpdate; }
    public IntBuffer getIbImage() { return ibImage; }
    public int getiStrideInPixels() { return iStrideInPixels; }
    public DirectFrameBufferTexture getFramebuffer() { return framebuffer; }



    public void setRgnDirtyRegionFromTw( Region rgnDirtyRegionFromTw_in ) { rgnDirtyRegionFromTw = rgnDirtyRegionFromTw_in; }
    public void setRgnOccupied( Region rgnOccupied_in ) { rgnOccupied = rgnOccupied_in; }
    public void setRgnScreenUpdate( Region rgnScreenUpdate_in ) { rgnScreenUpdate = rgnScreenUpdate_in; }
    public void setIbImage( IntBuffer ibImage_in ) { ibImage = ibImage_in; }
    public void setFramebuffer( DirectFrameBufferTexture framebuffer_in ) { framebuffer = framebuffer_in; }
    public void setiStrideInPixels( int iStrideInPixelsIn ) { iStrideInPixels = iStrideInPixelsIn; }


    /**
     * Widens the base method from package-private to public, so external callers can append the
     * details to their own builder.
     */
    @Override
    public void toStringDetails( StringBuilder sb ) {
        super.toStringDetails( sb );

        sb.append( "\n  rgnDirtyRegionFromTw: " );    sb.append( (rgnDirtyRegionFromTw==null) ? "(null)" : rgnDirtyRegionFromTw.toStringDetails(true) );
        sb.append( "\n  rgnOccupied: " );             sb.append( (rgnOccupied==null) ? "(null)" : rgnOccupied.toStringDetails(true) );
        sb.append( "\n  rgnScreenUpdate: " );         sb.append( (rgnScreenUpdate==null) ? "(null)" : rgnScreenUpdate.toStringDetails(true) );

    }

}

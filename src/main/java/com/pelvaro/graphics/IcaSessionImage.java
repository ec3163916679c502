/*
 * Holds an image's size and a show flag. Subclasses pass the flag to clones through copyMetadataTo
 * and extend the text built by toStringDetails.
 */
package com.pelvaro.graphics;

import geometry.DimSize;

public class IcaSessionImage {

    private final DimSize dimSize;

    private String m_dimAsString;
    private boolean bShowImage;



    public IcaSessionImage( DimSize dimSize_in ) {
        dimSize = new DimSize( dimSize_in );
    }

    void copyMetadataTo( IcaSessionImage dst ) {
        dst.bShowImage = this.bShowImage;
    }

    public DimSize getDimSize() { return dimSize; }

    public boolean isbShowImage() { return bShowImage; }
    public void setbShowImage(boolean bShowImage_in) { bShowImage = bShowImage_in; }

    public String toStringDetails() {
        StringBuilder sb = new StringBuilder();
        toStringDetails(sb);
        return sb.toString();
    }

    /**
     * The size text can be cached because dimSize is final and never reassigned.
     */
    void toStringDetails( StringBuilder sb ) {

        // The size text is built once and cached
        if( m_dimAsString==null )
            m_dimAsString = "  Size: " + Utils.DimToString(dimSize) + "\n";

        sb.append(m_dimAsString);
        sb.append("  bShowImage:");
        sb.append(bShowImage);
    }

}

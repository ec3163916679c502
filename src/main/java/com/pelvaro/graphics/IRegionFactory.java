/*
 * Builds Region objects sized to a session framebuffer, one per rendering variant.
 */
package com.pelvaro.graphics;

import geometry.DimSize;

public interface IRegionFactory {

    public Region CreateRegionForNonGl( DimSize dimSizeOfSessionFramebuffer_in );
    public Region CreateRegionForGlTwOverlays( DimSize dimSizeOfSessionFramebuffer_in );
    public Region CreateRegionForGlH264( DimSize dimSizeOfSessionFramebuffer_in );

}

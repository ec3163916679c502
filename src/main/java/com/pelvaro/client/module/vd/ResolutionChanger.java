package com.pelvaro.client.module.vd;

import geometry.DimSize;

/********************************************************************************
 * 
 * ResolutionChanger is an interface defining callbacks to be used
 * for dynamic resolution changes.
 *******************************************************************************/
public interface ResolutionChanger {

	/******************************************************************************
     *  setResolution() - Changes the resolution of the client screen to the width 
     *                    and height specified in userSize
     *  @param userSize               - width and height for resolution to be changed
     *  @param restoreFixedResolution - true if we have to switch from Fullscreen mode to  
     *                                  fixed resolution mode.
     *******************************************************************************/
	
	void setResolution(DimSize userSize, boolean restoreFixedResolution);

	/******************************************************************************
     * toggleTwModeRequest() - requests a toggle of the TW mode
     *******************************************************************************/

    void toggleTwModeRequest();
}

/*
 * Level 3 and 4 logging flags for mask 1024, read once at class load.
 */
package com.pelvaro.graphics.gl;

import com.pelvaro.hdx.client.LogHelper;

abstract class GlTwBase
{
	static final boolean							flagLevel3Enabled									=	LogHelper.isLevelEnabled(3, 1024L);
	static final boolean							flagLevel4Enabled									=	LogHelper.isLevelEnabled(4, 1024L);
};

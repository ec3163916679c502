package com.pelvaro.graphics.gl;

import android.graphics.RectF;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImage;

/**
 * Draws the session image across the viewport, letterboxing when zoomed out.
 */
public abstract class GlTwProgramSession<T extends IcaSessionImage> extends GlTwProgramBase<T>
{
	GlTwProgramSession(String strProgramNamePrefix, OpenGlHook glHook, OpenGlGlobalState openGlGlobalState)
	{
		super(strProgramNamePrefix, glHook, openGlGlobalState);
	}

	private ViewportInfo m_prevViewport;
	/**
	 * Places the session space correctly into clip space.
	 * The Session size can be smaller or larger than the respective viewport dimensions, in one axe or in both.
	 * Place the vertices accordingly.
	 * Example:
	 * (the rectangle's height is the same than view port height)
	 *
	 *       fLeft                fRight
	 *         | * * * * * * * * * |x
	 *         | ***************** | *
	 *         | * *           * * |x   *
	 *         | * *  position * * | *
	 *       0 | * *  object   * * | *
	 *         | * *           * * |  *
	 *         | * * * * * * * * * |   *
	 *         | ***************** |----fWidth-----------
	 *         | * * * * * * * * * |
	 */
	@Override
	protected boolean CalculateVerticesImpl(ViewportInfo viewportInfo, RectF rectfSpatialVertices, RectF rectfTextureVertices)
	{
		// Recalculates only for a new ViewportInfo object; the check is by reference, not by
		// value.
		if (viewportInfo != m_prevViewport)
			m_prevViewport = viewportInfo;
		else
			return false;

		// Make this explicit:
		float fLeft, fRight, fTextureLeft, fTextureRight, fTop, fBottom, fTextureTop, fTextureBottom;
		ViewportInfo.ImmutableRect rectViewportInSessionCoordinates = viewportInfo.getViewportRect();
		ViewportInfo.ImmutableRect rectSessionSizeInSessionCoordinates = viewportInfo.getSessionSize();

		// Map the horizontal axe:
		if (rectViewportInSessionCoordinates.width() > rectSessionSizeInSessionCoordinates.width())
		{
			// we are zooming out
			// Clip space dimensions are [-1,+1]

			float fSpatialViewportWidth = rectViewportInSessionCoordinates.width();

			// With the viewport wider than the session, the left edge is usually negative. For
			// example, left=-100 and width 1000 give 0.2, so the quad starts at -0.8.
			float fLeftSpatialVacuum = rectViewportInSessionCoordinates.left * 2 / fSpatialViewportWidth;
			float fRightSpatialVacuum = (rectViewportInSessionCoordinates.right - rectSessionSizeInSessionCoordinates.width()) * 2 / fSpatialViewportWidth;

			// Place the session object spatially within the viewport:
			fLeft = -1 - fLeftSpatialVacuum;
			fRight = 1 - fRightSpatialVacuum;

			// stretch the source object over the whole viewport:
			fTextureLeft = 0;
			fTextureRight = 1;
		}
		else
		{
			// the session view port contained within the source object
			fLeft = -1;
			fRight = +1;

			// Zoomed in, the quad fills clip space, and the texture window is the viewport as a
			// fraction of the session. For example, 200..700 of 1000 gives 0.2..0.7.
			fTextureLeft = rectViewportInSessionCoordinates.left / (float) rectSessionSizeInSessionCoordinates.width();
			fTextureRight = rectViewportInSessionCoordinates.right / (float) rectSessionSizeInSessionCoordinates.width();
		}

		// Map the vertical axe:
		if (rectViewportInSessionCoordinates.height() > rectSessionSizeInSessionCoordinates.height())
		{
			// we are zooming out

			// Clip space dimensions are [-1,+1]
			float fSpatialViewportHeight = rectViewportInSessionCoordinates.height();

			float fTopSpatialVacuum = rectViewportInSessionCoordinates.top * 2 / fSpatialViewportHeight;
			float fBottomSpatialVacuum = (rectViewportInSessionCoordinates.bottom - rectSessionSizeInSessionCoordinates.height()) * 2 / fSpatialViewportHeight;

			// Clip y is inverted against session y, so the top is 1 plus the vacuum, which for a
			// negative top moves downward.
			fTop = 1 + fTopSpatialVacuum;
			fBottom = -1 + fBottomSpatialVacuum;

			fTextureTop = 0;
			fTextureBottom = 1;
		}
		else
		{
			// contained within the source object
			fTop = 1;
			fBottom = -1;

			fTextureTop = rectViewportInSessionCoordinates.top / (float) rectSessionSizeInSessionCoordinates.height();
			fTextureBottom = rectViewportInSessionCoordinates.bottom / (float) rectSessionSizeInSessionCoordinates.height();
		}

		rectfSpatialVertices.left = fLeft;
		rectfSpatialVertices.right = fRight;
		rectfSpatialVertices.top = fTop;
		rectfSpatialVertices.bottom = fBottom;

		rectfTextureVertices.left = fTextureLeft;
		rectfTextureVertices.right = fTextureRight;
		rectfTextureVertices.top = fTextureTop;
		rectfTextureVertices.bottom = fTextureBottom;

		return true;
	}
}

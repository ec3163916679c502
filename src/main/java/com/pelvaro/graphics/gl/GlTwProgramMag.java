/*
 * Draws a circular magnifier at the cursor: a quad reaching up to 80 display pixels from the
 * cursor on each side is textured from a region 1.5 times smaller, so the content under the cursor
 * appears enlarged. CalculateVerticesImpl recomputes the quad only when the viewport object or the
 * cursor position changed, shortening each side against the visible session area. DrawFrame sets
 * the circle uniforms each frame before the base draws. SetFragColor, shared with the Mc, Rgba and
 * Yuv subclasses, decides per pixel whether to sample, paint the border or write alpha 0.
 */
package com.pelvaro.graphics.gl;

import android.graphics.RectF;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImage;

import geometry.CursorPosition;

public abstract class GlTwProgramMag<T extends IcaSessionImage> extends GlTwProgramBase<T>
{
	@SuppressWarnings("FieldCanBeLocal") private static final int MAGNIFIER_OUTERRADIUS_PIXELS = 80;
	@SuppressWarnings("FieldCanBeLocal") private static final int MAGNIFIER_BORDERWIDTH_PIXELS = 2;
	/**
	 * 78 pixels: the texture shows inside this radius, and the 2-pixel border ring lies between it
	 * and the outer radius.
	 */
	private static final int MAGNIFIER_INNERRADIUS_PIXELS = MAGNIFIER_OUTERRADIUS_PIXELS - MAGNIFIER_BORDERWIDTH_PIXELS;
	@SuppressWarnings("FieldCanBeLocal") private static final float MAGNIFIER_FACTOR = 1.5f;
	/**
	 * Dividing by the factor gives the sampled extent: about 53.33 units of content spread over 80
	 * pixels is the 1.5x enlargement; likewise the inner radius becomes 52 and the border about
	 * 1.33.
	 */
	@SuppressWarnings("FieldCanBeLocal") private static final float MAGNIFIER_OUTERRADIUS_SCALED = MAGNIFIER_OUTERRADIUS_PIXELS / MAGNIFIER_FACTOR;
	private static final float MAGNIFIER_INNERRADIUS_SCALED = MAGNIFIER_INNERRADIUS_PIXELS / MAGNIFIER_FACTOR;
	private static final float MAGNIFIER_BORDERWIDTH_PIXELS_SCALED = MAGNIFIER_BORDERWIDTH_PIXELS / MAGNIFIER_FACTOR;

	private final CursorPosition m_cursorLocation;
	/**
	 * Set by each subclass's DrawFrame, because the width that converts texture coordinates to
	 * session coordinates depends on the image format.
	 */
	final int sessionSizeLocation;
	private final int uf2CenterInSessionCoords;
	private final int ufRadiusInSessionCoords;

	private final int ufBorderWidthInSessionCoords;

	GlTwProgramMag(String strLogAtomNamePrefix, OpenGlHook glHook, OpenGlGlobalState openGlGlobalState, CursorPosition cursorLocation)
	{
		super(strLogAtomNamePrefix, glHook, openGlGlobalState);
		m_cursorLocation = cursorLocation;

		// Looked up after the base constructor has linked the program; a uniform the shader does
		// not use yields -1, which later glUniform calls ignore.
		uf2CenterInSessionCoords = glHook.glGetUniformLocation(programId, "uf2CenterInSessionCoords");
		ufRadiusInSessionCoords = glHook.glGetUniformLocation(programId, "ufRadiusInSessionCoords");
		sessionSizeLocation = glHook.glGetUniformLocation(programId, "uf2SessionSize");
		ufBorderWidthInSessionCoords = glHook.glGetUniformLocation(programId, "ufBorderWidthInSessionCoords");
	}

	/**
	 * Call back super, then add the magnifier uniforms and SetFragColor, which draws the
	 * border ring and tells whether a fragment lies inside the magnifier circle.
	 */
	@SuppressWarnings("SpellCheckingInspection") 
	@Override
	protected String getFragmentShaderSource()
	{
		// Distances are compared squared to avoid a square root; inside the radius the caller
		// samples, within radius plus border the pixel is opaque black, beyond that black with
		// alpha 0.
		return super.getFragmentShaderSource() +
						"uniform vec2 uf2CenterInSessionCoords;\n" +
						"uniform float ufRadiusInSessionCoords;\n" +
						"uniform vec2 uf2SessionSize;\n" +
						"uniform float ufBorderWidthInSessionCoords;\n" +
						"bool SetFragColor(vec2 v2TextureCoords) {\n" +
						"    vec2 f2CurrentLocationInSessionCoords = vec2(v2TextureCoords.x * uf2SessionSize.x, v2TextureCoords.y * uf2SessionSize.y);\n" +
						"    vec2 f2DeltaFromCenterInSessionCoords = f2CurrentLocationInSessionCoords - uf2CenterInSessionCoords;\n" +
						"    float fDistanceFromCenter =\n" +
						"              (f2DeltaFromCenterInSessionCoords.x * f2DeltaFromCenterInSessionCoords.x) +\n" +
						"              (f2DeltaFromCenterInSessionCoords.y * f2DeltaFromCenterInSessionCoords.y);\n" +
						"    if (fDistanceFromCenter < (ufRadiusInSessionCoords * ufRadiusInSessionCoords))\n" +
						"        return true;\n" +
						"    gl_FragColor = vec4(0.0, 0.0, 0.0,\n" +
						"        fDistanceFromCenter < ((ufRadiusInSessionCoords + ufBorderWidthInSessionCoords) * (ufRadiusInSessionCoords + ufBorderWidthInSessionCoords)) ?\n" +
						"        1.0 : 0.0);\n"+
						"    return false;\n" +
						"}\n";
	}

	/**
	 * Cursor and viewport from the last recomputation; the viewport is compared by reference, so
	 * only a new ViewportInfo object counts as a viewport change.
	 */
	@SuppressWarnings("SpellCheckingInspection") 
	private int prevX;
	@SuppressWarnings("SpellCheckingInspection") 
	private int prevY;
	private ViewportInfo m_prevViewportInfo;

	@Override
	public boolean CalculateVerticesImpl(ViewportInfo viewportInfo, RectF rectfSpatialVertices, RectF rectfTextureVertices)
	{
		int iCursorX = m_cursorLocation.getX();
		int iCursorY = m_cursorLocation.getY();

		// m_prevViewportInfo starts null, so the first non-null viewport forces a recomputation;
		// later calls return false when nothing moved, which skips Place.
		if (
				(viewportInfo != m_prevViewportInfo) ||
								(iCursorX != prevX) ||
								(iCursorY != prevY))
		{
			m_prevViewportInfo = viewportInfo;
			prevX = iCursorX;
			prevY = iCursorY;
		}
		else
			return false;

		ViewportInfo.ImmutableRect rectViewportInSessionCoordinates = viewportInfo.getViewportRect();
		ViewportInfo.ImmutableRect rectSessionSizeInSessionCoordinates = viewportInfo.getSessionSize();
		ViewportInfo.ImmutableDimension dimDisplaySizeInViewportCoordinates = viewportInfo.getDisplayViewSize();

		float fZoomFactor = viewportInfo.getZoomFactor();

		// Bounds in display pixels of the area the magnifier may appear in: where the viewport
		// overhangs the session's left or top edge, the start moves by that overhang times the
		// zoom; otherwise it is 0.
		float fMenuSurfaceX0 = (rectViewportInSessionCoordinates.left < 0) ? (- rectViewportInSessionCoordinates.left * fZoomFactor) : 0;

		float fMenuSurfaceY0 = (rectViewportInSessionCoordinates.top < 0) ? (- rectViewportInSessionCoordinates.top * fZoomFactor) : 0;

		float fMenuSurfaceX1 = (rectViewportInSessionCoordinates.right > rectSessionSizeInSessionCoordinates.width()) ? (rectViewportInSessionCoordinates.right * fZoomFactor) : dimDisplaySizeInViewportCoordinates.x;
		float fMenuSurfaceY1 = (rectViewportInSessionCoordinates.bottom > rectSessionSizeInSessionCoordinates.height()) ? (rectViewportInSessionCoordinates.bottom * fZoomFactor) : dimDisplaySizeInViewportCoordinates.y;

		// Outside that area the spatial rectangle collapses to the point (-2,-2), beyond the
		// [-1,1] clip range, so nothing shows; true is still returned so the collapsed rectangle
		// gets placed.
		if ((iCursorX < fMenuSurfaceX0) || (iCursorX > fMenuSurfaceX1) || (iCursorY < fMenuSurfaceY0) || (iCursorY > fMenuSurfaceY1))
		{
			rectfSpatialVertices.set(-2, -2, -2, -2);
			return true;
		}

		float fLeftArrowLength = iCursorX - fMenuSurfaceX0;
		float fTopArrowLength = iCursorY - fMenuSurfaceY0;
		float fRightArrowLength = fMenuSurfaceX1 - iCursorX;
		float fBottomArrowLength = fMenuSurfaceY1 - iCursorY;

		// A side shrinks when the cursor is within 80 pixels of its bound, so the quad stops at
		// the bound; 40 pixels from the left bound gives 40 / 80 = 0.5, a left side 40 pixels out.
		float fLeftArrowFactor = (MAGNIFIER_OUTERRADIUS_PIXELS < fLeftArrowLength) ? 1 : (fLeftArrowLength / MAGNIFIER_OUTERRADIUS_PIXELS);
		float fTopArrowFactor = (MAGNIFIER_OUTERRADIUS_PIXELS < fTopArrowLength) ? 1 : (fTopArrowLength / MAGNIFIER_OUTERRADIUS_PIXELS);
		float fRightArrowFactor = (MAGNIFIER_OUTERRADIUS_PIXELS < fRightArrowLength) ? 1 : (fRightArrowLength / MAGNIFIER_OUTERRADIUS_PIXELS);
		float fBottomArrowFactor = (MAGNIFIER_OUTERRADIUS_PIXELS < fBottomArrowLength) ? 1 : (fBottomArrowLength / MAGNIFIER_OUTERRADIUS_PIXELS);

		// The viewport origin cancels out; with zoom 1, a viewport 1000 wide and cursor x 500,
		// left 420 maps to -1 + 2*420/1000 = -0.16 and right 580 to 0.16; y uses 1 minus because
		// clip space points up.
		float fLeftSpatialPositionInViewportCoordinates = iCursorX - fLeftArrowFactor * MAGNIFIER_OUTERRADIUS_PIXELS;
		float fLeftSpatialPositionInSessionCoordinates = fLeftSpatialPositionInViewportCoordinates / fZoomFactor + rectViewportInSessionCoordinates.left;
		float fLeftSpatial = -1 + 2 * (fLeftSpatialPositionInSessionCoordinates - rectViewportInSessionCoordinates.left) / (rectViewportInSessionCoordinates.right - rectViewportInSessionCoordinates.left);
		float fTopSpatialPositionInViewportCoordinates = iCursorY - fTopArrowFactor * MAGNIFIER_OUTERRADIUS_PIXELS;
		float fTopSpatialPositionInSessionCoordinates = fTopSpatialPositionInViewportCoordinates / fZoomFactor + rectViewportInSessionCoordinates.top;
		float fTopSpatial = 1 - 2 * (fTopSpatialPositionInSessionCoordinates - rectViewportInSessionCoordinates.top) / (rectViewportInSessionCoordinates.bottom - rectViewportInSessionCoordinates.top);
		float fRightSpatialPositionInViewportCoordinates = iCursorX + fRightArrowFactor * MAGNIFIER_OUTERRADIUS_PIXELS;
		float fRightSpatialPositionInSessionCoordinates = fRightSpatialPositionInViewportCoordinates / fZoomFactor + rectViewportInSessionCoordinates.left;
		float fRightSpatial = -1 + 2 * (fRightSpatialPositionInSessionCoordinates - rectViewportInSessionCoordinates.left) / (rectViewportInSessionCoordinates.right - rectViewportInSessionCoordinates.left);
		float fBottomSpatialPositionInViewportCoordinates = iCursorY + fBottomArrowFactor * MAGNIFIER_OUTERRADIUS_PIXELS;
		float fBottomSpatialPositionInSessionCoordinates = fBottomSpatialPositionInViewportCoordinates / fZoomFactor + rectViewportInSessionCoordinates.top;
		float fBottomSpatial = 1 - 2 * (fBottomSpatialPositionInSessionCoordinates - rectViewportInSessionCoordinates.top) / (rectViewportInSessionCoordinates.bottom - rectViewportInSessionCoordinates.top);
		rectfSpatialVertices.set(fLeftSpatial, fTopSpatial, fRightSpatial, fBottomSpatial);

		// The same factors scale the 53.33 source radius, so the 1.5x ratio holds near bounds;
		// with the example above and session width 1000, left is (0 + 446.67) / 1000, about 0.447.
		float fLeftTexture = (rectViewportInSessionCoordinates.left + (iCursorX - fLeftArrowFactor * MAGNIFIER_OUTERRADIUS_SCALED) / fZoomFactor) / (float) rectSessionSizeInSessionCoordinates.width();
		float fTopTexture = (rectViewportInSessionCoordinates.top + (iCursorY - fTopArrowFactor * MAGNIFIER_OUTERRADIUS_SCALED) / fZoomFactor) / (float) rectSessionSizeInSessionCoordinates.height();
		float fRightTexture = (rectViewportInSessionCoordinates.left + (iCursorX + fRightArrowFactor * MAGNIFIER_OUTERRADIUS_SCALED) / fZoomFactor) / (float) rectSessionSizeInSessionCoordinates.width();
		float fBottomTexture = (rectViewportInSessionCoordinates.top + (iCursorY + fBottomArrowFactor * MAGNIFIER_OUTERRADIUS_SCALED) / fZoomFactor) / (float) rectSessionSizeInSessionCoordinates.height();

		rectfTextureVertices.set(fLeftTexture, fTopTexture, fRightTexture, fBottomTexture);

		return true;
	}

	@Override
	public void DrawFrame(T sessionImage, ViewportInfo viewportInfo)
	{
		// Uniforms are in session units: at zoom 2 the inner radius is 52 / 2 = 26, the border
		// about 0.67, and the centre is the cursor converted from display pixels to session
		// coordinates.
		float fZoomFactor = viewportInfo.getZoomFactor();

		ViewportInfo.ImmutableRect rectViewportInSessionCoordinates = viewportInfo.getViewportRect();
		glHook.glUseProgram(programId);
		
		glHook.glUniform1f(ufRadiusInSessionCoords, MAGNIFIER_INNERRADIUS_SCALED / fZoomFactor);
		glHook.glUniform2f(uf2CenterInSessionCoords, rectViewportInSessionCoordinates.left + m_cursorLocation.getX() / fZoomFactor, rectViewportInSessionCoordinates.top + m_cursorLocation.getY() / fZoomFactor);
		glHook.glUniform1f(ufBorderWidthInSessionCoords, MAGNIFIER_BORDERWIDTH_PIXELS_SCALED / fZoomFactor);

		super.DrawFrame(sessionImage, viewportInfo);
	}
}

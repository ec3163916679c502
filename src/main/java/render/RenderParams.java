package render;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

/**
 * The viewport a renderer draws from; a renderer may hand back the viewport it settled on.
 */
public interface RenderParams {
    ViewportInfo getViewportInfo();

    void setViewportInfo(ViewportInfo viewport);
}

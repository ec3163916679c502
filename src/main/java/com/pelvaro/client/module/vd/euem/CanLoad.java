package com.pelvaro.client.module.vd.euem;

import com.pelvaro.client.module.BaseCanLoad;

/** The session stack looks for this beside the EUEM driver; the channel has no condition of its own. */
public final class CanLoad extends BaseCanLoad {
}

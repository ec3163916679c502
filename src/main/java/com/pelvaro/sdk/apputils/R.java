package com.pelvaro.sdk.apputils;

public final class R {
	private R() {}
}

package com.pelvaro.client.module.vd.thinwire.two;

/* synthetic */ class TwTwoDriver$1 {
}

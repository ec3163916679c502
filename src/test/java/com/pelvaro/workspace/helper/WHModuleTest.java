package com.pelvaro.workspace.helper;

import static org.junit.Assert.assertSame;

import android.app.Application;

import com.pelvaro.workspace.helper.model.IWHGetClientDependency;

import koin.context.KoinTestReset;

import org.junit.After;
import org.junit.Test;

/** The workspace helper started on the app's shared Koin (KoinStarter) keeps the host's client dependency. */
public class WHModuleTest {

    @After
    public void stopKoin() {
        KoinTestReset.stop();
    }

    @Test
    public void startsOnTheSharedKoin() {
        IWHGetClientDependency dependency = () -> null;
        WHModule.initialize(new Application(), true, dependency);
        assertSame(dependency, WHKoin.INSTANCE.getKoin().getProperty("whGetClientDependencyProperty"));
    }
}

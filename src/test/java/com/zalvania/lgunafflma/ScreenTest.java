/*
 * Gives every per-job test one run per screen name from Screen.ALL, passed in through the
 * constructor, and installs Host before each test method.
 */
package com.zalvania.lgunafflma;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

/**
 * Base of the per-job tests: each of them runs on every screen of Screen.ALL.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTest {
    protected final String name;

    ScreenTest(String name) {
        this.name = name;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screen.ALL;
    }

    @Before
    public void installHost() throws Exception {
        Host.install();
    }
}

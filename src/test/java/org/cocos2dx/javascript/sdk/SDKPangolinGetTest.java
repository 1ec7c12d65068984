package org.cocos2dx.javascript.sdk;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** Plain JUnit (own class loader, so SDKPangolin has not been initialised by the Robolectric tests). */
public class SDKPangolinGetTest {

    @Test
    public void getBeforeInitThrows() {
        assertThrows(RuntimeException.class, SDKPangolin::get);
    }
}

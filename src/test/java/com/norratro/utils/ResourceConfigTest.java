package com.norratro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** ggee_config.xml gives the game's service a plain numeric app id on the production servers. */
    @Test
    public void readsTheServiceSection() {
        assertEquals("1955", ResourceConfig.getApplicationId(context, 1));
        assertEquals("", ResourceConfig.getDevelopment(context, 1));
        assertEquals("CONSUMER_KEY_PLACEHOLDER", OAuthKeys.getConsumerKey(context, 1));
        assertEquals("CONSUMER_SECRET_PLACEHOLDER", OAuthKeys.getConsumerSecret(context, 1));

        // a service with no section, or a key the section lacks, is not configured
        assertNull(ResourceConfig.getApplicationId(context, 2));
        assertNull(OAuthKeys.getConsumerKey(context, 0));
    }
}

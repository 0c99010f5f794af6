package hu.selvilin.babylon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BabylonApplicationTest {

    @Test
    public void basicAuthIsANewMapWithOneAuthorizationHeader() {
        Map<String, String> auth = BabylonApplication.getBasicAuth();
        assertEquals(Collections.singletonMap("Authorization", "Basic WU9VUl9VU0VSOllPVVJfUEFTU1dPUkQ="), auth);
        assertNotSame(auth, BabylonApplication.getBasicAuth());
    }
}

package com.jalvibex.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class LimitedTeeOutputStreamTest {
    @Test
    public void copiesUpToTheLimitThenStopsForGoodWhileThePrimaryGetsEverything() throws Exception {
        ByteArrayOutputStream primary = new ByteArrayOutputStream();
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        LimitedTeeOutputStream tee = new LimitedTeeOutputStream(primary).setLimit(4);
        tee.addTarget(copy);

        tee.write(new byte[] {1, 2, 3});
        tee.write(4);
        assertFalse(tee.isLimitReached());
        tee.write(new byte[] {5, 6}, 0, 2);
        tee.write(7);

        assertTrue(tee.isLimitReached());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, primary.toByteArray());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, copy.toByteArray());
    }
}

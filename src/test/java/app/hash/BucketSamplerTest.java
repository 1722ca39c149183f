package app.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BucketSamplerTest {

    /** The bucket of an id in a session, found through isInBucket's single-bucket ranges. */
    private static int bucket(int id, String session, int buckets) {
        int found = 0;
        // Buckets are numbered from 1. A range from b to b asks for bucket b alone, and 0 means no
        // bucket matched.
        for (int b = 1; b <= buckets; b++) {
            if (BucketSampler.isInBucket(id, session, buckets, b, b)) {
                assertEquals("an id lies in one bucket only", 0, found);
                found = b;
            }
        }
        return found;
    }

    @Test
    public void eachIdLiesInOneStableBucketAndTheBucketsFillEvenly() {
        int[] counts = new int[11];
        for (int id = 0; id < 10000; id++) {
            int b = bucket(id, "session-1", 10);
            assertTrue("bucket " + b, b >= 1 && b <= 10);
            assertEquals(b, bucket(id, "session-1", 10));
            counts[b]++;
        }
        for (int b = 1; b <= 10; b++) {
            // 10000 ids over 10 buckets average 1000 each, and the window allows 15 percent either
            // way.
            assertTrue("bucket " + b + " holds " + counts[b], counts[b] > 850 && counts[b] < 1150);
        }
    }

    @Test
    public void theSessionChangesTheBucketAndRangesPastTheLastBucketHoldNothing() {
        int moved = 0;
        for (int id = 0; id < 100; id++) {
            if (bucket(id, "a", 10) != bucket(id, "b", 10)) moved++;
            assertTrue(BucketSampler.isInBucket(id, "a", 10, 1, 10));
            // A range whose end passes the bucket count holds no id, even ids of buckets 1 to 10.
            assertFalse(BucketSampler.isInBucket(id, "a", 10, 1, 11));
        }
        // More than half of 100 ids must land elsewhere under another session.
        assertTrue(moved > 50);
    }

    @Test
    public void numbersHashByValueAndStringsByTheirBytes() {
        // Null hashes to 0, and a long and an int of equal value hash alike.
        assertEquals(0, MurmurHash2.hash(null));
        assertEquals(MurmurHash2.hash(7L), MurmurHash2.hash(7));
        assertEquals(MurmurHash2.hash("7"), MurmurHash2.hash(new StringBuilder("7")));
        assertNotEquals(MurmurHash2.hash("abc"), MurmurHash2.hash("abd"));
        assertNotEquals(MurmurHash2.hash("abcde"), MurmurHash2.hash("abcdf"));
    }
}

package app.hash;

/**
 * Deterministically assigns an id and key to a numbered bucket by hash.
 */
public class BucketSampler {

    /**
     * Maps the hash to a bucket from 1 upward; 0 is never returned. Example: a hash of half
     * Integer.MAX_VALUE with endOfBuckets 10 gives 5, so bucket 6.
     */
    private static int bucketOf(Integer id, String sessionId, int endOfBuckets) {
        return (int) (Math.abs(MurmurHash2.hash(id.toString() + sessionId) / (double) Integer.MAX_VALUE) * endOfBuckets) + 1;
    }

    public static boolean isInBucket(Integer id, String sessionId, int endOfBuckets, int startOfBuckets, int maxBucket) {
        final int bucket = bucketOf(id, sessionId, endOfBuckets);
        // False whenever maxBucket exceeds endOfBuckets, whatever bucket the hash lands in.
        return (bucket >= startOfBuckets && bucket <= maxBucket && maxBucket <= endOfBuckets);
    }

}

package hashing;

public final class HashCombiner {

    private HashCombiner() {
    }

    /** Adds the hash of s (0 for null) to acc and multiplies the sum by mul. */
    public static int combine(int acc, int mul, Object s) {
        return (acc + (s == null ? 0 : s.hashCode())) * mul;
    }
}

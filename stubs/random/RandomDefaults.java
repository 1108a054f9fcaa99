// Stand-in for kotlin.random.Random.Default: hands on to it.
package random;

public final class RandomDefaults {
    public static final kotlin.random.Random generator = kotlin.random.Random.Default;
}

// Stand-in for kotlin.random.Random as a parameter type.
package random;

public abstract class RandomSource extends kotlin.random.Random { }

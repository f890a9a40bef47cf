/*
 * Linear congruential generator: each draw first advances a 31-bit seed, then divides it by
 * 0x7FFFFFFF to get a fraction in [0,1) that is returned as a float or scaled into a 1-based
 * integer range. getInstance returns one shared instance seeded from the clock.
 */
package game.extension;

public class LcgRandom
{
	private static LcgRandom defaultInstance = new LcgRandom();

	public static LcgRandom getInstance()
	{
		return defaultInstance;
	}

	private static int MASK = 0x7FFFFFFF;

	private int seed;

	public LcgRandom(long value)
	{
		this.seed = (int) (value & MASK);
	}

	public LcgRandom()
	{
		this.seed = (int) (System.currentTimeMillis() / 1000);
	}

	public void setSeed(int seed)
	{
		this.seed = seed;
	};

	public int getSeed()
	{
		return this.seed;
	}

	private void advance()
	{
		// Multiplication wraps on int overflow; the mask clears the sign bit, keeping the seed in
		// 0..0x7FFFFFFF.
		this.seed = (this.seed * 214013 + 2531011) & MASK;
	}

	public float nextFloat()
	{
		this.advance();
		return (float) ((double) (this.seed % MASK) / (double) MASK);
	}

	public int nextInt(int upper)
	{
		if (upper < 1)
		{
			throw new RuntimeException("invalid upper:" + upper);
		}
		this.advance();
		// Returns 1..upper: for upper 6 and a fraction of 0.5, floor(3.0)+1 gives 4.
		return (int) (Math.floor(((double) (this.seed % MASK)) / (double) MASK * upper) + 1);
	}

	public int nextIntInRange(int lower, int upper)
	{
		if (lower < 1 || upper < 1 || lower > upper)
		{
			throw new RuntimeException("invalid lower:" + lower + " upper:" + upper);
		}
		this.advance();
		double value = ((double) (this.seed % MASK)) / (double) MASK;
		return (int) (Math.floor(value * (upper - lower + 1)) + lower);
	}

	public static void main(String[] args)
	{
		int randomseed;

		randomseed = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
		System.out.println("randomseed:" + randomseed);
		LcgRandom r = new LcgRandom(randomseed);
		// The printed clock seed is replaced here, so every run prints the same ten values in
		// 1..100.
		r.setSeed(1560906532);

		for (int i = 0; i < 10; i++)
		{
			int tmp1 = r.nextIntInRange(1, 100);
			System.out.println(i + ":" + tmp1);
		}
	}
}

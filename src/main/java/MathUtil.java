/*
 * Static helpers with no instances: a seeded linear congruential generator, fixed-point maths with
 * 13 fraction bits, an approach step for easing, array filling and shuffling, number formatting,
 * string splitting, a stepped counter kept in an int array, and tables of direction offsets. The
 * generator keeps its state in one static field, so all callers share one sequence.
 */
import java.util.Random;
import java.util.Vector;

public final class MathUtil {
    /**
     * Setting the same seed and skip count replays the same sequence from nextRandom.
     */
    private static int seed;

    public static final void setSeedAndSkip(int seed, int count) {
        MathUtil.seed = seed;
        while (count-- > 0) {
            // The multiply wraps on overflow, and the mask keeps the low 27 bits, so the seed is
            // never negative.
            MathUtil.seed = 1103515245 * MathUtil.seed + 12345 & 0x7FFFFFF;
        }
    }

    /**
     * Returns 0 to max minus 1; max must be positive.
     */
    public static final int nextRandom(int max) {
        seed = 1103515245 * seed + 12345 & 0x7FFFFFF;
        return seed % max;
    }

    public static final int min(int a, int b) {
        return (a < b) ? a : b;
    }

    public static final int max(int a, int b) {
        return (a > b) ? a : b;
    }

    public static final int abs(int v) {
        return (v >= 0) ? v : -v;
    }

    public static final int fixedToInt(int v) {
        if (v < 0) {
            return -((-v) >> 13);
        }
        return v >> 13;
    }

    public static final int intToFixed(int v) {
        if (v < 0) {
            return -((-v) << 13);
        }
        return v << 13;
    }

    private static int fixedMul(int a, int b) {
        // Works on magnitudes split into integer and 13-bit fraction parts so no partial product
        // overflows as one full multiply would. 1.5 (12288) times 2.0 (16384) gives 16384 plus
        // 8192, which is 24576, or 3.0; the sign is put back afterwards.
        if (a == 0 || b == 0) {
            return 0;
        }
        boolean signA = false;
        boolean signB = false;
        if (a < 0) {
            signA = true;
            a = -a;
        }
        if (b < 0) {
            signB = true;
            b = -b;
        }
        int result = ((a >> 13) * (b >> 13) << 13)
                + (a & 0x1FFF) * (b >> 13)
                + (a >> 13) * (b & 0x1FFF)
                + ((a & 0x1FFF) * (b & 0x1FFF) >> 13);
        if (signA ^ signB) {
            result = -result;
        }
        return result;
    }

    public static final int moveToward(int current, int target, int scale, int rate) {
        // The step is a fraction of the distance plus a fixed rate, clamped to the distance so it
        // never overshoots. From 0 toward 8192 with scale 4096 (0.5) and rate 100, it moves to
        // 4196; at the target the step stays 0.
        int delta = target - current;
        int step = fixedMul(delta, scale);
        if (delta < 0) {
            if ((step -= rate) < delta) {
                step = delta;
            }
        } else if ((step += rate) > delta) {
            step = delta;
        }
        return current + step;
    }

    public static final void fillInt(int[] arr, int value) {
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length; i++) {
            arr[i] = value;
        }
    }

    public static final void fillBool(boolean[] arr, boolean value) {
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length; i++) {
            arr[i] = value;
        }
    }

    public static void shuffle(int[] arr, Random rng) {
        shuffleRange(arr, rng, 0, arr.length);
    }

    private static void shuffleRange(int[] arr, Random rng, int from, int to) {
        // Each position swaps with a random one at or after it; masking the sign bit keeps the
        // modulo non-negative.
        for (int i = from; i < to - 1; i++) {
            int pick = i + (rng.nextInt() & Integer.MAX_VALUE) % (to - i);
            int tmp = arr[i];
            arr[i] = arr[pick];
            arr[pick] = tmp;
        }
    }

    public static char[] formatInt(int value, boolean allowSign) {
        StringBuffer sb = new StringBuffer();
        // Zero also gets a plus sign; negatives already carry their minus.
        if (allowSign && value >= 0) {
            sb.append('+');
        }
        sb.append(value);
        return sb.toString().toCharArray();
    }

    public static String[] split(String input, String delim) {
        // Empty pieces between delimiters are kept and trailing empty ones are dropped: "a,,b,"
        // gives a, empty and b. Null input or a null delimiter gives an empty array.
        Vector list = new Vector();
        if (input != null && delim != null) {
            int start = 0;
            int idx;
            while ((idx = input.indexOf(delim, start)) != -1) {
                list.addElement(input.substring(start, idx));
                start = idx + delim.length();
            }
            if (start < input.length()) {
                list.addElement(input.substring(start));
            }
        }
        int size = list.size();
        while (size > 0 && ((String) list.elementAt(size - 1)).length() == 0) {
            size--;
        }
        String[] out = new String[size];
        for (int i = 0; i < size; i++) {
            out[i] = (String) list.elementAt(i);
        }
        return out;
    }

    public static void startTween(int[] state, int type, int mode, int start, int step, int end) {
        // Layout: 0 type, 1 mode (0 means idle), 2 steps taken, 3 step size, 4 current value, 5
        // end, 6 elapsed time, 7 time of the next step. The array needs eight slots; equal start
        // and end leave it all zero, so isTweening returns false.
        fillInt(state, 0);
        if (start == end) {
            return;
        }
        state[0] = type;
        state[1] = mode;
        state[2] = 0;
        state[4] = start;
        state[3] = step;
        state[5] = end;
        state[6] = 0;
        state[7] = 500;
    }

    public static void updateTween(int[] state, int dt) {
        // At most one step per call, even when dt passes several deadlines. The first step comes
        // at 500 and each later one 100 after the previous deadline; the value is clamped to the
        // end, and mode 2 doubles the step at the listed counts.
        if (state[1] == 0) {
            return;
        }
        state[6] += dt;
        if (state[6] < state[7]) {
            return;
        }
        state[2]++;
        int next = state[4] + state[3];
        if (state[3] > 0) {
            next = min(state[5], next);
        } else {
            next = max(state[5], next);
        }
        state[4] = next;
        if (state[4] == state[5]) {
            state[1] = 0;
            return;
        }
        if (state[1] == 2) {
            switch (state[2]) {
                case 5:
                case 10:
                case 20:
                case 40:
                case 60:
                case 80:
                case 100:
                case 120:
                case 140:
                    state[3] *= 2;
                    break;
            }
        }
        state[7] += 100;
    }

    public static int getTweenValue(int[] state) {
        return state[4];
    }

    public static boolean isTweening(int[] state) {
        return state[1] != 0;
    }

    public static final int firstValue(int[][] values) {
        return values[0][0];
    }

    private MathUtil() {
    }

    // Four-way offsets in order up, right, down, left (y grows downward).
    public static final int[] DIR_X = { 0, 1, 0, -1 };
    public static final int[] DIR_Y = { -1, 0, 1, 0 };

    static {
        // Eight-way offsets, clockwise from up; built here but never stored.
        int[] eightDirX = { 0, 1, 1, 1, 0, -1, -1, -1 };
        int[] eightDirY = { -1, -1, 0, 1, 1, 1, 0, -1 };
    }
}

/*
 * Example: constrain(15, 0, 10) returns 10, and constrain(-3, 0, 10) returns 0.
 */
package mobi.valdalia.redesign.fork;

// Clamps a value into the range [low, high]
class MathUtils {
    static int constrain(int amount, int low, int high) {
        // If low exceeds high, low wins: constrain(5, 10, 0) returns 10.
        if (amount < low) {
            return low;
        }
        else {
            return amount > high ? high : amount;
        }
    }

    /**
     * A NaN amount fails both comparisons and is returned unchanged.
     */
    static float constrain(float amount, float low, float high) {
        if (amount < low) {
            return low;
        }
        else {
            return amount > high ? high : amount;
        }
    }
}

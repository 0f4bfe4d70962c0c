/*
 * Converts between one-based table positions and zero-based codes.
 */
package command;

/**
 * Message and broadcast type codes. A code is its table position minus one, so the table
 * positions 1..n map to the codes 0..n-1.
 */
public final class CommandTable {

    private CommandTable() {
    }

    /**
     * For example, position 1 gives code 0.
     */
    public static int codeOf(int n) {
        return n - 1;
    }

    /**
     * The table positions 1..n.
     */
    public static int[] values(int n) {
        // An n of 0 gives an empty array. A negative n makes the allocation throw
        // NegativeArraySizeException.
        int[] positions = new int[n];
        for (int i = 0; i < n; i++) {
            positions[i] = i + 1;
        }
        return positions;
    }
}

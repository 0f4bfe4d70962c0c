package command;

/**
 * Message and broadcast type codes. A code is its table position minus one, so the table
 * positions 1..n map to the codes 0..n-1.
 */
public final class CommandTable {

    private CommandTable() {
    }

    public static int codeOf(int n) {
        return n - 1;
    }

    public static int typeCode(int n) {
        return codeOf(n);
    }

    public static int toArg(int n) {
        return codeOf(n);
    }

    public static int value(int n) {
        return codeOf(n);
    }

    public static int stateCode(int n) {
        return codeOf(n);
    }

    /**
     * The table positions 1..n.
     */
    public static int[] values(int n) {
        int[] positions = new int[n];
        for (int i = 0; i < n; i++) {
            positions[i] = i + 1;
        }
        return positions;
    }

    public static int[] all(int n) {
        return values(n);
    }

    public static String join(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b) {
        return join(a, b);
    }
}

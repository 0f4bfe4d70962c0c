/*
 * Provides two shared marker instances that code compares by identity, told apart by kind.
 */
package runtime;

/**
 * Shared marker instances; UNIT prints as "kotlin.Unit".
 */
public final class Sentinel {
	/**
	 * LazyValue's marker for a value not yet computed.
	 */
	public static final Sentinel UNINITIALIZED = new Sentinel(0);

	public static final Sentinel UNIT = new Sentinel(1);

	public final int kind;

	public Sentinel(int kind) {
		this.kind = kind;
	}

	@Override
    public String toString() {
        switch (kind) {
            case 1:
                return "kotlin.Unit";
            default:
                // Any kind other than 1 prints with Object's default toString.
                return super.toString();
        }
    }
}

/*
 * Holds two serializable values that compare, hash and print component by component, with null
 * allowed in either slot.
 */
package runtime;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Two values; equal to another pair when both components are equal.
 */
public final class Pair implements Serializable {
    public final Serializable first;

    public final Serializable second;

    public Pair(Serializable first, Serializable second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
		if (!(obj instanceof Pair)) return false;
		Pair other = (Pair) obj;
		// Intrinsics.areEqual treats two null components as equal and otherwise uses equals.
		if (!Intrinsics.areEqual(first, other.first)) return false;
		if (!Intrinsics.areEqual(second, other.second)) return false;
		return true;
    }

    @Override
    public final int hashCode() {
        // A null component hashes as 0; for example component hashes 2 and 3 give 2 * 31 + 3 = 65.
        int firstHash = first == null ? 0 : first.hashCode();
		Serializable second = this.second;
		int secondHash = second != null ? second.hashCode() : 0;
		return firstHash * 31 + secondHash;
    }

    @Override
    public final String toString() {
        return "(" + first + ", " + second + ')';
    }
}

/*
 * Pairs a preferences file name with a flag for using DataStore. Equality and hashing both work on
 * the two-element list from toList: equals compares the lists through Equality.equal, and hashCode
 * hashes the same list.
 */
package printer;

import java.util.List;

import kotlin.collections.CollectionsKt;
import util.Equality;

public final class SharedPreferencesOptions {
    public final String fileName;
    public final boolean useDataStore;

    public SharedPreferencesOptions(String fileName, boolean useDataStore) {
        this.fileName = fileName;
        this.useDataStore = useDataStore;
    }

    public final List toList() {
        return CollectionsKt.listOf(this.fileName, Boolean.valueOf(this.useDataStore));
    }

    @Override
    public final boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false before any list is built.
        if (!(obj instanceof SharedPreferencesOptions)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return Equality.equal(toList(), ((SharedPreferencesOptions) obj).toList());
    }

    @Override
    public final int hashCode() {
        return toList().hashCode();
    }

    @Override
    public final String toString() {
        return "SharedPreferencesPigeonOptions(fileName=" + this.fileName + ", useDataStore=" + this.useDataStore + ")";
    }
}

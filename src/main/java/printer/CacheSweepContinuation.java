/*
 * Holds the resumable state of CacheStore.sweep: invokeSuspend stores the result, sets the sign
 * bit of label and calls sweep again with a null first argument and this object.
 */
package printer;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import androidx.datastore.preferences.core.Preferences;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CacheSweepContinuation extends ContinuationImpl {
    /**
     * set, map, iterator, key and index are open slots for sweep to fill and read between
     * resumptions; nothing in this class sets them.
     */
    public Set set;
    public Map map;
    public Iterator iterator;
    public Preferences.Key<?> key;
    public int index;
    public Object result;
    public int label;
    public final CacheStore owner;

    public CacheSweepContinuation(CacheStore owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return CacheStore.sweep(owner, null, this);
    }
}

package printer;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import androidx.datastore.preferences.core.Preferences;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume frame for CacheStore.sweep. The set, map, iterator, key and index fields live here so
 * they survive suspension, and label's top bit marks a resumption.
 */
public final class CacheSweepContinuation extends ContinuationImpl {
    public Set set;
    public Map map;
    public Iterator iterator;
    public Preferences.Key<?> key;
    public int index;
    public Object result;
    public int label;
    public final CacheStore owner;

    public CacheSweepContinuation(CacheStore owner, ContinuationImpl arg) {
        super(arg);
        this.owner = owner;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= 0x80000000;
        return CacheStore.sweep(owner, null, this);
    }
}

package printer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import androidx.datastore.preferences.core.Preferences;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

/** Holds the preferences' data flow and reads its entries. */
public final class CacheStore {
    public final Flow data;

    public CacheStore(Flow data) {
        this.data = data;
    }

    /**
     * Suspend function: a map from key name to value for every key of the current preferences, only
     * those named in allowList when it is not null. Each value is read through a KeyedFlow over the
     * data flow. The frame carries the allow-set, the map, the walk over the keys and the current
     * key across each suspension.
     */
    public static Object sweep(CacheStore owner, List<String> allowList, Continuation continuation) {
        CacheSweepContinuation frame;
        if (continuation instanceof CacheSweepContinuation
                && (((CacheSweepContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            frame = (CacheSweepContinuation) continuation;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new CacheSweepContinuation(owner, (ContinuationImpl) continuation);
        }
        Object result = frame.result;
        switch (frame.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                frame.set = allowList == null ? null : new HashSet<>(allowList);
                frame.label = 1;
                result = FlowKt.first(owner.data, frame);
                if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return result;
                }
                // Falls through with the current preferences.
            case 1:
                ResultKt.throwOnFailure(result);
                frame.map = new LinkedHashMap();
                frame.iterator = new ArrayList<>(((Preferences) result).asMap().keySet()).iterator();
                break;
            case 2:
                ResultKt.throwOnFailure(result);
                frame.map.put(frame.key.getName(), result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        while (frame.iterator.hasNext()) {
            Preferences.Key<?> key = (Preferences.Key<?>) frame.iterator.next();
            if (frame.set != null && !frame.set.contains(key.getName())) {
                continue;
            }
            frame.key = key;
            frame.label = 2;
            Object value = FlowKt.first(new KeyedFlow(owner.data, key, 0), frame);
            if (value == CoroutineSingletons.COROUTINE_SUSPENDED) {
                return value;
            }
            frame.map.put(key.getName(), value);
        }
        return frame.map;
    }
}

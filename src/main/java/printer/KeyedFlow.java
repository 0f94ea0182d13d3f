/*
 * Adapts an upstream Flow by wrapping each downstream collector in a PrinterSession that carries
 * the stored preference key and a mode number, then collecting the upstream into that session. The
 * mode comes from caseId. When the upstream collect suspends, its suspension marker is passed back
 * unchanged so the caller suspends too; otherwise Unit is returned once collection finishes.
 */
package printer;

import androidx.datastore.preferences.core.Preferences;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class KeyedFlow implements Flow {
    public final int caseId;
    public final Flow upstream;
    public final Preferences.Key<?> key;

    public KeyedFlow(Flow upstream, Preferences.Key<?> key, int caseId) {
        this.caseId = caseId;
        this.upstream = upstream;
        this.key = key;
    }

    @Override // kotlinx.coroutines.flow.Flow
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        // caseId values 0, 1 and 2 are passed to PrinterSession as they are; any other value, for
        // example 7 or -1, selects mode 3.
        switch (this.caseId) {
            case 0:
                Object objCollect = this.upstream.collect(new PrinterSession(flowCollector, this.key, 0), continuation);
                return objCollect == CoroutineSingletons.COROUTINE_SUSPENDED ? objCollect : Unit.INSTANCE;
            case 1:
                Object objCollect2 = this.upstream.collect(new PrinterSession(flowCollector, this.key, 1), continuation);
                return objCollect2 == CoroutineSingletons.COROUTINE_SUSPENDED ? objCollect2 : Unit.INSTANCE;
            case 2:
                Object objCollect3 = this.upstream.collect(new PrinterSession(flowCollector, this.key, 2), continuation);
                return objCollect3 == CoroutineSingletons.COROUTINE_SUSPENDED ? objCollect3 : Unit.INSTANCE;
            default:
                Object objCollect4 = this.upstream.collect(new PrinterSession(flowCollector, this.key, 3), continuation);
                return objCollect4 == CoroutineSingletons.COROUTINE_SUSPENDED ? objCollect4 : Unit.INSTANCE;
        }
    }
}

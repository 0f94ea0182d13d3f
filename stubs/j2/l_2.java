// Stand-in for the data-store library's data flow (obfuscated as j2.l_2 in the app's build), which
// no registry serves under this name: it runs app.printer.readDataStore for its store.
package j2;

import app.printer.PrinterCoroutineKt;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import printer.FlowCollectContinuation;

/**
 * The data flow of a store. e is the suspend function that collect runs, with
 * FlowCollectContinuation as its resume frame.
 */
public final class l_2 implements Flow {
    public final z.b0_2 store;

    public l_2(z.b0_2 store) {
        this.store = store;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        return e(flowCollector, continuation);
    }

    public final Object e(FlowCollector flowCollector, Continuation continuation) {
        FlowCollectContinuation frame;
        // A frame whose label has its top bit set is being resumed and carries the result.
        if (continuation instanceof FlowCollectContinuation
                && (((FlowCollectContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            frame = (FlowCollectContinuation) continuation;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new FlowCollectContinuation(this, (ContinuationImpl) continuation);
        }
        switch (frame.label) {
            case 0:
                ResultKt.throwOnFailure(frame.result);
                frame.label = 1;
                Object read = PrinterCoroutineKt.readDataStore(flowCollector, this.store, frame);
                if (read == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return read;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(frame.result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}

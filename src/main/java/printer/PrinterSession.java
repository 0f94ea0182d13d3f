/*
 * Turns each preferences snapshot into the one value under key and passes it to the downstream
 * collector. The four caseId branches do identical work and differ only in the continuation class
 * that wraps the caller's continuation. When the downstream emit suspends, resumption comes back
 * into emit through that frame, and the branch matching caseId returns at once instead of emitting
 * a second time.
 */
package printer;

import androidx.datastore.preferences.core.Preferences;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * The collector KeyedFlow builds: each preferences value it gets is emitted downstream as the value
 * under key, or null. Each caseId has its own resume frame, and label's top bit marks a resumption.
 */
public final class PrinterSession implements FlowCollector {
    public final FlowCollector downstream;
    public final Preferences.Key<?> key;
    public final int caseId;

    public PrinterSession(FlowCollector downstream, Preferences.Key<?> key, int caseId) {
        this.downstream = downstream;
        this.key = key;
        this.caseId = caseId;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        ContinuationImpl frame;
        // A resumed frame has finished the emit below, so only its result is left to check.
        switch (this.caseId) {
            case 0:
                if (continuation instanceof ChannelContinuation resumed && (resumed.label & Integer.MIN_VALUE) != 0) {
                    // throwOnFailure rethrows a failure the downstream emit resumed with;
                    // otherwise the call ends with Unit.
                    ResultKt.throwOnFailure(resumed.result);
                    return Unit.INSTANCE;
                }
                ChannelContinuation channelFrame = new ChannelContinuation(this, (ContinuationImpl) continuation);
                // Label 1 records the downstream emit as the pending step of this frame.
                channelFrame.label = 1;
                frame = channelFrame;
                break;
            case 1:
                if (continuation instanceof ManagerContinuation resumed && (resumed.label & Integer.MIN_VALUE) != 0) {
                    ResultKt.throwOnFailure(resumed.result);
                    return Unit.INSTANCE;
                }
                ManagerContinuation managerFrame = new ManagerContinuation(this, (ContinuationImpl) continuation);
                managerFrame.label = 1;
                frame = managerFrame;
                break;
            case 2:
                if (continuation instanceof OwnerContinuation resumed && (resumed.label & Integer.MIN_VALUE) != 0) {
                    ResultKt.throwOnFailure(resumed.result);
                    return Unit.INSTANCE;
                }
                OwnerContinuation ownerFrame = new OwnerContinuation(this, (ContinuationImpl) continuation);
                ownerFrame.label = 1;
                frame = ownerFrame;
                break;
            // Every caseId outside 0 to 2, not only 3, uses the ResultContinuation frame.
            default:
                if (continuation instanceof ResultContinuation resumed && (resumed.label & Integer.MIN_VALUE) != 0) {
                    ResultKt.throwOnFailure(resumed.result);
                    return Unit.INSTANCE;
                }
                ResultContinuation resultFrame = new ResultContinuation(this, (ContinuationImpl) continuation);
                resultFrame.label = 1;
                frame = resultFrame;
                break;
        }
        // Preferences.get returns null for an absent key, so a missing key is emitted as null
        // rather than skipped; a value that is not Preferences fails the cast.
        Object emitted = this.downstream.emit(((Preferences) value).get(this.key), frame);
        // A suspension is passed up unchanged; any other downstream return is replaced by Unit.
        return emitted == CoroutineSingletons.COROUTINE_SUSPENDED ? emitted : Unit.INSTANCE;
    }
}

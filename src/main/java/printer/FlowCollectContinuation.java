/*
 * Resumes a call on a j2.l_2 instance: invokeSuspend saves the resume value, sets the sign bit of
 * label, then calls e(null, this) on the stored flow field.
 */
package printer;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FlowCollectContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final j2.l_2 flow;

    public FlowCollectContinuation(j2.l_2 flow, ContinuationImpl continuation) {
        super(continuation);
        this.flow = flow;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return flow.e(null, this);
    }
}

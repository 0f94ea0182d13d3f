/*
 * Resumes PrinterSession.emit: invokeSuspend keeps the resume value, sets the sign bit of label,
 * and calls emit on the owning session with a null value and itself.
 */
package printer;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class OwnerContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final PrinterSession owner;

    public OwnerContinuation(PrinterSession owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return owner.emit(null, this);
    }
}

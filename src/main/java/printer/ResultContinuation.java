package printer;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume frame for PrinterSession.emit. It stores the result and sets label's top bit to mark a
 * resumption before re-entering emit.
 */
public final class ResultContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final PrinterSession owner;

    public ResultContinuation(PrinterSession owner, ContinuationImpl arg) {
        super(arg);
        this.owner = owner;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= 0x80000000;
        return owner.emit(null, this);
    }
}

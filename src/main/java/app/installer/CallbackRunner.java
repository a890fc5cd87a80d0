/*
 * Invokes the PairTask held in the owner's session field; both kinds behave the same. The field is
 * read when run executes, not at construction, so a session assigned later is used and a null
 * session makes the run a no-op.
 */
package app.installer;

public final class CallbackRunner implements Runnable {
    public final int kind;
    public final PairingState owner;

    public CallbackRunner(PairingState pairingState, int i) {
        this.kind = i;
        this.owner = pairingState;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PairTask pairTask = owner.session;
                if (pairTask != null) {
                    pairTask.invoke();
                    break;
                }
                break;
            default:
                PairTask pairTask2 = owner.session;
                if (pairTask2 != null) {
                    pairTask2.invoke();
                    break;
                }
                break;
        }
    }
}

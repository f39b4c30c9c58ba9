/*
 * A runnable posted with a delay to act on one card by its task ID. Modes 1, 2 and 3 call
 * removeCard, while mode 0 and any other value call dismissCard. CardStatusTask posts mode 0 five
 * seconds after it creates a completion card. After a cancel or failure it posts mode 3 at 1.5 s
 * and mode 1 at 2 s, so two removals can target the same ID.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class DelayedCardAction implements Runnable {
    public final int mode;
    public final CardListHost owner;
    public final long taskId;

    public DelayedCardAction(CardListHost owner, long taskId, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                CardListHost owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                // owner must be non-null; the check throws before the host is touched.
                owner.dismissCard(this.taskId);
                return;

            case 1:
                CardListHost owner2 = this.owner;
                Intrinsics.checkNotNullParameter(owner2, "this$0");
                owner2.removeCard(this.taskId);
                return;

            case 2:
                CardListHost owner3 = this.owner;
                Intrinsics.checkNotNullParameter(owner3, "this$0");
                owner3.removeCard(this.taskId);
                return;

            case 3:
                CardListHost owner4 = this.owner;
                Intrinsics.checkNotNullParameter(owner4, "this$0");
                owner4.removeCard(this.taskId);
                return;

            default:
                CardListHost owner5 = this.owner;
                Intrinsics.checkNotNullParameter(owner5, "this$0");
                owner5.dismissCard(this.taskId);
                return;
        }
    }
}

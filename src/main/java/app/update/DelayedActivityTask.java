/*
 * Holds a kind, a long value and a target object, so that one Function0 can run three deferred
 * actions: rescheduling a card action, cancelling a download through DownloadService, or running a
 * MainActivity action after a minimum delay. invoke always returns Unit.
 */
package app.update;

import android.content.Context;
import android.content.Intent;

import app.tasks.ShowCardRunnable;
import cn.evralin.pan.MainActivity;
import cn.evralin.pan.service.DownloadService;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DelayedActivityTask extends Lambda implements Function0 {
    public final int kind;

    public final long value;

    public final Object target;

    /**
     * Fixes kind 2, the minimum-delay branch; here value is a start time in milliseconds.
     */
    public DelayedActivityTask(long j, MainActivity activity) {
        super(0);
        this.kind = 2;
        this.value = j;
        this.target = activity;
    }

    public DelayedActivityTask(CardListHost cardListHost, long j, int i) {
        super(0);
        this.kind = i;
        this.target = cardListHost;
        this.value = j;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                CardListHost cardListHost = (CardListHost) this.target;
                // Posts a DelayedCardAction of kind 4 with the same value on the host's handler,
                // 5000 ms later.
                cardListHost.handler.postDelayed(new DelayedCardAction(cardListHost, this.value, 4), 5000);
                break;
            case 1:
                CardListHost cardListHost2 = (CardListHost) this.target;
                Context context = cardListHost2.context;
                Intent intent = new Intent(context, DownloadService.class);
                // The service receives the cancel action, with the download id in the download_id
                // extra.
                intent.setAction("cn.evralin.pan.action.CANCEL_DOWNLOAD");
                intent.putExtra("download_id", this.value);
                context.startService(intent);
                break;
            default:
                // Runs the action no earlier than 700 ms after the stored start time
                long currentTimeMillis = 700 - (System.currentTimeMillis() - this.value);
                MainActivity mainActivity = (MainActivity) this.target;
                DeferredValueSupplier action = new DeferredValueSupplier(mainActivity, 4);
                // Example: a start 250 ms ago leaves 450 ms, so the action is posted with that
                // delay; a start 900 ms ago gives -200, so the action runs at once.
                if (currentTimeMillis > 0) {
                    mainActivity.handler.postDelayed(new ShowCardRunnable(16, action), currentTimeMillis);
                    break;
                } else {
                    action.invoke();
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}

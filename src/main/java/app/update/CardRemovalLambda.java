package app.update;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.HashMap;

import androidx.core.view.OneShotPreDrawListener;
import com.google.android.material.card.MaterialCardView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Run once a card's exit animation ends. It removes the card from the list and the container,
 * releases its bitmaps, then, after the next layout, slides the following views from their old
 * tops into their new places.
 * Both modes do the same work.
 */
public final class CardRemovalLambda extends Lambda implements Function0 {
    public final int mode;
    public final CardListHost owner;
    public final DownloadCard card;
    public final int startIndex;
    public final HashMap<View, Integer> topsByView;

    public CardRemovalLambda(CardListHost owner, DownloadCard card, int startIndex, HashMap<View, Integer> tops, int mode) {
        super(0);
        this.mode = mode;
        this.owner = owner;
        this.card = card;
        this.startIndex = startIndex;
        this.topsByView = tops;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                CardListHost owner = this.owner;
                owner.cards.remove(this.card);
                MaterialCardView cv = this.card.cardView;
                ViewGroup listLayout = owner.cardContainer;
                listLayout.removeView(cv);
                // Bitmaps are released only after the view has been detached, so no draw pass uses
                // them once recycled.
                this.card.releaseBitmaps();
                
                // topsByView must have been captured before removal. Once the container has laid
                // out again, views at or after startIndex that moved are offset back to their old
                // top and then animated to 0 over 260 ms. Views with no recorded top are skipped.
                OneShotPreDrawListener.add(listLayout, () -> {
                    int childCount = listLayout.getChildCount();
                    for (int i = this.startIndex; i < childCount; i++) {
                        View child = listLayout.getChildAt(i);
                        Integer oldTop = this.topsByView.get(child);
                        if (oldTop != null) {
                            int currentTop = child.getTop();
                            if (oldTop.intValue() != currentTop) {
                                child.setTranslationY((float) (oldTop.intValue() - child.getTop()));
                                child.animate().translationY(0.0f).setDuration(260L).setInterpolator(new DecelerateInterpolator(1.5f)).start();
                            }
                        }
                    }
                });
                return Unit.INSTANCE;

            default:
                CardListHost owner2 = this.owner;
                owner2.cards.remove(this.card);
                MaterialCardView cv2 = this.card.cardView;
                ViewGroup listLayout2 = owner2.cardContainer;
                listLayout2.removeView(cv2);
                this.card.releaseBitmaps();
                
                OneShotPreDrawListener.add(listLayout2, () -> {
                    int childCount2 = listLayout2.getChildCount();
                    for (int j = this.startIndex; j < childCount2; j++) {
                        View child2 = listLayout2.getChildAt(j);
                        Integer oldTop2 = this.topsByView.get(child2);
                        if (oldTop2 != null) {
                            int currentTop2 = child2.getTop();
                            if (oldTop2.intValue() != currentTop2) {
                                child2.setTranslationY((float) (oldTop2.intValue() - child2.getTop()));
                                child2.animate().translationY(0.0f).setDuration(260L).setInterpolator(new DecelerateInterpolator(1.5f)).start();
                            }
                        }
                    }
                });
                return Unit.INSTANCE;
        }
    }
}

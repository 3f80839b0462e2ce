/*
 * A dismissable card inserted at the top of a container and filled with savings or unplug text and
 * artwork according to its type. Both types inflate the same layout. The constructor is private,
 * so addNew is the only way to create a card, and it records the container that the close button
 * later removes the card from. On close, the dismiss listener is called first and then the card is
 * removed. Savings cards get their message from setSavingSuggestion.
 */
package com.jallerio.neuriohome.customComponents;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerio.neuriohome.CostCalculator;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.utils.Utils;

public class NotificationCard extends LinearLayout {

    public enum CardType {
        SAVINGS,
        UNPLUG
    }

    private CardType type;
    private ImageView imageViewCardArtwork;
    private ImageView buttonClose;
    private TextView textViewCardTitle;
    private TextView textViewCardMessage;
    private ViewGroup container;
    private NotificationCard self;
    /**
     * A no-op default, so the close handler can call the listener without a null check.
     */
    private OnDismissedListener onDismissedListener = new OnDismissedListener() {
        @Override
        public void onCardDismissed(NotificationCard card) {}
    };

    public static NotificationCard addNew(Context context, ViewGroup container, CardType type) {
        NotificationCard card = new NotificationCard(context, type);
        card.container = container;
        // Index 0 puts the newest card above earlier ones.
        container.addView(card, 0);

        return card;
    }

    private NotificationCard(Context context, CardType type) {
        super(context);
        inflate(context, R.layout.card_savings, this);

        self = this;
        this.type = type;

        textViewCardTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewCardMessage = (TextView) findViewById(R.id.textViewCardMessage);
        imageViewCardArtwork = (ImageView) findViewById(R.id.imageViewCardArtwork);

        buttonClose = (ImageView) findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDismissedListener.onCardDismissed(self);
                container.removeView(self);
            }
        });

        // SAVINGS leaves the message from the layout in place until setSavingSuggestion is called.
        switch (type) {
            case SAVINGS:
                textViewCardTitle.setText(getResources().getString(R.string.saving_card_title));
                imageViewCardArtwork.setImageResource(R.drawable.savings_pig);
                break;

            case UNPLUG:
                textViewCardTitle.setText(getResources().getString(R.string.unplug_card_title));
                textViewCardMessage.setText(getResources().getString(R.string.unplug_card_message));
                imageViewCardArtwork.setImageResource(R.drawable.unplug);

                break;
        }

    }

    public CardType getType() {
        return type;
    }

    public void setSavingSuggestion(int reduction, int daysConsumption) {
        // Only savings cards accept a suggestion; any other type throws.
        if (type != CardType.SAVINGS)
            throw new RuntimeException("setSavingSuggestion is not available for cards of type " + type);

        // Uses integer arithmetic: 500 and 100 give (400 * 8760) / 1000 = 3504 before the cost
        // lookup. A difference above 245146 overflows int.
        double savings = CostCalculator.getCostPerKwh(((daysConsumption - reduction) * 24 * 365) / 1000, 0);

        textViewCardMessage.setText(String.format(getResources().getString(R.string.saving_card_message), reduction, Utils.getCostString(savings)));
    }

    public void setOnDismissedListener(OnDismissedListener onDismissedListener) {
        this.onDismissedListener = onDismissedListener;
    }

    public static interface OnDismissedListener {

        public abstract void onCardDismissed(NotificationCard card);
    }
}

/*
 * Starts the flip-card screen on a card showing a randomly chosen transport type.
 */
package com.mimera.onthego;

import com.mimera.common.Card;
import com.mimera.common.FlipCardActivity;

public class OTGActivity extends FlipCardActivity {

    @Override
    protected Card makeStartingCard() {
        return new OTGCard(this, TransportType.random());
    }
}

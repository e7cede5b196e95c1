/*
 * Card that can also hand back the card on its other side.
 */
package com.mimera.common;

public interface DoubleSidedCard extends Card
{
	Card reverse();
}

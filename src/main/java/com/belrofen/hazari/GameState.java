/*
 * Holds four card references plus a type and a value, which reset sets back to zero.
 */
package com.belrofen.hazari;

public class GameState{

	final int idle=0, playing=1, paused=2, won=3, lost=4, over=5;

	public CardImageView thirdCard, fourthCard, firstCard, secondCard;		
	public int type=0, value=0;
	
	public void reset(){
		type = 0;
		value = 0;
	}
}

/*
 * Shuffles a list of card views and sorts hands. shuffle randomizes the list and runs one of three
 * passes that cut and move blocks of cards. It then repeats the light pass until isValidDeal
 * accepts the four hands, which are read round-robin so that hand p holds indices p, p+4, ...,
 * p+48; the list therefore needs at least 52 cards. The sorts restack the views so the drawing
 * order matches the list order.
 */
package com.belrofen.hazari;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class CardShuffler {

	final int  firstIndex = 0, secondIndex = 1;
	private ArrayList<CardImageView>  deck, discard;
	
	Random random;
	public int level;

	public CardShuffler(){
		
		deck 						        =   new ArrayList<CardImageView>();
		discard 					        =   new ArrayList<CardImageView>();
		
		random = new Random();
		level  = 1;
	}	
	
	public void shuffle(ArrayList<CardImageView> deck){
		
		Collections.shuffle(deck);
		
		// Values 0 to 99 pick the light pass, 100 to 199 the medium one and 200 to 299 the heavy
		// one, about one third each.
		int i = random.nextInt(300);
		if(i >= 200)
			shuffleHeavy(deck);
		else	if(i >= 100)
				shuffleMedium(deck);
		else
				shuffleLight(deck);	
			
		while(!isValidDeal(deck))
			shuffleLight(deck);
			
		for(i=0;i<=31;i++)
			deck.get(i).bringToFront();
	}
	
	
	public void shuffleLight(ArrayList<CardImageView> deck){
		
		int i;
	
		 int shuffleCount= random.nextInt(3)+2;
		 for(int j=0;j<shuffleCount;j++){

			// nextInt() can be negative, so an odd value gives -1 and also falls to the else
			// branch; each branch is taken about half the time. The first branch cuts range+1
			// cards, 4 to 18, from top to bottom.
			if(random.nextInt()%2  == 0){
				int range = random.nextInt(15)+3;
				for (i=0; i<=range; i++)
					deck.add(deck.remove(0));
			}
			else{
				// Moves the block at positions first..range to the bottom by removing at index
				// first repeatedly. For example, first=10 and range=18 move 9 cards. The cap of 25
				// always stays above first, which is at most 17.
				int first = random.nextInt(15)+3;
				int range = random.nextInt(12) +first + 3 ;
				if ( range>25)
					range = 25;
				for(i=first;i<=range;i++)
					deck.add(deck.remove(first));
			}
		}		

		// limit is 7 to 27 plus level%6; a value above 28 is redrawn as 7 to 19 plus level%6.
		int limit = random.nextInt(21)+7+level%6;
		if(limit>28)
			limit = random.nextInt(13)+7+level%6;
		
		// Moves deck.size()-limit cards from top to bottom, which brings the last limit cards to
		// the top; with 52 cards and limit 20, 32 cards move.
		for (i=limit; i<deck.size(); i++)
			deck.add(deck.remove(0));
	}
	
	
	void shuffleMedium(ArrayList<CardImageView> deck){

		int i;

		int shuffleCount= random.nextInt(4)+2;
		for(int j=0;j<shuffleCount;j++){

			if(random.nextInt()%2  == 0){
				int range = random.nextInt(10)+5;
				for (i=0; i<=range; i++)
					deck.add(deck.remove(0));
			}
			else{
				int first = random.nextInt(10)+5;
				int range = random.nextInt(10) +first + 5 ;
				if ( range>23)
					range = 23;
				for(i=first;i<=range;i++)
					deck.add(deck.remove(first));
			}
		}		

		// limit here is 0 to 18 plus level%6. At 0 the loop below moves every card and leaves the
		// order as it was.
		int limit = random.nextInt(19)+level%6;
		if(limit>28)
			limit = random.nextInt(13)+7+level%6;

		for (i=limit; i<deck.size(); i++)
			deck.add(deck.remove(0));
	}	
	
	void shuffleHeavy(ArrayList<CardImageView> deck){
		
		int i;

		int shuffleCount= random.nextInt(5)+2;
		for(int j=0;j<shuffleCount;j++){

			if(random.nextInt()%2  == 0){
				int range = random.nextInt(16)+6;
				for (i=0; i<=range; i++)
					deck.add(deck.remove(0));
			}
			else{			
				int first = random.nextInt(8)+3;
				int range = random.nextInt(10) +first + 5 ;
				if ( range>23)
					range = 23;
				for(i=first;i<=range;i++)
					deck.add(deck.remove(first));
			}
		}		

		int limit = random.nextInt(15)+6+level%6;
		if(limit>28)
			limit = random.nextInt(13)+7+level%6;

		for (i=limit; i<deck.size(); i++)
			deck.add(deck.remove(0));
	}
	
	
	boolean isValidDeal(ArrayList<CardImageView> deck){
		
		// For each hand, duplicateCount counts the ranks held at least twice, and a four of a kind
		// counts twice. A hand fails at 5 or more, or when exactly three ranks are held three or
		// more times. For example, four pairs give 4 and pass, while four pairs plus a four of a
		// kind give 6 and fail. Ranks must be 0 to 12 to index counts.
		int duplicateCount = 0, counts[] = new int[13], sum=0;
		
		// Initialize
		for(int i=0; i<13; i++)
			counts[i]  = 0;		
		
		// Count the ranks for player 1.
		for(int i=0; i<13; i++){
			counts[deck.get(i*4).rank] ++;
		}
		
		duplicateCount = 0;
		int triplicateCount = 0;
		for(int i=0; i<13; i++){ 
			if(counts[i]>1)
				duplicateCount++;
			if(counts[i]==4)
				duplicateCount++;
			if(counts[i]>=3){
				triplicateCount++;
				// sum carries over all four hands, so five ranks held three or more times across
				// the table reject the deal at the end.
				sum++;
			}
		}
		
		if(duplicateCount>=5 || triplicateCount==3) return false;

		// Player 2.
		for(int i=0; i<13; i++)
			counts[i]  = 0;		
		
		// Count the ranks for player 2.
		for(int i=0; i<13; i++){
			counts[deck.get(i*4+1).rank] ++;
		}
		
		duplicateCount = 0;
		triplicateCount = 0;
		for(int i=0; i<13; i++){ 
			if(counts[i]>1)
				duplicateCount++;
			if(counts[i]==4)
				duplicateCount++;
			if(counts[i]>=3){
				triplicateCount++;
				sum++;
			}
		}
		
		if(duplicateCount>=5 || triplicateCount==3) return false;

		//Player 3.
		for(int i=0; i<13; i++)
			counts[i]  = 0;		
		
		// Count the ranks for player 3.
		for(int i=0; i<13; i++){
			counts[deck.get(i*4+2).rank] ++;
		}
		
		duplicateCount = 0;
		triplicateCount = 0;
		for(int i=0; i<13; i++){ 
			if(counts[i]>1)
				duplicateCount++;
			if(counts[i]==4)
				duplicateCount++;
			if(counts[i]>=3){
				triplicateCount++;
				sum++;
			}
		}
		
		if(duplicateCount>=5 || triplicateCount==3) return false;

		//Player 4.
		for(int i=0; i<13; i++)
			counts[i]  = 0;		
		
		// Count the ranks for player 4.
		for(int i=0; i<13; i++){
			counts[deck.get(i*4+3).rank] ++;
		}
		
		duplicateCount = 0;
		triplicateCount = 0;
		for(int i=0; i<13; i++){ 
			if(counts[i]>1)
				duplicateCount++;
			if(counts[i]==4)
				duplicateCount++;
			if(counts[i]>=3){
				triplicateCount++;
				sum++;
			}
		}
		
		if(duplicateCount>=5 || triplicateCount==3) return false;
		
		if(sum>=5) return false;
		else return true;
				
	} 
	
	
	public void sortByRank(ArrayList<CardImageView> cards){
		
		// RankComparator returns 1 when the first rank is lower, so higher ranks come first.
		Collections.sort(cards, new RankComparator());
		
		// Sort will shuffle the view order also. Below lines will fix the up-down z order.
		for(int i=0; i<cards.size();i++)
			cards.get(i).bringToFront();			
	}
	
	public void sortByNumber(ArrayList<CardImageView> cards){
		
		Collections.sort(cards, new NumberComparator());
		
		for(int i=0; i<cards.size();i++)
			cards.get(i).bringToFront();			
	}
	

	class RankComparator implements Comparator{
		public int compare(Object firstO, Object secondO )
		{
			CardImageView first = (CardImageView)firstO;
			CardImageView second = (CardImageView)secondO;

			return compareRank( first, second);
		}
        
		public int compareRank( CardImageView first, CardImageView second ) {
			
			if( first.rank < second.rank){
			   return 1;
			}	  
            return -1;
	    }		
	}
	
	class NumberComparator implements Comparator{
		public int compare(Object firstO, Object secondO )
		{
			CardImageView first = (CardImageView)firstO;
			CardImageView second = (CardImageView)secondO;

			return compareNumber( first, second);
		}
        
		public int compareNumber( CardImageView first, CardImageView second ) {
			
			if( first.cardId < second.cardId){
			   return 1;
			}	  
            return -1;
	    }		
	}
	
}

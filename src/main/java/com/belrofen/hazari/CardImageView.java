/*
 * Shows one playing card and keeps its id, rank, group, suit and point value. setCard fills these
 * and shows the face image, or image 53 when faceDown is nonzero; flip and setVisibleState later
 * switch between the two. Images are drawable resources named by a prefix plus the number, and the
 * prefix depends on whether the hosting MainActivity reports a tablet.
 */
package com.belrofen.hazari;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class CardImageView extends ImageView{
	
	public int 			cardId, rank, suit, group, faceDown, mode, points, stack;
	public boolean 		initialized;
	final int 			none = -1, first = 0, second = 1, third = 0, fourth = 1, fifth = 2, sixth = 3;
	
	MainActivity 	activity;
	boolean			selected = false;
	boolean			useAltImages;

	public CardImageView(Context context) {
		
		super(context);
		suit = 0;
		points = 0;
		stack = 0;
		activity = (MainActivity)context;		
		init();		
	}
	
	void init(){
		useAltImages = activity.isTablet(activity);
		cardId = 33;
		group = 5;
		rank = 0;		
	}	
	
	public void setCard(int cardId, int group, int rank, int faceDown){
		
		initialized = true;
		this.cardId = cardId;
		this.group	= group;
		this.rank	= rank;
		this.faceDown = faceDown;	

		points = 0;
		// Points depend on the position within a block of 13 ids. Id 13 gives (13-1)%13=12 and 20
		// points, id 2 gives 1 and 15 points, and id 14 gives 0 and 10 points; other cards score
		// 0.
		int faceValue = (cardId-1)%13;
		if(faceValue==12)
			points = 20;
		if(faceValue==1)
			points = 15;
		if(faceValue==0)
			points = 10;
		
		if(faceDown==0)
			setImage(this.cardId);
		else
			setImage(53);
		
					
		suit = suitIndex(cardId);
	}	
		
	public void setVisibleState(int faceDown){
		
		// Show the face when mode is 0 and the back otherwise, unless the current state already shows it.
		if (this.mode==0 ){
			if ( this.faceDown!=0)
				setImage(cardId);
		}
		else{
			if ( this.faceDown != 1)
				setImage(53);      
		}

		// The new state is stored only after the image choice, so the checks above compare against
		// the previous state.
		this.faceDown = faceDown;		
	}
		
	public void flip(){	
		
		if(faceDown==0){
			setImage(53);
			faceDown=1;
		}
		else{
			setImage(cardId);
			faceDown=0;
		}
					
	}
	
	void setImage(int id){
		setImageBitmap(loadBitmap(id));		
	}
		
	Bitmap loadBitmap(int id) {
		int imageId;
		if(useAltImages)
			imageId = getResourceId("tc" + String.valueOf(id), "drawable", activity.getPackageName());
		else
			imageId = getResourceId("c" + String.valueOf(id), "drawable", activity.getPackageName());
		return BitmapFactory.decodeResource(this.getResources(), imageId);
	}
	
	public int getResourceId(String pVariableName, String pResourcename, String pPackageName) {
	      try {
	          return getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
	              
	      } catch (Exception e) {
	          e.printStackTrace();
	          return -1;
	      } 
	}
	
	/**
	 * Ids 1 to 13 give suit 0, 14 to 26 give 1, 27 to 39 give 2, and anything above 39 gives 3.
	 */
	int suitIndex(int cardId){
		
		if(cardId>39)
			return 3;
		if(cardId>26)
			return 2;
		if(cardId>13)
			return 1;
		return 0;
	}
	
}

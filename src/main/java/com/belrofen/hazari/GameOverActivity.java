/*
 * Shows the end-of-game result, chosen by the length of the "message" extra. Lengths 1 to 3 mean
 * first, second or third place, and 4 means a loss, shown with a red heading; any other length
 * leaves the layout's own texts. Back and outside touches are ignored, so only the button closes
 * it.
 */
package com.belrofen.hazari;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.virtualbeggars.hazari.R;

public class GameOverActivity extends Activity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_over);
		
			
		TextView headingTextView = (TextView) findViewById(R.id.textView1);
		TextView messageTextView = (TextView) findViewById(R.id.textView2);
				
		Bundle bundle = this.getIntent().getExtras();
		String message = bundle.getString("message");
		
		// Only the length of the string is used, not its content.
		if(message.length()==1){
			headingTextView.setText("Congratulations !!!");
			messageTextView.setText("You became first");
		}
		else if(message.length()==2){
			headingTextView.setText("Congratulations !!");
			messageTextView.setText("You became Second");
		}
		else if(message.length()==3){
			headingTextView.setText("Congratulations !");
			messageTextView.setText("You became Third");
		}
		else if(message.length()==4){
			headingTextView.setText("Ohh !!!");
			headingTextView.setTextColor(Color.argb(255,220,21,24));
			messageTextView.setText("You lost the game");
		}
        
		this.setFinishOnTouchOutside(false);
		
		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout gameOverContainer	= (RelativeLayout)findViewById(R.id.gameOverContainer);
				gameOverContainer.setBackgroundColor(Color.TRANSPARENT);	
				finish();
			}
		});
		
	}

	@Override
	public void onBackPressed() {
		
	}
	
}

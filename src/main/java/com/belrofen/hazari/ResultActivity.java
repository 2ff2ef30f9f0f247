/*
 * Lists the result lines passed in the "resultArray" extra under a title taken from the "message"
 * extra. onCreate sizes the scroll view to the screen and adds one centered label per line, with a
 * rule above the last line. It then scrolls to the end. Back and outside touches are ignored, so
 * the button is the only way to close it.
 */
package com.belrofen.hazari;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.virtualbeggars.hazari.R;

import java.util.ArrayList;

public class ResultActivity extends Activity {
	Point screenSize;
	ScrollView scrollView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		
		this.setFinishOnTouchOutside(false);
		Bundle bundle = this.getIntent().getExtras();
		String  resultMessage = bundle.getString("message");
		this.setTitle(resultMessage);
		
		Display display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        
        float scale = 			getResources().getDisplayMetrics().density;
        scrollView 	= 			(ScrollView)findViewById(R.id.scrollView);
		LinearLayout.LayoutParams params = 	(LinearLayout.LayoutParams)scrollView.getLayoutParams();        
        
        // Widths are compared in pixels. On a screen wider than 400 dp the list is 360 dp wide,
        // otherwise 90% of the screen; at density 2 and 1080 px, for example, 1080 > 800 gives 720
        // px.
        if(screenSize.x>400*scale)
        	params.width= (int)(360*scale);
        else
        	params.width= (int)(screenSize.x*0.9f);
        
        ArrayList<String> resultArray = this.getIntent().getExtras().getStringArrayList("resultArray");

        // To avoid overlap with buttons at the top and bottom.
        int estimatedResultHeight = resultArray.size()*25;
        if(estimatedResultHeight*scale > screenSize.y/2)
        	params.height=screenSize.y/2;      
        
        scrollView.setLayoutParams(params);                       
        
        LinearLayout resultContainer  = (LinearLayout)findViewById(R.id.resultContainer);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER_HORIZONTAL;
        
        for(int i=0; i<resultArray.size(); i++)
        {
        	TextView text = new TextView(this);
        	text.setText(resultArray.get(i));
        	text.setTextSize(18);
        	text.setLayoutParams(labelParams);
        	resultContainer.addView(text);
        	
        	// A 2 px rule follows the second-to-last label to set off the last one; with a single
        	// line no rule is drawn.
        	if(i == resultArray.size()-2 && resultArray.size()>1)
        	{
        	    View view = new View(this);
        	    ViewGroup.LayoutParams lineParam = new ViewGroup.LayoutParams(
        	            ViewGroup.LayoutParams.WRAP_CONTENT,2);
        	    view.setLayoutParams(lineParam);
        	    view.setBackgroundColor(Color.rgb(51, 51, 51));
        	    resultContainer.addView(view);
        	}
        }
        
        // scroll scroll view at the end for long result arrays.
        scrollView.post(new Runnable() {                
                 public void run() {
                	 // Runs as a posted task so the added labels are laid out first and the scroll
                	 // reaches their real end.
                	 scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                 }
        });
   		
		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
			
	}
	@Override
	public void onBackPressed() {
		
	}

}

/*
 * Shows help pages in a web view that slides down from above the screen, then darkens the
 * backdrop. The back key and the button both undo this: they clear the backdrop, slide the
 * container back up over slideDuration ms and finish 20 ms after the slide ends. webContainer and
 * screenSize are set in onCreate and read by both close paths.
 */
package com.belrofen.hazari;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.virtualbeggars.hazari.R;

public class HelpActivity extends Activity {
	
	RelativeLayout webContainer;
	Point screenSize;
	final int slideDuration = 400;
	
	@Override
	public void onBackPressed() {
		
		// The default back handling is not called, so the activity stays open until the delayed
		// finish.
		webContainer.animate().translationY(-screenSize.y).setDuration(slideDuration);	
		RelativeLayout helpContainer	= (RelativeLayout)findViewById(R.id.helpContainer);
		helpContainer.setBackgroundColor(Color.TRANSPARENT);
		

		// Close this activity after its animation. 20ms is the buffer time.
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	finish();
		    }
		}, slideDuration+20);
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_help);

		final WebView webView = (WebView) findViewById(R.id.webView);
		// A transparent background lets the container behind show through.
		webView.setBackgroundColor(0x00000000);
		
		// Once the screen size is known, the container is moved up by the full screen height so it
		// starts out of sight.
		webContainer = (RelativeLayout)findViewById(R.id.webVieContainer);
				
		// find screen dimensions.
		Display display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        
        // position the webview above the screen.
        webContainer.setTranslationY(-screenSize.y);
        
				
		// Load the content.
		webView.loadUrl("file:///android_asset/help1.html");
		
		// Slide down the web view container.
		Handler handler = new Handler();
		// Starts 100 ms after onCreate and slides for 400 ms, the same length as slideDuration.
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	webContainer.animate().translationY(0).setDuration(400);
		    }
		}, 100);
		
		// Darken the background.
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	RelativeLayout helpContainer	= (RelativeLayout)findViewById(R.id.helpContainer);
		    	// At 450 ms the backdrop becomes black with alpha 0xC8.
		    	helpContainer.setBackgroundColor(Color.parseColor("#C8000000"));		    	
		    }
		}, 450);
		
		TextView textView 	= (TextView)findViewById(R.id.textView);
		Typeface italicFont = Typeface.createFromAsset(getAssets(), "fonts/hoefler_text_Italic.ttf");
		textView.setTypeface(italicFont);
		
		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(  new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										RelativeLayout helpContainer	= (RelativeLayout)findViewById(R.id.helpContainer);
										helpContainer.setBackgroundColor(Color.TRANSPARENT);
										
										webContainer.animate().translationY(-screenSize.y).setDuration(slideDuration);										
										new Handler().postDelayed(new Runnable() {
										    @Override
										    public void run() {
										    	finish();
										    }
										}, slideDuration+20);
									}
								});
	
	}
}

package com.talvanix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.talvanix.data.Card;
import com.talvanix.data.DataFile;
import com.talvanix.data.Session;

import java.util.Collections;
import java.util.Vector;

/**
 * Card View
 * 
 */
public class CardActivity extends Activity implements OnTouchListener
{
	/** Class to hold non-volatile card data */
	class CardData
	{
		/**
		 * Survives a configuration change through onRetainNonConfigurationInstance. Cards keeps
		 * the shuffled order so currentCardIndex still points at the same card.
		 */
		int currentCardIndex;
		Vector<Card> cards;
		boolean cardHintShown;
		boolean imageHintShown;
		boolean showAnswer;
	}
	
	/** Flipper inside card view switcher */
	private ViewSwitcher cardFlipper;
	/** Main card view switcher/holder */
	private ViewSwitcher cardSwitcher;

	/** Current session */
	private final Session session = ApplicationInfo.currentSession;
	/** Selected cards */
	private final Vector<Card> cardsSelected = ApplicationInfo.cardsSelected;
	/** All cards in session / shuffled if necessary */
	private Vector<Card> cards; 
	/** Web view client for card data */
	private final CardWebViewClient webViewClient = new CardWebViewClient();
	/** Answer web view */
	private WebView aWebView;
	/** Question web view */
	private WebView qWebView;
	/** Showing answer? */
	private boolean showAnswer = false;
	/** Zoom level */
	private int zoomLevel = 0;
	/** Prevent quick double taps */
	private boolean cardLoading = false;
	/** Prevent errors */
	private boolean cardFlipping = false;
	/** Show random card? */
	private final boolean random = Options.getOptions().showRandom;
	/** Current card */
	private Card currentCard;
	/** Index of currently visible card */
	private int currentCardIndex = 0;
	
	/**
	 * Built in onCreate from the display size, so a rotation builds them again for the new width.
	 */
	private Animation transInLeft;
	private Animation transInRight;
	private Animation transOutLeft;
	private Animation transOutRight;
	private Animation flipInCW;
	private Animation flipInCCW;
	private Animation flipOutCW;
	private Animation flipOutCCW;
	/**
	 * The two sides of the current card. Both are rebuilt for every card, and only one is attached
	 * to the flipper at a time.
	 */
	private View question = null;
	private View answer = null;
	/* Simple gesture detector class */
	private GestureDetector gestureDetector = new GestureDetector(new CardGestureDetector());
	
	/**
	 * Per-activity flags that stop a hint from reappearing. They are kept across rotation through
	 * CardData.
	 */
	private boolean cardHintShown = false;
	
	private boolean imageHintShown = false;
	
	/** Last image URL loaded (for simulated second tap) */
	private String _lastImageUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	  
		super.onCreate(savedInstanceState);
		
		//Make sure we're not showing cards selected
		ApplicationInfo.cardsSelected = null;

		setContentView(R.layout.card_screen);
		
		//Check for non-volatile card data
		CardData data = (CardData) getLastNonConfigurationInstance();
		// After a rotation, restore position, side and the kept card list, so loadCards neither
		// reloads nor reshuffles.
		if (data != null) {
			currentCardIndex = data.currentCardIndex;
			cardHintShown = data.cardHintShown;
			imageHintShown = data.imageHintShown;
			showAnswer = data.showAnswer;
			cards = data.cards;
		}
		
		//Handle top-bar buttons
		findViewById(R.id.HomeButton).setOnClickListener(new OnClickListener(){public void onClick(View v){homeClick(v);}});
		findViewById(R.id.OptionsButton).setOnClickListener(new OnClickListener(){public void onClick(View v){optionsClick(v);}});
		findViewById(R.id.SearchButton).setOnClickListener(new OnClickListener(){public void onClick(View v){searchClick(v);}});

		((TextView)findViewById(R.id.CardTitle)).setText(session.name);
		
		//Load card switcher (flipper in here)
		cardSwitcher = (ViewSwitcher)findViewById(R.id.CardSwitcher);
		
		// Slides start or end one full display width off screen. Left uses the negative width.
		transInLeft = new TranslateAnimation(ApplicationInfo.getDisplay().getWidth() * -1, 0, 0, 0);
		transInRight = new TranslateAnimation(ApplicationInfo.getDisplay().getWidth(), 0, 0, 0);
		transOutLeft = new TranslateAnimation(0, ApplicationInfo.getDisplay().getWidth() * -1, 0, 0);
		transOutRight = new TranslateAnimation(0, ApplicationInfo.getDisplay().getWidth(), 0, 0);
		flipInCW = getAnimWithRotation(90, 0, false);
		flipInCCW = getAnimWithRotation(-90, 0, false);
		flipOutCW = getAnimWithRotation(0, -90, true);
		flipOutCCW = getAnimWithRotation(0, 90, true);
		
		// Showing a card waits startOffset + duration before removing the old view, here 20 + 300
		// = 320 ms.
		transInLeft.setStartOffset(20);
		transInRight.setStartOffset(20);
		
		transInLeft.setDuration(300);
		transInRight.setDuration(300);
		transOutLeft.setDuration(300);
		transOutRight.setDuration(300);
		
		//Load card data
		if (loadCards())
		{
			showCard(currentCardIndex, null, null);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		//Check for selected cards
		if (ApplicationInfo.cardsSelected != null){
			// A selection made elsewhere, such as from search, restarts the card screen on it and
			// closes this one.
			Utilities.showCard(this);
			finish();
		}
		
		//Check for random order change
		else
			if (random != Options.getOptions().showRandom)
			{
				// Card order is fixed when the screen is created, so a changed random option
				// closes this screen.
				finish();
			}
		
		//Check for card hint
		if (!cardHintShown && Options.getOptions().showCardHint){showCardHint();}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		CardData data = new CardData();
		data.currentCardIndex = this.currentCardIndex;
		data.cardHintShown = this.cardHintShown;
		data.imageHintShown = this.imageHintShown;
		data.showAnswer = this.showAnswer;
		data.cards = this.cards;
		return data;
	}

	/**
	 * Load cards from session
	 * @return success flag
	 */
	private boolean loadCards()
	{
		boolean result = true;
		
		//Get cards (unless kept from before a configuration change) and check size - handle empty bundle (displays popup)
		boolean kept = cards != null;
		// A kept list is reused as is, and only a freshly loaded list is shuffled.
		if (!kept) cards = Utilities.getValidCardsInSet(session.cards);
		// With no cards, nothing is shown: cardSwitcher stays empty and currentCard stays null.
		if (cards.size() == 0){
			Dialog.alert(getString(R.string.noCardsInSession));
			result = false;
		}
		else {
			
			//Shuffle?
			if (Options.getOptions().showRandom && !kept){
				Collections.shuffle(cards);
			}
			
			//Check for cards selected
			if (cardsSelected != null){
				// The first selected card found in the set becomes current. If none is found, the
				// index stays as it was.
				for (int i=0;i<cardsSelected.size();i++){
					if (cards.contains(cardsSelected.elementAt(i))){
						currentCardIndex = cards.indexOf(cardsSelected.elementAt(i));
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Display a card
	 * @param index Index of card to show
	 * @param in Animation for the incoming card
	 * @param out Animation for the outgoing card
	 */
	private void showCard(int index, Animation in, Animation out)
	{
		zoomLevel = 0;
		_lastImageUrl = null;
		
		// Requests that arrive while a slide is running are dropped. The flag is cleared when the
		// old view is removed.
		if (!cardLoading)
		{
			cardLoading = true;
			showAnswer = false;
						
			currentCard = cards.elementAt(index);
			currentCardIndex = index;
			
			//Show next switcher
			cardFlipper = getCardView();
			
			//First load?
			if (cardSwitcher.getChildCount() == 0)
			{
				// The first card has no animation, so the flag clears at once.
				cardSwitcher.addView(cardFlipper);
				cardLoading = false;
				showQuestion();
			}
			//Nope
			else
			{
				cardSwitcher.addView(cardFlipper);
				cardSwitcher.setInAnimation(in);
				cardSwitcher.setOutAnimation(out);
				cardSwitcher.showNext();
				
				//Remove current and reset flag after animation completes
				cardSwitcher.postDelayed(new Runnable()
				{
					public void run()
					{
						cardSwitcher.setInAnimation(null);
						cardSwitcher.removeViewAt(0);
						cardLoading = false;
						showQuestion();
					}
				}, in.getStartOffset() + in.getDuration());
			}
		}
	}
	
	/**
	 * @return view switcher with inner flipper added
	 */
	private ViewSwitcher getCardView() {
		//Load views so we only have one WebView per side
		question = getCardSideView(false);
		answer = getCardSideView(true);
		
		//Get flipper and add question card view
		ViewSwitcher vs = new ViewSwitcher(this);
		vs.addView(question);
		
		return vs;
	}
	
	private View getCardSideView(boolean answer)
	{
		Card card = currentCard;
		
		//Load basic layout
		View v = getLayoutInflater().inflate(R.layout.card, null);
		
		//Title
		((TextView)v.findViewById(R.id.CardSessionDesc)).setText(session.description);
		
		//LOS
		((TextView)v.findViewById(R.id.CardLos)).setText(card.los);
		
		//ID
		((TextView)v.findViewById(R.id.CardId)).setText(card.id);
		
		//Number/Total
		((TextView)v.findViewById(R.id.CardNumber)).setText(String.valueOf(currentCardIndex + 1));
		((TextView)v.findViewById(R.id.CardTotal)).setText(String.valueOf(cards.size()));
		
		//Copywrite
		((TextView)v.findViewById(R.id.CardCopywrite)).setText(DataFile.getActive().copyWrite);
		
		//Mastered
		((ToggleButton)v.findViewById(R.id.CardMastered)).setChecked(card.isMastered());
		//Handle clicking
		v.findViewById(R.id.CardMastered).setOnClickListener(new OnClickListener(){public void onClick(View v) {masteredClick(v);}});
		
		//Use exam probabilities image?
		if (DataFile.getActive().examProbabilities == 1) 
		{
			// Values other than 0, 1 and 2 leave image at 0.
			int image = 0;
			switch (card.examProbability)
			{
				case 0:
					image = R.drawable.card_low_background;
					break;
				case 1:
					image = R.drawable.card_med_background;
					break;
				case 2:
					image = R.drawable.card_high_background;
					break;
			}
			//Set back image
			((ImageView)v.findViewById(R.id.CardExamProbability)).setImageResource(image);
		} 
		else
		{
			//Else load icon
			((ImageView)v.findViewById(R.id.CardIcon)).setImageResource(Constants.deckIcons[DataFile.getActiveInt()]);
		}
		
		//Create WebView
		WebView wv = new WebView(this);
	    // The shared client routes link taps through shouldOverrideUrlLoading. The touch listener
	    // also feeds WebView touches to the gesture detector.
	    wv.setWebViewClient(webViewClient);
	    wv.setOnTouchListener(this);
	    
	    //Load data
	    loadWebViewData(wv, answer);
	    
	    //Add webview to background
	    ((FrameLayout)v.findViewById(R.id.WebLayout)).addView(wv);
		
	    // Remembered so handleZoomage reloads the side that is showing.
	    if (answer) aWebView = wv;
	    else qWebView = wv;
	    
	    return v;
	}
	
	private void loadWebViewData(WebView wv, boolean answer) {
		//Load data, replace images folder to assets
		String data = (answer) ? currentCard.answerData : currentCard.questionData;
		data = data.replaceAll("src=\"", "src=\"file:///android_asset/");
		
	    // The asset base URL lets other relative links in the card resolve against the assets as
	    // well.
	    wv.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);	
	}

	/**
	 * Get a 3d animation for animating in or out of a view
	 * @param fromDegrees Start of rotation
	 * @param toDegrees End of rotation
	 * @param flipBack Flip back at end?
	 * @return Animation
	 */
	private Animation getAnimWithRotation(float fromDegrees, float toDegrees, boolean flipBack)
	{
        // Create a new 3D rotation with the supplied parameter
		float centerX = ApplicationInfo.getDisplay().getWidth() / 2.0f;
		// Rotation is around the centre of the display, not of the card view.
		float centerY = ApplicationInfo.getDisplay().getHeight() / 2.0f;
        Rotate3dAnimation rotation =
            new Rotate3dAnimation(fromDegrees, toDegrees, centerX, centerY, 310.0f, flipBack);
        rotation.setDuration(300);
        // Keeping the end state leaves the outgoing side edge-on until the flipper removes it.
        rotation.setFillAfter(true);
        
        // The out-flip accelerates to 90 degrees. The in-flip decelerates and starts after 300 ms,
        // when the out-flip ends, so a flip lasts 600 ms.
        if (flipBack){rotation.setInterpolator(new AccelerateInterpolator());}
        else{rotation.setInterpolator(new DecelerateInterpolator()); rotation.setStartOffset(300);}
        
        return rotation;
	}
		
	/**
	 * "Star" button handler
	 * @param v CompoundButton
	 */
	public void masteredClick(View v)
	{
		// Ignored while a card is sliding. Otherwise the other side's toggle is synced so both
		// sides agree.
		if (!cardLoading)
		{
			//Update card
			currentCard.setMastered(((ToggleButton)v).isChecked());
			
			//Sync other side of card
			if (showAnswer) ((ToggleButton)question.findViewById(R.id.CardMastered)).setChecked(currentCard.isMastered());
			else ((ToggleButton)answer.findViewById(R.id.CardMastered)).setChecked(currentCard.isMastered());
		}
	}
	
	/** Check view state, transition if needed */
	protected void showQuestion()
	{
		// Flips only when the answer is showing. The image-hint check runs either way.
		if (showAnswer)
		{
			showAnswer = false;
			flipCard(question, flipOutCCW, flipInCCW);
		}
		shouldShowImageHint(currentCard.questionData);
	}

	/** Check view state, transition if needed */
	protected void showAnswer()
	{
		if (!showAnswer)
		{
			showAnswer = true;
			flipCard(answer, flipOutCW, flipInCW);
		}
		shouldShowImageHint(currentCard.answerData);
	}
	
	private void shouldShowImageHint(String text)
	{
		if (!imageHintShown && Options.getOptions().showImageHint && text.contains("<img")){showImageHint();}
	}	
	
	/**
	 * Flip card view between answer and question
	 * 
	 * @param nextView View to flip to
	 */
	private final void flipCard(final View nextView, final Animation out, final Animation in)
	{
		//Make sure we're not already animating
		//And that we don't somehow already have this view/animation displayed
		if (!cardFlipping && (cardFlipper == null || cardFlipper.getChildCount() <= 1) && nextView.getParent() == null)
		{
			// Set before any view change and cleared by the delayed runnable, so taps during the
			// 600 ms flip are ignored. The guard also allows at most one child and requires a
			// detached next view.
			cardFlipping = true;
			
			//Add view
			cardFlipper.addView(nextView);
			
			//Queue animations
			cardFlipper.setOutAnimation(out);
			// The new side is child 1. After the in-animation's 300 + 300 ms, child 0 is removed,
			// leaving only the new side.
			cardFlipper.setInAnimation(in);

			//Show next
			cardFlipper.showNext();
			
			//Remove current and reset flag after animation completes
			cardFlipper.postDelayed(new Runnable()
			{
				public void run()
				{
					cardFlipper.setInAnimation(null);
					cardFlipper.removeViewAt(0);
					cardFlipping = false;
				}
			}, in.getStartOffset() + in.getDuration());
		}
	}

	/** Show next card */
	protected void showNext()
	{
		//Check bounds
		if (currentCardIndex >= cards.size() - 1) {Dialog.alert(getString(R.string.noNextCard));}
		else {showCard(currentCardIndex + 1, transInRight, transOutLeft);}
	}

	/** Show previous card */
	protected void showPrevious()
	{
		//Check bounds
		if (currentCardIndex <= 0) {Dialog.alert(getString(R.string.noPrevCard));}
		else {showCard(currentCardIndex - 1, transInLeft, transOutRight);}
	}
	
	/** Manage zoom levels */
	private final void handleZoomage()
	{
		// At zoom 0, the last URL is dropped and the card is reloaded. Otherwise the last URL is
		// handed back to the client. At level 2 the client returns false, so the card is reloaded.
		WebView wv;
		//Get currently visible card side
		if (this.showAnswer) {wv = aWebView;}
		else {wv = qWebView;}
		
		//Set zoom and reload Url (if active)
		if (zoomLevel == 0) {_lastImageUrl = null;}
		if (_lastImageUrl == null) {this.loadWebViewData(wv, this.showAnswer);} //reload card from data, if no image
		else if (!webViewClient.shouldOverrideUrlLoading(wv, _lastImageUrl)) {this.loadWebViewData(wv, this.showAnswer);} //reload card from data, if invalid image
	}
	
	/** Handle clicking top/home button */
	public void homeClick(View v)
	{
		finish();
	}

	/** Handle clicking top/options button */
	public void optionsClick(View v)
	{
		Utilities.showOptions(this);
	}
	
	/** Handle clicking top/search button */
	public void searchClick(View v)
	{
		Utilities.showSearch(this);
	}
	
	public void showCardHint()
	{
		//Setup option clicks
		OnClickListener ocl = new OnClickListener(){public void onClick(View v){Options.getOptions().showCardHint = false;Options.getOptions().saveOptions();}};
		// Dismissing, by either button, marks the hint shown for this screen. "Not again" also
		// turns the option off.
		OnDismissListener odl = new OnDismissListener(){public void onDismiss(){cardHintShown = true;}};
		
		//Show
		showHint(R.id.ImageHint, ocl, odl);
	}

	public void showImageHint()
	{
		//Setup option clicks
		OnClickListener ocl = new OnClickListener(){public void onClick(View v){Options.getOptions().showImageHint = false;Options.getOptions().saveOptions();}};
		OnDismissListener odl = new OnDismissListener(){public void onDismiss(){imageHintShown = true;}};
		
		//Wait a little for previous hint, then show
		Runnable r = new Runnable(){public void run(){if (Options.getOptions().showCardHint && !cardHintShown){cardSwitcher.postDelayed(this, 100);}else{showHint(R.id.CardHint, ocl, odl);}}};
		// Polls every 100 ms until the card hint is dismissed or disabled, so the two popups never
		// overlap.
		cardSwitcher.post(r);
	}
	
	/**
	 * idToHide hides the other hint's layout. A plain 10000 carries no MeasureSpec mode bits, so
	 * measure is unconstrained and the popup takes its natural size.
	 */
	public void showHint(int idToHide, OnClickListener notAgainListener, OnDismissListener onDismissListener){
		//Load hint view
		final View v = getLayoutInflater().inflate(R.layout.hint, null);
		
		//Remove unused layout
		v.findViewById(idToHide).setVisibility(View.GONE);
		
		//Get required size
		v.measure(10000, 10000);
		
		//Create window and set button specifics
		final PopupWindow pw = new PopupWindow(v, v.getMeasuredWidth(), v.getMeasuredHeight(), true);
		v.findViewById(R.id.DoneButton).setOnClickListener(new OnClickListener(){public void onClick(View v) {pw.dismiss();}});
		// Runs the option-disabling listener, then dismisses, which also fires the dismiss
		// listener.
		v.findViewById(R.id.NotAgainButton).setOnClickListener(new OnClickListener(){public void onClick(View v) {notAgainListener.onClick(v);pw.dismiss();}});
		pw.setOnDismissListener(onDismissListener);
		//Show after delay
		cardSwitcher.postDelayed(new Runnable(){public void run(){try{pw.showAtLocation(v, Gravity.CENTER, 0, 0);}catch(Exception e){Dialog.alert(e.getMessage());}}}, 500);		
	}
	
	//Override back key to step back through zoom levels and card sides
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//Trap back button
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			//Handle zoom first
			if (zoomLevel == 1){zoomLevel = 0;handleZoomage();return true;}
			else if (zoomLevel == 2){zoomLevel = 1;handleZoomage();return true;}
			else if (showAnswer){showQuestion();return true;}
		}
		//Skip other keys
		return super.onKeyDown(keyCode, event);
	}
	
	//Route touch events to gesture detector
	public boolean onTouchEvent(MotionEvent me) {return gestureDetector.onTouchEvent(me);}
	//Handle WebView touches too
	public boolean onTouch(View v, MotionEvent event) {gestureDetector.onTouchEvent(event);return false;}

	/** Simple gesture detector */
	class CardGestureDetector extends SimpleOnGestureListener
	{
		/**
		 * currentCard is null when the session had no cards.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			if (cardFlipping || currentCard == null) return false;
    		
    		//Swap sides
    		if (showAnswer) showQuestion();
    		else showAnswer();
    		
    		return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Taps cycle zoom 0 to 1 to 2, then back to 1. Only the back key returns to 0.
			if (currentCard == null) return false;
			//Zoom next level?
			if ((zoomLevel == 0) || (zoomLevel == 2)){zoomLevel = 1;handleZoomage();}
			else if (zoomLevel == 1){zoomLevel = 2;handleZoomage();}
			//Don't zoom back to normal
			else return false;
			
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Only mostly horizontal flings count. A rightward fling (positive velocity) goes to
			// the previous card.
			if (Math.abs(velocityX) > Math.abs(velocityY)){
				if (velocityX > 0) {showPrevious();}
				else {showNext();}
				return true;
			}
			return false;
		}		
	}
	
	/** Simple client to track image loads */
	class CardWebViewClient extends WebViewClient
	{
		@Override
		public void onLoadResource(WebView view, String url) {}
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
			// Every navigation is recorded so handleZoomage can replay it.
			_lastImageUrl = url;
			
			// Only at zoom 1 are taps intercepted. Images are shown full width, and other links
			// open through ACTION_VIEW. Returning false at other levels lets the WebView load the
			// link itself.
			if (zoomLevel == 1){
    			//Show images full width in place, open other links in an external app
    			if (url.contains(".png") || url.contains(".jpg")){
    				String html = "<html><body><img src=\"" + url + "\" width=\"100%\"></img></body></html>";
    				view.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    			}
    			else{
	    			Intent browser = new Intent( Intent.ACTION_VIEW );
	    			browser.setData(Uri.parse(url));
	    			startActivity( browser );
    			}
    			return true;
			}
	    	return false;
	    }
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Dialog.alert("WebView Error: " + errorCode + ": " + description + ": " + failingUrl);
	    }

	}
	

}

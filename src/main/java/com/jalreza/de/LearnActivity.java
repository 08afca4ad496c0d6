/*
 * Shows the learning screen in one of three layouts chosen from the launching intent's extras: the
 * learn top menu with two catalog lists, the theory menu of grouped themes, or one catalog or
 * theory entry with its own learn rows. onCreate builds the views. onStart recounts the question
 * statistics on a background task, then refreshes each row's count and percentage and re-binds row
 * clicks so every listener holds the fresh count. Catalog and theory rows start a new instance of
 * this same activity with a "catalog" or "theorie" extra, while learn rows open QuestionActivity
 * with the row index as the question type. The toolbar back button and the system back key both
 * run finish through exitHelper, which is started in onCreate and stopped in onResume.
 */
package com.jalreza.de;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.RateReminder;
import com.jalreza.de.units.ContentItem;
import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.AnalyticsHelper;
import com.jalreza.de.units.BannerAdHelper;
import com.jalreza.de.units.TestDatabaseHelper;
import com.jalreza.de.units.FacebookAppActivator;
import com.jalreza.de.units.InfoDialogHelper;
import com.jalreza.de.units.NoOpChecker;
import com.jalreza.de.units.CheckerWithCallback;

import java.util.ArrayList;

public class LearnActivity extends Activity {

    ///////////////////////
    //// MENU ITEM IDS ////
    ///////////////////////

    private static final int MOST_WRONG_ID = 9;

    /////////////////////
    //// CLASS VARS ////
    ////////////////////
    private int catalogId = 0;

    /**
     * Kept so anonymous listeners and the background task can reach the activity as a Context,
     * since inside them this means the inner object.
     */
    private Context context = this;

    /**
     * True for both the theory menu and a single theory entry; it is passed to every question
     * count and on to QuestionActivity.
     */
    private boolean theorieMode = false;
    /**
     * True only for the theory menu (extra theorie equal to 0). That screen builds no learn rows,
     * so click binding on learn rows is skipped.
     */
    private boolean theorieStart = false;
    private String title;

    /**
     * Labels and icon resource names of the learn rows; a row's index is also its index into
     * scores and the question type sent to QuestionActivity.
     */
    private String[] learnMenuTexts;
    private String[] learnMenuIcons;

    /**
     * Labels per catalog group, read by position: catalog id 13 reads entry 13 % 10 - 1 = 2 of
     * catalog1Texts for its title.
     */
    private String[] catalog1Texts;
    private String[] catalog2Texts;

    /**
     * Short texts printed over each catalog icon, in the same order as the labels.
     */
    private String[] catalog1IconTexts;
    private String[] catalog2IconTexts;

    private DemoLicense settings;
    private NoOpChecker exitHelper;

    private TestDatabaseHelper questionRepository;
    private LicenceChecker sessionTracker;
    private LayoutInflater inflater;
    private CheckerWithCallback lifecycleHandler;
    
    /**
     * Inflated once in onCreate and shown by whichever build method runs; contentLayout inside it
     * receives every section in the order they are added.
     */
    private LinearLayout rootLayout;
    private LinearLayout contentLayout;
    private LinearLayout headerLayout;
    /**
     * Replaced by each buildMenuItems call; attachClickListeners finds rows in it by their item
     * tags, so it must be built before binding.
     */
    private LinearLayout menuContainer;
    private LinearLayout catalog1Header;
    private LinearLayout catalog2Header;
    private LinearLayout theorieHeader;
    private RelativeLayout theorieDescriptionLayout;
    
    private TextView catalog1Title;
    private TextView catalog2Title;
    private TextView theorieHeaderTitle;
    private TextView toolbarTitle;

    private ImageView theorieIcon;
    private TextView theorieIconText;
    private TextView theorieHeaderText;
    private WebView descriptionWebView;
    private LinearLayout descriptionHeader;
    private ImageView expandButtonIcon;

    private TextView headerTitle1;
    
    private Button backButton;
    private ImageButton searchButton;
    
    /**
     * Read on the UI thread in onPreExecute and used as filters by every count in doInBackground.
     */
    private ArrayList<String> selectedClassNames;
    /**
     * One count per learn row, index 0 being the total that percentages divide by; filled from
     * settings in onCreate and replaced by the background count in onStart.
     */
    private ArrayList<Integer> scores;
    private String testSetName;
    
    /////////////////////
    //// LIFE CYCLE ////
    ////////////////////
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Android LifeCycle
    	super.onCreate(savedInstanceState);
        // Started here and stopped at the end of onResume; both back paths route finish through
        // it.
        exitHelper = new NoOpChecker(this);
        exitHelper.start();
        
    	// read settings and last test
    	settings = new DemoLicense(this);
    	lifecycleHandler = new CheckerWithCallback(this, settings);
    	// Stored counts, read while catalogId still holds its initial 0, give buildMenuItems
    	// numbers to show before onStart's recount replaces them.
    	scores = settings.getStatsForQuestion(this.catalogId);

    	// get global database questionRepository object
        questionRepository = TestDatabaseHelper.getInstance(this);

    	// start up license check
    	sessionTracker = new LicenceChecker(this);

    	// loading learn texts from ressource
    	learnMenuTexts = getResources().getStringArray(R.array.learnMenuTexts);
    	learnMenuIcons = getResources().getStringArray(R.array.learnMenuIcons);

    	catalog1Texts = getResources().getStringArray(R.array.catalog1Texts);
    	catalog1IconTexts = getResources().getStringArray(R.array.catalog1IconTexts);
    	catalog2Texts = getResources().getStringArray(R.array.catalog2Texts);
    	catalog2IconTexts = getResources().getStringArray(R.array.catalog2IconTexts);

    	// One inflater is reused by every build method below.
    	inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    	rootLayout = (LinearLayout) inflater.inflate(R.layout.learn, null);	
    	contentLayout = (LinearLayout) rootLayout.findViewById(R.id.learnContainer);	
        // text_header is inflated separately for each header because a view can have only one
        // parent.
        headerLayout = (LinearLayout) inflater.inflate(R.layout.text_header, null);
        headerTitle1 = (TextView) headerLayout.findViewById(R.id.textHeader);
        headerTitle1.setText(settings.getLicenceLabel() + " " + settings.getClassesText());

        //Init catalog title layouts
        catalog1Header = (LinearLayout) inflater.inflate(R.layout.text_header, null);	
        catalog1Title = (TextView) catalog1Header.findViewById(R.id.textHeader);
        catalog1Title.setText(getResources().getString(R.string.catalog1Title));
        catalog2Header = (LinearLayout) inflater.inflate(R.layout.text_header, null);	
        catalog2Title = (TextView) catalog2Header.findViewById(R.id.textHeader);
        catalog2Title.setText(getResources().getString(R.string.catalog2Title));

      	//Init theorie title layouts
        theorieHeader = (LinearLayout) inflater.inflate(R.layout.text_header, null);	
        theorieHeaderTitle = (TextView) theorieHeader.findViewById(R.id.textHeader);
        theorieHeaderTitle.setText(getResources().getString(R.string.theorie1Title));

        // Added to the screen only by buildCatalogView in theory mode; toggleDescription shows and
        // hides the WebView inside it.
        theorieDescriptionLayout = (RelativeLayout) inflater.inflate(R.layout.theorie_description_webview, null);
        descriptionWebView = (WebView) theorieDescriptionLayout.findViewById(R.id.tvExpandableDescriptionHolder);
        descriptionHeader = (LinearLayout) theorieDescriptionLayout.findViewById(R.id.theorie_description_header);

        theorieIcon = (ImageView) descriptionHeader.findViewById(R.id.theorie_item_icon);
        theorieIconText = (TextView) descriptionHeader.findViewById(R.id.theorie_item_icon_text);
        theorieHeaderText = (TextView) descriptionHeader.findViewById(R.id.theorie_header_text);
        expandButtonIcon = (ImageView) descriptionHeader.findViewById(R.id.theorie_expand_button_icon);

        //Click listener for expand collapse theorie
        theorieDescriptionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleDescription();
            }
        });

        descriptionWebView.setVerticalScrollBarEnabled(false);
        descriptionWebView.setHorizontalScrollBarEnabled(false);
        // Returning true consumes every touch, so the WebView neither scrolls nor handles it;
        // toggling only on ACTION_UP flips the state once per tap rather than on both press and
        // release.
        descriptionWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    toggleDescription();
                }
                return true;
            }
        });

        //Buttons preparation
        
        backButton = (Button) rootLayout.findViewById(R.id.toolbarBackButton);
        searchButton = (ImageButton) rootLayout.findViewById(R.id.toolbarSearchButton);
        
        backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
                exitHelper.runChecked(new Runnable() {
                    @Override
                    public void run() {
                    	finish();
                    }
                });
			}
		});
        searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent i = new Intent(context, SearchActivity.class);
                startActivity(i);
			}
		});
    	
    	// Extras choose the layout: theorie 0 gives the theory menu, any other theorie value opens
    	// that theory entry, otherwise the catalog value opens that catalog, and no extras give
    	// the learn top menu.
    	Bundle extras = getIntent().getExtras();
    	catalogId = 0;
    	if (extras != null) {
    		if (extras.containsKey("theorie") && extras.getInt("theorie", 0) == 0) {
    			theorieStart = true;
    			theorieMode = true;
    			buildMenu();
    		}
    		else if (extras.containsKey("theorie")) {
    			theorieMode = true;
    			catalogId = extras.getInt("theorie", 0);
        		buildCatalogView(catalogId);
    		}
        	else {
            	catalogId = extras.getInt("catalog", 0);                			
        		buildCatalogView(catalogId);
        	}
    	}
    	else {
    		buildMenu();
    	}
		// The theory menu never fills menuContainer, so binding learn rows there would have
		// nothing to find.
		if (!this.theorieStart) {
			attachClickListeners(catalogId);
		}
    }
    
    @Override
    public void onBackPressed() {
        // Same route as the toolbar back button.
        exitHelper.runChecked(new Runnable() {
            @Override
            public void run() {
            	finish();
            }
        });
    }
    
    /**
     * Android lifecycle
     */
    @Override
    public void onResume() {
    	// Runs before super.onResume; exitHelper is stopped last, ending the span begun in
    	// onCreate.
    	sessionTracker.checkFirstRunExpiry();
    	super.onResume();
        lifecycleHandler.onResume();
        
        FacebookAppActivator.activateApp(this);
    
        exitHelper.stop();
    }

    /**
     * Android lifecycle
     */
    @Override
    public void onPause() {
    	super.onPause();
        lifecycleHandler.onPause();
    }
    
    @Override public void onStop()
    {
    	// Analytics failures are swallowed so they never interrupt stopping.
    	super.onStop();
    	try {
    		AnalyticsHelper.stopTracking(this);
    	}
    	catch (Exception ex) {
    		
    	}
    	sessionTracker.onFailure();
    }
    
	@Override public void onDestroy()
	{
		super.onDestroy();
		// Releases the checker created in onCreate.
		sessionTracker.destroyLicenceChecker();
	}

	@Override public void onStart()
	{
		// An analytics failure is ignored. The statistics task below only starts here; its result
		// reaches the views later, after onStart has returned.
		try {
			AnalyticsHelper.startTracking(this);
		}
		catch (Exception ex) {
			
		}
		
		new AsyncTask<String, String, String>(){

			 // Reads settings on the UI thread so the background work has its filters ready.
			 protected void onPreExecute() {
			    	selectedClassNames = settings.getSelectedClassNames();
			    	testSetName = settings.getTestSet();
			    }
			 
			 // Updates counts in the rows already built, then re-binds clicks. A lookup that finds
			 // no learn row fails inside the try and is only logged, and rows without a count view
			 // leave countText null and are skipped.
			 protected void showMenuData(String result) {
				 Log.i("INFO","Learn onResumeSTart catalog : "+catalogId);
					for (int i = 0; i < learnMenuTexts.length; i++) {
						LinearLayout menuItem = (LinearLayout) rootLayout.findViewWithTag("item" + i);
			    		// Skips the last row unless on the top menu, because buildMenuItems does
			    		// not create it anywhere else.
			    		if (i != learnMenuTexts.length - 1 || catalogId == 0) {			
				    		try {	
				    			ProgressBar progressBar = (ProgressBar) menuItem.findViewById(R.id.learnMenuItemProgressBar);
				    			TextView percentText = (TextView) menuItem.findViewById(R.id.learnMenuItemPercent);
				    			TextView countText = (TextView) menuItem.findViewById(R.id.learnMenuItemCount);
				    			if (countText != null) {
				    			countText.setText("(" + scores.get(i) + ")");
				    			// Rounds a float ratio, so 2 of 3 answered shows 67% here, where
				    			// the integer division in buildMenuItems first showed 66%.
				    			percentText.setText(Math.round(scores.get(i) * 100.0f / scores.get(0)) + "%");
				    			progressBar.setProgress(Math.round((scores.get(i) * 100.0f) / scores.get(0)));
				    			}
				    		}
				    		catch (Exception ex) {
				    			ex.printStackTrace();
				    		}
						}
			    	}
					// Re-binding replaces each listener so the count it captured matches the new
					// scores.
					if (!LearnActivity.this.theorieStart) {
						attachClickListeners(catalogId);
					}
			 }
			 
			// Builds a fresh list instead of editing scores; every count uses the same catalog,
			// class, test-set and theory filters, and the first three values are also handed to
			// RateReminder.
			@Override
			protected String doInBackground(String... params) {				
				// Load scores
				scores = new ArrayList<Integer>();
				// 0
				int all = questionRepository.countQuestions(catalogId, selectedClassNames, testSetName, theorieMode);
				// Index order matches the learn menu rows: 0 total, 1 answered, 2 right, 3 wrong,
				// 4 difficult, 5 total minus answered, 6 input, 7 variations, 8 video, 9
				// fixed 0. Percentages divide by index 0.
				scores.add(all);
				RateReminder.setQuestionsAll(context, all);
				// 1
				int done = questionRepository.countStartedQuestions(catalogId, selectedClassNames, testSetName, theorieMode);
				scores.add(done);
				RateReminder.setQuestionsDone(context, done);
				// 2 - 9
				int right = questionRepository.countCorrectLast(catalogId, selectedClassNames, testSetName, theorieMode); //right
				scores.add(right);
				RateReminder.setQuestionsRight(context, right);
				scores.add(questionRepository.countWrongLast(catalogId, selectedClassNames, testSetName, theorieMode)); //wrong
				scores.add(questionRepository.countDifficultQuestions(catalogId, selectedClassNames, testSetName, theorieMode)); //difficult
				// Clamped so index 5 is never negative even if the started count exceeds the
				// total.
				scores.add(all - done < 0 ? 0 : all - done);
				scores.add(questionRepository.countInputQuestions(catalogId, selectedClassNames, testSetName, theorieMode)); //input
				scores.add(questionRepository.countVariations(catalogId, selectedClassNames, testSetName, theorieMode)); //variations
				scores.add(questionRepository.countVideoQuestions(catalogId, selectedClassNames, testSetName, theorieMode)); //video
				// A tenth entry gives index 9 (MOST_WRONG_ID) a value. That row opens
				// MostWrongActivity whatever its count.
				scores.add(0);
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Runs on the UI thread, where the views may be touched.
				showMenuData(result);
			}			
		}.execute(" ");

		super.onStart();
		Log.i("INFO","Learn onResumeSTop");
	}
	
    //////////////////////////////Menu//////////////////////////////
    
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.fuhrerschein, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
		case R.id.icSettings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
			
		case R.id.icSearch:
			startActivity(new Intent(this, SearchActivity.class));
			return true;

		default:
			// Any item other than settings and search sends the whole task to the background
			// before the default handling.
			this.moveTaskToBack(true); 
			return super.onOptionsItemSelected(menuItem);
		}
	}
	
/**
 * Fills contentLayout with either the learn top menu and both catalog lists or the two theory
 * groups, then shows rootLayout; the banner and toolbar lookups need setContentView to have run
 * first.
 */
private void buildMenu() {
		
		if(!theorieMode) {
			//Learn header
			contentLayout.addView(headerLayout);

			// Id 0 marks the top menu, the one case where the last learn row is built.
			buildMenuItems(0);			
			contentLayout.addView(menuContainer);			
		}
		
		if(theorieMode) {
			//Theorie Header
			contentLayout.addView(theorieHeader);
			
			//Theorie 1 Menu
			contentLayout.addView(buildTheorieMenu(1));
				
			//Theorie 2 Menu
			contentLayout.addView(buildTheorieMenu(2));
		}
		
		else {	
			//Catalog 1 Header			
			contentLayout.addView(catalog1Header);
		
			//Catalog 1 Menu
			contentLayout.addView(buildCatalogMenu(1));
			
			//Catalog 2 Header
			contentLayout.addView(catalog2Header);
			
			//Catalog 2 Menu
			contentLayout.addView(buildCatalogMenu(2));
		}
		
		//Spacer
		LinearLayout space = (LinearLayout) inflater.inflate(R.layout.space, null);	
		contentLayout.addView(space);
		
		setContentView(rootLayout);
		
		// The ad container is looked up only after setContentView so findViewById can see it.
		if (BannerAdHelper.shouldShowBanner(context)) {
			BannerAdHelper.showBanner(this, (LinearLayout) findViewById(R.id.adContainer));
		}

		toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
		toolbarTitle.setText(theorieMode?getResources().getString(R.string.mainMenuTheorieText):getResources().getString(R.string.learnTitle));
	
	}

	/**
	 * Flips the WebView between visible and gone and swaps the indicator drawable to match; GONE
	 * also gives up its layout space.
	 */
	private void toggleDescription() {
	
		if (descriptionWebView.getVisibility() == RelativeLayout.VISIBLE){
			descriptionWebView.setVisibility(RelativeLayout.GONE);
			expandButtonIcon.setImageResource(R.drawable.dindicator);
		}else{
			descriptionWebView.setVisibility(RelativeLayout.VISIBLE);
			expandButtonIcon.setImageResource(R.drawable.uindicator);
		}
	}

	/**
	 * Builds the screen for one catalog or theory entry: a theory description block or the learn
	 * header, then the learn rows without the top-menu-only last row, then a spacer.
	 */
	private void buildCatalogView(int id) {
	
		// Content and theme are fetched only in theory mode; otherwise theorie stays null and is
		// not read below.
		String content = (theorieMode?questionRepository.getTheoryContent(id):"");	
		ContentItem theorie = (theorieMode?questionRepository.getTheory(id):null);
		if (theorieMode) {
			LinearLayout space = (LinearLayout) inflater.inflate(R.layout.space, null);	
			LinearLayout space2 = (LinearLayout) inflater.inflate(R.layout.space, null);
			
			// A theme for all classes gets the red icon, any other the yellow one, matching the
			// two theory menu groups.
			if (theorie.isForAll()) {
				theorieIcon.setImageResource(R.drawable.theorie_icon_red);
			} else {
				theorieIcon.setImageResource(R.drawable.theorie_icon_yellow);
			}
			
			theorieIconText.setText(theorie.getTheme() + "");
			theorieHeaderText.setText((theorie.getTitle()));
			// The HTML is loaded as data with an explicit UTF-8 charset so non-ASCII text shows
			// correctly.
			descriptionWebView.loadData(content, "text/html; charset=utf-8", "utf-8");
			
			contentLayout.addView(space);
			contentLayout.addView(theorieDescriptionLayout);
			contentLayout.addView(space2);
		}
		else {
			contentLayout.addView(headerLayout);
		}
		
		buildMenuItems(id);
		
		contentLayout.addView(menuContainer);
		
		LinearLayout space = (LinearLayout) inflater.inflate(R.layout.space, null);	
		contentLayout.addView(space);
		
		setContentView(rootLayout);
	
		if (BannerAdHelper.shouldShowBanner(context))
			BannerAdHelper.showBanner(this, (LinearLayout) findViewById(R.id.adContainer));

		toolbarTitle = (TextView) findViewById(R.id.toolbarTitle); 
        		
		// Catalog ids are group * 10 + position + 1, so id 13 gives 13 / 10 = 1 and 13 % 10 = 3,
		// the title "1.3 " plus catalog1Texts[2]; any tens digit other than 1 reads catalog2Texts.
		if (theorieMode) {
			title = getString(R.string.mainMenuTheorieText);
		}
		else if ((id/10) == 1) {
			title = (id/10) + "." + ((id)%10) + " " + catalog1Texts[(id%10)-1];
		}
		else {
			title = (id/10) + "." + ((id)%10) + " " + catalog2Texts[(id%10)-1];		
		}

		toolbarTitle.setText(title);
        toolbarTitle.setFocusable(true);
        toolbarTitle.requestFocus();
        toolbarTitle.setSelected(true);
	}
	
	/**
	 * Creates the learn rows in a new menuContainer, tagging each "item" plus its index for the
	 * binding and refresh code; scores must hold an entry for every row shown.
	 */
	private void buildMenuItems(int id) {
		
		menuContainer = (LinearLayout) inflater.inflate(R.layout.menu_container, null);
		
		for (int i = 0; i < learnMenuTexts.length; i++) {
			LinearLayout menuItem = (LinearLayout) inflater.inflate(R.layout.learn_menu_item, null);
			menuItem.setTag("item" + i);
			
			// When id is not 0 the last row is left out, so the row before it takes the closing
			// background.
			if (i != learnMenuTexts.length - 1 || id == 0) {			
				if (i == 0) {
					menuItem.setBackgroundResource(R.drawable.list_item_background_first);
				} else if ((i == learnMenuTexts.length - 1 && id == 0) ||
						   (i == learnMenuTexts.length - 2 && id != 0))	{				
					menuItem.setBackgroundResource(R.drawable.list_item_background_last);
				} else {
					menuItem.setBackgroundResource(R.drawable.list_item_background);
				}

				ImageView learnMenuIcon = (ImageView) menuItem.findViewById(R.id.learnMenuItemIcon);
				TextView learnMenuText = (TextView) menuItem.findViewById(R.id.learnMenuItemText);
				ProgressBar progressBar = (ProgressBar) menuItem.findViewById(R.id.learnMenuItemProgressBar);
				TextView percentText = (TextView) menuItem.findViewById(R.id.learnMenuItemPercent);
                TextView countText = (TextView) menuItem.findViewById(R.id.learnMenuItemCount);
				
				// The icon name from the resource array is resolved to a drawable id at run time.
				learnMenuIcon.setImageResource(getResources().getIdentifier(learnMenuIcons[i], "drawable", getPackageName()));
				learnMenuText.setText(learnMenuTexts[i]);
				countText.setText("(" + scores.get(i) + ")");
				
				try	{
					// Integer division: 50 of 200 gives 25%; a total of 0 throws and the catch
					// shows 0%.
					percentText.setText((scores.get(i) * 100) / scores.get(0) + "%");
				}
				catch(Exception ex)	{
					percentText.setText("0%");
				}
				try	{
					progressBar.setProgress((scores.get(i) * 100) / scores.get(0));
				}
				catch(Exception ex)	{
					progressBar.setProgress(0);
				}
				
				// The last row (index 9) keeps only its icon and label; its count, progress and
				// percent views are removed.
				if (i == learnMenuTexts.length - 1) {
					menuItem.removeView(countText);
					menuItem.removeView(progressBar);					
					menuItem.removeView(percentText);
					percentText.setText("");
				}				
				
				menuItem.setPadding(12, 12, 12, 12);
				menuContainer.addView(menuItem);
				
				// Separators go below every shown row but the final one: rows up to length - 3 in
				// a catalog, up to length - 2 on the top menu.
				if (i < learnMenuTexts.length - 2 && id != 0) {
					inflater.inflate(R.layout.menu_separator, menuContainer);
				}
				else if (i < learnMenuTexts.length - 1 && id == 0) {
					inflater.inflate(R.layout.menu_separator, menuContainer);		
				}
			}
		}
	}
	
	/**
	 * Binds each shown learn row; it must run after buildMenuItems and again whenever scores
	 * change, since each listener keeps the count it was given.
	 */
	private void attachClickListeners(int id){
		for (int i = 0; i < learnMenuTexts.length; i++) {
			LinearLayout menuItem = (LinearLayout) menuContainer.findViewWithTag("item" + i);
			
			if (i != learnMenuTexts.length - 1 || id == 0) {			
				switch(i) {
				
				// Index 9 opens MostWrongActivity without checking any count.
				case MOST_WRONG_ID:
					menuItem.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View v) {							
							Intent i = new Intent(LearnActivity.this, MostWrongActivity.class);
							startActivity(i);
						}
					});
					break;
					
				default:
			    	// Falls back to the stored stats for this id when no counts are loaded yet.
			    	if (scores == null || scores.isEmpty()) {
			    		scores = settings.getStatsForQuestion(id);
			    	}
					menuItem.setOnClickListener(menuItemClickListener(menuItem, id, i, scores.get(i)));
					break;
				}
			}
		}
	}

	
	/**
	 * Builds one catalog group's rows; entries labeled "(nicht belegt)" get no click listener and
	 * are greyed with no right icon.
	 */
	private LinearLayout buildCatalogMenu(int group) {
		LinearLayout menu = (LinearLayout) inflater.inflate(R.layout.menu_container, null);
		String[] catalogTexts;
		String[] catalogIconTexts;
		
		if (group == 1){
			catalogTexts = catalog1Texts;
			catalogIconTexts = catalog1IconTexts;
		} else {			
			catalogTexts = catalog2Texts;
			catalogIconTexts = catalog2IconTexts;
		} 
		
		for (int i = 0; i < catalogTexts.length; i++) {
			LinearLayout menuItem = (LinearLayout) inflater.inflate(R.layout.catalog_menu_item, null);
			menuItem.setTag("item" + i);
			
			if (!catalogTexts[i].equals("(nicht belegt)")) {
				// Row i of group 1 gets id 1 * 10 + i + 1, so i = 2 gives 13; the name string is
				// concatenated left to right, giving "1020" for the same row.
				menuItem.setOnClickListener(catalogClickListener(menuItem, group*10+i+1, ""+group*10+i+"0"));
			} else {
				TextView catalogMenuItemText = (TextView) menuItem.findViewById(R.id.catalogMenuItemText);
				catalogMenuItemText.setTextColor(getResources().getColor(R.color.lightGreyText));
				ImageView catalogMenuItemRightIcon = (ImageView) menuItem.findViewById(R.id.catalogMenuItemRightIcon);
				catalogMenuItemRightIcon.setImageDrawable(null);
			}			
			
			// First and last rows get the rounded backgrounds, all others the plain one.
			if (i == 0) {
				menuItem.setBackgroundResource(R.drawable.list_item_background_first);
			} else if (i == catalogTexts.length - 1) {				
				menuItem.setBackgroundResource(R.drawable.list_item_background_last);
			} else {
				menuItem.setBackgroundResource(R.drawable.list_item_background);
			}
			
			TextView catalogMenuText = (TextView) menuItem.findViewById(R.id.catalogMenuItemText);
			catalogMenuText.setText(catalogTexts[i]);
			
			ImageView catalogMenuIcon = (ImageView) menuItem.findViewById(R.id.catalogMenuItemIcon);
			TextView catalogMenuIconText = (TextView) menuItem.findViewById(R.id.catalogMenuItemIconText);
			
			if (group == 1) {
				catalogMenuIcon.setImageResource(R.drawable.catalog_icon_green);
			} else {
				catalogMenuIcon.setImageResource(R.drawable.catalog_icon_violet);
			}

			catalogMenuIconText.setText(catalogIconTexts[i]);
			menuItem.setPadding(12, 14, 12, 14);
			menu.addView(menuItem);
			
			if (i < catalogTexts.length - 1) {
				inflater.inflate(R.layout.menu_separator, menu);
			}
		}
		
		return menu;
	}
	
	/**
	 * Collects theory themes for one group and lays them out in sections, each started by a theme
	 * numbered 1 and given its own container; group 2 sections also get a header naming a class.
	 */
	private LinearLayout buildTheorieMenu(int group) {
		ArrayList<ContentItem> allThemes = questionRepository.getTheories();
		ArrayList<ContentItem> themes = new ArrayList<ContentItem>();
		LinearLayout menuOuterContainer = (LinearLayout) inflater.inflate(R.layout.menu_outer_container, null);
		LinearLayout menu = (LinearLayout) inflater.inflate(R.layout.menu_container, null);
				
		if(group == 1) {
			// Group 1 keeps every theme visible to any selected class.
			for (ContentItem item : allThemes) {
				if (item.isVisibleToAny(settings.getSelectedClassNumbers())) {
					themes.add(item);
				}
			}
		} else if(group == 2) {	
			// Group 2 walks the selected classes in order and adds each class's themes that are
			// not for all classes, skipping duplicates, so sections follow the class order.
			for(int id : settings.getSelectedClassNumbers()) {				
				for (ContentItem item : allThemes) {
					if (!themes.contains(item) && item.containsClass(id) && !item.isForAll()) {
						themes.add(item);
					}
				}
			}
		}
		
		int z = 0;
		for (int i = 0; i < themes.size(); i++) {
			// A theme number of 1 starts a new section with a fresh container.
			boolean newSection = themes.get(i).getTheme() == 1;
			
			if (newSection) {				
				if (!themes.get(i).isForAll()) {
					
					LinearLayout titleHeader = (LinearLayout) inflater.inflate(R.layout.text_header, null);
					TextView theorie2Title = (TextView) titleHeader.findViewById(R.id.textHeader);
					
					// z advances once per headed section, so the n-th such section is titled with
					// the n-th selected class number.
					int themeId = settings.getSelectedClassNumbers().get(z);								
					String theorie2TitleText = getResources().getString(R.string.theorie2Title, InfoDialogHelper.getClassName(this, themeId));
					theorie2Title.setText(theorie2TitleText);
					menuOuterContainer.addView(titleHeader);
					z++;
				}
				
				menu = (LinearLayout) inflater.inflate(R.layout.menu_container, null);
				menuOuterContainer.addView(menu);
			}
			
			LinearLayout menuItem = (LinearLayout) inflater.inflate(R.layout.catalog_menu_item, null);
			menuItem.setTag("theorieItem" + themes.get(i).getId());
			
			menuItem.setOnClickListener(theorieClickListener(themes.get(i).getId()));			
			
			if (newSection) {
				menuItem.setBackgroundResource(R.drawable.list_item_background_first);
			} else if (i == themes.size() - 1 || themes.get(i + 1).getTheme() == 1) {
				menuItem.setBackgroundResource(R.drawable.list_item_background_last);
			} else {
				menuItem.setBackgroundResource(R.drawable.list_item_background);
			}												

			TextView theorieMenuText = (TextView) menuItem.findViewById(R.id.catalogMenuItemText);
			theorieMenuText.setText(themes.get(i).getTitle());
			
			ImageView theorieMenuIcon = (ImageView) menuItem.findViewById(R.id.catalogMenuItemIcon);
			TextView theorieMenuIconText = (TextView) menuItem.findViewById(R.id.catalogMenuItemIconText);
			if (group == 1) {
				theorieMenuIcon.setImageResource(R.drawable.theorie_icon_red);
			} else if (group == 2) {
				theorieMenuIcon.setImageResource(R.drawable.theorie_icon_yellow);
			}
			theorieMenuIconText.setText(themes.get(i).getTheme() + "");
			
			menuItem.setPadding(12, 14, 12, 14);
			menu.addView(menuItem);
					
			// No separator before a section start, since that row begins a new container.
			if (i < themes.size() - 1 && themes.get(i + 1).getTheme() != 1) {
				inflater.inflate(R.layout.menu_separator, menu);
			}
		}
		
		return menuOuterContainer;
	}
	
	/**
	 * The count is taken at click time with the current settings. With no questions, the dialog's
	 * OK still opens the catalog, so that screen opens with zero counts.
	 */
	private View.OnClickListener catalogClickListener(LinearLayout menuItem, int id, String fullname){
		final int catalog = id;
		final String catalogName = fullname;
        return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int amont = TestDatabaseHelper.getInstance(context).countQuestions(catalog, settings.getSelectedClassNames(), settings.getTestSet(), theorieMode);
				if (amont <= 0) {
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setMessage(getResources().getString(R.string.cNO_QUESTION_FOUND));
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent i = new Intent(LearnActivity.this, LearnActivity.class);
							// set catalog id to learn from
							i.putExtra("catalog", catalog);
							// set catalog name for top ui
							i.putExtra("catalogName", catalogName);
				    		startActivity(i);
						}
					});
					alertDialog.show();
				}
				else {
					Intent i = new Intent(LearnActivity.this, LearnActivity.class);
					// set catalog id to learn from
					i.putExtra("catalog", catalog);
					// set catalog name for top ui
					i.putExtra("catalogName", catalogName);
		    		startActivity(i);
				}
			}
		};
	}
	
	/**
	 * Counts using the theory id in the catalog slot; the new instance gets a non-zero theorie
	 * extra and so opens this entry through buildCatalogView.
	 */
	private View.OnClickListener theorieClickListener(int id){
		final int theorieId = id;
        return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int amont = TestDatabaseHelper.getInstance(context).countQuestions(theorieId, settings.getSelectedClassNames(), settings.getTestSet(), theorieMode);
				if (amont <= 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(getResources().getString(R.string.cNO_QUESTION_FOUND))
	                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   Intent i = new Intent(LearnActivity.this, LearnActivity.class);
	                    	   i.putExtra("theorie", theorieId);
	                    	   startActivity(i);
	                       }
	                   });
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
				else {
					Intent i = new Intent(LearnActivity.this, LearnActivity.class);
			    	i.putExtra("theorie", theorieId);
			    	startActivity(i);
				}
			}
		};
	}
	
	/**
	 * The count is captured when bound. A positive count opens QuestionActivity with the catalog
	 * id, the row index as type and the theory flag as a boolean; otherwise a dialog shows whose
	 * OK only closes it.
	 */
	private View.OnClickListener menuItemClickListener(LinearLayout menuItem, int id, int i, int amont) {
		
		final int count = amont;
		final int position = i;
		final int catalog = id;
		
        return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (count > 0) {
					Intent i = new Intent(LearnActivity.this, QuestionActivity.class);
					i.putExtra("catalog", catalog);
					i.putExtra("type", position);
					i.putExtra("theorie", theorieMode);
					startActivity(i);
				}
				else {
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setMessage(getResources().getString(R.string.cNO_QUESTION_FOUND));
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					alertDialog.show();
				}
			}
		};
	}
	
}

/*
 * Runs a timed test of multiple-choice and number-input questions, then turns the same screen into
 * a scored review. A background task loads the questions. Three reusable slots in a ViewAnimator
 * then hold the previous, current and next question, so each swipe rebuilds only one neighbour.
 * Checkbox listeners and text watchers write answers straight into the Question objects, and the
 * bottom buttons and the unanswered counter read them back. Submitting or running out of time
 * leads to showResults, which scores each selected class, stores the outcome and sets mode 2,
 * making later displays read-only and colour-coded.
 */
package com.jalreza.de;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.jalreza.de.full.R;
import com.jalreza.de.units.AnalyticsHelper;
import com.jalreza.de.units.BannerAdHelper;
import com.jalreza.de.units.BitmapLoader;
import com.jalreza.de.units.CheckerWithCallback;
import com.jalreza.de.units.CustomWebView;
import com.jalreza.de.units.DefaultLicenceChecker;
import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.InfoDialogHelper;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.BannerAdCallback;
import com.jalreza.de.units.NoOpChecker;
import com.jalreza.de.units.Question;
import com.jalreza.de.units.QuestionSpeaker;
import com.jalreza.de.units.RateReminder;
import com.jalreza.de.units.TestDatabaseHelper;
import com.jalreza.de.units.VideoDialog;
import com.jalreza.de.units.VideoManager2;
import com.jalreza.de.units.ZoomableImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Semaphore;

public class TestActivity extends Activity implements View.OnClickListener,
		AdListener, BannerAdCallback {
	
	/**
	 * Last bitmap decoded by loadThumbnail. The pre-draw resizing and the fullscreen zoom dialog
	 * both read it, so after a failed decode it still holds the previous question's image.
	 */
	private Bitmap thumbnail;
	private LicenceChecker adManager;
	private RateReminder rateReminder;
	private VideoDialog videoDialog;
	private QuestionSpeaker speaker;

	/**
	 * The activity itself under another name, for use inside anonymous listeners and tasks where
	 * this would mean the inner object.
	 */
	private Context context = this;

	private FrameLayout questionContainer;
	private TextView infoText;
	private EditText inputField;
	private LinearLayout resultRow;
	private LinearLayout classButtonsContainer;
	private LinearLayout questionButtonsContainer;
	/**
	 * mainSwitcher flips between the question screen and a second child, which showResults
	 * replaces with the results layout. bottomSwitcher flips between pages of the bottom toolbar.
	 */
	private ViewSwitcher mainSwitcher;
	private ViewSwitcher bottomSwitcher;
	private ViewAnimator questionAnimator;
	/**
	 * The three slot layouts of questionAnimator, filled in showQuestions in the order slide0,
	 * slide1, slide2. Indexes are taken modulo 3: slideIndex is the visible slot, (slideIndex + 1)
	 * % 3 holds the next question and (slideIndex + 2) % 3 the previous one.
	 */
	ArrayList<LinearLayout> slides = new ArrayList<LinearLayout>();

	private Button nextButton;
	private Button cancelButton;
	private Button counterButton;
	private Button actionButton;
	private Button markButton;
	private TextView classesText;
	private TextView pointsText;
	private TextView numberText;
	private TextView counterText;
	private TextView counterAllText; 

	private CustomWebView imageView;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	private CountDownTimer countDownTimer;
	/**
	 * Started in onCreate and stopped in onResume. The abort and back paths call finish through
	 * its runChecked rather than directly.
	 */
	private NoOpChecker finishHandler;
	private CheckerWithCallback lifecycleTracker;

	private LayoutInflater inflater;
	private Question currentQuestion;
	private ArrayList<Question> questions = new ArrayList<Question>();
	/**
	 * Count of marked questions. The mark button raises or lowers it before the question's flag is
	 * toggled, and confirmCancelTest reports it.
	 */
	private Integer markedCount = 0;

	/**
	 * Position of the current question in questions, kept within 0..size-1 by wrapping in both
	 * directions.
	 */
	private int currentIndex = 0;
	/**
	 * Visible slot. It starts at 1 because showQuestions puts the current question in slide1 and
	 * shows child 1.
	 */
	private int slideIndex = 1;
	/**
	 * Class of the previous question while showQuestions builds the buttons. A new class button
	 * starts whenever the class name changes, so a class whose questions are not consecutive gets
	 * more than one button.
	 */
	private String lastClass = "";
	/**
	 * Class whose question buttons are visible in the bottom panel. It is set from the current
	 * question or by a class button.
	 */
	private String currentClass = null;
	private ArrayList<String> classNames = new ArrayList<String>();
	/**
	 * Unanswered questions, first set in showQuestions and then recounted by updateQuestionsLeft
	 * after each answer change.
	 */
	private Integer questionsLeft;

	private String testNumber;
	/**
	 * Set to 2 only by showResults and never back to 1 here. It is saved with the instance state,
	 * so a recreated activity rebuilds the review.
	 */
	private Integer mode = 1; // 1=run 2=results
	/**
	 * Milliseconds left, rewritten on every tick. The default is 1000 * 60 * 60 = 3,600,000, one
	 * hour, and it is saved with the instance state.
	 */
	private long remainingTime;
	/**
	 * Snapshot of remainingTime, taken in onPause when a timer was running. onResume restarts the
	 * countdown from it only above 2000 ms. It stays 0 before the first pause and is set to 0 on
	 * submit.
	 */
	private long pausedTimeLeft;
	/**
	 * 1 when testSettings.isErsterwerb() holds, else 2; it is passed to the question query.
	 */
	private Integer testType;

	private MediaPlayer correctSound;
	private MediaPlayer wrongSound;
	private MediaPlayer explanationSound;
	private MediaPlayer difficultSound;
	private MediaPlayer pageSound;

	private DemoLicense testSettings;
	private TestDatabaseHelper testRepository;
	/**
	 * Maps question id to an answer-order value in 0..5. It is 0 for every question when shuffling
	 * is off. It is saved with the instance state, so answer order stays the same across
	 * recreation. readQuestion receives the same value.
	 */
	private HashMap<Integer, Integer> randomOrders = new HashMap<Integer, Integer>();
	/**
	 * Source of the answer-order values 0..5, drawn once per question in loadQuestions.
	 */
	private Random random = new Random();
	/**
	 * A single Toast whose text is replaced before each show, used by the mark and difficult
	 * buttons.
	 */
	private Toast toast;

	/**
	 * One permit. showNextQuestion and showPreviousQuestion take it with tryAcquire, and
	 * UnlockTask hands it back about 300 ms later, so moves requested during that time are
	 * dropped, not queued.
	 */
	private Semaphore lock = new Semaphore(1);

	/**
	 * True when onCreate found saved state. It keeps loadQuestions from querying new questions and
	 * is passed to showResults so results are not stored twice.
	 */
	private boolean restored = false;
	private SharedPreferences prefs;
	/**
	 * Which mainSwitcher page is shown in review mode, SCREEN_QUESTION or SCREEN_RESULTS. It is
	 * saved so showResults can reopen the same page after recreation.
	 */
	private int screenState = 0;
	private static int SCREEN_QUESTION = 0, SCREEN_RESULTS = 1;

	/**
	 * Larger screen dimension from BannerAdHelper; together with the density it picks the size of
	 * the result grid buttons.
	 */
	private int screenWidthDp = 0;

	/**
	 * Sets up helpers, restores the saved state if present, wires the fixed views and starts
	 * LoadQuestionsTask. Questions, slides and the timer are ready only after that task's
	 * onPostExecute, so code here must not touch them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adManager = new LicenceChecker(this);
		rateReminder = new RateReminder(this);
		videoDialog = new VideoDialog(this, R.style.Dialog_Fullscreen);
		speaker = new QuestionSpeaker(this);

		screenWidthDp = BannerAdHelper.getLargerScreenDimension(this);

		remainingTime = 1000 * 60 * 60;
		prefs = getSharedPreferences("userDetails", MODE_PRIVATE);
		

		// Each key matches one written in onSaveInstanceState. The restored answers live inside
		// the parcelled Question objects.
		if (savedInstanceState != null) {
			testNumber = savedInstanceState.getString("tno");
			questions = savedInstanceState
					.getParcelableArrayList("questions");
			remainingTime = savedInstanceState.getLong("countDownTime",
					1000 * 60 * 60);
			currentIndex = savedInstanceState.getInt("currentQuestionNo", 0);
			// getSerializable returns Object, so this cast to the map type is unchecked.
			randomOrders = (HashMap<Integer, Integer>) savedInstanceState
					.getSerializable("randoms");
			mode = savedInstanceState.getInt("mode", 1);
			screenState = savedInstanceState.getInt("screen", SCREEN_QUESTION);
			markedCount = savedInstanceState.getInt("markedCount", 0);
			restored = true;
		}

		testRepository = TestDatabaseHelper.getInstance(this);
		testSettings = new DemoLicense(this);
		lifecycleTracker = new CheckerWithCallback(this, testSettings);
		// Names of the classes chosen in the settings; they select the questions to load.
		classNames = testSettings.getSelectedClassNames();
		finishHandler = new NoOpChecker(this);
		finishHandler.start();
		// No timer runs until showQuestions calls startCountdown. A pause before that finds null
		// and leaves pausedTimeLeft at 0.
		countDownTimer = null;

		if (testSettings.isErsterwerb()) {
			testType = 1;
		} else {
			testType = 2;
		}

		toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		// Window features must be requested before setContentView; Android throws once content is
		// set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.test_container);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adContainer);
		BannerAdHelper.showBanner(this, adLayout);

		setProgressBarVisibility(true);
		cancelButton = (Button) findViewById(R.id.qCancelButton);
		nextButton = (Button) findViewById(R.id.qNextButton);

		markButton = (Button) findViewById(R.id.qMarkButton);
		counterButton = (Button) findViewById(R.id.qCounterButton);
		bottomSwitcher = (ViewSwitcher) findViewById(R.id.qViewSwitcher);
		mainSwitcher = (ViewSwitcher) findViewById(R.id.qMainViewSwitcher);
		counterButton = (Button) findViewById(R.id.qCounterButton);

		questionButtonsContainer = (LinearLayout) findViewById(R.id.testDialogQuestionsContainer);
		classButtonsContainer = (LinearLayout) findViewById(R.id.testDialogClassesContainer);

		questionAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);
		imageView = (CustomWebView) findViewById(R.id.qViewImage);
		imageView.getSettings().setBuiltInZoomControls(true);
		imageView.getSettings().setSupportZoom(true);
		imageView.getSettings().setUseWideViewPort(true);
		imageView.getSettings().setLoadWithOverviewMode(true);
		imageView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		imageView.setViewSwitcher(mainSwitcher);

		classButtonsContainer = (LinearLayout) findViewById(R.id.classButtonsContainer);
		questionButtonsContainer = (LinearLayout) findViewById(R.id.testDialogQuestionsContainer);

		pointsText = (TextView) findViewById(R.id.qPoints);
		counterAllText = (TextView) findViewById(R.id.qCounterAll);
		classesText = ((TextView) findViewById(R.id.qClasses));
		classesText.setText(testSettings.getClassesText());
		counterText = (TextView) findViewById(R.id.qCounter);
		numberText = (TextView) findViewById(R.id.qNumber);

		// Cancel asks to abort without scoring, next behaves like a left swipe, and the counter
		// button, which also shows the remaining time, asks to submit.
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {
				confirmAbortTest();
			}
		});

		nextButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {
				showNextQuestion();
			}
		});

		counterButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {
				confirmCancelTest();
			}
		});

		// Swipes on the question area go through SwipeListener. A leftward fling moves to the next
		// question, a rightward one to the previous.
		gestureDetector = new GestureDetector(this, new SwipeListener());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		questionAnimator.setOnClickListener(this);
		questionAnimator.setOnTouchListener(gestureListener);

		 ((ImageButton) findViewById(R.id.qButtonUp))
		 .setOnClickListener(new Button.OnClickListener() {
		 public void onClick(final View v) {
		 bottomSwitcher.showNext();
		 }
		 });
		
		 ((ImageButton) findViewById(R.id.qButtonDown))
		 .setOnClickListener(new Button.OnClickListener() {
		 public void onClick(final View v) {
		 bottomSwitcher.showPrevious();
		 }
		 });

		// MediaPlayer.create returns null when a sound cannot be prepared, which is why each
		// playback site checks for null.
		correctSound = MediaPlayer.create(context, R.raw.correct);
		wrongSound = MediaPlayer.create(context, R.raw.wrong);
		explanationSound = MediaPlayer.create(context, R.raw.explanation);
		difficultSound = MediaPlayer.create(context, R.raw.difficult);
		pageSound = MediaPlayer.create(context, R.raw.page);

		// From Honeycomb on, executeOnExecutor with the thread pool keeps this task from waiting
		// behind other AsyncTasks on the default serial executor. Older versions only have
		// execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LoadQuestionsTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, " ");
		} else {
			new LoadQuestionsTask().execute(" ");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracking errors are swallowed, so analytics never stops the activity from starting or
		// stopping.
		try {
			AnalyticsHelper.startTracking(this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			AnalyticsHelper.stopTracking(this);
		} catch (Exception e) {
		}
		adManager.onFailure();
	}
	
	/**
	 * Ad SDK callback. It marks the banner as loaded, redoes the ad-dependent layout, then resizes
	 * the visible slot's image to the scaled bitmap once before its next draw.
	 */
	@Override
	public void onAdLoaded(Ad ad, AdProperties props) {
		BannerAdHelper.adLoaded = true;
		refreshAdLayout();


		try {
			// slides is empty until the questions have loaded, so an ad arriving earlier lands in
			// the IndexOutOfBoundsException handler below.
			final ImageView questionImage = (ImageView) slides.get(slideIndex)
					.findViewById(R.id.qImage);

			if (questionImage != null) {
				// Filling the parent first lets the pre-draw pass below read the scale the
				// ImageView chose for the full space.
				questionImage.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				ViewTreeObserver ob = questionImage.getViewTreeObserver();
				if (ob != null) {
					try {
						ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
							private boolean drawn = false;

							public boolean onPreDraw() {
								if (!drawn) {
									try {
										// The offset centres the scaled bitmap horizontally.
										// Example: width 600, scale 1.5 and a 300 px bitmap give
										// (600 - 450) / 2 = 75.
										int width = questionImage
												.getMeasuredWidth();
										float[] values = new float[9];
										questionImage.getImageMatrix()
												.getValues(values);

										float scalex = values[Matrix.MSCALE_X];
										float scaley = values[Matrix.MSCALE_Y];
										int redundantXSpace = Math
												.round((width - scalex
														* thumbnail.getWidth()) / 2.0f);

										questionImage.getImageMatrix()
												.postTranslate(
														redundantXSpace, 0);

										// For catalogs whose name contains "-M", the width is 5 px
										// less than the scaled bitmap width.
										if (currentQuestion.getCatalog().contains("-M")) {
											questionImage
													.setLayoutParams(new LinearLayout.LayoutParams(
															Math.round(thumbnail
																	.getWidth()
																	* scaley) - 5,
															Math.round(thumbnail
																	.getHeight()
																	* scaley)));
										} else {
											questionImage
													.setLayoutParams(new LinearLayout.LayoutParams(
															Math.round(thumbnail
																	.getWidth()
																	* scaley),
															Math.round(thumbnail
																	.getHeight()
																	* scaley)));
										}
										drawn = true;
									} catch (Exception e) {
									}
								}
								// The listener removes itself after its first call, and drawn
								// guards against a repeat, so the resize happens once. Returning
								// true lets the frame draw.
								questionImage.getViewTreeObserver()
										.removeOnPreDrawListener(this);
								return true;
							}
						};

						ob.addOnPreDrawListener(listener);
					} catch (NullPointerException e) {
					}

				}
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onAdDismissed(Ad arg0) {

	}

	@Override
	public void onAdExpanded(Ad arg0) {

	}

	@Override
	public void onAdCollapsed(Ad arg0) {

	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) {
		// Only clears the flag; the ad-dependent sizes are applied again on the next
		// displayQuestion.
		BannerAdHelper.adLoaded = false;
	}

	/**
	 * Saves exactly what onCreate reads back: test number, remaining time, position, the questions
	 * with their answers, answer orders, mode, visible screen and marked count.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tno", testNumber);
		outState.putLong("countDownTime", remainingTime);
		outState.putInt("currentQuestionNo", currentIndex);
		outState.putParcelableArrayList("questions", this.questions);
		outState.putSerializable("randoms", this.randomOrders);
		outState.putInt("mode", mode);
		outState.putInt("screen", screenState);
		outState.putInt("markedCount", markedCount);
	}

	/**
	 * Creates and starts a timer with one-second ticks. It is stored in countDownTimer so onPause
	 * can cancel it and onResume can tell whether one is running.
	 */
	private void startCountdown(final Long time) {
		countDownTimer = new CountDownTimer(time, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				remainingTime = millisUntilFinished;
				// Example: 125,000 ms gives seconds 5 and minutes 2, so the prefix "0" and the
				// ":0" branch yield "02:05 Abgabe". 3,599,000 ms gives "59:59 Abgabe" with no
				// padding.
				int seconds = (int) (millisUntilFinished / 1000 % 60);
				int minutes = (int) (millisUntilFinished / 1000 / 60);
				String zeroPrefix = "";
				if (minutes < 10) {
					zeroPrefix = "0";
				}
				if (seconds >= 10) {
					counterButton.setText(zeroPrefix + minutes + ":"
							+ seconds + " Abgabe");
				} else {
					counterButton.setText(zeroPrefix + minutes + ":0"
							+ seconds + " Abgabe");
				}

			}

			@Override
			public void onFinish() {
				// The time-over dialog appears only when less than 2 s remained and the test is
				// still running. A voluntary submit switches to results mode first.
				if (remainingTime < 2 * 1000 && mode == 1) {
					counterButton.setText("00:00 Abgabe");
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setMessage(
							context.getString(R.string.cTIME_IS_OVER))
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											finishTest();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		};

		countDownTimer.start();
	}

	@Override
	public void onClick(final View view) {
	}

	/**
	 * In review mode, back goes from a question to the results page, and from the results page out
	 * of the activity, possibly via the rating prompt. During the test it leaves the image page if
	 * that is shown, otherwise it asks to abort.
	 */
	@Override
	public void onBackPressed() {
		if (mode == 2) {

			// Looking up a view id inside the current child tells which mainSwitcher page is
			// showing.
			if (mainSwitcher.getCurrentView().findViewById(R.id.testResults) != null) {
				if (rateReminder.shouldShowTestRating()) {
					rateReminder.checkTestRating();
				} else {
					finishHandler.runChecked(new Runnable() {

						@Override
						public void run() {
							TestActivity.this.finish();

						}
					});
				}
			} else {
				mainSwitcher.showNext();
				screenState = SCREEN_RESULTS;

			}
		} else {
			// The qViewImage page is the web view child of mainSwitcher; showNext leaves it for
			// the question screen.
			if (mainSwitcher.getCurrentView().findViewById(R.id.qViewImage) != null) {
				mainSwitcher.showNext();
			} else {
				confirmAbortTest();
			}
		}
	}

	/**
	 * The four slide helpers differ only in direction. X positions are fractions of the parent
	 * width, so +1.0 starts one full width to the right. Each move sets a matching in/out pair
	 * lasting 200 ms before showNext or showPrevious.
	 */
	private Animation slideInFromRight() {
		TranslateAnimation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(200);
		inFromRight.setInterpolator(new AccelerateInterpolator());

		return inFromRight;
	}

	private Animation slideOutToLeft() {
		TranslateAnimation outToLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);

		outToLeft.setDuration(200);
		outToLeft.setInterpolator(new AccelerateInterpolator());

		return outToLeft;
	}

	private Animation slideInFromLeft() {
		TranslateAnimation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(200);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation slideOutToRight() {
		TranslateAnimation outToRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outToRight.setDuration(200);
		outToRight.setInterpolator(new AccelerateInterpolator());

		return outToRight;
	}

	/**
	 * Abort ends the activity without scoring or saving anything. The dialog cannot be dismissed
	 * by back, only by a button.
	 */
	private void confirmAbortTest() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.cCONFIRM_ABORT_TEST_SIMULATION))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								finishHandler.runChecked(new Runnable() {
									@Override
									public void run() {
										TestActivity.this.finish();
									}
								});
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								dialog.cancel();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Builds an HTML confirmation that names unanswered and marked questions, choosing singular or
	 * plural strings for a count of 1.
	 */
	private void confirmCancelTest() {
		String confirmFinish = getString(R.string.cCONFIRM_CANCEL_TEST_SIMULATION);

		// Example: 3 unanswered and 1 marked gives the base text, two line breaks, cYOU_HAVE
		// cSTILL 3 cNOT_ANSWERED_PLURAL cAND cSTILL 1 cMARKED_SINGULAR and a final full stop. With
		// none unanswered, only the marked part is added, without the full stop.
		if (questionsLeft > 0) {
			confirmFinish += "<br /><br />" + getString(R.string.cYOU_HAVE)
					+ " " + getString(R.string.cSTILL);
			confirmFinish += " " + questionsLeft + " ";

			if (questionsLeft == 1) {
				confirmFinish += getString(R.string.cNOT_ANSWERED_SINGULAR);
			} else {
				confirmFinish += getString(R.string.cNOT_ANSWERED_PLURAL);
			}

			if (markedCount > 0) {
				confirmFinish += " " + getString(R.string.cAND) + " ";
				confirmFinish += getString(R.string.cSTILL);
				confirmFinish += " " + markedCount + " ";
				if (markedCount == 1) {
					confirmFinish += getString(R.string.cMARKED_SINGULAR);
				} else {
					confirmFinish += getString(R.string.cMARKED_PLURAL);
				}
			}
			confirmFinish += ".";

		} else if (markedCount > 0) {
			confirmFinish += "<br /><br />" + getString(R.string.cYOU_HAVE)
					+ " " + getString(R.string.cSTILL);
			confirmFinish += " " + markedCount + " ";
			if (markedCount == 1) {
				confirmFinish += getString(R.string.cMARKED_SINGULAR);
			} else {
				confirmFinish += getString(R.string.cMARKED_PLURAL);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Html.fromHtml turns the <br /> tags into real line breaks in the dialog.
		builder.setMessage(Html.fromHtml(confirmFinish))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								// A later onFinish of the still-running timer skips the time-over
								// dialog, since the results mode is on by then. Zeroing
								// pausedTimeLeft stops onResume from restarting the countdown.
								countDownTimer = null;
								pausedTimeLeft = 0;
								finishTest();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								dialog.cancel();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Inflates a fresh question layout, choosing among four layouts by image and input, and fills
	 * in text, images, input labels and answer order. It is inflated against slide0 for layout
	 * parameters but not attached; callers add it to a slot.
	 */
	private View createQuestionView(Question nextQuestion) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout questionLayout;

		// In the text-only layout, children 1 to 3 of answersContainer are the answer rows. Child
		// 0 stays first and is never moved.
		if (!nextQuestion.hasImage()) {
			if (!nextQuestion.isInput()) {
				questionLayout = (LinearLayout) inflater.inflate(
						R.layout.question_without_image, slides.get(0), false);

				LinearLayout answersContainer = (LinearLayout) questionLayout
						.findViewById(R.id.answersContainer);
				ArrayList<View> answers = new ArrayList<View>();

				// Two answers: rows 1 and 2 are reordered while row 3 is re-added last as a
				// filler, so the empty third row stays at the bottom whatever the order.
				if (nextQuestion.getAnswer3() == null
						|| nextQuestion.getAnswer3().equals("")) {
					answers.add(answersContainer.getChildAt(1));
					answers.add(answersContainer.getChildAt(2));
					View emptyView = answersContainer.getChildAt(3);

					// Text questions go through the shuffle even with random answers off; order 0
					// keeps the rows in place.
					answers = shuffleAnswerViews(answers, randomOrders
							.get(nextQuestion.getNumber()));

					// Each removeViewAt(1) shifts the next row into index 1, so three calls take
					// out rows 1, 2 and 3.
					answersContainer.removeViewAt(1);
					answersContainer.removeViewAt(1);
					answersContainer.removeViewAt(1);

					answersContainer.addView(answers.get(0));
					answersContainer.addView(answers.get(1));
					answersContainer.addView(emptyView);
				} else {
					answers.add(answersContainer.getChildAt(1));
					answers.add(answersContainer.getChildAt(2));
					answers.add(answersContainer.getChildAt(3));

					answersContainer.removeViewAt(1);
					answersContainer.removeViewAt(1);
					answersContainer.removeViewAt(1);

					answers = shuffleAnswerViews(answers, randomOrders
							.get(nextQuestion.getNumber()));

					answersContainer.addView(answers.get(0));
					answersContainer.addView(answers.get(1));
					answersContainer.addView(answers.get(2));
				}
			} else {
				questionLayout = (LinearLayout) inflater.inflate(
						R.layout.question_with_numbers, slides.get(0), false);
				// Input type 1 asks for a single number, so the second field is hidden; type 2
				// keeps both.
				if (nextQuestion.getInputType() == 1) {
					inputField = (EditText) questionLayout
							.findViewById(R.id.input2);
					inputField.setVisibility(View.GONE);
				}

				// infoText is reused as a scratch reference for the three input labels.
				infoText = (TextView) questionLayout
						.findViewById(R.id.inputText1);
				infoText.setText(nextQuestion.getInputLabel1());

				infoText = (TextView) questionLayout
						.findViewById(R.id.inputText2);
				infoText.setText(nextQuestion.getInputLabel2());

				infoText = (TextView) questionLayout
						.findViewById(R.id.inputText3);
				infoText.setText(nextQuestion.getInputLabel3());
			}
		} else {
			if (!nextQuestion.isInput()) {
				questionLayout = (LinearLayout) inflater.inflate(
						R.layout.question_with_image, slides.get(0), false);
				// Image questions are reordered only when random answers are on; otherwise they
				// keep the layout's order.
				if (testSettings.isRandomAnswers() && !nextQuestion.isInput()) {

					LinearLayout answersContainer = (LinearLayout) questionLayout
							.findViewById(R.id.answersContainer);
					ArrayList<View> answers = new ArrayList<View>();
					if (nextQuestion.getAnswer3() == null
							|| nextQuestion.getAnswer3().equals("")) {
						answers.add(answersContainer.getChildAt(1));
						answers.add(answersContainer.getChildAt(2));
						View emptyView = answersContainer.getChildAt(3);

						answers = shuffleAnswerViews(answers, randomOrders
								.get(nextQuestion.getNumber()));

						answersContainer.removeViewAt(1);
						answersContainer.removeViewAt(1);
						answersContainer.removeViewAt(1);

						answersContainer.addView(answers.get(0));
						answersContainer.addView(answers.get(1));
						answersContainer.addView(emptyView);
					} else {
						answers.add(answersContainer.getChildAt(1));
						answers.add(answersContainer.getChildAt(2));
						answers.add(answersContainer.getChildAt(3));

						answersContainer.removeViewAt(1);
						answersContainer.removeViewAt(1);
						answersContainer.removeViewAt(1);

						answers = shuffleAnswerViews(answers, randomOrders
								.get(nextQuestion.getNumber()));

						answersContainer.addView(answers.get(0));
						answersContainer.addView(answers.get(1));
						answersContainer.addView(answers.get(2));
					}
				}
			} else {
				questionLayout = (LinearLayout) inflater.inflate(
						R.layout.question_with_numbers_and_image,
						slides.get(0), false);

				if (nextQuestion.getInputType() == 1) {
					inputField = (EditText) questionLayout
							.findViewById(R.id.input2);
					inputField.setVisibility(View.GONE);
				}

				infoText = (TextView) questionLayout
						.findViewById(R.id.inputText1);
				infoText.setText(nextQuestion.getInputLabel1());

				infoText = (TextView) questionLayout
						.findViewById(R.id.inputText2);
				infoText.setText(nextQuestion.getInputLabel2());

				infoText = (TextView) questionLayout
						.findViewById(R.id.inputText3);
				infoText.setText(nextQuestion.getInputLabel3());
			}

		}

		TextView questionText = (TextView) questionLayout
				.findViewById(R.id.qQuestion);
		// The question font size comes from computeQuestionFontBase, in scaled pixels.
		questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				nextQuestion.computeQuestionFontBase().intValue());

		if (nextQuestion.hasImage()) {
			if (nextQuestion.hasQuestionImage()) {
				// getIdentifier resolves a drawable by its resource name at run time. For a
				// question image, the picture replaces the text as the background.
				int imageId = getResources().getIdentifier(
						nextQuestion.getQuestionImage(), "drawable",
						getPackageName());
				questionText.setBackgroundResource(imageId);
				questionText.setText("");

				// On screens narrower than 800 dp with a banner, the question image in the visible
				// slot is capped at 80 px high. A missing image view is only logged.
				if (BannerAdHelper.adLoaded
						&& prefs.getInt("widthDp", 800) < 800) {
					try {
						ImageView qImage = (ImageView) slides.get(slideIndex)
								.findViewById(R.id.qQuestionImage);
						qImage.setMaxHeight(80);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			} else {
				questionText.setText(Html.fromHtml(Question.bracketsToHtml(Question
						.stripBraces(nextQuestion.getQuestionText()))));
			}

		} else {
			questionText.setText(Html.fromHtml(Question.bracketsToHtml(Question
					.stripBraces(nextQuestion.getQuestionText()))));
		}

		TextView preText = (TextView) questionLayout.findViewById(R.id.preText);

		// Errors in the pre-text, such as a missing view or text, are logged and leave the rest of
		// the layout usable.
		try {
			preText.setTextSize(nextQuestion.computePreTextSize());
			preText.setText(Html.fromHtml(Question.stripBraces(Question
					.bracketsToHtml(nextQuestion.getPreText()))));
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean isImage = nextQuestion.hasImage();
		if (!nextQuestion.isInput() & isImage) {

			TextView comment = (TextView) questionLayout
					.findViewById(R.id.comment);
			comment.setTextSize(nextQuestion.getTitleFontSize());
			comment.setText(nextQuestion.getComment());
		}

		// A missing first or second answer is passed to removeView, while a missing third answer
		// is only made invisible, so that row keeps its space.
		if (!nextQuestion.isInput()) {

			CheckBox answer1 = (CheckBox) questionLayout
					.findViewById(R.id.checkBox1);
			CheckBox answer2 = (CheckBox) questionLayout
					.findViewById(R.id.checkBox2);
			CheckBox answer3 = (CheckBox) questionLayout
					.findViewById(R.id.checkBox3);

			if (nextQuestion.getAnswer1() != null) {
				if (nextQuestion.hasAnswer1Image()) {
					int imageId = getResources().getIdentifier(
							nextQuestion.getAnswer1Image(),
							"drawable", getPackageName());
					answer1.setBackgroundResource(imageId);
					answer1.setText("");
				} else {
					String answerText = nextQuestion.getAnswer1();
					answerText = Question.stripBraces(answerText);
					answerText = Question.bracketsToHtml(answerText);
					answer1.setText(Html.fromHtml(answerText));
				}

			} else {
				questionLayout.removeView(answer1);
			}

			if (nextQuestion.getAnswer2() != null) {
				if (nextQuestion.hasAnswer2Image()) {
					int imageId = getResources().getIdentifier(
							nextQuestion.getAnswer2Image(),
							"drawable", getPackageName());
					answer2.setBackgroundResource(imageId);
					answer2.setText("");
				} else {
					String answerText = nextQuestion.getAnswer2();
					answerText = Question.stripBraces(answerText);
					answerText = Question.bracketsToHtml(answerText);
					answer2.setText(Html.fromHtml(answerText));
				}

			} else {
				questionLayout.removeView(answer2);
			}

			if (nextQuestion.getAnswer3() != null) {
				if (nextQuestion.hasAnswer3Image()) {
					int imageId = getResources().getIdentifier(
							nextQuestion.getAnswer3Image(),
							"drawable", getPackageName());
					answer3.setBackgroundResource(imageId);
					answer3.setText("");
				} else {
					String answerText = nextQuestion.getAnswer3();
					answerText = Question.stripBraces(answerText);
					answerText = Question.bracketsToHtml(answerText);
					answer3.setText(Html.fromHtml(answerText));
				}

			} else {
				answer3.setVisibility(View.INVISIBLE);
			}

		}

		return questionLayout;

	}

	private void showVideoDialog() {
		videoDialog.show();
		videoDialog.checkPending();
	}

	/**
	 * Moves one question forward with the slide animation. The lock keeps a second move from
	 * starting before UnlockTask releases it, because the slot ahead is rebuilt here right after
	 * the index change.
	 */
	private void showNextQuestion() {
		if (lock.tryAcquire()) {
			speaker.flushSpeech();
			speaker.setSpeechEnabled(true);
			questionAnimator.setInAnimation(slideInFromRight());
			questionAnimator.setOutAnimation(slideOutToLeft());
			questionAnimator.showNext();

			if (testSettings.isSoundEnabled()) {
				if (pageSound != null) {
					pageSound.start();
				}
			}

			currentIndex += 1;
			// Wraps at the end: with 30 questions, index 29 becomes 30 % 30 = 0.
			currentIndex = currentIndex % questions.size();
			slideIndex += 1;
			// The visible slot moves to the one that was ahead, for example 1 becomes 2 and 2
			// becomes 0.
			slideIndex = slideIndex % 3;
			currentQuestion = questions.get(currentIndex);
			currentClass = currentQuestion.getClassName();

			displayQuestion(currentQuestion);

			if (currentIndex < questions.size() - 1) {
				// The new slot ahead is the one that held the old previous question. It is rebuilt
				// with the question after the new current one, or with question 0 at the end.
				slides.get((slideIndex + 1) % 3).removeAllViews();
				slides.get((slideIndex + 1) % 3).addView(
						createQuestionView(questions.get(currentIndex + 1)));
			} else {
				slides.get((slideIndex + 1) % 3).removeAllViews();
				slides.get((slideIndex + 1) % 3).addView(
						createQuestionView(questions.get(0)));

			}

			// UnlockTask releases the lock after a short pause off the main thread.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new UnlockTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, "next");
			} else {
				new UnlockTask().execute("next");
			}
		}
	}

	/**
	 * Mirror of showNextQuestion: moves back one question, wrapping from 0 to the last index, and
	 * rebuilds the slot behind.
	 */
	private void showPreviousQuestion() {
		if (lock.tryAcquire()) {
			speaker.flushSpeech();
			speaker.setSpeechEnabled(true);
			questionAnimator.setInAnimation(slideInFromLeft());
			questionAnimator.setOutAnimation(slideOutToRight());
			questionAnimator.showPrevious();

			if (testSettings.isSoundEnabled()) {
				if (pageSound != null) {
					pageSound.start();
				}
			}

			currentIndex -= 1;
			if (currentIndex == -1) {
				currentIndex = questions.size() - 1;
			}

			// Adding 2 modulo 3 steps back one slot without a negative result: slot 0 becomes 2
			// and slot 2 becomes 1.
			slideIndex = (slideIndex + 2) % 3;
			currentQuestion = questions.get(currentIndex);
			currentClass = currentQuestion.getClassName();

			displayQuestion(currentQuestion);

			// The slot behind gets the question before the new current one, or the last question
			// when the current one is at index 0.
			if (currentIndex > 0) {
				slides.get(Math.abs((slideIndex + 2) % 3)).removeAllViews();
				slides.get(Math.abs((slideIndex + 2) % 3)).addView(
						createQuestionView(questions.get(currentIndex - 1)));
			} else {
				slides.get(Math.abs((slideIndex + 2) % 3)).removeAllViews();
				slides.get(Math.abs((slideIndex + 2) % 3)).addView(
						createQuestionView(questions.get(questions.size() - 1)));

			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new UnlockTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, "prev");
			} else {
				new UnlockTask().execute("prev");
			}
		}
	}

	/**
	 * Jumps straight to a question, for example from the bottom buttons or the results grid. The
	 * current slot and both neighbours are rebuilt. As on the swipe path the ring wraps: at the
	 * first question the slot behind holds the last question, and at the last question the slot
	 * ahead holds question 0.
	 */
	private void showQuestionAt(int index) {

		speaker.flushSpeech();
		speaker.setSpeechEnabled(true);
		currentQuestion = questions.get(index);
		currentIndex = index;
		currentClass = currentQuestion.getClassName();
		// Unlike a swipe, this neither animates nor takes the lock; the visible slot is rebuilt in
		// place.
		slides.get(slideIndex).removeAllViews();
		slides.get(slideIndex).addView(createQuestionView(currentQuestion));

		slides.get((slideIndex + 1) % 3).removeAllViews();
		slides.get((slideIndex + 1) % 3).addView(
				createQuestionView(questions.get((index + 1) % questions.size())));

		// Example for the previous neighbour: 30 questions at index 0 give (0 + 29) % 30 = 29, the
		// last one.
		slides.get((slideIndex + 2) % 3).removeAllViews();
		slides.get((slideIndex + 2) % 3).addView(
				createQuestionView(questions.get((index + (questions.size() - 1))
						% questions.size())));

		displayQuestion(currentQuestion);

	}

	/**
	 * Binds the view already in the visible slot to the question. Every caller passes the field
	 * currentQuestion, so the parameter and this.currentQuestion name the same object. It restores
	 * answers, attaches listeners, updates counters and buttons, gates unwatched videos, adds
	 * review colours in mode 2 and ends by starting speech.
	 */
	private void displayQuestion(final Question currentQuestion) {
		questionContainer = (FrameLayout) mainSwitcher
				.findViewById(R.id.qContainer);
		questionContainer.setBackgroundColor(getResources().getColor(
				R.color.lightGreen));
		if (currentQuestion.isInput()) {
			// In review mode the input fields become read-only, and the row with the correct
			// units, ll2, is shown next to the user's entries.
			if (mode == 2) {
				inputField = (EditText) slides.get(slideIndex).findViewById(
						R.id.input1);
				inputField.setClickable(false);
				inputField.setFocusable(false);

				resultRow = (LinearLayout) slides.get(slideIndex)
						.findViewById(R.id.ll2);
				infoText = (TextView) resultRow
						.findViewById(R.id.inputText1_right);
				infoText.setText(this.currentQuestion.getInputLabel1());

				infoText = (TextView) resultRow
						.findViewById(R.id.inputText2_right);
				infoText.setText(this.currentQuestion.getInputLabel2());

				infoText = (TextView) resultRow
						.findViewById(R.id.inputText3_right);
				infoText.setText(this.currentQuestion.getInputLabel3());

				inputField = (EditText) resultRow
						.findViewById(R.id.input1_right);
				inputField.setText(this.currentQuestion.getInputUnit1());
				inputField.setClickable(false);
				inputField.setFocusable(false);

				if (this.currentQuestion.getInputType() == 2) {
					inputField = (EditText) slides.get(slideIndex).findViewById(
							R.id.input2);
					inputField.setClickable(false);
					inputField.setFocusable(false);

					inputField = (EditText) resultRow
							.findViewById(R.id.input2_right);
					inputField.setText(this.currentQuestion.getInputUnit2());
					inputField.setClickable(false);
					inputField.setFocusable(false);
					inputField.setVisibility(View.VISIBLE);
				}

				resultRow.setVisibility(View.VISIBLE);
				slides.get(slideIndex).findViewById(R.id.yourAnswerText)
						.setVisibility(View.VISIBLE);
				slides.get(slideIndex).findViewById(R.id.rightAnswerText)
						.setVisibility(View.VISIBLE);
			} else {
				// During the test, the correct-answer row and its captions stay hidden, and the
				// fields get watchers that store typed text.
				slides.get(slideIndex).findViewById(R.id.ll2)
						.setVisibility(View.GONE);
				slides.get(slideIndex).findViewById(R.id.yourAnswerText)
						.setVisibility(View.INVISIBLE);
				slides.get(slideIndex).findViewById(R.id.rightAnswerText)
						.setVisibility(View.INVISIBLE);
				watchInputFields();
			}
			// In run mode the watchers are already attached, so setting the saved text fires them
			// and stores the trimmed text back into the question.
			fillAnswerFields();

		} else {

			CheckBox checkBox1 = (CheckBox) slides.get(slideIndex).findViewById(
					R.id.checkBox1);
			CheckBox checkBox2 = (CheckBox) slides.get(slideIndex).findViewById(
					R.id.checkBox2);
			// Font sizes are set per answer; the third box exists only when there is a third
			// answer.
			checkBox1.setTextSize(currentQuestion.getAnswerFontSize(1));
			checkBox2.setTextSize(currentQuestion.getAnswerFontSize(2));

			if (currentQuestion.getAnswer3() != null) {
				CheckBox checkBox3 = (CheckBox) slides.get(slideIndex).findViewById(
						R.id.checkBox3);
				checkBox3.setTextSize(currentQuestion.getAnswerFontSize(3));
			}

		}

		// Points, total count, one-based position and catalog name for the top toolbar.
		pointsText.setText((String.valueOf(currentQuestion.getPoints())));
		counterAllText.setText(String.valueOf(questions.size()));
		counterText.setText(String.valueOf(currentIndex + 1));
		numberText.setText(questions.get(currentIndex).getCatalog());

		if (currentQuestion.isMarked()) {
			markButton.setText(getResources().getString(R.string.unMark));
		} else {
			markButton.setText(getResources().getString(R.string.mark));
		}

		try {
			// With a banner, long texts trade space. Over 200 characters with no pre-text or
			// comment hides preText; over 40 shrinks it to a 10 by 10 dp spacer. Any failure, such
			// as a missing view, leaves the layout as it is.
			if (BannerAdHelper.adLoaded) {

				if (currentQuestion.getQuestionText().length() > 200
						&& currentQuestion.getPreText() == null
						&& currentQuestion.getComment() == null) {
					slides.get(slideIndex).findViewById(R.id.preText)
							.setVisibility(View.GONE);
				} else if (currentQuestion.getQuestionText().length() > 40
						&& currentQuestion.getPreText() == null
						&& currentQuestion.getComment() == null) {
					slides.get(slideIndex)
							.findViewById(R.id.preText)
							.setLayoutParams(
									new LinearLayout.LayoutParams(
											10,
											Math.round(TypedValue.applyDimension(
													TypedValue.COMPLEX_UNIT_DIP,
													10, getResources()
															.getDisplayMetrics()))));
				}

				// Pre-texts over 50 characters get the taller container minimum from
				// question_container_height_with_ads_and_long_pretext.
				if (currentQuestion.getPreText() != null
						&& currentQuestion.getPreText().length() > 50) {
					slides.get(slideIndex)
							.findViewById(R.id.questionll)
							.setMinimumHeight(
									context.getResources()
											.getDimensionPixelSize(
													R.dimen.question_container_height_with_ads_and_long_pretext));
				} else {
					slides.get(slideIndex)
							.findViewById(R.id.questionll)
							.setMinimumHeight(
									context.getResources().getDimensionPixelSize(
											R.dimen.question_container_height_with_ads));
				}
			} else {

				slides.get(slideIndex)
						.findViewById(R.id.questionll)
						.setMinimumHeight(
								context.getResources().getDimensionPixelSize(
										R.dimen.question_container_height_no_ads));

			}
		} catch (Exception e) {

		}

		// Checked states are restored before listeners are bound, so this restore cannot fire them
		// and write the answers again.
		restoreCheckBoxStates();
		bindCheckBoxListeners();
		bindMarkButton();
		refreshQuestionButtons();
		refreshClassButtons();
		updateQuestionsLeft();

		// An unwatched video question hides its answers and pre-text behind the play and
		// show-question buttons until the user reveals the question.
		if (currentQuestion.hasImage() && currentQuestion.isVideo()
				&& !currentQuestion.isWasShown()) {
			slides.get(slideIndex).findViewById(R.id.checkBox1)
					.setVisibility(View.GONE);
			slides.get(slideIndex).findViewById(R.id.checkBox3)
					.setVisibility(View.GONE);
			slides.get(slideIndex).findViewById(R.id.checkBox2)
					.setVisibility(View.GONE);
			slides.get(slideIndex).findViewById(R.id.preText)
					.setVisibility(View.INVISIBLE);

			final TextView videoCounter = (TextView) slides.get(slideIndex)
					.findViewById(R.id.videoCounter);
			final TextView videoCounterPre = (TextView) slides.get(slideIndex)
					.findViewById(R.id.videoCounterPre);
			final TextView videoCounterPost = (TextView) slides.get(slideIndex)
					.findViewById(R.id.videoCounterPost);
			final LinearLayout videoCounterText = (LinearLayout) slides.get(
					slideIndex).findViewById(R.id.videoCounterText);

			videoCounterText.setVisibility(View.VISIBLE);

			final Button playVideoButton = (Button) slides
					.get(slideIndex)
					.findViewById(R.id.playVideoButton);
			playVideoButton.setVisibility(View.VISIBLE);
			final Button showQuestionButton = (Button) slides
					.get(slideIndex)
					.findViewById(R.id.showQuestionButton);
			showQuestionButton.setVisibility(View.GONE);

			((TextView) slides.get(slideIndex).findViewById(R.id.qQuestion))
					.setText(currentQuestion.getQuestionText());

			// At exactly 5, the total-plays text appears and the question text becomes a prompt to
			// start the film. From 1 to 4, the remaining plays and the show button appear. At 0,
			// playing is disabled.
			if (currentQuestion.getVideoCounter() == 5) {
				videoCounterPre.setText("Sie k\u00f6nnen sich den Film insgesamt ");
				videoCounter.setText(currentQuestion.getVideoCounter() + "");
				videoCounterPost.setText(" mal ansehen");
				((TextView) slides.get(slideIndex).findViewById(R.id.qQuestion))
						.setText("Bitte starten Sie den Film, um sich mit der Situation vertraut zu machen.");
			} else if (currentQuestion.getVideoCounter() > 0) {
				videoCounterPre.setText("Sie k\u00f6nnen sich den Film noch ");
				videoCounter.setText(currentQuestion.getVideoCounter() + "");
				videoCounterPost.setText(" mal ansehen");
				showQuestionButton.setVisibility(View.VISIBLE);
			} else {
				videoCounterPre.setText("Sie k\u00f6nnen sich den Film ");
				videoCounter.setText("nicht mehr");
				videoCounterPost.setText(" ansehen");
				showQuestionButton.setVisibility(View.VISIBLE);

				playVideoButton.setEnabled(false);
				playVideoButton.setTextColor(Color.parseColor("#aab3b3"));
			}

			playVideoButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View view) {
					// On a mobile connection with HD quality, the first press asks before using
					// data. confirmVideoDataTransfer clears VideoDialog.enabled and presses this
					// button again, so the second press skips the check and plays.
					if (DefaultLicenceChecker.isMobileConnection(context)
							&& VideoDialog.enabled && VideoManager2
								.loadVideoQuality(context).equals("HD")) {

						confirmVideoDataTransfer();
					} else {
						// Only a successful playVideo costs a play. The counter drops by one and
						// the texts follow: 4 left becomes 3, and 1 becomes 0, which disables the
						// button.
						if (videoDialog.playVideo(currentQuestion.getVideoFileName())) {
							showVideoDialog();
							showQuestionButton.setVisibility(View.VISIBLE);
							currentQuestion.decrementVideoCounter();

							if (currentQuestion.getVideoCounter() > 0) {
								videoCounterPre
										.setText("Sie k\u00f6nnen sich den Film noch ");
								videoCounter.setText(String
										.valueOf(currentQuestion.getVideoCounter()));
								videoCounterPost.setText(" mal ansehen");
							} else {
								videoCounterPre
										.setText("Sie k\u00f6nnen sich den Film ");
								videoCounter.setText("nicht mehr");
								videoCounterPost.setText(" ansehen");
								playVideoButton.setEnabled(false);
								playVideoButton.setTextColor(Color
										.parseColor("#aab3b3"));
							}

							// The image is reloaded and its tap action rebound after the video
							// dialog opens.
							checkImageAsync();
							enableImageZoom();
							ImageView questionImage = (ImageView) slides
									.get(slideIndex).findViewById(
											R.id.qImage);
							loadThumbnail(questionImage);
						}
					}

				}
			});
			showQuestionButton
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(final View view) {
							// With no plays left, the question appears at once. Otherwise the user
							// is asked first, because revealing sets the counter to 0.
							if (currentQuestion.getVideoCounter() <= 0) {
								playVideoButton.setVisibility(View.GONE);
								showQuestionButton.setVisibility(View.GONE);
								videoCounterText.setVisibility(View.GONE);

								slides.get(slideIndex)
										.findViewById(R.id.checkBox1)
										.setVisibility(View.VISIBLE);
								if (currentQuestion.getAnswer3() != null) {
									slides.get(slideIndex)
											.findViewById(R.id.checkBox3)
											.setVisibility(View.VISIBLE);
								}
								slides.get(slideIndex)
										.findViewById(R.id.checkBox2)
										.setVisibility(View.VISIBLE);
								slides.get(slideIndex).findViewById(R.id.preText)
										.setVisibility(View.VISIBLE);

								((TextView) slides.get(slideIndex).findViewById(
										R.id.qQuestion)).setText(currentQuestion
										.getQuestionText());
								// wasShown keeps the video gate from returning on later displays,
								// and a counter of 0 disables the play path for good.
								currentQuestion.setWasShown(true);
								currentQuestion.setVideoCounter(0);

								speaker.readQuestion(TestActivity.this.currentQuestion,
										randomOrders.get(currentQuestion
												.getNumber()));
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);
								builder.setMessage(R.string.cSHOW_QUESTION_ALERT);
								builder.setPositiveButton(R.string.cYES,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												playVideoButton
														.setVisibility(View.GONE);
												showQuestionButton
														.setVisibility(View.GONE);
												videoCounterText
														.setVisibility(View.GONE);

												slides.get(slideIndex)
														.findViewById(
																R.id.checkBox1)
														.setVisibility(
																View.VISIBLE);
												if (currentQuestion.getAnswer3() != null) {
													slides.get(slideIndex)
															.findViewById(
																	R.id.checkBox3)
															.setVisibility(
																	View.VISIBLE);
												}
												slides.get(slideIndex)
														.findViewById(
																R.id.checkBox2)
														.setVisibility(
																View.VISIBLE);
												slides.get(slideIndex)
														.findViewById(
																R.id.preText)
														.setVisibility(
																View.VISIBLE);

												((TextView) slides
														.get(slideIndex)
														.findViewById(
																R.id.qQuestion))
														.setText(currentQuestion
																.getQuestionText());
												currentQuestion
														.setWasShown(true);
												currentQuestion.setVideoCounter(0);
												speaker
														.readQuestion(TestActivity.this.currentQuestion,
																randomOrders
																		.get(currentQuestion
																				.getNumber()));
											}
										});

								builder.setNegativeButton(R.string.cNO,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});

								builder.create().show();
							}
						}
					});
		}

		EditText answerInput1;
		EditText answerInput2;
		// Checkboxes are enabled with the normal drawable and checked from the stored flags.
		// setChecked to the state restored above causes no change event, so the listeners write
		// nothing.
		if (!currentQuestion.isInput()) {
			bindCheckBoxListeners();

			CheckBox checkBox1 = (CheckBox) slides.get(slideIndex).findViewById(
					R.id.checkBox1);
			CheckBox checkBox2 = (CheckBox) slides.get(slideIndex).findViewById(
					R.id.checkBox2);
			checkBox1.setEnabled(true);
			checkBox1.setButtonDrawable(R.drawable.custom_checkbox);
			checkBox1.setChecked(currentQuestion.getChosen1Flag());
			checkBox1.setTextSize(currentQuestion.fontSizeForAnswer(1));
			checkBox2.setEnabled(true);
			checkBox2.setButtonDrawable(R.drawable.custom_checkbox);
			checkBox2.setChecked(currentQuestion.getChosen2Flag());
			checkBox2.setTextSize(currentQuestion.fontSizeForAnswer(2));

			if (this.currentQuestion.getAnswer3() != null) {
				CheckBox checkBox3 = (CheckBox) slides.get(slideIndex).findViewById(
						R.id.checkBox3);
				checkBox3.setEnabled(true);
				checkBox3.setButtonDrawable(R.drawable.custom_checkbox);
				checkBox3.setChecked(currentQuestion.getChosen3Flag());
				checkBox3.setTextSize(currentQuestion.fontSizeForAnswer(3));
			}

			// answerInput1 and answerInput2 are read by the speech step below; they stay null for
			// choice questions.
			answerInput2 = null;
			answerInput1 = null;

		} else {
			// In results mode the answers are scored already, so no watcher may write them and the
			// fields stay read-only.
			if (mode != 2) {
				watchInputFields();
			}

			answerInput1 = (EditText) slides.get(slideIndex).findViewById(
					R.id.input1);
			answerInput1.setEnabled(mode != 2);
			answerInput1.setFocusable(mode != 2);
			answerInput1.setClickable(mode != 2);

			if (currentQuestion.getInputType() == 2) {
				answerInput2 = (EditText) slides.get(slideIndex).findViewById(
						R.id.input2);
				answerInput2.setEnabled(mode != 2);
				answerInput2.setFocusable(mode != 2);
				answerInput2.setClickable(mode != 2);
			} else {
				answerInput2 = null;
			}

		}

		// For image questions, the tap action is bound both directly and after ImageCheckTask
		// finishes, and the thumbnail is decoded into the slot's image view.
		if (currentQuestion.hasImage()) {
			checkImageAsync();
			enableImageZoom();
			ImageView questionImage = (ImageView) slides.get(slideIndex)
					.findViewById(R.id.qImage);
			loadThumbnail(questionImage);
		}

		// Review colouring: the question area turns red for a wrong answer and green for a right
		// one, and the top bar turns yellow when the question is marked difficult. Views missing
		// from the current layout are skipped through the caught exceptions.
		if (mode == 2) {

			questionContainer = (FrameLayout) mainSwitcher
					.findViewById(R.id.qContainer);

			if (!this.currentQuestion.isCorrect()) {
				questionContainer.setBackgroundColor(getResources().getColor(
						R.color.lightRed));
			} else {
				questionContainer.setBackgroundColor(getResources().getColor(
						R.color.lightGreen));
			}

			if (currentQuestion.isDifficult()) {
				mainSwitcher.findViewById(R.id.qTopToolbar)
						.setBackgroundColor(
								getResources().getColor(R.color.yellow));
				try {
					((ImageButton) mainSwitcher
							.findViewById(R.id.qHardButton))
							.setImageResource(R.drawable.warning);
				} catch (NullPointerException e) {

				}
			} else {
				mainSwitcher.findViewById(R.id.qTopToolbar)
						.setBackgroundColor(
								getResources().getColor(R.color.lightGrey));
				try {
					((ImageButton) mainSwitcher
							.findViewById(R.id.qHardButton))
							.setImageResource(R.drawable.not_difficult);
				} catch (NullPointerException e) {

				}
			}

			try {
				if (currentQuestion.isVideo()) {
					mainSwitcher.findViewById(R.id.startVideo).setVisibility(
							View.VISIBLE);
				} else {
					mainSwitcher.findViewById(R.id.startVideo).setVisibility(
							View.INVISIBLE);
				}
			} catch (NullPointerException e) {

			}

			if (!this.currentQuestion.isInput()) {
				CheckBox checkBox1 = (CheckBox) slides.get(slideIndex).findViewById(
						R.id.checkBox1);
				CheckBox checkBox2 = (CheckBox) slides.get(slideIndex).findViewById(
						R.id.checkBox2);

				checkBox1.setChecked(currentQuestion.getChosen1Flag());
				checkBox1.setEnabled(false);
				checkBox2.setChecked(currentQuestion.getChosen2Flag());
				checkBox2.setEnabled(false);

				// Each box shows whether that answer option is valid, whatever the user ticked.
				// Check state and drawable together show right and wrong ticks.
				if (this.currentQuestion.isAnswer1Valid()) {
					checkBox1
							.setButtonDrawable(R.drawable.custom_checkbox_right);
				} else {
					checkBox1
							.setButtonDrawable(R.drawable.custom_checkbox_wrong);
				}

				if (this.currentQuestion.isAnswer2Valid()) {
					checkBox2
							.setButtonDrawable(R.drawable.custom_checkbox_right);
				} else {
					checkBox2
							.setButtonDrawable(R.drawable.custom_checkbox_wrong);
				}

				if (currentQuestion.getAnswer3() != null) {

					CheckBox checkBox3 = (CheckBox) slides.get(slideIndex).findViewById(
							R.id.checkBox3);
					checkBox3.setChecked(this.currentQuestion.getChosen3Flag());
					checkBox3.setEnabled(false);

					if (currentQuestion.isAnswer3Valid()) {
						checkBox3
								.setButtonDrawable(R.drawable.custom_checkbox_right);
					} else {
						checkBox3
								.setButtonDrawable(R.drawable.custom_checkbox_wrong);
					}
				}
			}

		} else {
			questionContainer = (FrameLayout) mainSwitcher
					.findViewById(R.id.qContainer);
			questionContainer.setBackgroundColor(getResources().getColor(
					R.color.lightGreen));
		}

		// Speech reads the question unless the video gate is still closed. In review mode, input
		// questions also have the user's entries read with the result.
		if (!this.currentQuestion.isVideo() || currentQuestion.isWasShown()) {

			speaker.readQuestion(this.currentQuestion,
					(randomOrders.get(currentQuestion.getNumber())).intValue());
			if (this.currentQuestion.isInput() && this.mode == 2) {
				String textInput = answerInput1 != null ? answerInput1.getText()
						.toString() : "";
				String textInput2 = answerInput2 != null ? answerInput2.getText()
						.toString() : "";
				speaker.readResult(this.currentQuestion, textInput, textInput2,
						true);
			}
		} else {
			speaker.speak("Bitte starten Sie den Film, um sich mit der Situation vertraut zu machen.");
		}
	}

	/**
	 * Attaches listeners to the visible slot's checkboxes, replacing any earlier ones. Each change
	 * writes the chosen flag of whatever currentQuestion is when it fires, then refreshes the
	 * buttons and the unanswered count.
	 */
	private void bindCheckBoxListeners() {
		if (!currentQuestion.isInput()) {
			final CheckBox firstCheck = (CheckBox) slides.get(slideIndex)
					.findViewById(R.id.checkBox1);
			final CheckBox secondCheck = (CheckBox) slides.get(slideIndex)
					.findViewById(R.id.checkBox2);

			firstCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton someCheckBox, boolean isChecked) {
							if (isChecked) {
								currentQuestion.setChosen1(Boolean.valueOf(true));
							} else {
								currentQuestion.setChosen1(Boolean.valueOf(false));
							}
							refreshQuestionButtons();
							updateQuestionsLeft();
						}
					});

			secondCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton someCheckBox, boolean isChecked) {
							if (isChecked) {
								currentQuestion.setChosen2(Boolean.valueOf(true));
							} else {
								currentQuestion.setChosen2(Boolean.valueOf(false));
							}
							refreshQuestionButtons();
							updateQuestionsLeft();
						}
					});

			if (currentQuestion.getAnswer3() != null) {
				final CheckBox thirdCheck = (CheckBox) slides.get(slideIndex)
						.findViewById(R.id.checkBox3);
				thirdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton someCheckBox,
									boolean isChecked) {
								if (isChecked) {
									currentQuestion.setChosen3(Boolean.valueOf(true));
								} else {
									currentQuestion.setChosen3(Boolean.valueOf(false));
								}
								refreshQuestionButtons();
								updateQuestionsLeft();
							}
						});
			}
		}
	}

	/**
	 * Only sets the boxes that should be checked; it never unchecks one.
	 */
	private void restoreCheckBoxStates() {
		if (!currentQuestion.isInput()) {
			CheckBox checkBox1 = (CheckBox) slides.get(slideIndex).findViewById(
					R.id.checkBox1);
			CheckBox checkBox2 = (CheckBox) slides.get(slideIndex).findViewById(
					R.id.checkBox2);

			if (currentQuestion.getChosen1Flag()) {
				checkBox1.setChecked(true);
			}

			if (currentQuestion.getChosen2Flag()) {
				checkBox2.setChecked(true);
			}

			if (currentQuestion.getAnswer3() != null) {
				CheckBox checkBox3 = (CheckBox) slides.get(slideIndex).findViewById(
						R.id.checkBox3);
				if (currentQuestion.getChosen3Flag()) {
					checkBox3.setChecked(true);
				}
			}
		}
	}

	/**
	 * Replaces the mark button's listener on each display. The count is adjusted from the flag
	 * before toggleMarked: for example, an unmarked question with 2 already marked gives 3 and the
	 * label to unmark.
	 */
	private void bindMarkButton() {
		markButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {
				if (currentQuestion.isMarked()) {
					toast.setText(getResources().getString(
							R.string.setQuestionUnmarked));
					toast.show();
					markedCount = markedCount - 1;
					((Button) v).setText(getResources().getString(
							R.string.mark));
				} else {
					toast.setText(getResources().getString(
							R.string.setQuestionMarked));
					toast.show();
					markedCount = markedCount + 1;
					((Button) v).setText(getResources().getString(
							R.string.unMark));
				}

				currentQuestion.toggleMarked();
				refreshQuestionButtons();
			}
		});
	}

	/**
	 * Selecting a class highlights its button and resets the others. It then clicks the first
	 * question button whose tag names that class, which shows that question.
	 */
	View.OnClickListener classButtonListener(final Button classButton) {
		return new View.OnClickListener() {
			public void onClick(final View v) {
				currentClass = (String) classButton.getTag();

				for (int j = 0; j < classButtonsContainer.getChildCount(); j++) {
					Button childButton = (Button) classButtonsContainer
							.getChildAt(j);
					// Labels longer than 2 characters use the wider category1 drawables.
					if (childButton.getText().length() > 2) {
						childButton
								.setBackgroundResource(R.drawable.category1);
					} else {
						childButton.setBackgroundResource(R.drawable.category);
					}
				}

				if (classButton.getText().length() > 2) {
					classButton
							.setBackgroundResource(R.drawable.category1_alt);
				} else {
					classButton.setBackgroundResource(R.drawable.category_alt);
				}

				for (int k = 0; k < questionButtonsContainer.getChildCount(); k++) {
					Button childButton = (Button) questionButtonsContainer
							.getChildAt(k);
					if (((String[]) childButton.getTag())[0]
							.equals(classButton.getTag())) {
						childButton.performClick();
						break;
					}
				}
			}
		};
	}

	/**
	 * Opens the question at the index fixed when the button was created.
	 */
	View.OnClickListener questionButtonListener(final int questionIndex) {
		return new View.OnClickListener() {
			public void onClick(final View v) {
				showQuestionAt(questionIndex);
			}
		};
	}

	/**
	 * Redraws every bottom question button. Each tag is {class name, index}: only buttons of
	 * currentClass are visible, and the current one is bold and coloured. The background encodes
	 * marked, answered by ticks or text, and video, eight drawables in all.
	 */
	private void refreshQuestionButtons() {
		for (int i = 0; i < questionButtonsContainer.getChildCount(); i++) {
			Button thisButton = (Button) questionButtonsContainer.getChildAt(i);
			String[] buttonTag = (String[]) thisButton.getTag();
			int index = Integer.parseInt(buttonTag[1]);
			Question thisQuestion = questions.get(index);
			if (buttonTag[0].equals(currentClass)) {
				thisButton.setVisibility(View.VISIBLE);
			} else {
				thisButton.setVisibility(View.GONE);
			}

			if (index == currentIndex) {
				thisButton.setTextColor(getResources().getColor(
						R.color.testActiveQuestion));
				thisButton.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				thisButton.setTextColor(getResources().getColor(
						R.color.black));
				thisButton.setTypeface(Typeface.DEFAULT);
			}

			if (thisQuestion.isMarked()) {

				if (thisQuestion.hasChosen() || thisQuestion.hasUserAnswer()) {
					if (thisQuestion.isVideo()) {
						thisButton
								.setBackgroundResource(R.drawable.question_done_marked_video);
					} else {
						thisButton
								.setBackgroundResource(R.drawable.question_done_marked);
					}
				} else {
					if (thisQuestion.isVideo()) {
						thisButton
								.setBackgroundResource(R.drawable.question_not_done_marked_video);
					} else {
						thisButton
								.setBackgroundResource(R.drawable.question_not_done_marked);
					}
				}
			} else {

				if (thisQuestion.hasChosen() || thisQuestion.hasUserAnswer()) {
					if (thisQuestion.isVideo()) {
						thisButton
								.setBackgroundResource(R.drawable.question_done_video);
					} else {
						thisButton
								.setBackgroundResource(R.drawable.question_done);
					}
				} else {
					if (thisQuestion.isVideo()) {
						thisButton
								.setBackgroundResource(R.drawable.question_not_done_video);
					} else {
						thisButton
								.setBackgroundResource(R.drawable.question_not_done);
					}
				}
			}
		}
	}

	/**
	 * Highlights the button whose tag equals currentClass, using the wide or narrow drawable by
	 * label length, as in classButtonListener.
	 */
	private void refreshClassButtons() {
		for (int i = 0; i < classButtonsContainer.getChildCount(); i++) {
			Button childButton = (Button) classButtonsContainer.getChildAt(i);
			if (childButton.getText().length() > 2) {
				if (childButton.getTag().equals(currentClass)) {
					childButton
							.setBackgroundResource(R.drawable.category1_alt);
				} else {
					childButton.setBackgroundResource(R.drawable.category1);
				}
			} else {
				if (childButton.getTag().equals(currentClass)) {
					childButton.setBackgroundResource(R.drawable.category_alt);
				} else {
					childButton.setBackgroundResource(R.drawable.category);
				}
			}
		}
	}

	/**
	 * A tap on the image plays the video while plays remain, and otherwise opens the thumbnail
	 * fullscreen. In layouts without qImage, setOnClickListener throws, which is only logged.
	 */
	private void enableImageZoom() {
		ImageView questionImage = (ImageView) slides.get(slideIndex)
				.findViewById(R.id.qImage);
		try {
			questionImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (currentQuestion.isVideo()
							&& currentQuestion.getVideoCounter() > 0) {
						final Button videoButton = (Button) slides
								.get(slideIndex)
								.findViewById(R.id.playVideoButton);
						videoButton.performClick();
					} else {
						showFullscreenImage();
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives the image an empty click listener, so taps do nothing.
	 */
	private void disableImageZoom() {
		ImageView questionImage = (ImageView) slides.get(slideIndex)
				.findViewById(R.id.qImage);
		try {
			questionImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the stored user entries into both fields, even when the second is hidden. In review
	 * mode the right-hand fields get the input units.
	 */
	private void fillAnswerFields() {
		EditText answer1 = (EditText) slides.get(slideIndex).findViewById(
				R.id.input1);
		answer1.setText(currentQuestion.getUserAnswer1());

		EditText answer2 = (EditText) slides.get(slideIndex).findViewById(
				R.id.input2);
		answer2.setText(currentQuestion.getUserAnswer2());

		if (mode == 2) {
			EditText answerRight1 = (EditText) slides.get(slideIndex)
					.findViewById(R.id.input1_right);
			answerRight1.setText(currentQuestion.getInputUnit1());

			EditText answerRight2 = (EditText) slides.get(slideIndex)
					.findViewById(R.id.input2_right);
			answerRight2.setText(currentQuestion.getInputUnit2());
		}
	}

	/**
	 * Switches to review. It replaces mainSwitcher's second child with the results, scores every
	 * selected class, stores results unless restored, lists questions by catalog as coloured
	 * buttons and wires the review toolbar. restored here is the parameter, which finishTest
	 * passes as false.
	 */
	private void showResults(boolean restored) {

		// The old second child goes; the results layout added below takes its place as child 1.
		mainSwitcher.removeViewAt(1);
		bottomSwitcher.removeAllViews();
		// mode is set first, so every later displayQuestion treats the slots as read-only review.
		mode = 2;
		ArrayList<String> classes = testSettings.getSelectedClassNames();
		HashMap<String, ArrayList<Question>> questionsByClass = new HashMap<String, ArrayList<Question>>();
		HashMap<Integer, ArrayList<Question>> questionsByCatalog = new HashMap<Integer, ArrayList<Question>>();
		HashMap<Integer, Integer> reverseIndexMap = new HashMap<Integer, Integer>();

		LinearLayout resultsContainerLayout = (LinearLayout) inflater.inflate(
				R.layout.test_reults, null);
		LinearLayout resultsContainer = (LinearLayout) resultsContainerLayout
				.findViewById(R.id.resultsContainer);
		DefaultLicenceChecker catalogProvider = new DefaultLicenceChecker(
				this);
		// Allowed error points per class name, compared with each class's total below.
		HashMap<String, Integer> points = testRepository.getErrorPointsAllowed();

		Integer totalPointsTotal = 0;
		Integer errorPointsTotal = 0;
		Integer fiveFailedAllClasses = 0;
		Integer fiveFailedCurrentClass = 0;
		HashMap<Integer, String> allCatalogs = catalogProvider.getCatalogNames();

		// Grundstoff has its own bucket beside one per selected class; every question must belong
		// to one of them.
		questionsByClass.put("Grundstoff", new ArrayList<Question>());
		for (int j = 0; j < classes.size(); j++) {
			questionsByClass.put(classes.get(j), new ArrayList<Question>());
		}

		// reverseIndexMap maps question number to position, so result buttons can open the right
		// question.
		for (int j = 0; j < questions.size(); j++) {
			reverseIndexMap.put(questions.get(j).getNumber(), j);
			ArrayList<Question> questionArray = questionsByClass
					.get(questions.get(j).getClassName());
			Question question = questions.get(j);
			questionArray.add(question);
			questionsByClass.put(questions.get(j).getClassName(), questionArray);
			// Review never shows the video gate: plays are set to 0 and the question is marked as
			// shown.
			question.setVideoCounter(0);
			question.setWasShown(true);
		}

		// Base errors and 5-point misses are counted once and added into every class's check.
		ArrayList<Question> theseQuestions = questionsByClass.get("Grundstoff");
		for (int i = 0; i < theseQuestions.size(); i++) {
			if (!theseQuestions.get(i).isCorrect()) {
				errorPointsTotal += theseQuestions.get(i).getPoints().intValue();
				if (theseQuestions.get(i).getPoints().intValue() == 5) {
					fiveFailedAllClasses++;
				}
			}
			totalPointsTotal += theseQuestions.get(i).getPoints().intValue();
		}

		for (int j = 0; j < classes.size(); j++) {
			// A class passes when base plus class error points are at most the class's maximum and
			// at most one 5-point question was failed. fiveFailedCurrentClass restarts for each
			// class. Example: maximum 10, base errors 6, class errors 3 gives 9, a pass if no more
			// than one 5-point question was missed.
			Integer errorPointsClass = 0;
			fiveFailedCurrentClass = 0;
			ArrayList<Question> questions = questionsByClass.get(classes.get(j));
			Integer totalPointsClass = 0;
			Integer i = 0;
			for (i = 0; i < questions.size(); i++) {
				if (!questions.get(i).isCorrect()) {
					errorPointsClass += questions.get(i).getPoints()
							.intValue();
					if (questions.get(i).getPoints().intValue() == 5) {
						fiveFailedCurrentClass++;
					}
				}
				totalPointsClass += questions.get(i).getPoints().intValue();
			}

			resultRow = (LinearLayout) inflater.inflate(
					R.layout.test_class_result, resultsContainer, false);
			infoText = (TextView) resultRow.findViewById(R.id.text1);
			actionButton = (Button) resultRow
					.findViewById(R.id.button);
			Integer passed;

			// Example of the 5-point rule: one missed 5-point question in the base and one in the
			// class give 1 + 1 = 2, a fail even when the points are within the limit.
			if (errorPointsTotal + errorPointsClass <= points.get(classes.get(j))
					.intValue() && fiveFailedAllClasses + fiveFailedCurrentClass <=  1) {
				infoText.setText(getResources().getString(R.string.cCLASS)
						+ " "
						+ classes.get(j)
						+ " - "
						+ (errorPointsClass + errorPointsTotal)
						+ " "
						+ getResources().getString(
								R.string.cFAILED_POINTS));
				actionButton.setBackgroundColor(getResources().getColor(
						R.color.green));
				actionButton.setText(R.string.cPASSED);
				passed = 1;
				// The pass or fail sound starts once per class, so with several classes the same
				// player is started repeatedly.
				if (testSettings.isSoundEnabled()) {
					if (correctSound != null)
						correctSound.start();
				}
			} else {
				infoText.setText(getResources().getString(R.string.cCLASS)
						+ " "
						+ classes.get(j)
						+ " - "
						+ (errorPointsClass + errorPointsTotal)
						+ " "
						+ getResources().getString(
								R.string.cFAILED_POINTS));
				actionButton.setBackgroundColor(getResources().getColor(
						R.color.red));
				actionButton.setText(R.string.cFAILED);
				passed = 0;
				if (testSettings.isSoundEnabled()) {
					if (wrongSound != null)
						wrongSound.start();
				}
			}

			if (!restored) {
				// Here questions is the local per-class list and i equals its size. The test id
				// is taken from the class's last question, so each class needs at least one
				// question, or the index is -1.
				testRepository.saveTestResult(questions.get(i - 1).getTestId(),
						errorPointsTotal, totalPointsTotal, errorPointsClass,
						totalPointsClass, passed);
			}

			Log.d("TESTRESULT", "added " + questions.get(i - 1).getTestId());
			resultsContainer.addView(resultRow);
		}

		if (!restored) {
			// Writes a right or wrong record for every question number in the background, behind a
			// spinner that cannot be cancelled. Inside this class, questions is the activity's
			// full list, since the per-class local is out of scope.
			class SaveResultsTask extends AsyncTask<String, Integer, String> {

				ProgressDialog dialog;

				protected String doInBackground(String... maps) {
					return saveResults(maps);

				}

				@Override
				protected void onPreExecute() {
					dialog = new ProgressDialog(context);
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setMessage(context.getResources().getString(
							R.string.cSAVING_TEST_RESULTS));
					dialog.setCancelable(false);
					dialog.show();
				}

				protected void onPostExecute(String result) {
					dismissSaveDialog(result);
				}

				protected String saveResults(String... maps) {
					for (int j = 0; j < questions.size(); j++) {
						if (questions.get(j).isCorrect()) {
							testRepository.addRightAnswer(questions.get(j).getNumber());
						} else {
							testRepository.addWrongAnswer(questions.get(j).getNumber());
						}
					}
					return null;
				}

				protected void dismissSaveDialog(String result) {
					// dismiss can throw IllegalArgumentException when the dialog's window is
					// already gone, for instance after the activity has closed.
					try {
						if (dialog != null) {
							dialog.dismiss();
						}
					} catch (IllegalArgumentException ex) {
					}
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new SaveResultsTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, " ");
			} else {
				new SaveResultsTask().execute(" ");
			}
		}

		// Grundstoff is put first, so the catalog sections start with it; j == 0 below means that
		// section.
		classes.add(0, "Grundstoff");

		for (int j = 0; j < classes.size(); j++) {
			ArrayList<Question> sectionQuestions = questionsByClass.get(classes
					.get(j));

			// Catalog buckets 11 to 18 and 21 to 28 are created afresh for each section, so each
			// grid lists only that section's questions.
			for (int k = 11; k <= 18; k++) {
				questionsByCatalog.put(k, new ArrayList<Question>());
			}

			for (int k = 21; k <= 28; k++) {
				questionsByCatalog.put(k, new ArrayList<Question>());
			}

			for (int k = 0; k < sectionQuestions.size(); k++) {
				ArrayList<Question> catalogQuestions = questionsByCatalog
						.get(sectionQuestions.get(k).getCatalogNumber());
				catalogQuestions.add(sectionQuestions.get(k));
				questionsByCatalog.put(sectionQuestions.get(k).getCatalogNumber(),
						catalogQuestions);
			}

			resultRow = (LinearLayout) inflater.inflate(
					R.layout.test_result_blue_header, null);
			TextView header = (TextView) resultRow.findViewById(R.id.header);
			header.setText(classes.get(j));
			resultsContainer.addView(resultRow);

			Integer thisErrorPoints = 0;
			// A catalog row and its button rows are added only when its last button is placed, so
			// catalogs without questions in this section show nothing.
			for (int k = 11; k <= 18; k++) {
				resultRow = (LinearLayout) inflater.inflate(
						R.layout.test_result_catalog, null);
				infoText = (TextView) resultRow.findViewById(R.id.catalog);
				infoText.setText(allCatalogs.get(k));

				LinearLayout buttonRow = (LinearLayout) inflater.inflate(
						R.layout.test_result_button_container_horizontal, null);
				LinearLayout resultButtonsContainer = (LinearLayout) buttonRow
						.findViewById(R.id.buttonsContainerHorizontal);
				ArrayList<Question> thisCatalog = questionsByCatalog.get(k);

				Integer catalogErrorPoints = 0;
				Integer catalogTotalPoints = 0;

				for (int i = 0; i < thisCatalog.size(); i++) {

					RelativeLayout.LayoutParams params;
					RelativeLayout buttonView = (RelativeLayout) inflater
							.inflate(R.layout.test_result_button, null);

					// Button size in pixels is chosen from the larger screen dimension and the
					// density; any case not listed gets the smallest size.
					if (screenWidthDp <= 1000) {

						params =

								new RelativeLayout.LayoutParams(85, 65);
					} else if (screenWidthDp <= 1300  && BannerAdHelper.getScreenDensityDpi(context) == 240) {
						params =
								new RelativeLayout.LayoutParams(135, 105);
					} else if (screenWidthDp <= 1400  && BannerAdHelper.getScreenDensityDpi(context) == 320) {
						params =
								new RelativeLayout.LayoutParams(135, 105);
					} else if ((screenWidthDp <= 2000 && BannerAdHelper.getScreenDensityDpi(context) == 480)
							|| (screenWidthDp <= 2700 &&  BannerAdHelper.getScreenDensityDpi(context) == 640)) {
						params =
								new RelativeLayout.LayoutParams(165, 145);
					} else {

						params =
								new RelativeLayout.LayoutParams(85, 65);
					}

					
					Log.d("TestActivity", "DENSITY DPI:" + getResources().getDisplayMetrics().densityDpi);
					Log.d("TestActivity", "DENSITY W:" + screenWidthDp);
					Button resultButton = (Button) buttonView
							.findViewById(R.id.Button05);
					Log.d("TEST", "i : " + i + " catalog "
							+ thisCatalog.get(i).getCatalog());
					params.setMargins(15, 0, 0, 15);
					buttonView.setLayoutParams(params);
					resultButton
							.setOnClickListener(resultQuestionListener(reverseIndexMap
									.get(thisCatalog.get(i).getNumber())));
					resultButtonsContainer.addView(buttonView);

					if (!thisCatalog.get(i).isCorrect()) {
						catalogErrorPoints += thisCatalog.get(i).getPoints()
								.intValue();
						thisErrorPoints += thisCatalog.get(i).getPoints().intValue();
						resultButton.setBackgroundColor(getResources()
								.getColor(R.color.red));
					} else {
						resultButton.setBackgroundColor(getResources()
								.getColor(R.color.green));
					}

					if (!thisCatalog.get(i).isVideo()) {
						buttonView.findViewById(R.id.vid).setVisibility(
								View.INVISIBLE);
					}
					catalogTotalPoints += thisCatalog.get(i).getPoints().intValue();

					// After the last button, the catalog row shows right points over total. For
					// example, questions worth 3, 5 and 2 with the 5 missed give "5/10".
					if (i == thisCatalog.size() - 1) {
						infoText = (TextView) resultRow.findViewById(R.id.points);
						infoText.setText((catalogTotalPoints - catalogErrorPoints)
								+ "/" + catalogTotalPoints);

						resultsContainer.addView(resultRow);
						resultsContainer.addView(buttonRow);

					}

					// A new row container starts after buttons 8, 15, 22 and so on, so the first
					// row holds 9 buttons and each later row 7.
					if (i % 7 == 1 && i > 6) {
						resultButtonsContainer = new LinearLayout(this);
						buttonRow.addView(resultButtonsContainer);
					}
				}

			}

			// Same layout as the loop above, for catalogs 21 to 28.
			for (int k = 21; k <= 28; k++) {
				resultRow = (LinearLayout) inflater.inflate(
						R.layout.test_result_catalog, null);
				infoText = (TextView) resultRow.findViewById(R.id.catalog);
				infoText.setText(allCatalogs.get(k));

				LinearLayout buttonRow = (LinearLayout) inflater.inflate(
						R.layout.test_result_button_container_horizontal, null);
				LinearLayout resultButtonsContainer = (LinearLayout) buttonRow
						.findViewById(R.id.buttonsContainerHorizontal);
				ArrayList<Question> thisCatalog = questionsByCatalog.get(k);

				Integer catalogErrorPoints = 0;
				Integer catalogTotalPoints = 0;

				for (int i = 0; i < thisCatalog.size(); i++) {

					RelativeLayout.LayoutParams params;
					RelativeLayout buttonView = (RelativeLayout) inflater
							.inflate(R.layout.test_result_button, null);

					if (screenWidthDp <= 1000) {
						params =
								new RelativeLayout.LayoutParams(85, 65);
					} else if (screenWidthDp <= 1300  && BannerAdHelper.getScreenDensityDpi(context) == 240) {
						params =
								new RelativeLayout.LayoutParams(135, 105);
					} else if (screenWidthDp <= 1400  && BannerAdHelper.getScreenDensityDpi(context) == 320) {
						params =
								new RelativeLayout.LayoutParams(135, 105);
					} else if ((screenWidthDp <= 2000 && BannerAdHelper.getScreenDensityDpi(context) == 480)
							|| (screenWidthDp <= 2700 && BannerAdHelper.getScreenDensityDpi(context) == 640)) {
						params =
								new RelativeLayout.LayoutParams(165, 145);
					} else {
						params =
								new RelativeLayout.LayoutParams(85, 65);
					}

					params.setMargins(15, 0, 0, 15);
					buttonView.setLayoutParams(params);
					Button resultButton = (Button) buttonView
							.findViewById(R.id.Button05);
					resultButton
							.setOnClickListener(resultQuestionListener(reverseIndexMap
									.get(thisCatalog.get(i).getNumber())));
					resultButtonsContainer.addView(buttonView);

					if (!thisCatalog.get(i).isCorrect()) {
						catalogErrorPoints += thisCatalog.get(i).getPoints()
								.intValue();
						thisErrorPoints += thisCatalog.get(i).getPoints().intValue();
						resultButton.setBackgroundColor(getResources()
								.getColor(R.color.red));
					} else {
						resultButton.setBackgroundColor(getResources()
								.getColor(R.color.green));
					}

					if (!thisCatalog.get(i).isVideo()) {
						buttonView.findViewById(R.id.vid).setVisibility(
								View.INVISIBLE);
					}

					catalogTotalPoints += thisCatalog.get(i).getPoints()
							.intValue();
					if (i == thisCatalog.size() - 1) {
						infoText = (TextView) resultRow.findViewById(R.id.points);
						infoText.setText((catalogTotalPoints - catalogErrorPoints)
								+ "/" + catalogTotalPoints);

						resultsContainer.addView(resultRow);
						resultsContainer.addView(buttonRow);
					}

					if (i % 7 == 1 && i > 6) {
						resultButtonsContainer = new LinearLayout(this);
						buttonRow.addView(resultButtonsContainer);
					}
				}

			}
			// thisErrorPoints sums the misses across both catalog ranges of this section for its
			// header.
			if (j == 0) {
				header.setText("Grundstoff - " + thisErrorPoints
						+ " Fehlerpunkte");
			} else {
				header.setText("Zusatzstoff Klasse " + classes.get(j) + " - "
						+ thisErrorPoints + " Fehlerpunkte");
			}

		}

		// With two children, showPrevious from the question screen wraps to child 1, the results.
		mainSwitcher.addView(resultsContainerLayout);
		mainSwitcher.showPrevious();

		// The bottom toolbar is replaced by the review toolbar with back, difficult, info and
		// video buttons.
		RelativeLayout bottomToolbar = (RelativeLayout) inflater.inflate(
				R.layout.test_results_bottom_toolbar, null);
		bottomSwitcher.addView(bottomToolbar);

		(((Button) bottomToolbar
				.findViewById(R.id.backButton)))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						mainSwitcher.showNext();
						screenState = SCREEN_RESULTS;
					}
				});

		((ImageButton) bottomToolbar.findViewById(R.id.qHardButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The difficult toggle flips the local flag, the toolbar colour and icon,
						// and the stored flag through toggleDifficulty. Only marking plays the
						// sound.
						if (!currentQuestion.isDifficult()) {
							toast.setText(R.string.markedAsDifficult);
							toast.show();
							mainSwitcher
									.findViewById(R.id.qTopToolbar)
									.setBackgroundColor(
											getResources()
													.getColor(R.color.yellow));
							((ImageView) mainSwitcher
									.findViewById(R.id.qHardButton))
									.setImageDrawable(getResources()
											.getDrawable(R.drawable.warning));
							currentQuestion.setDifficult(true);
							testRepository
									.toggleDifficulty(currentQuestion.getNumber());
							if (testSettings.isSoundEnabled()) {
								if (difficultSound != null) {
									difficultSound.start();
								}
							}
						} else {
							toast.setText(R.string.unMarkedAsDifficult);
							toast.show();
							mainSwitcher
									.findViewById(R.id.qTopToolbar)
									.setBackgroundColor(
											getResources().getColor(
													R.color.lightGrey));
							((ImageView) mainSwitcher
									.findViewById(R.id.qHardButton))
									.setImageDrawable(getResources()
											.getDrawable(
													R.drawable.not_difficult));

							currentQuestion.setDifficult(false);
							testRepository
									.toggleDifficulty(currentQuestion.getNumber());

						}
					}
				});

		((ImageButton) bottomToolbar.findViewById(R.id.qInfoButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (testSettings.isSoundEnabled()) {
							if (explanationSound != null) {
								explanationSound.start();
							}
						}
						// The info dialog and the spoken explanation both use currentQuestion, the
						// one shown on the question page.
						InfoDialogHelper.showInfoDialog(TestActivity.this, currentQuestion, speaker);
						speaker.readText(currentQuestion);
					}
				});

		((Button) bottomToolbar.findViewById(R.id.startVideo))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (videoDialog.playVideo(currentQuestion.getVideoFileName())) {
							TestActivity.this.showVideoDialog();
						}

					}
				});

		// After recreation, the page saved in screenState is shown again: the question page
		// re-displays currentIndex, and the results page is child 1.
		if (restored) {
			if (screenState == SCREEN_QUESTION) {
				mainSwitcher.showNext();
				showQuestionAt(currentIndex);
			}
			if (screenState == SCREEN_RESULTS) {
				mainSwitcher.setDisplayedChild(1);
			}
		}

		// The top toolbar hides search, shows the results title and routes its back button through
		// onBackPressed.
		findViewById(R.id.toolbarSearchButton).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.toolbarTitle))
				.setText(getString(R.string.cTEST_RESULTS_TITLE));
		((Button) findViewById(R.id.toolbarBackButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TestActivity.this.onBackPressed();
					}
				});
	}

	/**
	 * Result grid buttons switch to the question page and rebuild the slots around the chosen
	 * index.
	 */
	View.OnClickListener resultQuestionListener(final int questionIndex) {
		return new View.OnClickListener() {
			public void onClick(final View v) {
				mainSwitcher.showNext();
				screenState = SCREEN_QUESTION;
				showQuestionAt(questionIndex);
			}
		};
	}

	/**
	 * Loads questions off the main thread behind a spinner that cannot be cancelled, then builds
	 * the buttons and slots on the main thread. showQuestions dismisses the spinner.
	 */
	class LoadQuestionsTask extends
	AsyncTask<String, Integer, String> {

		ProgressDialog dialog;

		@Override
		protected String doInBackground(String... maps) {
			return loadQuestions(maps);
		}

		@Override
		protected void onPostExecute(String result) {
			showQuestions(result);
		}

		@Override
		protected void onPreExecute() {
			// testNumber is reset before the query, which receives it as its last argument.
			testNumber = "";
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(context.getResources().getString(
					R.string.cPREPARING_TEST));
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		protected String loadQuestions(String... maps) {

			// A restored activity keeps the questions, answers and orders from the bundle and
			// skips the query.
			if (!restored) {
				questions = testRepository.getQuestions(
						classNames, testType,
						testSettings.getTestSet(),
						testSettings.isRandomQuestions(),
						15 - testSettings.getAvailableTestsCount(),
								testNumber);

				for (int j = 0; j < questions.size(); j++) {
					// nextInt(6) gives 0..5, matching the six permutations in shuffleAnswerViews.
					randomOrders.put(questions.get(j).getNumber(),
							testSettings.isRandomAnswers() ? random
									.nextInt(6) : 0);
					// The review's difficult toggle starts from the stored flag.
					questions.get(j).setDifficult(
							testRepository.isDifficult(questions.get(j).getNumber()));
				}
			}

			if (questions.size() > 0) {
				currentQuestion = questions.get(0);
			}

			return null;

		}

		protected void showQuestions(String result) {

			// With no questions, an alert appears; its OK button closes the spinner and ends the
			// activity.
			if (questions.size() <= 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.cCURSOR_ZERO_ROWS)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								try {
									if (dialog != null) {
										dialog.dismiss();
									}
								} catch (IllegalArgumentException ex) {
								}
								TestActivity.this.finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				((TextView) findViewById(R.id.qTno)).setText(questions.get(0)
						.getTestNumber());

				// Question buttons are numbered from 1 within each class. For example, classes B,
				// B, B, A give 1, 2, 3 and then 1 under a new A button.
				int questionInClassCounter = 1;
				for (int j = 0; j < questions.size(); j++) {
					actionButton = (Button) inflater.inflate(
							R.layout.test_bottom_dialog_question_button, null);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(2, 5, 5, 10);
					actionButton.setLayoutParams(params);

					if (!lastClass.equals(questions.get(j).getClassName())) {
						Button testClassButton = (Button) inflater.inflate(
								R.layout.test_bottom_dialog_class_button, null);
						lastClass = questions.get(j).getClassName();
						testClassButton.setText(lastClass);
						testClassButton.setTag(lastClass);
						if (lastClass.length() > 2) {
							testClassButton
							.setBackgroundResource(R.drawable.category1_alt);
						}
						testClassButton
						.setOnClickListener(classButtonListener(testClassButton));
						classButtonsContainer.addView(testClassButton);
						questionInClassCounter = 1;
					}

					actionButton.setText(String.valueOf(questionInClassCounter));
					// The tag is {class name, index into questions}; the size placed there first
					// is replaced by j at once.
					String[] buttonTag = { lastClass, questions.size() + "" };
					buttonTag[1] = j + "";
					actionButton.setTag(buttonTag);
					questionInClassCounter++;

					actionButton.setOnClickListener(questionButtonListener(j));
					questionButtonsContainer.addView(actionButton);
				}

				questionsLeft = questions.size();

				// The slot ring starts with the current question in slot 1, the next in slot 2 and
				// the previous in slot 0. For example, 30 questions at index 0 give 1, 0 and 29.
				slides.add((LinearLayout) questionAnimator
						.findViewById(R.id.slide0));
				slides.add((LinearLayout) questionAnimator
						.findViewById(R.id.slide1));
				slides.add((LinearLayout) questionAnimator
						.findViewById(R.id.slide2));

				slides.get(2).addView(
						createQuestionView(questions.get((currentIndex + 1)
								% questions.size())));

				slides.get(1).addView(
						createQuestionView(questions.get(currentIndex)));

				slides.get(0).addView(
						createQuestionView(questions.get((currentIndex
								+ (questions.size() - 1))
								% questions.size())));

				currentQuestion = questions.get(currentIndex);
				currentClass = currentQuestion.getClassName();
				displayQuestion(currentQuestion);
				// Child 1 matches slideIndex's starting value of 1.
				questionAnimator.setDisplayedChild(1);

				// A recreated review rebuilds the results; restored keeps them from being stored
				// again.
				if (mode == 2) {
					showResults(restored);
				}

				// The timer also starts in review mode, and its ticks keep updating the counter
				// button.
				startCountdown(remainingTime);
				try {
					if (dialog != null) {
						dialog.dismiss();
					}
				} catch (IllegalArgumentException ex) {
				}

			}
		}
	}

	/**
	 * Counts questions with neither ticks nor text, for example 30 with 28 answered gives 2. The
	 * count is shown in the visible slot and hidden in review mode.
	 */
	private void updateQuestionsLeft() {

		Integer qtn = questions.size();
		for (int i = 0; i < questions.size(); i++) {
			if (questions.get(i).hasUserAnswer() || questions.get(i).hasChosen()) {
				qtn--;
			}
		}

		questionsLeft = qtn;

		// qtn is never negative, so this branch means exactly 1 and picks the singular Aufgabe.
		if (qtn <= 1 && qtn != 0) {
			((TextView) slides.get(slideIndex).findViewById(
					R.id.questionsLeft))
					.setText("Noch " + qtn + " Aufgabe");
		} else {
			((TextView) slides.get(slideIndex).findViewById(
					R.id.questionsLeft))
					.setText("Noch " + qtn + " Aufgaben");
		}

		if (mode == 1) {
			slides.get(slideIndex).findViewById(R.id.questionsLeft)
			.setVisibility(View.VISIBLE);
		} else {
			slides.get(slideIndex).findViewById(R.id.questionsLeft)
			.setVisibility(View.GONE);
		}
	}

	/**
	 * Scores and stores the results, then records that the results page is showing.
	 */
	private void finishTest() {
		showResults(false);
		screenState = SCREEN_RESULTS;
	}

	/**
	 * Turns flings into question moves; a failure, such as a missing start event, is ignored.
	 */
	class SwipeListener extends
	GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			try {
				// Motions that travel more than 250 px vertically are not swipes.
				if (Math.abs(e1.getY() - e2.getY()) > 250) {
					return false;
				}
				// Example: a fling from x 400 to x 300 at 500 px/s moves 100 > 50 leftward and
				// goes to the next question.
				if (e1.getX() - e2.getX() > 50
						&& Math.abs(velocityX) > 200) {
					showNextQuestion();
				} else if (e2.getX() - e1.getX() > 50
						&& Math.abs(velocityX) > 200) {
					showPreviousQuestion();
				}
			} catch (Exception e) {
			}

			// Returning false leaves the event to other handling.
			return false;
		}
	}

	/**
	 * Attaches watchers to both input fields of the visible slot. They store trimmed text into
	 * currentQuestion and refresh the buttons and the counter.
	 */
	private void watchInputFields() {
		inputField = (EditText) slides.get(slideIndex).findViewById(R.id.input1);

		inputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The first field is stored on onTextChanged and the second on afterTextChanged;
				// both end with the same text.
				currentQuestion.setUserAnswer1(s.toString().trim());
				refreshQuestionButtons();
				updateQuestionsLeft();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		inputField = (EditText) slides.get(slideIndex).findViewById(R.id.input2);

		inputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				currentQuestion.setUserAnswer2(s.toString().trim());
				refreshQuestionButtons();

				updateQuestionsLeft();
			}
		});

	}

	/**
	 * checkImage returns 0 unless it throws. handleImageCheck enables zoom for 0 and disables it
	 * for any other result.
	 */
	class ImageCheckTask extends
	AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... maps) {
			return checkImage(maps);

		}

		@Override
		protected void onPostExecute(Integer result) {
			handleImageCheck(result);
		}

		protected Integer checkImage(Integer... maps) {

			try {
				return 0;
			} catch (Exception e) {
				return -1;
			} catch (OutOfMemoryError e) {
				return -1;
			}


		}

		protected void handleImageCheck(Integer result) {
			if (result == 0) {
				enableImageZoom();
			} else {
				disableImageZoom();
			}
		}
	}

	/**
	 * Starts ImageCheckTask on the thread pool where available; the log line names the large image
	 * either way.
	 */
	private void checkImageAsync() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ImageCheckTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new ImageCheckTask().execute(0);
			}
			Log.d("DEBUG", "IMAGE SUCCESS" + currentQuestion.getLargeImageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("DEBUG", "IMAGE FAIL" + currentQuestion.getLargeImageName());
		}
	}

	/**
	 * Shows the thumbnail in a fullscreen zoomable dialog that closes on an outside touch or back.
	 * Its onCreate runs on the first show, and nothing is shown without a thumbnail.
	 */
	private void showFullscreenImage() {

		Dialog imgDialog = new Dialog(this,
				R.style.full_screen_dialog) {

			@Override
			protected void onCreate(Bundle savedInstanceState) {

				super.onCreate(savedInstanceState);

				ZoomableImageView zoomView = new ZoomableImageView(context,
						thumbnail);
				setContentView(zoomView);

				getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				zoomView.setDialog(this);

				this.setCancelable(true);
				this.setCanceledOnTouchOutside(true);
			}

		};
		if (thumbnail != null) {
			imgDialog.show();
		}

	}

	/**
	 * Decodes the current question's image from its content URI into thumbnail and shows it, then
	 * scales and centres it once before the next draw. Any exception, such as a missing URI or
	 * file, is only logged and leaves thumbnail unchanged.
	 */
	private void loadThumbnail(final ImageView questionImage) {
		try {
			Log.d("TestActivity", "setting thumb from uri");
			Uri imageUri = currentQuestion.getImageUri();

			Log.d("TestActivity", "uri: " + imageUri.toString());
			InputStream inStream = context.getContentResolver()
					.openInputStream(imageUri);

			// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, at the cost of
			// alpha.
			BitmapLoader.setDefaultConfig(Bitmap.Config.RGB_565);
			thumbnail = BitmapLoader
					.decode(context, inStream);
			questionImage.setImageBitmap(thumbnail);
			ViewTreeObserver ob = questionImage.getViewTreeObserver();
			if (ob != null) {
				ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
					private boolean drawn = false;

					public boolean onPreDraw() {
						if (!drawn) {
							try {
								int width = questionImage.getMeasuredWidth();
								float[] values = new float[9];
								questionImage.getImageMatrix().getValues(values);

								float scalex = values[Matrix.MSCALE_X];
								float scaley = values[Matrix.MSCALE_Y];
								int redundantXSpace = Math.round((width - scalex
										* thumbnail.getWidth()) / 2.0f);
								questionImage.getImageMatrix().postTranslate(
										redundantXSpace, 0);

								// Unlike onAdLoaded, there is no "-M" width correction here.
								questionImage.setLayoutParams(new LinearLayout.LayoutParams(
										Math.round(thumbnail.getWidth()
												* scaley), Math.round(thumbnail.getHeight()
														* scaley)));
								drawn = true;
								Log.e("THUMB", "sclaex " + values[Matrix.MSCALE_X]
										+ " scaley " + values[Matrix.MSCALE_Y]);
							} catch (NullPointerException e) {
							}
						}
						questionImage.getViewTreeObserver()
						.removeOnPreDrawListener(this);
						return true;
					}
				};

				ob.addOnPreDrawListener(listener);
			}
		} catch (Exception e) {
			Log.d("THUMB", "setthumb catch");
		}
	}

	/**
	 * Reorders answer rows by an order value, mutating and returning the given list. Rows are left
	 * as they are unless the first holds checkBox1 and the second checkBox2.
	 */
	public ArrayList<View> shuffleAnswerViews(ArrayList<View> list, int randomIndex) {
		ArrayList<View> copy = new ArrayList<View>(list);

		if (list.get(0).findViewById(R.id.checkBox1) == null
				|| list.get(1).findViewById(R.id.checkBox2) == null) {
			return list;
		}

		// Three rows: value % 6 picks one of six permutations. For example, 4 turns A, B, C into
		// C, B, A, and 2 turns it into B, C, A.
		if (list.size() == 3) {
			list.clear();

			if (randomIndex % 6 == 0) {
				list.add(copy.get(0));
				list.add(copy.get(1));
				list.add(copy.get(2));
			} else if (randomIndex % 6 == 1) {
				list.add(copy.get(0));
				list.add(copy.get(2));
				list.add(copy.get(1));
			} else if (randomIndex % 6 == 2) {
				list.add(copy.get(1));
				list.add(copy.get(2));
				list.add(copy.get(0));
			} else if (randomIndex % 6 == 3) {
				list.add(copy.get(1));
				list.add(copy.get(0));
				list.add(copy.get(2));
			} else if (randomIndex % 6 == 4) {
				list.add(copy.get(2));
				list.add(copy.get(1));
				list.add(copy.get(0));
			} else if (randomIndex % 6 == 5) {
				list.add(copy.get(2));
				list.add(copy.get(0));
				list.add(copy.get(1));
			}
		} else if (list.size() == 2) {
			list.clear();
			// Two rows: even values keep A, B and odd ones swap to B, A, so 3 gives B, A.
			if (randomIndex % 2 == 0) {
				list.add(copy.get(0));
				list.add(copy.get(1));
			} else if (randomIndex % 2 == 1) {
				list.add(copy.get(1));
				list.add(copy.get(0));
			}

		}
		return list;
	}

	/**
	 * Releases the navigation lock after a pause on a worker thread. onPostExecute runs on the
	 * main thread, where the release happens.
	 */
	class UnlockTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... maps) {
			return waitAndCollect(maps);

		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			releaseLock(result);
		}

		/**
		 * Requests garbage collection and sleeps 300 ms, then echoes "prev" or "next"; releaseLock
		 * does not use the result.
		 */
		protected String waitAndCollect(String... maps) {
			try {
				System.gc();
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (maps[0].equals("prev")) {
				return "prev";
			}
			if (maps[0].equals("next")) {
				return "next";
			}
			return null;
		}

		protected void releaseLock(String result) {
			lock.release();
			Log.d("LOCK", "SUCCESSFUL UNLOCK IN THREAD");

		}
	}

	/**
	 * Stops the timer and remembers the time left, then silences speech while the activity is
	 * hidden.
	 */
	@Override
	public void onPause() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
			pausedTimeLeft = remainingTime;
		}
		speaker.stop();
		speaker.setSpeechEnabled(false);
		super.onPause();
		lifecycleTracker.onPause();
	}

	@Override
	public void onResume() {
		// The timer resumes from pausedTimeLeft only if none is running, more than 2 s remain and
		// the test is still running. For example, 90,000 ms left restarts at 90,000.
		if (countDownTimer == null && pausedTimeLeft > 2000 && mode != 2) {
			startCountdown(pausedTimeLeft);
		}
		adManager.checkFirstRunExpiry();
		super.onResume();
		lifecycleTracker.onResume();
		finishHandler.stop();
	}

	/**
	 * Clears the shared ad flag and frees the speaker and every sound player created in onCreate;
	 * null players are skipped.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		BannerAdHelper.adLoaded = false;
		adManager.destroyLicenceChecker();
		speaker.shutdown();
		for (MediaPlayer player : new MediaPlayer[]{correctSound, wrongSound, explanationSound, difficultSound, pageSound}) {
			if (player != null)
				player.release();
		}
	}

	/**
	 * A banner failure clears the flag and redoes the layout without ad space.
	 */
	@Override
	public void onBannerFailedToLoad() {
		Log.e("ERROR", "AD FAILED");
		BannerAdHelper.adLoaded = false;
		refreshAdLayout();
	}

	/**
	 * adLoaded is cleared on onBannerLeftApplication and set on onBannerLoaded. Only the last case
	 * and onBannerFailedToLoad redo the layout.
	 */
	@Override
	public void onBannerLeftApplication() {
		BannerAdHelper.adLoaded = false;

	}

	/**
	 * A loaded banner sets the flag and redoes the layout with the ad sizes.
	 */
	@Override
	public void onBannerLoaded() {
		BannerAdHelper.adLoaded = true;
		refreshAdLayout();

	}

	/**
	 * Applies the ad-dependent sizes to the visible slot. The width preference defaults to 800, so
	 * when it is unset neither size branch applies; the font sizes are set in every case.
	 */
	private void refreshAdLayout() {

		if (BannerAdHelper.adLoaded && prefs.getInt("widthDp", 800) < 800) {
			try {

				// The thresholds here are 200 and 100 characters and need a third answer, unlike
				// displayQuestion's 200 and 40.
				if (currentQuestion.getQuestionText().length() > 200
						&& currentQuestion.getPreText() == null
						&& currentQuestion.getComment() == null
						&& currentQuestion.getAnswer3() != null) {
					slides.get(slideIndex).findViewById(R.id.preText)
					.setVisibility(View.GONE);
				} else if (currentQuestion.getQuestionText().length() > 100
						&& currentQuestion.getPreText() == null
						&& currentQuestion.getComment() == null
						&& currentQuestion.getAnswer3() != null) {
					slides.get(slideIndex)
					.findViewById(R.id.preText)
					.setLayoutParams(
							new LinearLayout.LayoutParams(
									10,
									Math.round(TypedValue.applyDimension(
											TypedValue.COMPLEX_UNIT_DIP,
											10,
											getResources()
											.getDisplayMetrics()))));
				}

				if (currentQuestion.getPreText() != null
						&& currentQuestion.getPreText().length() > 50) {
					slides.get(slideIndex)
					.findViewById(R.id.questionll)
					.setMinimumHeight(
							context.getResources()
							.getDimensionPixelSize(
									R.dimen.question_container_height_with_ads_and_long_pretext));
				} else {
					slides.get(slideIndex)
					.findViewById(R.id.questionll)
					.setMinimumHeight(
							context.getResources()
							.getDimensionPixelSize(
									R.dimen.question_container_height_with_ads));
				}
			} catch (Exception e) {

			}
		}

		if (!BannerAdHelper.adLoaded && prefs.getInt("widthDp", 800) < 800) {
			try {
				slides.get(slideIndex)
				.findViewById(R.id.questionll)
				.setMinimumHeight(
						context.getResources().getDimensionPixelSize(
								R.dimen.question_container_height_no_ads));
			} catch (Exception e) {

			}
		}

		// slides is empty before the questions load; the exception is caught and logged.
		try {

			((TextView) slides.get(slideIndex).findViewById(R.id.qQuestion))
			.setTextSize(currentQuestion.getQuestionFontSize().intValue());

		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		try {
			((CheckBox) slides.get(slideIndex).findViewById(R.id.checkBox1))
			.setTextSize(currentQuestion.fontSizeForAnswer(1));

			((CheckBox) slides.get(slideIndex).findViewById(R.id.checkBox2))
			.setTextSize(currentQuestion.fontSizeForAnswer(2));

			((CheckBox) slides.get(slideIndex).findViewById(R.id.checkBox3))
			.setTextSize(currentQuestion.fontSizeForAnswer(3));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The 80 px cap for question images applies only with a banner on a narrow screen, as in
		// createQuestionView.
		try {
			if (BannerAdHelper.adLoaded
					&& currentQuestion.hasQuestionImage()
					&& prefs.getInt("widthDp", 800) < 800) {
				ImageView qImage = (ImageView) slides.get(slideIndex)
						.findViewById(R.id.qQuestionImage);
				qImage.setMaxHeight(80);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Asks before a video is streamed over mobile data. Yes presses the play button again with
	 * VideoDialog.enabled cleared, so its check is skipped, and nothing here sets the flag back
	 * after Yes. No turns it back on.
	 */
	public void confirmVideoDataTransfer() {
		VideoDialog.enabled = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.cDATA_TRANSFER_VIDEO_ALERT);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.cYES,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						slides.get(slideIndex)
								.findViewById(R.id.playVideoButton)
								.performClick();
					}
				});

		builder.setNegativeButton(R.string.cNO,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						VideoDialog.enabled = true;
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

}

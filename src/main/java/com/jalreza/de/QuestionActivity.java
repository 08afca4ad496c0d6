/*
 * Runs the question-practice screen. It loads a list of question ids from the repository: search
 * results, most-wrong ids, or a catalog and type selection that may be shuffled with a stored
 * seed. It shows one question at a time in a three-slide ViewAnimator, whose slides hold the
 * previous, current and next question views. Button taps and horizontal flings move currentIndex
 * and currentSlide together and redraw the current slide through showQuestion; a NeighbourLoadTask
 * then refills both neighbour slides and returns navigationLock, so further moves are ignored
 * until that refill ends. Answer state (check flags, typed inputs, answer seeds, video views left,
 * revealed answers, evaluation) is mirrored in fields. onSaveInstanceState and onResume use those
 * fields to rebuild the same question, and the answer button scores it and sets skipQuestion so
 * the next move drops it from the list.
 */
package com.jalreza.de;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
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
import com.jalreza.de.units.DialogHelper;
import com.jalreza.de.units.FacebookAppActivator;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Semaphore;

/**
 * Screen controller for one practice session. The OnClickListener part is an empty onClick used by
 * the animator. The AdListener and BannerAdCallback parts receive ad load results and resize the
 * current slide to fit.
 */
public class QuestionActivity extends Activity implements OnClickListener,
	AdListener, BannerAdCallback {

  private static String TAG = "QuestionActivity";
  private ViewSwitcher viewSwitcher;
  private OnTouchListener touchListener;
  /**
   * Bitmap last decoded by loadVideoThumbnail from currentQuestion. applyPreDrawFit reads its size
   * for scaling, and showFullscreenImage hands it to the zoom view, so it reflects the last loaded
   * thumbnail.
   */
  private Bitmap currentBitmap;
  /**
   * The five effect players are created in onCreate only when the id list is non-empty and stay
   * null otherwise, which is why onDestroy and the play calls check them for null first.
   */
  private MediaPlayer correctSound;
  private MediaPlayer wrongSound;
  private MediaPlayer explanationSound;
  private MediaPlayer difficultSound;
  private MediaPlayer pageSound;
  /**
   * Launch extras. When the intent carries none this is replaced by an empty Bundle, so every
   * getInt lookup on this field falls back to its default instead of failing.
   */
  private Bundle extras;
  private Toast toast;
  /**
   * Blinking info-icon task started after a wrong answer. It is cancelled on every move, on a star
   * tap and in onPause.
   */
  private InfoBlinkTask infoTask;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.fuhrerschein, menu);
	return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	boolean val = true;
	switch (item.getItemId()) {
	  case R.id.icSettings:
		startActivity(new Intent(this, SettingsActivity.class));
		break;
	  case R.id.icSearch:
		startActivity(new Intent(this, SearchActivity.class));
		break;
	  default:
		// unknown item: move the task to the back and let the superclass handle it
		moveTaskToBack(true);
		val = super.onOptionsItemSelected(item);
		break;
	}
	return val;
  }

  /**
   * Remaining plays of the current video, starting at 5 and reset to 5 on every move.
   * gotoQuestionById copies it into the question, so a value restored from the saved state carries
   * the counter across recreation.
   */
  private int videoViewsLeft = 5;
  /**
   * Lifecycle hooks: checkFirstRunExpiry on each resume, onFailure on each stop and
   * destroyLicenceChecker on destroy.
   */
  private LicenceChecker adHelper;
  private VideoDialog videoDialog;
  /**
   * True once the answers of a video question have been revealed with the show-question button;
   * cleared on each move and pushed back into the question by gotoQuestionById.
   */
  private boolean answersVisible = false;
  /**
   * The activity itself, kept as a field for dialogs, toasts and resource lookups made from inner
   * classes.
   */
  private Context context = this;
  private QuestionSpeaker speaker;
  /**
   * Set true in onCreate; the video dialog's dismiss handler shows the full-version hint while it
   * is true and then clears it, so the hint appears at most once per activity instance.
   */
  private boolean videoWarningShown;
  private RateReminder rateReminder;
  /**
   * Started here and stopped in onResume; cancel and back both route finish() through its
   * runChecked.
   */
  private NoOpChecker exitHelper;

  /**
   * Called when the activity is first created.
   */
  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {
	// <editor-fold defaultstate="collapsed" desc="onCreate">
	super.onCreate(savedInstanceState);
	adHelper = new LicenceChecker(this);
	rateReminder = new RateReminder(this);
	videoDialog = new VideoDialog(this, R.style.Dialog_Fullscreen);
	speaker = new QuestionSpeaker(this);
	videoWarningShown = true;
	exitHelper = new NoOpChecker(this);
	exitHelper.start();
	// Private preferences whose "widthDp" entry decides, together with a loaded banner, whether
	// the compact layout is used; a missing entry reads as 800, which counts as wide.
	prefs = this.getSharedPreferences("userDetails", Context.MODE_PRIVATE);

	// Restored branch. stopped is set true so that the answer button replayed by onResume for an
	// evaluated question redraws the result without recording the answer or playing sounds again.
	if (savedInstanceState != null) {
	  seed = savedInstanceState.getInt("seed");
	  currentIndex = savedInstanceState.getInt("currentQuestionNo");
	  answerSeed = savedInstanceState.getInt("answerSeed");
	  // onSaveInstanceState stores previousAnswerSeed under "answerSeed", and onResume copies
	  // previousAnswerSeed back into answerSeed, so both fields start equal after a restore.
	  previousAnswerSeed = answerSeed;
	  checkedOne = savedInstanceState.getBoolean("isCheck1");
	  checkedTwo = savedInstanceState.getBoolean("isCheck2");
	  checkedThree = savedInstanceState.getBoolean("isCheck3");
	  videoViewsLeft = savedInstanceState.getInt("videoCounter");
	  this.inputAnswer1 = savedInstanceState.getString("inputAnswer1");
	  this.inputAnswer2 = savedInstanceState.getString("inputAnswer2");
	  this.evaluated = savedInstanceState.getBoolean("evaluated");
	  this.variationId = savedInstanceState.getInt("variationId");
	  videoViewsLeft = savedInstanceState.getInt("videoCounter");
	  this.answersVisible = savedInstanceState.getBoolean("answersVisible");
	  // random is left null on this path; the next-button and fling handlers create it on first
	  // use.
	  stopped = true;
	} else {
	  currentIndex = 0;
	  // Seed in 0..99 for shuffling the id list. Because it is saved and restored,
	  // Collections.shuffle with new Random(seed) yields the same order after recreation, so the
	  // restored currentIndex still points at the same question.
	  seed = new Random().nextInt(100);
	  random = new Random();
	  // Answer-order seed in 0..99, consumed by buildQuestionView for questions that have none
	  // yet.
	  answerSeed = random.nextInt(100);
	  previousAnswerSeed = answerSeed;
	  checkedOne = false;
	  checkedTwo = false;
	  checkedThree = false;
	  this.inputAnswer1 = "";
	  this.inputAnswer2 = "";
	  evaluated = false;
	  stopped = false;
	}

	// One Toast reused through setText, so quick successive messages replace each other instead of
	// queueing.
	toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
	questionRepo = TestDatabaseHelper.getInstance(this);

	account = new DemoLicense(this);

	sessionTracker = new CheckerWithCallback(this, account);
	final DialogHelper dialogHelper = new DialogHelper(this);

	// On closing the video dialog, full-version users whose quality setting is "WVGA", or whose
	// playback fell back while not all videos are downloaded and the database-updated flag is set,
	// get the HQ video notice. The flag in "video_manager" is then cleared so the notice does not
	// repeat until it is set again. Other users see a one-time full-version hint instead.
	videoDialog.setOnDismissListener(new OnDismissListener() {
	  @Override
	  public void onDismiss(DialogInterface dialog) {
		Log.d(TAG, "VideoDialog dismissed");
		boolean isWvga = VideoManager2.loadVideoQuality(
			QuestionActivity.this).equals("WVGA");
		// isHqAvailable requires all three: fallback playback happened, downloads are incomplete
		// and the database-updated flag is set.
		boolean isHqAvailable = videoDialog.isFallbackPlayback()
			&& !(VideoManager2
			.areAllVideosDownloaded(QuestionActivity.this)) && VideoManager2
			.isDatabaseUpdated(QuestionActivity.this);
		if (account.hasFullVersion()
			&& (isWvga || isHqAvailable)) {
		  dialogHelper.checkHqVideoNotification(isHqAvailable);
		  QuestionActivity.this.getSharedPreferences(
			  "video_manager",
			  Context.MODE_PRIVATE).edit().putBoolean(
			  "db_updated",
			  false).apply();
		} else if (!account.hasFullVersion() && videoWarningShown) {
		  String msg = context
			  .getString(R.string.cHQ_VIDEOS_AVAIL_IN_FULL_VERSION);
		  dialogHelper.showActionDialog(msg,
			  R.string.cLATER, DialogHelper.DialogAction.INAPP);
		  videoWarningShown = false;
		}
	  }
	});

	keyMap = new HashMap<String, String>();
	keyMap.put("1", "1");
	keyMap.put("2", "2");
	keyMap.put("3", "3");
	keyMap.put("4", "4");
	keyMap.put("5", "5");
	keyMap.put("6", "6");
	keyMap.put("7", "7");
	keyMap.put("8", "8");
	keyMap.put("9", "9");
	keyMap.put("0", "0");
	keyMap.put("11", "q");
	keyMap.put("12", "w");
	keyMap.put("13", "e");
	keyMap.put("14", "r");
	keyMap.put("15", "t");
	keyMap.put("16", "y");
	keyMap.put("17", "u");
	keyMap.put("18", "i");
	keyMap.put("19", "o");
	keyMap.put("10", "p");
	keyMap.put("21", "a");
	keyMap.put("22", "s");
	keyMap.put("23", "d");
	keyMap.put("24", "f");
	keyMap.put("25", "g");
	keyMap.put("26", "h");
	keyMap.put("27", "j");
	keyMap.put("28", "k");
	keyMap.put("29", "l");
	keyMap.put("31", "z");
	keyMap.put("32", "x");
	keyMap.put("33", "c");
	keyMap.put("34", "v");
	keyMap.put("35", "b");
	keyMap.put("36", "n");
	keyMap.put("37", "m");
	keyMap.put("-3", "@");
	keyMap.put("-2", ".com");
	keyMap.put("-1", "-");
	keyMap.put("-4", ".");

	// The extras choose the id source. Search results arrive ready made in "qids", mode 1 asks the
	// repository for most-wrong ids, and anything else loads by catalog and type. Only the last
	// source is shuffled with the seed.
	extras = getIntent().getExtras();
	if (extras != null) {
	  if (extras.containsKey("theorie")) {
		// The theory flag is only read when present; it feeds the catalog query below.
		theorieMode = extras.getBoolean("theorie", false);
	  }
	  if (extras.getString("searchString") != null) {
		questionIds = getIntent().getExtras().getIntegerArrayList("qids");
		// The "qIndex" start position is only taken on a fresh start, because on recreation the
		// restored currentIndex must win.
		if (savedInstanceState == null) this.currentIndex = extras.getInt("qIndex", 0);
	  } else if (extras.getInt("mode") == 1) {
		questionIds = questionRepo.getMostWrongIds(
			extras.getInt("mostWrongMode"));
		if (savedInstanceState == null) this.currentIndex = extras.getInt("qIndex", 0);
	  } else {
		questionIds = questionRepo.getQuestionIds(
			extras.getInt("catalog", 0),
			extras.getInt("type", 0), theorieMode);
		if (account.isRandomQuestions()) {
		  Collections.shuffle(questionIds, new Random(seed));
		}
	  }
	} else {
	  // An empty Bundle stands in for missing extras so later extras.getInt calls return their
	  // defaults; the list then holds catalog 0, type 0.
	  extras = new Bundle();
	  questionIds = questionRepo.getQuestionIds(0, 0);
	  if (account.isRandomQuestions()) {
		Collections.shuffle(questionIds, new Random(seed));
	  }
	}

	if (questionIds.size() == 0) {
	  // After finish() inside onCreate, Android skips onStart and onResume and goes to onDestroy.
	  // That uses account, adHelper and speaker, which are created above and must stay
	  // before this point.
	  finish();
	} else {
	  // MediaPlayer.create prepares each clip once; they are started on demand and released in
	  // onDestroy.
	  correctSound = MediaPlayer.create(context, R.raw.correct);
	  wrongSound = MediaPlayer.create(context, R.raw.wrong);
	  explanationSound = MediaPlayer.create(context, R.raw.explanation);
	  difficultSound = MediaPlayer.create(context, R.raw.difficult);
	  pageSound = MediaPlayer.create(context, R.raw.page);

	  setContentView(R.layout.question_container);

	  CustomWebView qImgContainer = (CustomWebView) findViewById(R.id.qImgContainer);

	  // The image web view gets zoom controls and overview fitting; setViewSwitcher links it to
	  // the switcher that onBackPressed flips back.
	  qImgContainer.getSettings().setBuiltInZoomControls(true);
	  qImgContainer.getSettings().setSupportZoom(true);
	  qImgContainer.getSettings().setUseWideViewPort(true);
	  qImgContainer.getSettings().setLoadWithOverviewMode(true);
	  qImgContainer.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

	  topToolbar = (RelativeLayout) findViewById(R.id.qTopToolbar);
	  counterText = (TextView) findViewById(R.id.qCounter);
	  pointsText = (TextView) findViewById(R.id.qPoints);
	  numberText = (TextView) findViewById(R.id.qNumber);
	  counterAllText = (TextView) findViewById(R.id.qCounterAll);
	  counterAllText.setText(String.valueOf(questionIds.size()));
	  classesText = (TextView) findViewById(R.id.qClasses);
	  classesText.setText(account.getClassesText());
	  questionAnimator = (ViewAnimator) findViewById(R.id.qAnimator);

	  Button cancelButton = (Button) findViewById(R.id.qCancelButton);
	  Button nextButton = (Button) findViewById(R.id.qNextButton);
	  infoButton = (ImageButton) findViewById(R.id.qInfoButton);
	  hardButton = (ImageButton) findViewById(R.id.qHardButton);
	  starButton = (ImageButton) findViewById(R.id.qStarButton);
	  answerButton = (Button) findViewById(R.id.qAnswerButton);

	  viewSwitcher = (ViewSwitcher) findViewById(R.id.qMainViewSwitcher);
	  qImgContainer.setViewSwitcher(viewSwitcher);

	  // Three slides in a ring. slides[currentSlide] holds the shown question,
	  // slides[(currentSlide+1)%3] the next and slides[(currentSlide+2)%3] the previous. With
	  // currentSlide 1, slide 2 is next and slide 0 is previous.
	  slides.add((LinearLayout) questionAnimator.findViewById(R.id.slide0));
	  slides.add((LinearLayout) questionAnimator.findViewById(R.id.slide1));
	  slides.add((LinearLayout) questionAnimator.findViewById(R.id.slide2));

	  if (questionIds.size() > 0) {
		// This question sits at list position 0, not at the restored index; onResume replaces both
		// currentQuestion and the slide contents through gotoQuestion.
		currentQuestionId = questionIds.get(0);
	  }

	  if (questionIds.size() > 0) {
		currentQuestion = questionRepo.getQuestion(
			questionIds.get(0));
	  }
	  // Kept equal to the displayed child so the ring arithmetic above matches what the animator
	  // shows.
	  currentSlide = 1;
	  questionAnimator.setDisplayedChild(1);

	  // Disabling the button keeps repeated taps from queueing more finish requests; the account's
	  // current question number is reset to 0 before leaving.
	  cancelButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		  account.setCurrentQuestionNo(0);
		  v.setEnabled(false);
		  exitHelper.runChecked(new Runnable() {
			@Override
			public void run() {
			  finish();
			}
		  });

		}
	  });

	  // If the question is not yet answered and currentQuestion.hasUserInput() is true, the answer
	  // button is clicked with nextAfterAnswer set, and the answer handler advances only when the
	  // answer is correct. Otherwise the seeds rotate, the answer state is cleared and the next
	  // question is shown.
	  nextButton.setOnClickListener(new OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
		  Log.d(TAG, "TTS debug: next button clicked");
		  if (!answered && currentQuestion.hasUserInput()) {
			Log.d(TAG, "TTS debug: option 1");
			nextAfterAnswer = true;
			answerButton.performClick();
		  } else {
			if (random == null) {
			  random = new Random();
			}
			// The retired seed is the one the neighbour slide was shuffled with when it was built;
			// showNextQuestion passes previousAnswerSeed to showQuestion, keeping the spoken
			// answer order in line with the on-screen order.
			previousAnswerSeed = answerSeed;
			answerSeed = random.nextInt(100);
			resetAnswerState();
			Log.d(TAG, "TTS debug: option 2");
			showNextQuestion();
		  }
		}
	  });

	  // Plays the explanation sound, logging any failure, then opens the info dialog and reads it
	  // aloud when the user has the full version or tests left; otherwise the demo dialog is
	  // shown. If any of that throws, the info dialog is shown anyway.
	  infoButton.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
		  try {
			if (account.isSoundEnabled()) {
			  explanationSound.start();
			}
		  } catch (Exception ex) {
			ex.printStackTrace();
		  }

		  try {
			if (account.hasFullVersion()
				|| account.getAvailableTestsCount() > 0) {
			  InfoDialogHelper.showInfoDialog(QuestionActivity.this, currentQuestion, speaker);
			  speaker.readText(currentQuestion);
			} else {
			  account.showDemoDialog(QuestionActivity.this);
			}
		  } catch (Exception ex) {
			InfoDialogHelper.showInfoDialog(QuestionActivity.this, currentQuestion, speaker);
		  }

		}
	  });

	  starButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		  // One permit, returned when ThumbnailTask shows a thumbnail (or at once for a variation
		  // without picture). Taps on the star button before then are ignored.
		  if (thumbLock.tryAcquire()) {
			Log.e("VAR", "try acquire");

			if (infoTask != null) {
			  infoTask.cancel(false);
			}
			// The variation replaces the question in the current slide with a fresh random answer
			// order, and its number is kept in variationId so onResume can rebuild this variation
			// through gotoQuestionById.
			Random r = new Random();
			int pick = r.nextInt(100);
			Question q = questionRepo.getVariationPair(
				currentQuestionId, false);
			q.setAnswerSeed(pick);
			currentQuestion = q;
			slides.get(currentSlide).removeAllViews();
			slides.get(currentSlide).addView(buildQuestionView(q));
			showQuestion(q, q.getAnswerSeed());
			// A variation without picture never starts a ThumbnailTask, so the permit must be
			// returned here or the star button would stay locked.
			if (!q.hasImage()) {
			  thumbLock.release();
			}
			variationId = q.getNumber();
			answerButton.setVisibility(View.VISIBLE);
		  }
		}
	  });



	  // All touches on the animator go through the gesture detector; only flings act, through
	  // SwipeGestureListener, and onTouch returns whatever the detector reports.
	  gestureDetector = new GestureDetector(this, new SwipeGestureListener());
	  touchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
		  return gestureDetector.onTouchEvent(event);
		}
	  };

	  questionAnimator.setOnClickListener(this);

	  questionAnimator.setOnTouchListener(touchListener);


	  // The banner view is only looked up and loaded when the helper allows a banner; otherwise
	  // adView stays null, and the resume, pause and destroy calls skip it.
	  if (BannerAdHelper.shouldShowBanner(context)) {
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	  }
	}
  }				// </editor-fold>

  private int seed;
  /**
   * Seed (0..99) that buildQuestionView assigns to a question without its own; shuffleAnswers uses
   * it modulo 6 for three answers and modulo 2 for two.
   */
  private int answerSeed;
  /**
   * The answer seed of the question being shown, saved for recreation and handed to the speaker.
   */
  private int previousAnswerSeed;
  /**
   * The three check flags mirror the checkboxes so that they survive recreation and can be pushed
   * back into the rebuilt question by gotoQuestionById.
   */
  private boolean checkedOne;
  private boolean checkedTwo;
  private boolean checkedThree;
  /**
   * Set when the answer button runs; onResume clicks the answer button again while it is true so
   * the result is redrawn.
   */
  private boolean evaluated;
  HashMap<String, String> keyMap;
  /**
   * True after onStop and after a restore, and cleared by resetAnswerState on each move; while
   * true, answers are neither recorded nor sounded.
   */
  private boolean stopped;
  /**
   * Trimmed texts of the two input fields, kept in step by the text watchers and restored into the
   * fields by showQuestion.
   */
  private String inputAnswer1;
  private String inputAnswer2;
  SharedPreferences prefs;
  private AdView adView;
  private Button answerButton;
  private ImageButton infoButton;
  private ImageButton hardButton;
  private ImageButton starButton;
  private CheckerWithCallback sessionTracker;
  /**
   * One permit. Each move takes it with tryAcquire, and NeighbourLoadTask.updateSlides returns it
   * after the neighbours are rebuilt, so moves made in between are dropped.
   */
  private Semaphore navigationLock = new Semaphore(1);
  /**
   * One permit guarding the star button; see the star handler and ThumbnailTask.showThumbnail.
   */
  private Semaphore thumbLock = new Semaphore(1);
  private boolean theorieMode = false;

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);
	savedInstanceState.putInt("seed", this.seed);
	savedInstanceState.putInt("currentQuestionNo", this.currentIndex);
	savedInstanceState.putInt("answerSeed", previousAnswerSeed);
	savedInstanceState.putBoolean("isCheck1", checkedOne);
	savedInstanceState.putBoolean("isCheck2", checkedTwo);
	savedInstanceState.putBoolean("isCheck3", checkedThree);
	savedInstanceState.putInt("videoCounter", this.currentQuestion.getVideoCounter());
	savedInstanceState.putString("inputAnswer1", inputAnswer1);
	savedInstanceState.putString("inputAnswer2", inputAnswer2);
	savedInstanceState.putBoolean("evaluated", evaluated);

	// Only questions from catalogs containing "-M" store their number as a variation; every other
	// question stores -1, which onResume treats as no variation.
	if (this.currentQuestion.getCatalog().contains("-M")) {
	  savedInstanceState.putInt("variationId", this.currentQuestion.getNumber());
	} else {
	  savedInstanceState.putInt("variationId", -1);
	}
	savedInstanceState.putBoolean("answersVisible", this.currentQuestion.isWasShown());

  }

  /**
   * New slide moves in from one parent width to the right over 200 ms, speeding up; paired with
   * exitToLeft for forward moves.
   */
  private Animation enterFromRight() {
	// <editor-fold defaultstate="collapsed" desc="enterFromRight">
	TranslateAnimation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT, +1.0f, // fromXType
		Animation.RELATIVE_TO_PARENT, +0.0f, // toXType
		Animation.RELATIVE_TO_PARENT, +0.0f, // fromYType
		Animation.RELATIVE_TO_PARENT, +0.0f); // toYType
	inFromRight.setDuration(200);
	inFromRight.setInterpolator(new AccelerateInterpolator());

	return inFromRight;
  }				// </editor-fold>

  /**
   * Old slide leaves by one parent width to the left over 200 ms.
   */
  private Animation exitToLeft() {
	// <editor-fold defaultstate="collapsed" desc="exitToLeft">
	TranslateAnimation outToLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT, -0.0f, // fromXType
		Animation.RELATIVE_TO_PARENT, -1.0f, // toXType
		Animation.RELATIVE_TO_PARENT, +0.0f, // fromYType
		Animation.RELATIVE_TO_PARENT, +0.0f); // toYType
	outToLeft.setDuration(200);
	outToLeft.setInterpolator(new AccelerateInterpolator());
	return outToLeft;
  }				// </editor-fold>

  /**
   * Backward counterpart of enterFromRight, used with exitToRight by showPreviousQuestion.
   */
  private Animation enterFromLeft() {
	// <editor-fold defaultstate="collapsed" desc="enterFromLeft">
	TranslateAnimation inFromLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT, -1.0f, // fromXType
		Animation.RELATIVE_TO_PARENT, +0.0f, // toXType
		Animation.RELATIVE_TO_PARENT, +0.0f, // fromYType
		Animation.RELATIVE_TO_PARENT, +0.0f); // toYType
	inFromLeft.setDuration(200);
	inFromLeft.setInterpolator(new AccelerateInterpolator());
	return inFromLeft;
  }				// </editor-fold>

  /**
   * Old slide leaves by one parent width to the right over 200 ms.
   */
  private Animation exitToRight() {
	// <editor-fold defaultstate="collapsed" desc="exitToRight">
	TranslateAnimation outToRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT, -0.0f, // fromXType
		Animation.RELATIVE_TO_PARENT, +1.0f, // toXType
		Animation.RELATIVE_TO_PARENT, +0.0f, // fromYType
		Animation.RELATIVE_TO_PARENT, +0.0f); // toYType
	outToRight.setDuration(200);
	outToRight.setInterpolator(new AccelerateInterpolator());
	return outToRight;
  }				// </editor-fold>

  private ViewAnimator questionAnimator;
  private GestureDetector gestureDetector;
  private TestDatabaseHelper questionRepo;
  private Question currentQuestion;
  private RelativeLayout topToolbar;
  private DemoLicense account;
  private TextView counterText;
  private TextView classesText;
  private TextView numberText;
  private TextView pointsText;
  private TextView counterAllText;
  private LinearLayout rightAnswerLayout;
  private TextView answerTextView;
  /**
   * Ids in display order; entries are removed when a question is skipped, so its size can shrink
   * during the session.
   */
  private ArrayList<Integer> questionIds;
  private int currentIndex;
  private int currentSlide;

  @Override
  public void onClick(View v) {
  }

  /**
   * Set by the answer and difficulty handlers according to the launch mode; the next move then
   * removes the current id from questionIds instead of only stepping past it.
   */
  private Boolean skipQuestion = false; // skip to next question after solved
  private Boolean answered = false;
  /**
   * Set when the next button or a fling triggers the answer, so the answer handler moves on only
   * after a correct answer.
   */
  private Boolean nextAfterAnswer = false;

  /**
   * Number of the question shown; the star button looks up its variation with it.
   */
  private Integer currentQuestionId = 0;

  /**
   * Number of the variation the star button last showed, or -1 for none.
   */
  private int variationId = -1;

  /**
   * Uses previousAnswerSeed, which onResume and the navigation paths set to the seed the slide was
   * built with.
   */
  private void displayQuestion(Question question) {
	showQuestion(question, this.previousAnswerSeed);
  }

  /**
   * Picks one of four layouts from hasImage and isInput and fills text, images and checkboxes. It
   * inflates with slides[0] as parent for layout parameters only, without attaching, so the caller
   * must add the result to a slide. Answer shuffling and thumbnail loading depend on account
   * settings and on whether this view is for currentQuestion.
   */
  private View buildQuestionView(Question question) {

	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	LinearLayout view = null;

	if (!question.hasImage()) {
	  if (!question.isInput()) {
		view = (LinearLayout) inflater.inflate(
			R.layout.question_without_image,
			this.slides.get(0), false);

		if (account.isRandomAnswers()) {
		  LinearLayout answersLayout = (LinearLayout) view.findViewById(R.id.answersContainer);
		  ArrayList<View> initialOrder = new ArrayList<View>();
		  ArrayList<View> shuffledOrder = new ArrayList<View>();

		  // With two answers only the first two answer rows are shuffled, and the third row is put
		  // back last so the empty slot stays at the end.
		  if (question.getAnswer3() == null || question.getAnswer3().equals("")) {
			// this is a 2-answer question
			initialOrder.add(answersLayout.getChildAt(1));
			initialOrder.add(answersLayout.getChildAt(2));
			View emptyView = answersLayout.getChildAt(3);

			// A question that already has a seed keeps its order; otherwise the activity seed is
			// used and stored on the question, so the speaker and later rebuilds of the same
			// object see the same order. A seed of 0 counts as none.
			if (question.getAnswerSeed() != 0) {
			  shuffledOrder = shuffleAnswers(initialOrder, question.getAnswerSeed());
			} else {
			  shuffledOrder = shuffleAnswers(initialOrder, this.answerSeed);
			  question.setAnswerSeed(answerSeed);
			}

			// Each removal at index 1 shifts the rest down, so three calls remove the original
			// rows 1 to 3 and leave row 0; the reordered rows are then appended after the
			// remaining children.
			answersLayout.removeViewAt(1);
			answersLayout.removeViewAt(1);
			answersLayout.removeViewAt(1);

			answersLayout.addView(shuffledOrder.get(0));
			answersLayout.addView(shuffledOrder.get(1));
			answersLayout.addView(emptyView);
		  } else {
			// this is a default 3-answer question
			initialOrder.add(answersLayout.getChildAt(1));
			initialOrder.add(answersLayout.getChildAt(2));
			initialOrder.add(answersLayout.getChildAt(3));

			if (question.getAnswerSeed() != 0) {
			  shuffledOrder = shuffleAnswers(initialOrder, question.getAnswerSeed());
			} else {
			  shuffledOrder = shuffleAnswers(initialOrder, this.answerSeed);
			  question.setAnswerSeed(answerSeed);
			}

			answersLayout.removeViewAt(1);
			answersLayout.removeViewAt(1);
			answersLayout.removeViewAt(1);

			answersLayout.addView(shuffledOrder.get(0));
			answersLayout.addView(shuffledOrder.get(1));
			answersLayout.addView(shuffledOrder.get(2));
		  }
		}
	  } else {
		view = (LinearLayout) inflater.inflate(
			R.layout.question_with_numbers,
			this.slides.get(0), false);
		// Input type 1 has one value, so the second field is hidden; inputEdit is left pointing at
		// it.
		if (question.getInputType() == 1) {
		  this.inputEdit = (EditText) view.findViewById(R.id.input2);
		  this.inputEdit.setVisibility(View.GONE);
		}

		// answerTextView is reused for the three labels; after this block it refers to the third
		// label.
		answerTextView = (TextView) view.findViewById(R.id.inputText1);
		answerTextView.setText(question.getInputLabel1());

		answerTextView = (TextView) view.findViewById(R.id.inputText2);
		answerTextView.setText(question.getInputLabel2());

		answerTextView = (TextView) view.findViewById(R.id.inputText3);
		answerTextView.setText(question.getInputLabel3());
	  }
	} else {
	  if (!question.isInput()) {
		view = (LinearLayout) inflater.inflate(
			R.layout.question_with_image,
			this.slides.get(0), false);


		ImageView imgView = (ImageView) view.findViewById(R.id.qImage);
		// Kept invisible until ThumbnailTask shows it, so the image does not appear before
		// applyPreDrawFit has sized it.
		imgView.setVisibility(View.INVISIBLE);
		if (account.isRandomAnswers()) {
		  LinearLayout answersLayout = (LinearLayout) view.findViewById(R.id.answersContainer);
		  ArrayList<View> initialOrder = new ArrayList<View>();
		  ArrayList<View> shuffledOrder = new ArrayList<View>();

		  if (question.getAnswer3() != null
			  && !question.getAnswer3().equals("")) {
			// this is a default 3-answer question

			initialOrder.add(answersLayout.getChildAt(1));
			initialOrder.add(answersLayout.getChildAt(2));
			initialOrder.add(answersLayout.getChildAt(3));

			if (question.getAnswerSeed() != 0) {
			  shuffledOrder = shuffleAnswers(initialOrder, question.getAnswerSeed());
			} else {
			  shuffledOrder = shuffleAnswers(initialOrder, this.answerSeed);
			  question.setAnswerSeed(answerSeed);
			}

			answersLayout.removeViewAt(1);
			answersLayout.removeViewAt(1);
			answersLayout.removeViewAt(1);

			answersLayout.addView(shuffledOrder.get(0));
			answersLayout.addView(shuffledOrder.get(1));
			answersLayout.addView(shuffledOrder.get(2));

		  } else {

			// this is a 2-answer question
			initialOrder.add(answersLayout.getChildAt(1));
			initialOrder.add(answersLayout.getChildAt(2));
			View emptyView = answersLayout.getChildAt(3);

			if (question.getAnswerSeed() != 0) {
			  shuffledOrder = shuffleAnswers(initialOrder, question.getAnswerSeed());
			} else {
			  shuffledOrder = shuffleAnswers(initialOrder, this.answerSeed);
			  question.setAnswerSeed(answerSeed);
			}

			answersLayout.removeViewAt(1);
			answersLayout.removeViewAt(1);
			answersLayout.removeViewAt(1);

			answersLayout.addView(shuffledOrder.get(0));
			answersLayout.addView(shuffledOrder.get(1));
			answersLayout.addView(emptyView);
		  }
		}
		try {
		  // loadVideoThumbnail reads the image of currentQuestion, not of this question, so only
		  // the view for the current question loads a thumbnail; neighbour views are left without
		  // one.
		  if (question.getNumber() == this.currentQuestion.getNumber()) {
			loadVideoThumbnail(imgView);
		  }
		} catch (Exception ex) {
		  ex.printStackTrace();
		}
	  } else {
		view = (LinearLayout) inflater.inflate(
			R.layout.question_with_numbers_and_image,
			this.slides.get(0), false);
		ImageView imgView = (ImageView) view.findViewById(R.id.qImage);


		try {
		  if (question.getNumber() == this.currentQuestion.getNumber()) {
			loadVideoThumbnail(imgView);
		  }
		} catch (Exception ex) {
		  ex.printStackTrace();
		}

		if (question.getInputType() == 1) {
		  this.inputEdit = (EditText) view.findViewById(R.id.input2);
		  this.inputEdit.setVisibility(View.GONE);
		}

		answerTextView = (TextView) view.findViewById(R.id.inputText1);
		answerTextView.setText(question.getInputLabel1());

		answerTextView = (TextView) view.findViewById(R.id.inputText2);
		answerTextView.setText(question.getInputLabel2());

		answerTextView = (TextView) view.findViewById(R.id.inputText3);
		answerTextView.setText(question.getInputLabel3());

	  }
	}

	TextView qTextView = (TextView) view
		.findViewById(R.id.qQuestion);
	ImageView imageView = (ImageView) view.findViewById(R.id.qQuestionImage);

	qTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, question.getQuestionFontSize());

	// A question image replaces the text. The text view gets the drawable as background and is
	// hidden, and the image view shows the same resource looked up by name.
	if (question.hasQuestionImage()) {
	  if (question.hasQuestionImage()) {
		String resourceName = question.getQuestionImage();
		int imageResourceId = getResources().getIdentifier(resourceName, "drawable", getPackageName());
		qTextView.setBackgroundResource(imageResourceId);
		qTextView.setText("");
		qTextView.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(question.getQuestionImage(), "drawable", getPackageName())));

		// With a banner on a narrow screen the image is capped at 80 px. The lookup is on the
		// current slide, not on the view being built, so it fails with a logged null when that
		// slide has no such image.
		if (BannerAdHelper.adLoaded) {

		  if (prefs.getInt("widthDp", 800) < 800) {
			try {
			  ImageView qImg = (ImageView) slides.get(currentSlide).findViewById(R.id.qQuestionImage);
			  qImg.setMaxHeight(80);
			} catch (NullPointerException ex) {
			  ex.printStackTrace();
			}
		  }
		}

	  } else {
		qTextView.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		qTextView.setText(Html.fromHtml(Question.bracketsToHtml(Question.stripBraces(question.getQuestionText()))));
	  }
	} else {
	  qTextView.setVisibility(View.VISIBLE);
	  try {
		imageView.setVisibility(View.GONE);
	  } catch (Exception ex) {
		ex.printStackTrace();
	  }
	  qTextView.setText(Html.fromHtml(Question.bracketsToHtml(Question.stripBraces(question.getQuestionText()))));
	}

	TextView questionPretext = (TextView) view
		.findViewById(R.id.preText);
	// Pre-text font size is only applied when there is a pre-text; any exception while formatting
	// the text is logged and the rest of the view is still built.
	if (question.getPreText() != null) {
	  questionPretext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, question.getPreTextFontSize());
	}

	try {
	  questionPretext.setText(Html.fromHtml(Question.bracketsToHtml(Question
		  .stripBraces(question.getPreText()))));
	} catch (Exception ex) {
	  ex.printStackTrace();
	}

	boolean isImage = question.hasImage();
	// Only the non-input image layout gets its comment text and size set.
	if (!question.isInput()
		& isImage) {
	  TextView commentTextView = (TextView) view
		  .findViewById(R.id.comment);
	  commentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, question.getTitleFontSize());
	  commentTextView.setText(question.getComment());
	}

	if (!question.isInput()) {
	  CheckBox box;
	  CheckBox box2;
	  CheckBox box3;

	  box = (CheckBox) view.findViewById(R.id.checkBox1);
	  box2 = (CheckBox) view.findViewById(R.id.checkBox2);
	  box3 = (CheckBox) view.findViewById(R.id.checkBox3);

	  // An answer image replaces the checkbox text through its background; a null answer removes
	  // the checkbox from the root view.
	  if (question.getAnswer1() != null) {
		if (question.hasAnswer1Image()) {
		  String resourceName = question.getAnswer1Image();
		  int imageResourceId = getResources().getIdentifier(resourceName, "drawable", getPackageName());
		  box.setBackgroundResource(imageResourceId);
		  box.setText("");
		} else {
		  box.setText(Html.fromHtml(Question.bracketsToHtml(Question
			  .stripBraces(question.getAnswer1()))));
		}

	  } else {
		view.removeView(box);
	  }

	  if (question.getAnswer2() != null) {
		if (question.hasAnswer2Image()) {
		  String resourceName = question.getAnswer2Image();
		  int imageResourceId = getResources().getIdentifier(resourceName, "drawable", getPackageName());
		  box2.setBackgroundResource(imageResourceId);
		  box2.setText("");
		} else {
		  box2.setText(Html.fromHtml(Question.bracketsToHtml(Question
			  .stripBraces(question.getAnswer2()))));
		}

	  } else {
		view.removeView(box2);
	  }
	  // A missing or empty third answer leaves box 3 invisible rather than gone, so the layout
	  // keeps its space.
	  if (question.getAnswer3() != null
		  && !question.getAnswer3().equals("")) {
		if (question.hasAnswer3Image()) {
		  String resourceName = question.getAnswer3Image();
		  int imageResourceId = getResources().getIdentifier(resourceName, "drawable", getPackageName());
		  box3.setBackgroundResource(imageResourceId);
		  box3.setText("");
		} else {
		  box3.setText(Html.fromHtml(Question.bracketsToHtml(Question
			  .stripBraces(question.getAnswer3()))));
		}
	  } else {

		box3.setVisibility(View.INVISIBLE);

	  }
	}

	return view;
  }

  /**
   * Minimum horizontal travel in pixels for a fling to count as a swipe.
   */
  private static final int MIN_DISTANCE = 50;

  @SuppressLint("NewApi")
  class SwipeGestureListener extends SimpleOnGestureListener {
	@SuppressLint("NewApi")
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float x, float y) {
	  try {
		if (Math.abs(e1.getY() - e2.getY()) > 250)
		  return false;

		// swipe to the left: next question
		if (e1.getX() - e2.getX() > MIN_DISTANCE
			&& Math.abs(x) > 200) {
		  // Same rule as the next button: an unanswered question with input is answered first, and
		  // the move happens only if the answer is correct.
		  if (!answered && currentQuestion.hasUserInput()) {
			nextAfterAnswer = true;
			answerButton.performClick();
		  } else {
			previousAnswerSeed = answerSeed;
			if (random == null) {
			  random = new Random();
			}
			answerSeed = random.nextInt(100);
			resetAnswerState();
			showNextQuestion();
		  }
		}

		// swipe to the right: previous question
		else if (e2.getX() - e1.getX() > MIN_DISTANCE
			&& Math.abs(x) > 200) {
		  // Backward swipe on an unanswered question with input only evaluates it; nextAfterAnswer
		  // is not set, so the screen stays on the result.
		  if (!answered & currentQuestion.hasUserInput()) {
			answerButton.performClick();
		  } else {
			resetAnswerState();
			previousAnswerSeed = answerSeed;
			if (random == null) {
			  random = new Random();
			}
			answerSeed = random.nextInt(100);
			showPreviousQuestion();
		  }

		}

	  } catch (Exception ex) {
		// Any exception during the move is logged; the fling is always reported as unhandled.
		ex.printStackTrace();
	  }

	  return false;
	}
  }

  /**
   * Clears the static VideoDialog.enabled flag so that the play button's check lets the video
   * through. YES dismisses and clicks the play button again, which now plays, and leaves the flag
   * cleared so later plays skip this warning. NO sets the flag back.
   */
  public void showDataTransferWarning() {
	// <editor-fold defaultstate="collapsed" desc="showDataTransferWarning">
	VideoDialog.enabled = false;
	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
	dialogBuilder.setMessage(R.string.cDATA_TRANSFER_VIDEO_ALERT);
	dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

	dialogBuilder.setPositiveButton(R.string.cYES,
		new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

			LinearLayout layout = slides.get(currentSlide);
			Button button = (Button) layout.findViewById(R.id.playVideoButton);
			button.performClick();
		  }

		});

	dialogBuilder.setNegativeButton(R.string.cNO,
		new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			VideoDialog.enabled = true;
		  }
		});

	AlertDialog noFileDialog = dialogBuilder.create();
	noFileDialog.show();
  }				// </editor-fold>

  /**
   * Shows the dialog before checkPending so any queued playback runs in a visible dialog.
   */
  private void showVideoDialog() {
	// <editor-fold defaultstate="collapsed" desc="showVideoDialog">
	videoDialog.show();
	videoDialog.checkPending();
  }				// </editor-fold>

  /**
   * Forward move. Takes navigationLock, stops speech, resets per-question view state and advances
   * currentIndex with wrap-around, or removes the current id when skipQuestion is set. It then
   * rotates currentSlide, draws the question into the already prefilled next slide and starts
   * NeighbourLoadTask, which returns the lock.
   */
  private void showNextQuestion() {
	// <editor-fold defaultstate="collapsed" desc="showNextQuestion">
	if (navigationLock.tryAcquire()) {
	  if (infoTask != null) {
		infoTask.cancel(false);
	  }

	  // set stop speaking
	  this.speaker.flushSpeech();
	  this.speaker.setSpeechEnabled(true);
	  this.videoViewsLeft = 5;
	  this.answersVisible = false;
	  this.rateReminder.checkRatingQuestions();

	  // With 5 ids at index 4, the index becomes 5 % 5 = 0. When skipping, the id at the index is
	  // removed, so the same index now names the following question, and the modulo wraps it when
	  // the last entry was removed: 5 ids, index 4 gives 4 % 4 = 0.
	  if (questionIds.size() > 1) {
		if (!skipQuestion) {
		  currentIndex++;
		  currentIndex %= questionIds.size();
		} else {
		  skipQuestion = false;

		  this.questionIds.remove(currentIndex);
		  currentIndex %= questionIds.size();
		}

		// The slide after the current one in the ring already holds the next question from the
		// last neighbour refill, so it only needs its state drawn.
		currentSlide++;
		currentSlide %= 3;
		currentQuestion = questionRepo.getQuestion(
			questionIds.get(currentIndex));

		answerButton.setVisibility(View.VISIBLE);

		showQuestion(currentQuestion, previousAnswerSeed);

		Animation inAnim = enterFromRight();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		  new NeighbourLoadTask().executeOnExecutor(
			  AsyncTask.THREAD_POOL_EXECUTOR,
			  new String[]{"next"});
		} else {
		  new NeighbourLoadTask().execute(new String[]{"next"});
		}

		questionAnimator.setInAnimation(inAnim);
		questionAnimator.setOutAnimation(exitToLeft());
		questionAnimator.showNext();

		if (account.isSoundEnabled() && pageSound != null) {
		  pageSound.start();
		}
	  } else if (questionIds.size() == 1
		  & !skipQuestion) {
		currentQuestion.resetChoices();
		showQuestion(currentQuestion, previousAnswerSeed);
		answerButton.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		  new NeighbourLoadTask().executeOnExecutor(
			  AsyncTask.THREAD_POOL_EXECUTOR,
			  new String[]{"next"});
		} else {
		  new NeighbourLoadTask().execute(new String[]{"next"});
		}
	  }

	  // An empty list ends the session through an OK dialog; when launched in mode 1 the activity
	  // first sets result 1234 for its caller.
	  if (questionIds.size() == 0) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setMessage(getResources().getString(
			R.string.cNO_QUESTION_FOUND2));
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			if (QuestionActivity.this.getIntent().getExtras().getInt("mode", 0) == 1) {
			  setResult(1234);
			}
			finish();
		  }
		});
		alertDialog.show();
	  } else {
		boolean lastQuestionLeft = questionIds.size() == 1;
		// The last remaining question is marked for removal, so the session ends the same way.
		if (skipQuestion & lastQuestionLeft) {
		  AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		  alertDialog.setMessage(getResources().getString(
			  R.string.cNO_QUESTION_FOUND2));
		  alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			  if (QuestionActivity.this.getIntent().getExtras().getInt("mode", 0) == 1) {
				setResult(1234);
			  }
			  finish();
			}
		  });
		  alertDialog.show();
		}
	  }
	}
  }				// </editor-fold>

  /**
   * Backward move, mirroring showNextQuestion: a skipped id is removed first, then the index steps
   * back with wrap-around. With 5 ids, skipping at index 0 leaves 4 ids and index 3. Adding 2
   * modulo 3 to currentSlide steps the ring back by one.
   */
  private synchronized void showPreviousQuestion() {
	// <editor-fold defaultstate="collapsed" desc="showPreviousQuestion">
	if (navigationLock.tryAcquire()) {
	  if (infoTask != null) {
		// Unlike the forward move, the blink task is cancelled with interruption, so its sleep
		// ends at once.
		infoTask.cancel(true);
	  }

	  this.speaker.flushSpeech();
	  this.speaker.setSpeechEnabled(true);
	  this.rateReminder.checkRatingQuestions();
	  this.videoViewsLeft = 5;
	  this.answersVisible = false;
	  if (questionIds.size() > 1) {
		if (skipQuestion) {
		  skipQuestion = false;
		  questionIds.remove(currentIndex);
		}

		if (currentIndex == 0) {
		  currentIndex = questionIds.size() - 1;
		} else {
		  currentIndex--;
		}

		currentSlide += 2;
		currentSlide %= 3;

		currentQuestion = questionRepo.getQuestion(
			questionIds.get(currentIndex));

		answerButton.setVisibility(View.VISIBLE);

		showQuestion(currentQuestion, previousAnswerSeed);

		Animation inAnim = enterFromLeft();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		  new NeighbourLoadTask().executeOnExecutor(
			  AsyncTask.THREAD_POOL_EXECUTOR,
			  new String[]{"prev"});
		} else {
		  new NeighbourLoadTask().execute(new String[]{"prev"});
		}
		questionAnimator.setInAnimation(inAnim);
		questionAnimator.setOutAnimation(exitToRight());
		questionAnimator.showPrevious();

		if (account.isSoundEnabled() && pageSound != null) {
		  pageSound.start();
		}
	  } else if (questionIds.size() == 1 && !skipQuestion) {
		showQuestion(currentQuestion, previousAnswerSeed);
		answerButton.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		  new NeighbourLoadTask().executeOnExecutor(
			  AsyncTask.THREAD_POOL_EXECUTOR,
			  new String[]{"prev"});
		} else {
		  new NeighbourLoadTask().execute(new String[]{"prev"});
		}
	  }

	  if (questionIds.size() == 0) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setMessage(getResources().getString(
			R.string.cNO_QUESTION_FOUND2));
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			finish();
		  }
		});
		alertDialog.show();
	  } else if (questionIds.size() == 1 && skipQuestion) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setMessage(getResources().getString(
			R.string.cNO_QUESTION_FOUND2));
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			finish();
		  }
		});
		alertDialog.show();
	  }
	}
  }				// </editor-fold>

  /**
   * Draws a question into the current slide. It resets the panels, listeners and toolbar, applies
   * banner-dependent sizes, gates video questions behind the play and show-question buttons,
   * restores checks or inputs and sets up image handling. It ends by speaking either the video
   * prompt or the question with the given answer seed.
   */
  private void showQuestion(final Question question, final int answerSeed) {
	// <editor-fold defaultstate="collapsed" desc="showQuestion">
	this.currentQuestionId = question.getNumber();
	EditText answerEdit;

	// The right-answer panel and its labels stay hidden until the answer button shows them.
	if (question.isInput()) {
	  View rightAnswerPanel = ((this.slides.get(currentSlide)).findViewById(R.id.ll2));
	  rightAnswerPanel.setVisibility(View.GONE);
	  View yourAnswerText = ((this.slides.get(currentSlide)).findViewById(R.id.yourAnswerText));
	  yourAnswerText.setVisibility(View.INVISIBLE);
	  View rightAnswerText = ((this.slides.get(currentSlide)).findViewById(R.id.rightAnswerText));
	  rightAnswerText.setVisibility(View.INVISIBLE);
	}

	// Both listeners are registered again on each draw and read currentQuestion when clicked, so
	// they always act on the question shown.
	setupDifficultButton();
	setupAnswerButton();

	numberText.setText("" + question.getCatalog());
	counterText.setText("" + (currentIndex + 1));
	pointsText.setText("" + question.getPoints());
	counterAllText.setText("" + questionIds.size());

	if (question.hasNoQzg()) {
	  classesText.setText("Grundfrage");
	} else {
	  classesText.setText("Zusatzfrage " + account.formatClassList(question.getTypeTokens()));
	}

	answerButton.setClickable(true);
	// Green resets the red background left by a wrong answer.
	questionAnimator.setBackgroundColor(getResources().getColor(
		R.color.lightGreen));

	try {
	  if (BannerAdHelper.adLoaded && prefs.getInt("widthDp", 800) < 800) {

		if (question.getQuestionText().length() > 200
			&& question.getPreText() == null
			&& question.getComment() == null
			&& question.getAnswer3() != null) {
		} else if (question.getQuestionText().length() > 100
			&& question.getPreText() == null
			&& question.getComment() == null
			&& question.getAnswer3() != null) {
		}
		// With a banner on a narrow screen, a pre-text over 50 characters gets the taller minimum
		// height; otherwise the normal banner height applies. Without a banner the no-ads height
		// is used.
		if (question.getPreText() != null
			&& question.getPreText().length() > 50) {
		  slides.get(currentSlide).findViewById(
			  R.id.questionll).setMinimumHeight(
			  context.getResources().getDimensionPixelSize(
				  R.dimen.question_container_height_with_ads_and_long_pretext));
		} else {
		  slides.get(currentSlide).findViewById(
			  R.id.questionll).setMinimumHeight(
			  context.getResources().getDimensionPixelSize(
				  R.dimen.question_container_height_with_ads));
		}
	  } else {
		slides.get(currentSlide).findViewById(R.id.questionll).setMinimumHeight(
			context.getResources().getDimensionPixelSize(
				R.dimen.question_container_height_no_ads));
	  }
	} catch (NullPointerException ex) {
	  ex.printStackTrace();
	} catch (Exception ex) {
	  ex.printStackTrace();
	}

	// A video question whose answers are not yet revealed hides the answers, pre-text and answer
	// button and shows the view counter and play button instead.
	if (question.hasImage()
    && question.isVideo() && !question.isWasShown()) {
	  answerButton.setVisibility(View.INVISIBLE);

	  ((CheckBox) this.slides.get(currentSlide)
		  .findViewById(R.id.checkBox1)).setVisibility(View.GONE);
	  ((CheckBox) this.slides.get(currentSlide)
		  .findViewById(R.id.checkBox3)).setVisibility(View.GONE);
	  ((CheckBox) this.slides.get(currentSlide)
		  .findViewById(R.id.checkBox2)).setVisibility(View.GONE);
	  View preText = (this.slides.get(currentSlide)).findViewById(R.id.preText);
	  preText.setVisibility(View.INVISIBLE);

	  final TextView videoCounterView = (TextView) ((this.slides.get(currentSlide)).findViewById(R.id.videoCounter));
	  final TextView videoCounterPreView = (TextView) ((this.slides.get(currentSlide)).findViewById(R.id.videoCounterPre));
	  final TextView videoCounterPostView = (TextView) ((this.slides.get(currentSlide)).findViewById(R.id.videoCounterPost));
	  final LinearLayout videoCounterLayout = (LinearLayout) ((this.slides.get(currentSlide)).findViewById(R.id.videoCounterText));
	  videoCounterLayout.setVisibility(View.VISIBLE);

	  final Button playVideoButton = (Button) ((this.slides.get(currentSlide)).findViewById(R.id.playVideoButton));
	  playVideoButton.setVisibility(View.VISIBLE);
	  final Button showQuestionButton = (Button) ((this.slides.get(currentSlide)).findViewById(R.id.showQuestionButton));

	  showQuestionButton.setVisibility(View.GONE);
	  final TextView questionTextView = ((TextView) (this.slides.get(currentSlide)).findViewById(R.id.qQuestion));
	  questionTextView.setText(question.getQuestionText());

	  // Counter 5 means no view yet: show the full count and the start prompt. A counter of 1 to 4
	  // shows the remaining views and offers the show-question button. At 0 the play button is
	  // disabled and greyed, leaving only show-question.
	  if (question.getVideoCounter() == 5) {
		videoCounterPreView.setText("Sie k\u00f6nnen sich den Film insgesamt ");
		videoCounterView.setText("" + question.getVideoCounter());
		videoCounterPostView.setText(" mal ansehen");
		questionTextView.setText("Bitte starten Sie den Film, um sich mit der Situation vertraut zu machen.");
	  } else if (question.getVideoCounter() > 0) {
		videoCounterPreView.setText("Sie k\u00f6nnen sich den Film noch ");
		videoCounterView.setText("" + question.getVideoCounter());
		videoCounterPostView.setText(" mal ansehen");
		showQuestionButton.setVisibility(View.VISIBLE);
	  } else {
		videoCounterPreView.setText("Sie k\u00f6nnen sich den Film ");
		videoCounterView.setText("nicht mehr");
		videoCounterPostView.setText(" ansehen");
		showQuestionButton.setVisibility(View.VISIBLE);
		playVideoButton.setEnabled(false);
		playVideoButton.setTextColor(Color.parseColor("#aab3b3"));
	  }

	  if (!(question.getVideoCounter() < 5)) {
		((TextView) (this.slides.get(currentSlide)).findViewById(R.id.qQuestion))
			.setText("Bitte starten Sie den Film, um sich mit der Situation vertraut zu machen.");
	  }

	  playVideoButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		  // Plays directly when not on a mobile connection, when the warning was accepted, when
		  // the video is cached, or when the quality is not "HD"; otherwise the data warning is
		  // shown first.
		  if (!DefaultLicenceChecker.isMobileConnection(context)
			  || !VideoDialog.enabled
			  || videoDialog
			  .hasCachedVideo(question.getVideoFileName())
			  || !VideoManager2
			  .loadVideoQuality(context).equals(
				  "HD")) {
			Log.d(TAG, "showing video '" + question.getVideoFileName() + "'");
			if (videoDialog.playVideo(question
				.getVideoFileName())) {
			  showVideoDialog();
			  showQuestionButton.setVisibility(View.VISIBLE);
			  // The question counter and videoViewsLeft drop together so a saved state keeps the
			  // reduced count; at 0 the play button is disabled.
			  question.decrementVideoCounter();
			  videoViewsLeft--;

			  if (question.getVideoCounter() > 0) {
				videoCounterPreView.setText("Sie k\u00f6nnen sich den Film noch ");
				videoCounterView.setText("" + question.getVideoCounter());
				videoCounterPostView.setText(" mal ansehen");
			  }
			  else {
				videoCounterPreView.setText("Sie k\u00f6nnen sich den Film ");
				videoCounterView.setText("nicht mehr");
				videoCounterPostView.setText(" ansehen");

				playVideoButton.setEnabled(false);
				playVideoButton.setTextColor(Color.parseColor("#aab3b3"));
			  }

			  // Image click handling and the thumbnail are refreshed from currentQuestion after
			  // the counter has changed.
			  setupImageClickAsync();
			  setupImageClick();

			  ImageView imgView = (ImageView) slides.get(currentSlide).findViewById(R.id.qImage);
			  loadVideoThumbnail(imgView);
			}
		  } else {
			showDataTransferWarning();
		  }
		}
	  });

	  // Revealing the answers is final: the counter is set to 0 and wasShown to true, so the video
	  // cannot be replayed and a restore keeps the answers visible. The question is then read
	  // aloud.
	  showQuestionButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		  playVideoButton.setVisibility(View.GONE);
		  showQuestionButton.setVisibility(View.GONE);
		  videoCounterLayout.setVisibility(View.GONE);
		  ((CheckBox) (QuestionActivity.this.slides
			  .get(currentSlide)).findViewById(R.id.checkBox1))
			  .setVisibility(View.VISIBLE);
		  ((CheckBox) (QuestionActivity.this.slides
			  .get(currentSlide)).findViewById(R.id.checkBox2))
			  .setVisibility(View.VISIBLE);
		  if (question.getAnswer3() != null && !question.getAnswer3().equals("")) {
			((CheckBox) (QuestionActivity.this.slides
				.get(currentSlide)).findViewById(R.id.checkBox3))
				.setVisibility(View.VISIBLE);
		  }
		  (QuestionActivity.this.slides
			  .get(currentSlide)).findViewById(R.id.preText)
			  .setVisibility(View.VISIBLE);
		  ((TextView) (QuestionActivity.this.slides
			  .get(currentSlide)).findViewById(R.id.qQuestion))
			  .setText(Html.fromHtml(Question.bracketsToHtml(Question.stripBraces(question.getQuestionText()))));
		  question.setWasShown(true);
		  answersVisible = true;
		  answerButton.setVisibility(View.VISIBLE);
		  question.setVideoCounter(0);
		  videoViewsLeft = 0;
		  speaker.readQuestion(currentQuestion, answerSeed);
		}
	  });
	}

	CheckBox checkBox;
	if (!question.isInput()) {
	  // Listeners are attached before setChecked, so restoring a checked state also sets the
	  // matching checkedOne..checkedThree field.
	  setupCheckBoxListeners();
	  int textsize = question.getMinAnswerFontSize();
	  checkBox = (CheckBox) this.slides
		  .get(currentSlide).findViewById(R.id.checkBox1);
	  CheckBox box2 = (CheckBox) this.slides
		  .get(currentSlide).findViewById(R.id.checkBox2);
	  checkBox.setEnabled(true);
	  checkBox
		  .setButtonDrawable(R.drawable.custom_checkbox);
	  checkBox.setChecked(question.getChosen1Flag());
	  checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textsize);
	  box2.setEnabled(true);
	  box2
		  .setButtonDrawable(R.drawable.custom_checkbox);
	  box2.setChecked(question.getChosen2Flag());
	  box2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textsize);

	  // This test only checks for null, so an empty third answer still gets its invisible box set
	  // up.
	  if (currentQuestion.getAnswer3() != null) {
		CheckBox box3 = (CheckBox) this.slides
			.get(currentSlide).findViewById(R.id.checkBox3);
		box3.setEnabled(true);
		box3.setButtonDrawable(R.drawable.custom_checkbox);
		box3.setChecked(question.getChosen3Flag());
		box3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textsize);

	  }
	} else {
	  // Text watchers are attached before setText, so restoring inputAnswer1 and inputAnswer2 also
	  // writes them back into the question.
	  setupAnswerTextWatchers();
	  answerEdit = (EditText) this.slides
		  .get(currentSlide).findViewById(R.id.input1);
	  answerEdit.setEnabled(true);
	  answerEdit.setFocusable(true);
	  answerEdit.setClickable(true);
	  answerEdit.setText(inputAnswer1);

	  // Input type 2 has a second field to restore as well.
	  if (question.getInputType() == 2) {
		answerEdit = (EditText) this.slides
			.get(currentSlide).findViewById(R.id.input2);
		answerEdit.setEnabled(true);
		answerEdit.setFocusable(true);
		answerEdit.setClickable(true);
		answerEdit.setText(inputAnswer2);
	  }
	}

	if (question.hasImage()) {
	  Log.d(TAG, "question is image");
	  setupImageClickAsync();
	  setupImageClick();
	  loadVideoThumbnail((ImageView) (this.slides
		  .get(currentSlide).findViewById(R.id.qImage)));
	}

	// The toolbar colour and hard-button icon follow the question's difficult flag.
	if (question.isDifficult()) {
	  topToolbar.setBackgroundColor(this.getResources()
		  .getColor(R.color.yellow));
	  this.hardButton.setImageResource(R.drawable.difficult_button_on);
	} else {
	  topToolbar.setBackgroundColor(this.getResources()
		  .getColor(R.color.lightGrey));
	  this.hardButton.setImageResource(R.drawable.difficult_button_off);
	}

	// Catalogs containing "-M" have variations: the star button appears and the image gets a pink
	// border.
	if (question.getCatalog().contains("-M")) {
	  this.starButton.setVisibility(View.VISIBLE);
	  ImageView imgView = (ImageView) (this.slides
		  .get(currentSlide).findViewById(R.id.qImage));
	  if (imgView != null) {
		try {
		  imgView.setBackgroundResource(R.drawable.pink_border);
		} catch (Exception ex) {
		  ex.printStackTrace();
		}
	  }
	} else {
	  this.starButton.setVisibility(View.INVISIBLE);
	}

	answered = false;

	// A video question whose answers are not revealed only speaks the start prompt.
	if (currentQuestion.isVideo() && !question.isWasShown()) {
	  this.speaker.speak("Bitte starten Sie den Film, um sich mit der Situation vertraut zu machen.");
	} else {
	  speaker.readQuestion(currentQuestion, answerSeed);
	}

  }	// </editor-fold>

  /**
   * Copies each checkbox change into the question's choice and into the matching field used for
   * saving. Box 3 is wired only when the question has a non-null third answer.
   */
  private void setupCheckBoxListeners() {
	// <editor-fold defaultstate="collapsed" desc="setupCheckBoxListeners">
	if (!currentQuestion.isInput()) {
	  CheckBox checkBox1 = (CheckBox) this.slides
		  .get(currentSlide).findViewById(R.id.checkBox1);
	  CheckBox checkBox2 = (CheckBox) this.slides
		  .get(currentSlide).findViewById(R.id.checkBox2);
	  checkBox1
		  .setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			  if (isChecked) {
				currentQuestion.setChosen1(Boolean.valueOf(true));
				checkedOne = true;
			  } else {
				currentQuestion.setChosen1(Boolean.valueOf(false));
				checkedOne = false;
			  }
			}
		  });
	  checkBox2
		  .setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			  if (isChecked) {
				currentQuestion.setChosen2(Boolean.valueOf(true));
				checkedTwo = true;
			  } else {
				currentQuestion.setChosen2(Boolean.valueOf(false));
				checkedTwo = false;
			  }
			}
		  });
	  if (currentQuestion.getAnswer3() != null) {
		CheckBox checkBox3 = (CheckBox) this.slides
			.get(currentSlide).findViewById(R.id.checkBox3);
		checkBox3
			.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			  @Override
			  public void onCheckedChanged(CompoundButton buttonView,
				  boolean isChecked) {
				if (isChecked) {
				  currentQuestion.setChosen3(Boolean.valueOf(true));
				  checkedThree = true;
				} else {
				  currentQuestion.setChosen3(Boolean.valueOf(false));
				  checkedThree = false;
				}
			  }
			});
	  }
	}
  }				// </editor-fold>

  /**
   * Toggles the difficult mark in the question, the repository, the toolbar colour and the icon.
   * When launched with type 4, marking keeps the question and unmarking sets skipQuestion, so the
   * next move drops it from the list.
   */
  private void setupDifficultButton() {
	// <editor-fold defaultstate="collapsed" desc="setupDifficultButton">
	hardButton.setOnClickListener(new OnClickListener() {
	  @Override
	  public void onClick(View v) {
		if (!currentQuestion.isDifficult()) {
		  toast.setText(R.string.markedAsDifficult);
		  toast.show();
		  topToolbar.setBackgroundColor(QuestionActivity.this
			  .getResources().getColor(R.color.yellow));
		  hardButton.setImageDrawable(QuestionActivity.this
			  .getResources().getDrawable(R.drawable.difficult_button_on));
		  currentQuestion.setDifficult(Boolean.valueOf(true));
		  questionRepo.toggleDifficulty(currentQuestion.getNumber());

		  if (extras.getInt("type", 0) == 4) {
			skipQuestion = false;
		  }
		  if (account.isSoundEnabled() && difficultSound != null) {
			difficultSound.start();
		  }
		} else {
		  toast.setText(R.string.unMarkedAsDifficult);
		  toast.show();
		  topToolbar.setBackgroundColor(QuestionActivity.this
			  .getResources().getColor(R.color.lightGrey));
		  hardButton.setImageDrawable(QuestionActivity.this
			  .getResources().getDrawable(R.drawable.difficult_button_off));
		  currentQuestion
			  .setDifficult(Boolean.valueOf(false));
		  questionRepo.toggleDifficulty(currentQuestion.getNumber());

		  if (extras.getInt("type", 0) == 4) {
			skipQuestion = true;
		  }
		}
	  }

	});
  }	// </editor-fold>

  /**
   * A video question with views left plays on image tap through the play button; any other image
   * opens fullscreen. Slides without an image view are left alone.
   */
  private void setupImageClick() {
	// <editor-fold defaultstate="collapsed" desc="setupImageClick">
	ImageView imgView = (ImageView) (this.slides
		.get(currentSlide).findViewById(R.id.qImage));
	if (imgView != null) {
	  imgView.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
		  if (currentQuestion.isVideo() &&
			  currentQuestion.getVideoCounter() > 0) {
			LinearLayout layout = slides.get(currentSlide);
			Button button = (Button) layout.findViewById(R.id.playVideoButton);
			button.performClick();
		  } else {
			showFullscreenImage();
		  }

		}
	  });
	}
  }				// </editor-fold>

  /**
   * On each tap the input fields are locked. If the user has the full version or tests left, a
   * test is used, the question is marked answered, and a correct or wrong result is recorded
   * unless stopped. Checkboxes are then coloured right or wrong, or the right input values are
   * shown. Users without access only get the demo dialog and the handler returns early.
   */
  private void setupAnswerButton() {
	answerButton.setOnClickListener(new OnClickListener() {
	  @Override
	  public void onClick(final View v) {
		// evaluated is set before the access check, so onResume replays this handler even when the
		// demo dialog was shown.
		evaluated = true;
		v.setVisibility(View.INVISIBLE);
		EditText iEdit;
		EditText iEdit2;
		View slide = slides.get(currentSlide);
		iEdit = (EditText) slide.findViewById(R.id.input1);
		if (iEdit != null) {
		  iEdit.setClickable(false);
		  iEdit.setEnabled(false);
		}
		iEdit2 = (EditText) slide.findViewById(R.id.input2);
		if (iEdit2 != null) {
		  iEdit2.setClickable(false);
		  iEdit2.setEnabled(false);
		}
		if (account.hasFullVersion()
			|| account.getAvailableTestsCount() > 0) {
		  account
			  .setAvailableTestsCount(account
				  .getAvailableTestsCount() - 1);
		  answerButton.setClickable(false);
		  answered = true;
		  // Type 5 drops every answered question on the next move.
		  if (extras.getInt("type", 0) == 5) {
			skipQuestion = true;
		  }
		} else {
		  account.showDemoDialog(QuestionActivity.this);
		  return;
		}

		CheckBox checkBox1 = (CheckBox) (QuestionActivity.this.slides
			.get(currentSlide)).findViewById(R.id.checkBox1);
		CheckBox checkBox2 = (CheckBox) (QuestionActivity.this.slides
			.get(currentSlide)).findViewById(R.id.checkBox2);
		CheckBox checkBox3 = (CheckBox) (QuestionActivity.this.slides
			.get(currentSlide)).findViewById(R.id.checkBox3);

		try {
		  if (currentQuestion.isCorrect()) {
			if (!stopped) {
			  questionRepo
				  .addRightAnswer(currentQuestion
					  .getNumber());

			  if (account.isSoundEnabled()
				  && correctSound != null) {
				correctSound.start();
			  }

			  // After a correct answer, type 3 and the 100-percent-wrong mode drop the question.
			  // The banded modes drop it when its wrong percentage, read after this answer was
			  // recorded, falls outside the band.
			  if (extras.getInt("type", 0) == 3
				  || extras
				  .getInt(
					  "mostWrongMode",
					  0) == MostWrongActivity.MODE_WRONG_100) {
				skipQuestion = true;
			  }
			  // MODE_WRONG_50_100 keeps percentages from 50 to 99. Example: 40 or 100 sets
			  // skipQuestion, while 70 keeps the question.
			  if (extras
				  .getInt("mostWrongMode", 0) == MostWrongActivity.MODE_WRONG_50_100) {
				Integer points = questionRepo
					.getWrongPercent(currentQuestion.getNumber());
				if (points != null) {
				  Log.d("DEBUG MW", points
					  + "");
				  if (points < 50) {
					skipQuestion = true;
				  } else if (points == 100) {
					skipQuestion = true;
				  }
				}
			  }
			  // MODE_WRONG_25_50 keeps percentages from 25 to 49: 20 or 60 skips, 30 stays.
			  if (extras
				  .getInt("mostWrongMode", 0) == MostWrongActivity.MODE_WRONG_25_50) {
				Integer points = questionRepo
					.getWrongPercent(currentQuestion.getNumber());
				if (points != null) {
				  if (points < 25) {
					skipQuestion = true;
				  } else if (points >= 50) {
					skipQuestion = true;
				  }
				}
			  }
			  // MODE_WRONG_25 keeps percentages from 1 to 25: 0 or 30 skips, 10 stays.
			  if (extras
				  .getInt("mostWrongMode", 0) == MostWrongActivity.MODE_WRONG_25) {
				Integer points = questionRepo
					.getWrongPercent(currentQuestion.getNumber());
				if (points != null) {
				  if (points > 25) {
					skipQuestion = true;
				  } else if (points == 0) {
					skipQuestion = true;
				  }
				}
			  }

			  toast.setText(R.string.rightAnswer);
			  toast.show();
			} // end if stopped
		  } else {

			if (!stopped) {

              questionRepo.addWrongAnswer(currentQuestion.getNumber());

              if (account.isSoundEnabled() && wrongSound != null) {
                wrongSound.start();
              }

              // After a wrong answer, type 2 and MODE_RIGHT drop the question; the banded modes
              // apply the same bands as for a correct answer.
              if (extras.getInt("type", 0) == 2
                || extras.getInt("mostWrongMode", 0) == MostWrongActivity.MODE_RIGHT) {
                skipQuestion = true;
              }

              if (extras.getInt("mostWrongMode", 0) == MostWrongActivity.MODE_WRONG_50_100) {
                Integer points = questionRepo
                  .getWrongPercent(currentQuestion.getNumber());
                if (points != null) {
                  if (points < 50) {
                    skipQuestion = true;
                  } else if (points == 100) {
                    skipQuestion = true;
                  }
                }
              }
              if (extras.getInt("mostWrongMode", 0) == MostWrongActivity.MODE_WRONG_25_50) {
                Integer points = questionRepo
                  .getWrongPercent(currentQuestion.getNumber());
                if (points != null) {
                  if (points < 25) {
                    skipQuestion = true;
                  } else if (points >= 50) {
                    skipQuestion = true;
                  }
                }
              }
              if (extras.getInt("mostWrongMode", 0) == MostWrongActivity.MODE_WRONG_25) {
                Integer points = questionRepo
                  .getWrongPercent(currentQuestion.getNumber());
                if (points != null) {
                  if (points > 25) {
                    skipQuestion = true;
                  } else if (points == 0) {
                    skipQuestion = true;
                  }
                }
              }

              toast.setText(R.string.wrongAnswer);
              toast.show();

              // For input questions the typed values are read back with the result; missing fields
              // count as empty text.
              if (currentQuestion.isInput()) {
                speaker.readResult(currentQuestion,
                  iEdit == null ? "" : iEdit
                    .getText().toString(),
                  iEdit2 == null ? ""
                    : iEdit2.getText()
                    .toString(), false);
              }
            }

			if (!currentQuestion.isInput()) {
			  checkBox1.setEnabled(false);
			  checkBox2.setEnabled(false);
			  if (currentQuestion.getAnswer3() != null) {
				checkBox3.setEnabled(false);
			  }
			}

			// A wrong answer turns the animator red, and showQuestion restores green on the next
			// draw, while the info button starts blinking.
			QuestionActivity.this.questionAnimator
				.setBackgroundColor(QuestionActivity.this
					.getResources().getColor(
						R.color.lightRed));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			  infoTask = (InfoBlinkTask) new InfoBlinkTask()
				  .executeOnExecutor(
					  AsyncTask.THREAD_POOL_EXECUTOR,
					  new Integer[]{0});
			} else {
			  infoTask = (InfoBlinkTask) (new InfoBlinkTask())
				  .execute(new Integer[]{Integer.valueOf(0)});
			}
		  }

		  // Each checkbox is locked and shows whether its answer was valid, whether or not the
		  // user checked it.
		  if (!currentQuestion.isInput()) {
			checkBox1.setEnabled(false);
			checkBox2.setEnabled(false);
			if (currentQuestion.isAnswer1Valid()) {
			  checkBox1
				  .setButtonDrawable(R.drawable.custom_checkbox_right);
			} else {
			  checkBox1
				  .setButtonDrawable(R.drawable.custom_checkbox_wrong);
			}

			if (currentQuestion.isAnswer2Valid()) {
			  checkBox2
				  .setButtonDrawable(R.drawable.custom_checkbox_right);
			} else {
			  checkBox2
				  .setButtonDrawable(R.drawable.custom_checkbox_wrong);
			}

			if (currentQuestion.getAnswer3() != null
				&& !currentQuestion.getAnswer3().equals(
				"")) {
			  Log.d(TAG,
				  "Answer 3 = " + currentQuestion.getAnswer3());
			  checkBox3.setEnabled(false);
			  if (currentQuestion.isAnswer3Valid()) {
				checkBox3
					.setButtonDrawable(R.drawable.custom_checkbox_right);
			  } else {
				checkBox3
					.setButtonDrawable(R.drawable.custom_checkbox_wrong);
			  }
			}
		  } else {
			EditText answerEdit;
			answerEdit = (EditText) (QuestionActivity.this.slides
				.get(currentSlide)).findViewById(R.id.input1);
			answerEdit.setFocusable(false);
			answerEdit.setClickable(false);

			rightAnswerLayout = (LinearLayout) (QuestionActivity.this.slides
				.get(currentSlide)).findViewById(R.id.ll2);

			answerTextView = (TextView) rightAnswerLayout
				.findViewById(R.id.inputText1_right);
			answerTextView.setText(currentQuestion.getInputLabel1());
			answerTextView = (TextView) rightAnswerLayout
				.findViewById(R.id.inputText2_right);
			answerTextView.setText(currentQuestion.getInputLabel2());
			answerTextView = (TextView) rightAnswerLayout
				.findViewById(R.id.inputText3_right);
			answerTextView.setText(currentQuestion.getInputLabel3());

			answerEdit = (EditText) rightAnswerLayout
				.findViewById(R.id.input1_right);
			answerEdit.setText(currentQuestion.getInputUnit1());
			answerEdit.setFocusable(false);
			answerEdit.setClickable(false);

			if (currentQuestion.getInputType() == 2) {
			  answerEdit = (EditText) (QuestionActivity.this.slides
				  .get(currentSlide)).findViewById(R.id.input2);
			  answerEdit.setFocusable(false);
			  answerEdit.setClickable(false);

			  answerEdit = (EditText) rightAnswerLayout
				  .findViewById(R.id.input2_right);
			  answerEdit.setText(currentQuestion.getInputUnit2());
			  answerEdit.setFocusable(false);
			  answerEdit.setClickable(false);
			  answerEdit.setVisibility(View.VISIBLE);
			}

			rightAnswerLayout.setVisibility(View.VISIBLE);

			View answerLabel = ((QuestionActivity.this.slides.get(currentSlide)).findViewById(R.id.yourAnswerText));
			answerLabel.setVisibility(View.VISIBLE);

			answerLabel = ((QuestionActivity.this.slides.get(currentSlide)).findViewById(R.id.rightAnswerText));
			answerLabel.setVisibility(View.VISIBLE);

		  }

		  // Only a correct answer triggered by the next button or a fling moves on, and never
		  // while stopped.
		  if (currentQuestion.isCorrect()
			  && nextAfterAnswer && !stopped) {
			nextAfterAnswer = false;

			/* reset stuff from old question */
			resetAnswerState();
			Log.d(TAG, "evaluated and restored set to false 2");
			previousAnswerSeed = answerSeed;
			answerSeed = (new Random()).nextInt(100);

			showNextQuestion();
		  }
		} catch (NullPointerException ex) {
		  Log.d(TAG, "TTS debug: null pointer exception catched in answer button click listener");
		  showNextQuestion();
		}

	  }
	});
  }

  /**
   * Decodes currentQuestion's image URI as RGB_565 into currentBitmap and sets it on the view.
   * Fitting is scheduled for the next draw, except for URIs containing "_ende". The view stays
   * invisible until ThumbnailTask shows it about 100 ms later and returns the thumbLock permit.
   * Any failure is logged and leaves the view as it was.
   */
  private void loadVideoThumbnail(final ImageView imgView) {
	Log.e(TAG, "currentquestion video counter "
		+ currentQuestion.getVideoCounter());
	try {
	  InputStream imageStream;
	  String imgSrc = currentQuestion.getImagePath(currentQuestion.getVideoCounter());
	  Log.d(TAG, "imageSrc = " + imgSrc);

	  Log.d(TAG, "setting thumb from uri");
	  Uri imgUri = currentQuestion.getImageUri();
	  Log.d(TAG, "uri: " + imgUri.toString());
	  imageStream = getContentResolver().openInputStream(imgUri);
	  boolean isEndImage = imgUri.toString().contains("_ende");

	  BitmapLoader.setDefaultConfig(Bitmap.Config.RGB_565);
	  currentBitmap = BitmapLoader.decode(context, imageStream);
	  imgView.setImageBitmap(currentBitmap);
	  applyPreDrawFit(imgView, isEndImage);
	  imgView.setVisibility(View.INVISIBLE);

	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		new ThumbnailTask().executeOnExecutor(
			AsyncTask.THREAD_POOL_EXECUTOR,
			new ImageView[]{imgView});
	  } else {
		new ThumbnailTask().execute(new ImageView[]{imgView});
	  }
	} catch (Exception ex) {
	  ex.printStackTrace();
	}
  }

  /**
   * Runs ResultCheckTask, whose result on the UI thread chooses between setupImageClick and
   * disableImageClick.
   */
  private void setupImageClickAsync() {
	try {
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		new ResultCheckTask().executeOnExecutor(
			AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
	  } else {
		new ResultCheckTask().execute(new Integer[]{Integer.valueOf(0)});
	  }
	} catch (Exception ex) {
	  ex.printStackTrace();
	}
  }

  /**
   * Replaces the image's click listener with one that does nothing.
   */
  private void disableImageClick() {
	ImageView imgView = (ImageView) this.slides
		.get(currentSlide).findViewById(R.id.qImage);

	try {
	  imgView.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
		}
	  });
	} catch (Exception ex) {
	  ex.printStackTrace();
	}
  }

  /**
   * Shows currentBitmap in a ZoomableImageView filling a fullscreen dialog that a back press or an
   * outside touch closes; the view receives the dialog through setDialog.
   */
  private void showFullscreenImage() {
	final Dialog fullScreenDialog;

	Log.d(TAG, "In showBigImageInDialog");
	fullScreenDialog = new Dialog(this,
		R.style.full_screen_dialog) {
	  @SuppressLint("NewApi")
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ZoomableImageView imgView = new ZoomableImageView(
			QuestionActivity.this.context,
			QuestionActivity.this.currentBitmap);

		setContentView(imgView);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.MATCH_PARENT);
		imgView.setDialog(this);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	  }
	};

	fullScreenDialog.show();
  }

  private EditText inputEdit;
  /**
   * The three ring slides, filled in onCreate in animator order.
   */
  private ArrayList<LinearLayout> slides = new ArrayList<LinearLayout>(3);

  /**
   * The first field updates the question and inputAnswer1 on every change, the second after each
   * change; both store trimmed text. Each call adds new watchers to the current slide's fields.
   */
  private void setupAnswerTextWatchers() {
	inputEdit = (EditText) this.slides
		.get(currentSlide).findViewById(R.id.input1);
	inputEdit.addTextChangedListener(new TextWatcher() {

	  @Override
	  public void afterTextChanged(Editable arg0) {
	  }

	  @Override
	  public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
		  int arg3) {
	  }

	  @Override
	  public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		QuestionActivity.this.currentQuestion.setUserAnswer1(arg0.toString().trim());
		inputAnswer1 = arg0.toString().trim();
	  }

	});
	inputEdit = (EditText) this.slides.get(currentSlide)
		.findViewById(R.id.input2);
	inputEdit.addTextChangedListener(new TextWatcher() {

	  @Override
	  public void afterTextChanged(Editable arg0) {
		QuestionActivity.this.currentQuestion.setUserAnswer2(arg0.toString().trim());
		inputAnswer2 = arg0.toString().trim();
	  }

	  @Override
	  public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
		  int arg3) {
	  }

	  @Override
	  public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	  }

	});

  }

  @Override
  public void onBackPressed() {
	View webView = viewSwitcher.getCurrentView().findViewById(R.id.qImgContainer);
	if (webView != null) {
	  viewSwitcher.showNext();
	} else {
	  account.setCurrentQuestionNo(0);
	  exitHelper.runChecked(new Runnable() {
		@Override
		public void run() {
		  finish();
		}
	  });
	}

  }

  @SuppressLint("NewApi")
  @Override
  public void onResume() {
	if (!BannerAdHelper.shouldShowBanner(this.context)) {
	  LinearLayout container = (LinearLayout) findViewById(R.id.adContainer);
	  if (container.getChildCount() > 0) {
		container.removeViewAt(0);
	  }
	}

	// Rebuilt slides shuffle with the seed the shown question used before, so the answer order
	// does not change on resume.
	answerSeed = previousAnswerSeed;
	if (variationId != -1) {
	  gotoQuestionById(Integer.valueOf(currentIndex), true,
		  variationId);
	} else {
	  gotoQuestion(Integer.valueOf(currentIndex), true);
	}

	adHelper.checkFirstRunExpiry();
	if (evaluated) {
	  answerButton.performClick();
	}

	FacebookAppActivator.activateApp(this);
	super.onResume();
	sessionTracker.onResume();
	exitHelper.stop();
	if (adView != null) {
	  adView.resume();
	}
  }

  /**
   * Clears the per-question answer fields before a move. Clearing stopped lets the next answer be
   * recorded again.
   */
  private void resetAnswerState() {
	stopped = false;
	evaluated = false;
	checkedOne = false;
	checkedTwo = false;
	checkedThree = false;
	inputAnswer1 = "";
	inputAnswer2 = "";
	variationId = -1;
  }

  @Override
  public void onPause() {
	super.onPause();
	this.speaker.stop();
	this.speaker.setSpeechEnabled(false);
	videoDialog.stopAndDismiss();
	sessionTracker.onPause();
	if (infoTask != null) {
	  infoTask.cancel(true);
	}

	if (adView != null) {
	  adView.pause();
	}
  }

  @Override
  public void onStop() {
	super.onStop();
	// From here on, replayed answers are not recorded; the flag stays set until the next move.
	stopped = true;
	try {
	  AnalyticsHelper.stopTracking(this);
	} catch (Exception ex) {
	  ex.printStackTrace();
	}

	adHelper.onFailure();
  }

  @Override
  public void onDestroy() {
	account.setCurrentQuestionNo(0);
	adHelper.destroyLicenceChecker();
	BannerAdHelper.adLoaded = false;
	speaker.shutdown();
	if (adView != null) {
	  adView.destroy();
	}
	for (MediaPlayer player : new MediaPlayer[]{correctSound, wrongSound, explanationSound, difficultSound, pageSound}) {
	  if (player != null) player.release();
	}
	super.onDestroy();
  }

  @Override
  public void onStart() {
	super.onStart();

	try {
	  AnalyticsHelper.startTracking(this);
	} catch (Exception ex) {
	  ex.printStackTrace();
	}
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
  }

  /**
   * Waits about 300 ms off the UI thread after a garbage-collection hint. Then, on the UI thread,
   * it rebuilds both neighbour slides around currentIndex with wrap-around and returns
   * navigationLock. Example: 3 ids, index 0, currentSlide 1 puts id[2] in slide 0 and id[1] in
   * slide 2.
   */
  class NeighbourLoadTask extends AsyncTask {

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Object doInBackground(Object[] params) {
	  return loadNeighbours((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
	  updateSlides((String) result);
	}

	protected String loadNeighbours(String... params) {

	  try {
		System.gc();
		Thread.sleep(300);
	  } catch (Exception ex) {
		ex.printStackTrace();
	  }

	  if (params[0].equals("prev")) {
		return "prev";
	  } else if (params[0].equals("next")) {
		return "next";
	  } else {
		return null;
	  }
	}

	protected void updateSlides(String result) {
	  // Both neighbours are cleared first, so a removed or reordered id never leaves a stale view
	  // behind.
	  slides.get((currentSlide + 2) % 3).removeAllViews();
	  slides.get((currentSlide + 1) % 3).removeAllViews();
	  if (currentIndex == 0) {
		slides.get((currentSlide + 2) % 3).addView(
			buildQuestionView(questionRepo.getQuestion(questionIds.get(questionIds.size() - 1))));
	  } else {
		slides.get((currentSlide + 2) % 3).addView(
			buildQuestionView(questionRepo.getQuestion(questionIds.get(currentIndex - 1))));
	  }
	  if (currentIndex == questionIds.size() - 1) {
		slides.get((currentSlide + 1) % 3).addView(
			buildQuestionView(questionRepo.getQuestion(questionIds.get(0))));
	  } else {
		slides.get((currentSlide + 1) % 3).addView(
			buildQuestionView(questionRepo.getQuestion(questionIds.get(currentIndex + 1))));
	  }
	  // Releasing here, after both neighbours exist, is what allows the next move.
	  navigationLock.release();
	}
  }

  /**
   * Waits 100 ms off the UI thread, then makes the image visible and returns the thumbLock permit.
   */
  class ThumbnailTask extends AsyncTask {

	@Override
	protected Object doInBackground(Object[] params) {
	  return awaitThumbnailDelay((ImageView[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
	  showThumbnail((ImageView) result);
	}

	protected ImageView awaitThumbnailDelay(ImageView... params) {
	  try {
		Thread.sleep(100);
	  } catch (InterruptedException ex) {
		ex.printStackTrace();
	  }
	  return params[0];
	}

	protected void showThumbnail(ImageView result) {
	  result.setVisibility(View.VISIBLE);
	  Log.e("VAR", "async show thumb post " + QuestionActivity.this.thumbLock.availablePermits());
	  // The permit is only returned when none is available, so thumbnails loaded outside the star
	  // button never raise the count above one.
	  if (QuestionActivity.this.thumbLock.availablePermits() == 0) {
		QuestionActivity.this.thumbLock.release();
	  }
	}
  }

  /**
   * Its background step produces 0 unless it throws or runs out of memory, and its result picks
   * the image click handler on the UI thread.
   */
  class ResultCheckTask extends AsyncTask {

	@Override
	protected Object doInBackground(Object[] params) {
	  return doTransaction((Integer[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
	  finishTransaction((Integer) result);
	}

	protected Integer doTransaction(Integer... params) {
	  Integer state;
	  try {
		state = 0;
	  } catch (Exception | OutOfMemoryError ex) {
		state = -1;
	  }

	  return state;
	}

	protected void finishTransaction(Integer result) {
	  if (result == 0) {
		setupImageClick();
	  } else {
		disableImageClick();
	  }

	}
  }

  private void fitImage(final ImageView imgView) {
	applyPreDrawFit(imgView, false);
  }

  /**
   * Registers a one-time pre-draw listener that reads the image matrix scale, shifts the image to
   * the horizontal centre and sizes the view to the scaled bitmap. Example: a 600 px container and
   * a 400x300 bitmap scaled 1.2 on both axes give a 60 px shift and a 480x360 view. For "-M"
   * catalogs the width is then reduced by 1, 8 or 15 px for screens up to 320 dp, up to 1600 dp
   * and wider.
   */
  private void applyPreDrawFit(final ImageView imgView, final boolean isEndImage) {
	final ViewTreeObserver vto = imgView.getViewTreeObserver();

	if (vto != null && !isEndImage) {
	  try {
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		  private boolean drawn = false;

		  @Override
		  public boolean onPreDraw() {
			// drawn guards the fitting, so a repeat callback before removal leaves the sizes
			// alone.
			if (!drawn) {
			  try {
				int imgContainerWidth = imgView.getMeasuredWidth();
				float[] values = new float[9];
				imgView.getImageMatrix().getValues(values);

				// retrieve scaling values of the image in the imageView
				float scaleX = values[Matrix.MSCALE_X];
				float scaleY = values[Matrix.MSCALE_Y];
				int scaledWidth = Math.round(currentBitmap
					.getWidth() * scaleY);
				int scaledHeight = Math.round(scaleY * currentBitmap
					.getHeight());

				int screenWidth = DefaultLicenceChecker.getScreenWidthDp(QuestionActivity.this);
				int factor;
				// width correction for "-M" images, depending on the screen width
				if (screenWidth <= 320) {
				  factor = 1;
				} else if (screenWidth <= 1600) {
				  factor = 8;
				} else {
				  factor = 15;
				}

				float transX = Math
					.round((imgContainerWidth - (scaleX * currentBitmap
						.getWidth())) / 2f);

				Log.d(TAG, "screenWidth="
					+ screenWidth
					+ ", widthFix="
					+ factor);

				imgView.getImageMatrix().postTranslate(transX, 0.0f);

				ViewGroup.LayoutParams params = imgView
					.getLayoutParams();

				if (currentQuestion.getCatalog().contains("-M")) {
				  params.width = scaledWidth - factor;
				  params.height = scaledHeight;
				} else {
				  params.width = scaledWidth;
				  params.height = scaledHeight;
				}
				imgView.setLayoutParams(params);
				drawn = true;
			  } catch (Exception ex) {
				ex.printStackTrace();
			  }
			}

			// handled event must be followed by listener removal
			imgView.getViewTreeObserver().removeOnPreDrawListener(this);
			return true;
		  }
		});
	  } catch (NullPointerException ex) {
	  }
	}
  }

  /**
   * Same as gotoQuestionById without a variation: all slides come from questionIds.
   */
  public void gotoQuestion(Integer index, boolean updateFlags) {
	gotoQuestionById(index, updateFlags, null);
  }

  /**
   * Rebuilds the current slide and both neighbours around the index, clamped to the last position,
   * with wrap-around. Example: 4 ids at index 3 put id[0] next and id[2] previous. A questionId
   * replaces only the current question. With updateFlags the saved choices, inputs, video counter
   * and revealed state are copied into the new question before it is displayed.
   */
  public void gotoQuestionById(Integer index, boolean updateFlags, Integer questionId) {
	speaker.flushSpeech();
	this.speaker.setSpeechEnabled(true);

	if (index.intValue() > (questionIds.size() - 1)) {
	  index = (questionIds.size() - 1);
	}

	slides.get(currentSlide).removeAllViews();
	Log.d("GOTOQUESTION", "currentslide " + currentSlide);

	if (questionId != null) {
	  slides.get(currentSlide).addView(
		  buildQuestionView(questionRepo.getQuestion(questionId)));
	} else {
	  slides.get(currentSlide).addView(
		  buildQuestionView(questionRepo.getQuestion(questionIds.get(index))));
	}

	if (index.intValue() < (questionIds.size() - 1)) {
	  slides.get((currentSlide + 1) % 3).removeAllViews();
	  slides.get((currentSlide + 1) % 3).addView(
		  buildQuestionView(questionRepo.getQuestion(questionIds.get(index + 1))));
	}
	if (index.intValue() > 0) {
	  slides.get((currentSlide + 2) % 3).removeAllViews();
	  slides.get((currentSlide + 2) % 3).addView(
		  buildQuestionView(questionRepo.getQuestion(questionIds.get(index - 1))));
	}
	if (index.intValue() == 0) {
	  slides.get((currentSlide + 2) % 3).removeAllViews();
	  slides.get((currentSlide + 2) % 3).addView(
		  buildQuestionView(questionRepo.getQuestion(questionIds.get(questionIds.size() - 1))));
	}
	if (index.intValue() == (questionIds.size() - 1)) {
	  slides.get((currentSlide + 1) % 3).removeAllViews();
	  slides.get((currentSlide + 1) % 3).addView(
		  buildQuestionView(questionRepo.getQuestion(questionIds.get(0))));
	}

	currentIndex = index;
	if (questionId != null) {
	  currentQuestion = questionRepo.getQuestion(questionId);
	} else {
	  currentQuestion = questionRepo.getQuestion(questionIds.get(currentIndex));
	}

	if (updateFlags) {
	  currentQuestion.setChosen1(Boolean.valueOf(this.checkedOne));
	  currentQuestion.setChosen2(Boolean.valueOf(this.checkedTwo));
	  currentQuestion.setChosen3(Boolean.valueOf(this.checkedThree));
	  currentQuestion.setUserAnswer1(this.inputAnswer1);
	  currentQuestion.setUserAnswer2(this.inputAnswer2);
	  currentQuestion.setVideoCounter(this.videoViewsLeft);
	  currentQuestion.setWasShown(this.answersVisible);
	}

	displayQuestion(currentQuestion);
  }

  /**
   * Reorders the given list in place and returns it. With 3 views, seed % 6 picks one of six
   * orders; with 2, seed % 2 picks one of two. Example: seed 47 gives 47 % 6 = 5, order 3-1-2, and
   * for two answers 47 is odd, order 2-1. When the first two views are not checkBox1 and checkBox2
   * the list is returned unchanged. Seeds must be non-negative, since a negative remainder matches
   * no branch and leaves the list empty.
   */
  public ArrayList<View> shuffleAnswers(ArrayList<View> initialOrder, int seed) {
	// <editor-fold defaultstate="collapsed" desc="shuffleAnswers">
	ArrayList<View> copy = new ArrayList<View>(initialOrder);

	if (initialOrder.get(0).findViewById(R.id.checkBox1) != null
		&& initialOrder.get(1).findViewById(R.id.checkBox2) != null) {
	  if (initialOrder.size() == 3) {
		initialOrder.clear();

		if (seed % 6 == 0) {
		  Log.d(TAG, "TTS debug: shuffle; order [123]");
		  initialOrder.add(copy.get(0));
		  initialOrder.add(copy.get(1));
		  initialOrder.add(copy.get(2));
		} else if (seed % 6 == 1) {
		  Log.d(TAG, "TTS debug: shuffle; order [132]");
		  initialOrder.add(copy.get(0));
		  initialOrder.add(copy.get(2));
		  initialOrder.add(copy.get(1));
		} else if (seed % 6 == 2) {
		  Log.d(TAG, "TTS debug: shuffle; order [231]");
		  initialOrder.add(copy.get(1));
		  initialOrder.add(copy.get(2));
		  initialOrder.add(copy.get(0));
		} else if (seed % 6 == 3) {
		  Log.d(TAG, "TTS debug: shuffle; order [213]");
		  initialOrder.add(copy.get(1));
		  initialOrder.add(copy.get(0));
		  initialOrder.add(copy.get(2));
		} else if (seed % 6 == 4) {
		  Log.d(TAG, "TTS debug: shuffle; order [321]");
		  initialOrder.add(copy.get(2));
		  initialOrder.add(copy.get(1));
		  initialOrder.add(copy.get(0));
		} else if (seed % 6 == 5) {
		  Log.d(TAG, "TTS debug: shuffle; order [312]");
		  initialOrder.add(copy.get(2));
		  initialOrder.add(copy.get(0));
		  initialOrder.add(copy.get(1));
		}
	  } else if (initialOrder.size() == 2) {
		initialOrder.clear();
		if (seed % 2 == 0) {
		  Log.d(TAG, "TTS debug: shuffle; order [12]");
		  initialOrder.add(copy.get(0));
		  initialOrder.add(copy.get(1));
		} else if (seed % 2 == 1) {
		  Log.d(TAG, "TTS debug: shuffle; order [21]");
		  initialOrder.add(copy.get(1));
		  initialOrder.add(copy.get(0));
		}
	  }
	}
	return initialOrder;
  }				// </editor-fold>

  /**
   * Created lazily on the first move after a restore; feeds answerSeed.
   */
  private Random random;
  /**
   * Toggles the info icon every 500 ms until cancelled. blinkOn is only changed on the UI thread
   * in updateInfoIcon and decides the next icon, and both cancellation and completion reset the
   * icon to the normal drawable.
   */
  private class InfoBlinkTask extends AsyncTask {

	private boolean blinkOn;

	public InfoBlinkTask() {
	  blinkOn = false;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Object doInBackground(Object[] params) {
	  return blinkLoop((Integer[]) params);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
	  updateInfoIcon((Integer[]) values);

	}

	@Override
	protected void onCancelled() {
	  QuestionActivity.this.infoButton.setImageDrawable(QuestionActivity.this
		  .getResources().getDrawable(R.drawable.information_button));
	  blinkOn = false;
	}

	@Override
	protected void onPostExecute(Object result) {
	  resetInfoIcon((Integer) result);
	}

	protected Integer blinkLoop(Integer... params) {

	  // cancel(false) ends the loop at the next check after the sleep; cancel(true) interrupts the
	  // sleep, the interruption is logged and the check ends it.
	  while (!isCancelled()) {
		try {
		  Thread.sleep(500);
		} catch (InterruptedException ex) {
		  ex.printStackTrace();
		}
		if (!blinkOn) {
		  publishProgress(new Integer[]{1});
		} else {
		  publishProgress(new Integer[]{0});
		}
	  }

	  publishProgress(new Integer[]{0});
	  return null;
	}

	protected void updateInfoIcon(Integer... values) {
	  if (values[0] == 0) {
		QuestionActivity.this.infoButton.setImageDrawable(QuestionActivity.this
			.getResources().getDrawable(R.drawable.information_button));
		blinkOn = false;
	  } else {
		QuestionActivity.this.infoButton.setImageDrawable(QuestionActivity.this
			.getResources().getDrawable(R.drawable.information_pressed));
		blinkOn = true;
	  }
	}

	protected void resetInfoIcon(Integer result) {
	  QuestionActivity.this.infoButton.setImageDrawable(QuestionActivity.this
		  .getResources().getDrawable(R.drawable.information_button));
	  blinkOn = false;
	}
  }

  @Override
  public void onBannerFailedToLoad() {
	BannerAdHelper.adLoaded = false;
	this.applyTextSizes();
  }

  @Override
  public void onBannerLeftApplication() {
	BannerAdHelper.adLoaded = false;
  }

  @Override
  public void onBannerLoaded() {
	BannerAdHelper.adLoaded = true;
	this.applyTextSizes();

	ImageView imgView = (ImageView) (this.slides
		.get(currentSlide).findViewById(R.id.qImage));

	if (imgView != null) {
	  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	  imgView.setLayoutParams(params);
	  fitImage(imgView);
	}
  }

  @Override
  public void onAdLoaded(Ad ad, AdProperties arg1) {
	BannerAdHelper.adLoaded = true;
	this.applyTextSizes();

	ImageView imgView = (ImageView) (this.slides
		.get(currentSlide).findViewById(R.id.qImage));
	if (imgView != null) {
	  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	  imgView.setLayoutParams(params);
	  fitImage(imgView);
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
  public void onAdFailedToLoad(Ad ad, AdError e) {
	BannerAdHelper.adLoaded = false;
	this.applyTextSizes();
  }

  /**
   * On narrow screens ("widthDp" below 800) with a banner, a long question without pre-text or
   * comment and with a third answer gets its pre-text hidden over 200 characters, or squeezed to a
   * 10 px by 10 dp box over 100. Without a banner the no-ads minimum height returns. Font sizes
   * are then reapplied and, with a banner, a question image is capped at 80 px.
   */
  private void applyTextSizes() {
	if (BannerAdHelper.adLoaded) {
	  if (prefs.getInt("widthDp", 800) < 800) {
		try {
		  if (this.currentQuestion.getQuestionText().length() > 200
			  && this.currentQuestion.getPreText() == null
			  && this.currentQuestion.getComment() == null
			  && this.currentQuestion.getAnswer3() != null) {
			slides.get(currentSlide).findViewById(R.id.preText).setVisibility(View.GONE);
		  } else if (this.currentQuestion.getQuestionText().length() > 100
			  && this.currentQuestion.getPreText() == null
			  && this.currentQuestion.getComment() == null
			  && this.currentQuestion.getAnswer3() != null) {
			slides.get(currentSlide).findViewById(R.id.preText).setLayoutParams(
				new LinearLayout.LayoutParams(10, Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()))));
		  }

		} catch (Exception ex) {
		}
	  }
	}

	// remove the forced sizes
	if (!BannerAdHelper.adLoaded) {
	  if (prefs.getInt("widthDp", 800) < 800) {
		try {
		  slides.get(currentSlide).findViewById(R.id.questionll).setMinimumHeight(
			  (context.getResources().getDimensionPixelSize(R.dimen.question_container_height_no_ads)));
		} catch (Exception ex) {
		}
	  }
	}

	((TextView) (this.slides.get(currentSlide)).findViewById(R.id.qQuestion)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.currentQuestion.getQuestionFontSize());
	try {
	  ((CheckBox) (this.slides.get(currentSlide)).findViewById(R.id.checkBox1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.currentQuestion.getMinAnswerFontSize());
	  ((CheckBox) (this.slides.get(currentSlide)).findViewById(R.id.checkBox2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.currentQuestion.getMinAnswerFontSize());
	  ((CheckBox) (this.slides.get(currentSlide)).findViewById(R.id.checkBox3)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.currentQuestion.getMinAnswerFontSize());
	} catch (Exception ex) {
	  ex.printStackTrace();
	}

	/* make image a little bit smaller */
	try {
	  if (BannerAdHelper.adLoaded && this.currentQuestion.hasQuestionImage()) {
		if (prefs.getInt("widthDp", 800) < 800) {
		  ((ImageView) (this.slides.get(currentSlide)).findViewById(R.id.qQuestionImage)).setMaxHeight(80);
		}
	  }
	} catch (Exception ex) {
	}
  }
}

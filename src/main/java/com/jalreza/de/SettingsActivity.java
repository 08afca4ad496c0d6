/*
 * Settings screen with two modes, picked by whether the launching Intent carries any extras: a
 * login form that prefills stored credentials and hands the button to LoginClickListener, or the
 * main settings list. The main list toggles quiz options kept in the "userDetails" preferences,
 * switches start screen, test set and video quality, launches selfie capture, support and store
 * links, and syncs question statistics with a server through two AsyncTasks that post to the same
 * endpoint. The isMainSettings flag records the mode and guards back handling and the onResume
 * refresh, because the main-only views stay null in login mode. VideoManager2 reports download
 * changes through the DownloadCallback methods while the activity is registered between onStart
 * and onStop, and each report rebuilds the pending-video text.
 */
package com.jalreza.de;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalreza.de.full.BuildConfig;
import com.jalreza.de.full.R;
import com.jalreza.de.units.AnalyticsHelper;
import com.jalreza.de.units.BannerAdHelper;
import com.jalreza.de.units.BuildInfo;
import com.jalreza.de.units.CheckerWithCallback;
import com.jalreza.de.units.DefaultLicenceChecker;
import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.DialogHelper;
import com.jalreza.de.units.FacebookAppActivator;
import com.jalreza.de.units.InfoDialogHelper;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.LoginClickListener;
import com.jalreza.de.units.LoginLauncher;
import com.jalreza.de.units.NoOpChecker;
import com.jalreza.de.units.PictureManager;
import com.jalreza.de.units.TestDatabaseHelper;
import com.jalreza.de.units.VideoManager2;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Receives picture progress and video download callbacks. Most views are looked up once in
 * onCreate and kept in fields so that later lifecycle methods and callbacks can update them.
 */
public class SettingsActivity extends Activity implements PictureManager.ProgressListener, VideoManager2.DownloadCallback {

	/**
	 * Set in onResume from the stored credentials: true only when both login and password are
	 * empty. The download and upload clicks read it to decide whether to ask the user to log in
	 * first. Before the first onResume it holds its default of false.
	 */
	private boolean notLoggedIn;
	private EditText loginField, passwordField;
	/**
	 * Per-user settings object created in onCreate and shared by every listener and both
	 * AsyncTasks. It supplies the login, test set, selected classes, licence and toggle states.
	 */
	private DemoLicense userSettings;
	/**
	 * Obtained in a field initializer while the activity is being constructed, before onCreate
	 * runs. The upload click and the download post-step use it to count started questions.
	 */
	private TestDatabaseHelper testsetDatabase = TestDatabaseHelper.getInstance(this);
	
	/**
	 * Created in onCreate. checkFirstRunExpiry is called on every resume and before each download,
	 * and destroyLicenceChecker is called in onDestroy.
	 */
	private LicenceChecker syncManager;
	
	private CheckerWithCallback lifecycleHelper;
	
	/**
	 * Started in onCreate and stopped in onResume. In main mode both the toolbar back button and
	 * onBackPressed route finish() through its runChecked.
	 */
	private NoOpChecker backPressHandler;
	
	private Context context;
	/**
	 * Read once in onCreate and sent as the deviceID parameter in both the download and the upload
	 * request.
	 */
	private String deviceId; 
	
	/**
	 * True for the main settings layout and false for the login form. Views that exist only in the
	 * main layout are touched only when this is true.
	 */
	private boolean isMainSettings;
	
	/**
	 * Assigned only in the login branch of onCreate. In main mode it stays null, and performLogin
	 * hands that null to LoginLauncher.
	 */
	private Button loginButton; 
	private LinearLayout loginItem; 
	private LinearLayout downloadItem; 
	private LinearLayout uploadItem; 
	private LinearLayout randomQuestionsItem;
	private LinearLayout randomAnswersItem;
	private LinearLayout soundsItem;
	private LinearLayout selfieWrapper;
	private LinearLayout selfieTheory;
	private LinearLayout selfiePractice;
	/**
	 * Absolute path of the file the camera writes into. It is set by createImageFile, saved in
	 * onSaveInstanceState and restored in onCreate, so onActivityResult can still pass it to the
	 * preview if the activity is recreated while the camera app runs.
	 */
	private String selfiePath;
	private TextView videoCountText;
	
	private SharedPreferences prefs;
	private VideoManager2 videoManager;
	
	/**
	 * Built once per onCreate in main mode and shown again on each tap of the rate item.
	 */
	private Dialog ratingDialog;
	
	/**
	 * Builds one of the two layouts and wires its listeners. The block after the if/else (search
	 * and back buttons) runs in both modes, so both layouts need toolbarSearchButton and
	 * toolbarBackButton.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On a fresh start there is no bundle, and selfiePath stays null until a capture creates a
		// file.
		if (savedInstanceState != null) {
			selfiePath = savedInstanceState.getString("selfiePath");
		}
		context = this;
		this.userSettings = new DemoLicense(this);
		
		// Setup lifecycle helper:
		this.lifecycleHelper = new CheckerWithCallback(this, this.userSettings);
		
		// Holds the keys settingsRandomQuestions, settingsRandomAnswers, settingsSound and
		// startScreen, which the toggle and start-screen listeners write.
		prefs = getSharedPreferences("userDetails", MODE_PRIVATE);

		syncManager = new LicenceChecker(this);
		
		// Setup video manager:
		this.videoManager = new VideoManager2(context);
		
		// determine the device ID for server requests (download, upload):
		deviceId = DefaultLicenceChecker.getDeviceId(this);
		

		
		// Setup back press helper:
		this.backPressHandler = new NoOpChecker(this);
		// Started before the layout is chosen, so it runs in both modes even though only main mode
		// calls runChecked.
		this.backPressHandler.start();		
		
		Bundle extras = getIntent().getExtras();
		
		// Any extras at all select the login layout. The main screen's login item opens a new
		// instance with the extra "login" set to true.
		if (extras != null ) { //e.g. user clicked login button -> open login activity
			
			this.isMainSettings = false;
			
			setContentView(R.layout.settings_login);
			
			TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
			
			String toolbarTitleText = getResources().getString(R.string.settingsLoginToolbarTitle);
			
			toolbarTitle.setText(toolbarTitleText);
			
			loginButton = (Button) findViewById(R.id.loginButton);
			
			LinearLayout registerButton = (LinearLayout) findViewById(R.id.registerButton);

			
			loginField = (EditText) findViewById(R.id.login);
			passwordField = (EditText) findViewById(R.id.password);

			// The fields start with whatever credentials are stored, so a user who is already
			// logged in sees the current values.
			loginField.setText(userSettings.getLogin());
			passwordField.setText(userSettings.getPassword());	
			
			// define register button click action:
			registerButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					// start the registration:
					new DefaultLicenceChecker(context).openUrl("https://learning.example/login.asp?tab=anmelden&rid=android");
				}
			});
			
			// The same listener instance gets both fields and the button. Reading the fields and
			// starting the login happens inside LoginClickListener.
			LoginClickListener loginListener = new LoginClickListener(this, this.userSettings, loginField, passwordField, loginButton);
			
			loginButton.setOnClickListener(loginListener);

		} else {
			this.isMainSettings = true;
			setContentView(R.layout.settings);
			
            // Local dialog class so that its button listeners can reach the activity's package
            // manager and startActivity. It uses the DialogSlideAnim style and the
            // settings_dialog_window layout.
            class RatingDialog extends Dialog {

                public RatingDialog(Context context) {
                    super(context, R.style.DialogSlideAnim);
                }

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);

                    setContentView(R.layout.settings_dialog_window);

                    // Stretches the dialog window to the full screen width and height after
                    // setContentView, overriding the dialog's default wrap size.
                    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                    Button rateButton = (Button) findViewById(R.id.btnRate);
                    Button mailButton = (Button) findViewById(R.id.btnMail);
                    Button later = (Button) findViewById(R.id.btnLater);
                    Button no = (Button) findViewById(R.id.btnNo);

                    rateButton.setOnClickListener(new View.OnClickListener() { //calling the app store page of this app
                        @Override
                        public void onClick(View v) {

                            Uri uri = Uri.parse("amzn://apps/android?p=" + getApplicationContext().getPackageName());

                            if (BuildInfo.storeType == 0) {
                                uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                            } else if (BuildInfo.storeType == 4) {
                                uri =  Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                            } else if (BuildInfo.storeType == 2) {
                                uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                            } else if (BuildInfo.storeType == 1) {
                                uri = Uri.parse("amzn://apps/android?p=" + getApplicationContext().getPackageName());
                            } else if (BuildInfo.storeType == 5) {
                                uri = Uri.parse("samsungapps://ProductDetail/" + getApplicationContext().getPackageName());
                            }

                            // The intent is started only when at least one activity resolves it.
                            // With no store app installed the tap does nothing, which avoids an
                            // ActivityNotFoundException.
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                            //check if there are any apps on the device capable to open given intent
                            if (getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
                                startActivity(goToMarket);
                            }
                        }
                    });

                    mailButton.setOnClickListener(new View.OnClickListener() { //opening dialog to feedback via email

                        @Override
                        public void onClick(View arg0) {
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("message/rfc822");

                            // Picks the recipient address by storeType. Any value without its own
                            // branch falls back to the same address as storeType 0.
                            if (BuildInfo.storeType == 0) {
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                        new String[]{"gp.android@mail.example"});
                            } else if (BuildInfo.storeType == 2) {
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                        new String[]{"pit.android@mail.example"});
                            } else if (BuildInfo.storeType == 1) {
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                        new String[]{"am.android@mail.example"});
                            } else if (BuildInfo.storeType == 5) {
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                        new String[]{"samsung.android@mail.example"});
                            } else { // return to default
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                    new String[]{"gp.android@mail.example"});
                            }

                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

                            // A chooser with a null title lets the user pick the mail app. The
                            // subject and body are sent empty.
                            startActivity(Intent.createChooser(emailIntent, null));
                        }
                    });

                    later.setOnClickListener(new View.OnClickListener() { //dialog close
                        @Override
                        public void onClick(View v) {
                            dismiss();

                        }
                    });

                    no.setOnClickListener(new View.OnClickListener() { //dialog close
                        @Override
                        public void onClick(View v) {
                            dismiss();

                        }
                    });

                    // Cancelable, so the back key or an outside tap also closes it, just like the
                    // "later" and "no" buttons.
                    setCancelable(true);
                }
            }

            ratingDialog = new RatingDialog(this);
            
			
			// The banner container is filled only when BannerAdHelper allows it. Otherwise the
			// container is left as the layout defines it.
			if ( BannerAdHelper.shouldShowBanner(context) ) {
				
				LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.adContainer);
				BannerAdHelper.showBanner(this, adViewContainer);
			}
					
			
			
			
			loginItem = (LinearLayout) 		this.findViewById(R.id.settingsMenuLoginItem);
			downloadItem = (LinearLayout)  	this.findViewById(R.id.settingsMenuDownloadItem);
			uploadItem = (LinearLayout) 	this.findViewById(R.id.settingsMenuUploadItem);
			randomQuestionsItem = (LinearLayout) 	this.findViewById(R.id.settingsMenuRandomQuestionsItem);
			randomAnswersItem = (LinearLayout)	 	this.findViewById(R.id.settingsMenuRandomAnswersItem);
			soundsItem = (LinearLayout) 	this.findViewById(R.id.settingsMenuSoundsItem);
			this.videoCountText = (TextView) this.findViewById(R.id.missingHighQVideoTV);
			
			this.selfieWrapper = (LinearLayout) this.findViewById(R.id.settingsSelfieWrapper);
			this.selfieTheory = (LinearLayout) this.findViewById(R.id.settingsSelfieTheory);
			this.selfiePractice = (LinearLayout) this.findViewById(R.id.settingsSelfiePractice);

			
			// Fills the pending-video text once at creation. Later changes arrive through the
			// download callbacks and refreshUi.
			updateVideoCountText();
			
			
			
			final LinearLayout startScreen1Item = (LinearLayout)	this.findViewById(R.id.settingsMenuStartScreen1Item);
			final LinearLayout startScreen2Item = (LinearLayout)	this.findViewById(R.id.settingsMenuStartScreen2Item);
			final LinearLayout startScreen3Item = (LinearLayout)	this.findViewById(R.id.settingsMenuStartScreen3Item);
			final LinearLayout rateItem = (LinearLayout) this.findViewById(R.id.settingsMenuRate);
			
			final LinearLayout ttsItem = (LinearLayout) this.findViewById(R.id.settingsMenuTTS);
			final ImageView ttsCheck = (ImageView) ttsItem.findViewById(R.id.settingsMenuTTSCheck);
			// Sets the TTS check image from the stored flag so the item opens in the right state.
			if (userSettings.isTtsEnabled()) {
				ttsCheck.setImageResource(R.drawable.btn_check_buttonless_on);
			} else {
				ttsCheck.setImageResource(R.drawable.btn_check_buttonless_off);
			}
			// Flips the TTS flag and its image together. The analytics value is 0 when switching
			// off and 1 when switching on, and only switching on shows the feedback dialog.
			ttsItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (userSettings.isTtsEnabled()) {
						userSettings.setTtsEnabled(false);
						ttsCheck.setImageResource(R.drawable.btn_check_buttonless_off);
						AnalyticsHelper.trackEvent("settings", "click", "tts", 0L);
					} else {
						userSettings.setTtsEnabled(true);
						ttsCheck.setImageResource(R.drawable.btn_check_buttonless_on);
						AnalyticsHelper.trackEvent("settings", "click", "tts", 1L);
						showTtsFeedbackDialog();
					}
				}
			});
			
			// register listeners for the selfie buttons:
			// (only for devices that have a camera)
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
				this.selfieTheory.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Request code 43 marks a theory selfie. onActivityResult uses it to tag
						// the preview as "theory", and 44 below tags it as "practice".
						startSelfieCapture(43);
					}
				});

				this.selfiePractice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startSelfieCapture(44);
					}
				});

			} else {
				// Without any camera feature, the whole selfie block is hidden and no listeners
				// are attached.
				this.selfieWrapper.setVisibility(View.GONE);
			}
			
			
			LinearLayout videoQualityHigh = (LinearLayout) this.findViewById(R.id.settingsMenuVideosHighQualityItem);
			// HD is a full-version feature. Other users only get the full-version message and the
			// stored quality stays unchanged.
			videoQualityHigh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					if (!userSettings.hasFullVersion() ) {
						showFullVersionMessage();
					} else {
						
						VideoManager2.setHdVideoQuality(context);
						
						
						// The notice appears only when videos are pending and the download service
						// is not already running. Either way the radio images are redrawn from the
						// stored quality.
						if (videoManager.countPendingVideos() > 0 && ! videoManager.isDownloadServiceActive()) {
							videoManager.showVideosWillBeDownloaded();
						}
						updateVideoQualityRadio();
					}
				}
			});

			LinearLayout videoQualityStd = (LinearLayout) this.findViewById(R.id.settingsMenuVideosStdQialityItem);
			// Going back to standard quality also stops any active download service, and then the
			// radios are redrawn.
			videoQualityStd.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					VideoManager2.resetVideoQuality(context);
					
					if (videoManager.isDownloadServiceActive()) {
						videoManager.stopDownloads();
					}
					updateVideoQualityRadio();
				}
			});
			
			LinearLayout getSignTrainerArea = (LinearLayout) this.findViewById(R.id.getSignTrainerArea);

			// With no network, the no-network dialog is shown instead. Any exception from starting
			// the store intent is printed and swallowed, so the tap then does nothing visible.
			getSignTrainerArea.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					
					if ( !(DefaultLicenceChecker.isNetworkAvailable(SettingsActivity.this) ) ) {
						DefaultLicenceChecker.showNoNetworkDialog(SettingsActivity.this);
					} else {
					
						try {
							Intent marketIntent = new Intent( Intent.ACTION_VIEW );
							marketIntent.setData( Uri.parse("market://details?id=com.jalreza.de.signtrainer") ); 
							startActivity(marketIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					
				}
			});
			
			
			LinearLayout supportWhatsAppArea = (LinearLayout) findViewById(R.id.supportWhatsAppArea); // WhatsApp chat
			LinearLayout supportEmailArea = (LinearLayout) findViewById(R.id.supportEmailArea); // Email support
			LinearLayout supportFacebookArea = (LinearLayout) findViewById(R.id.supportFacebookArea); // Facebook

			supportWhatsAppArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Query for the WhatsApp app on the device, hopefully it's already there
					Intent openWhatsApp = getPackageManager().getLaunchIntentForPackage("com.whatsapp");
					
					if (openWhatsApp == null) {
						Log.e("SettingsActivity", "WhatsApp not found on the device, starting Google Play Store");
						
						try {
							// Try to start the installation of WhatsApp if it's not installed
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp")));
						} catch (ActivityNotFoundException x) {
							// This second startActivity is not guarded, so a device that handles
							// neither URI throws here.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")));
						}
					} else {
						//  Copy support phone number to clipboard
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							// New ClipboardManager API
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
									getSystemService(Context.CLIPBOARD_SERVICE);
							// Devices from HONEYCOMB onward use the content ClipboardManager with
							// a ClipData. Older ones use the text ClipboardManager, which stores
							// only the plain string.
							clipboard.setPrimaryClip(
									ClipData.newPlainText(
											"label" /* user visible */,
											getString(R.string.settingsSupportPhoneNumber) /* content to copy */));
						} else {
							// Old ClipboardManager API
							android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
									getSystemService(Context.CLIPBOARD_SERVICE);

							clipboard.setText(getString(R.string.settingsSupportPhoneNumber));
						}
						// Show the 'it's in the clipboard' toast
						Toast.makeText(
								SettingsActivity.this,
								R.string.settingsSupportWhatsAppCopiedToClipboard,
								Toast.LENGTH_SHORT).show();

						// Start WhatsApp
						startActivity(openWhatsApp);
					}
				}
			});

			supportEmailArea.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					Intent supportEmailIntent = new Intent(Intent.ACTION_SENDTO);
					// The subject format string gets the current calendar year in the "full"
					// flavor and the literal "Lite" in any other flavor.
					String subject = getString(
							R.string.settingsSupportEmailSubject,
							BuildConfig.FLAVOR.equals("full")
									? Calendar.getInstance().get(Calendar.YEAR)
									: "Lite");
					// Address and subject are each URI-encoded, so spaces or special characters in
					// the resource strings do not break the mailto query.
					supportEmailIntent.setData(Uri.parse("mailto:" + Uri.encode(getString(R.string.settingsSupportEmail)) +
							"?subject=" + Uri.encode(subject)));

					startActivity(supportEmailIntent);
				}
			});

			supportFacebookArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent supportfacebookIntent = new Intent();
					supportfacebookIntent.setAction(Intent.ACTION_VIEW);
					// Tries the app-specific page URI first. If no app handles it,
					// ActivityNotFoundException switches the same intent to the web page URL.
					supportfacebookIntent.setData(Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID"));
					try {
						// start the facebook app:
						startActivity(supportfacebookIntent);
					} catch (ActivityNotFoundException e) {
						// no facebook app installed, open website:
						supportfacebookIntent.setData(Uri.parse("https://www.facebook.com/example-page"));
						startActivity(supportfacebookIntent);
					}
				}
			});

			final LinearLayout supportWhatsAppGroupMofaArea = (LinearLayout) findViewById(R.id.supportWhatsAppGroupMofaArea);
			final LinearLayout supportWhatsAppGroupBArea = (LinearLayout) findViewById(R.id.supportWhatsAppGroupBArea);
			final LinearLayout supportWhatsAppGroupAArea = (LinearLayout) findViewById(R.id.supportWhatsAppGroupAArea);
			final LinearLayout supportWhatsAppGroupA1Area = (LinearLayout) findViewById(R.id.supportWhatsAppGroupA1Area);
			final LinearLayout supportWhatsAppGroupA2Area = (LinearLayout) findViewById(R.id.supportWhatsAppGroupA2Area);
			final LinearLayout supportWhatsAppGroupAMArea = (LinearLayout) findViewById(R.id.supportWhatsAppGroupAMArea);
			final LinearLayout supportWhatsAppGroupCArea = (LinearLayout) findViewById(R.id.supportWhatsAppGroupCArea);
			final LinearLayout supportWhatsAppGroupDArea = (LinearLayout) findViewById(R.id.supportWhatsAppGroupDArea);
			final LinearLayout supportWhatsAppGroupLTArea = (LinearLayout) findViewById(R.id.supportWhatsAppGroupLTArea);

			final LinearLayout supportGroupMofaAfter = (LinearLayout) findViewById(R.id.supportGroupMofaAfter);
			final LinearLayout supportGroupBAfter = (LinearLayout) findViewById(R.id.supportGroupBAfter);
			final LinearLayout supportGroupAAfter = (LinearLayout) findViewById(R.id.supportGroupAAfter);
			final LinearLayout supportGroupA1After = (LinearLayout) findViewById(R.id.supportGroupA1After);
			final LinearLayout supportGroupA2After = (LinearLayout) findViewById(R.id.supportGroupA2After);
			final LinearLayout supportGroupAMAfter = (LinearLayout) findViewById(R.id.supportGroupAMAfter);
			final LinearLayout supportGroupCAfter = (LinearLayout) findViewById(R.id.supportGroupCAfter);
			final LinearLayout supportGroupDAfter = (LinearLayout) findViewById(R.id.supportGroupDAfter);
			final LinearLayout supportGroupLTAfter = (LinearLayout) findViewById(R.id.supportGroupLTAfter);
			// Shows the group row and its trailing row for each selected class. A name with no
			// case leaves its group hidden, and a class that repeats just sets the same views
			// visible again.
			for (String selectedClass : this.userSettings.getSelectedClassNames()) {
				switch (selectedClass) {
					case "Mofa":
						supportWhatsAppGroupMofaArea.setVisibility(View.VISIBLE);
						supportGroupMofaAfter.setVisibility(View.VISIBLE);
						break;
					case "B":
						supportWhatsAppGroupBArea.setVisibility(View.VISIBLE);
						supportGroupBAfter.setVisibility(View.VISIBLE);
						break;
					case "A":
						supportWhatsAppGroupAArea.setVisibility(View.VISIBLE);
						supportGroupAAfter.setVisibility(View.VISIBLE);
						break;
					case "A1":
						supportWhatsAppGroupA1Area.setVisibility(View.VISIBLE);
						supportGroupA1After.setVisibility(View.VISIBLE);
						break;
					case "A2":
						supportWhatsAppGroupA2Area.setVisibility(View.VISIBLE);
						supportGroupA2After.setVisibility(View.VISIBLE);
						break;
					case "AM":
						supportWhatsAppGroupAMArea.setVisibility(View.VISIBLE);
						supportGroupAMAfter.setVisibility(View.VISIBLE);
						break;
					// C1 and CE share the C group rows. Likewise D1 goes with D, and L and T share
					// the LT rows.
					case "C":
					case "C1":
					case "CE":
						supportWhatsAppGroupCArea.setVisibility(View.VISIBLE);
						supportGroupCAfter.setVisibility(View.VISIBLE);
						break;
					case "D":
					case "D1":
						supportWhatsAppGroupDArea.setVisibility(View.VISIBLE);
						supportGroupDAfter.setVisibility(View.VISIBLE);
						break;
					case "L":
					case "T":
						supportWhatsAppGroupLTArea.setVisibility(View.VISIBLE);
						supportGroupLTAfter.setVisibility(View.VISIBLE);
						break;
				}
			}

			// Listeners are attached to every group row, visible or not. The keys must match the
			// cases in createLinkListener; C, D and LT each serve several class names.
			supportWhatsAppGroupMofaArea.setOnClickListener(createLinkListener("Mofa"));
			supportWhatsAppGroupBArea.setOnClickListener(createLinkListener("B"));
			supportWhatsAppGroupAArea.setOnClickListener(createLinkListener("A"));
			supportWhatsAppGroupA1Area.setOnClickListener(createLinkListener("A1"));
			supportWhatsAppGroupA2Area.setOnClickListener(createLinkListener("A2"));
			supportWhatsAppGroupAMArea.setOnClickListener(createLinkListener("AM"));
			supportWhatsAppGroupCArea.setOnClickListener(createLinkListener("C"));
			supportWhatsAppGroupDArea.setOnClickListener(createLinkListener("D"));
			supportWhatsAppGroupLTArea.setOnClickListener(createLinkListener("LT"));

			TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
			
			final LinearLayout testset1Item = (LinearLayout) this.findViewById(R.id.settingsMenuTestsetItem1);
			final LinearLayout testset2Item = (LinearLayout) this.findViewById(R.id.settingsMenuTestsetItem2);
			
			// Test set 14 turns the first radio on. Any other number, 15 included, turns the
			// second one on.
			if (userSettings.getTestSetNo() == 14) {
				ImageView testset1Check = (ImageView)  findViewById(R.id.settingsMenuTestset1check);
				ImageView testset2Check = (ImageView)  findViewById(R.id.settingsMenuTestset2check);
				testset1Check.setImageResource(R.drawable.btn_radio_on);
				testset2Check.setImageResource(R.drawable.btn_radio_off);
			} else {
				ImageView testset1Check = (ImageView)  findViewById(R.id.settingsMenuTestset1check);
				ImageView testset2Check = (ImageView)  findViewById(R.id.settingsMenuTestset2check);
				testset1Check.setImageResource(R.drawable.btn_radio_off);
				testset2Check.setImageResource(R.drawable.btn_radio_on);
			}
			

			
			
			String toolbarTitleText = getResources().getString(R.string.settingsToolbarTitle);
			
			toolbarTitle.setText(toolbarTitleText);
			
			
						
			
			// Opens a second instance of this activity in login mode. The extra's value is never
			// read, only the presence of extras.
			loginItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					Intent i = new Intent(SettingsActivity.this, SettingsActivity.class);
					i.putExtra("login", true);
					startActivity(i);
				}
			});
			
			downloadItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// Three checks run in order: not logged in offers to open the login screen,
					// then a missing login or password leads there as well, and only then a
					// reachable network leads to the download confirmation.
					if (notLoggedIn ) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(R.string.cLOGIN_INTO_LERNSYSTEM)
							.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									loginItem.performClick();
								}
							})
							.setNegativeButton(R.string.cCANCEL, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							;
						
						
						
						AlertDialog loginAlert = builder.create();
						loginAlert.show();

					} else if (userSettings.getLogin().length() == 0 || userSettings.getPassword().length() == 0) {
						// This dialog cannot be cancelled, so its only way out is OK, which then
						// opens the login screen.
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(getString(R.string.cERROR_NO_LOGINANDPASSWORD))
							.setCancelable(false)
							.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									loginItem.performClick();
								}
							})
						;
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						
						if ( !(DefaultLicenceChecker.isNetworkAvailable(context) ) ) {
							DefaultLicenceChecker.showNoNetworkDialog(SettingsActivity.this);
						} else {
						
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage(getString(R.string.cSYNC_DOWNLOAD_CONFIRMATION))
									.setCancelable(false)
									.setPositiveButton(getString(R.string.cDOWNLOAD), new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, int id) {
								    	   // The first download passes importR false. Only the
								    	   // over-300 answer in onPostExecute retries with true.
								    	   startDownload(false);
								       }
									})	
							       .setNegativeButton(getString(R.string.cCANCEL), new DialogInterface.OnClickListener() {
							    	     public void onClick(final DialogInterface dialog, int id) {
							                dialog.dismiss();
							           }
							       })
							;
							AlertDialog alert = builder.create();
							alert.show();
						}
					} 
				}
			});
			
			// Uses the same login and network checks as the download item, then adds a licence
			// check based on how many questions have been started.
			uploadItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					if (notLoggedIn) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(R.string.cLOGIN_INTO_LERNSYSTEM)
							.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									loginItem.performClick();
								}
							})
							.setNegativeButton(R.string.cCANCEL, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							;
						
						AlertDialog loginAlert = builder.create();
						loginAlert.show();
						
					} else if (userSettings.getLogin().length() == 0 || userSettings.getPassword().length() == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(getString(R.string.cERROR_NO_LOGINANDPASSWORD))
							.setCancelable(false)
							.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									loginItem.performClick();
								}
							})
						;
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						
						if ( !(DefaultLicenceChecker.isNetworkAvailable(context) ) ) {
							DefaultLicenceChecker.showNoNetworkDialog(SettingsActivity.this);
							
						} else {
							// Counts started questions for the selected classes in the current
							// test set and passes 0 as the first argument. For example, 420
							// started questions take the licence branch, while 150 go straight to
							// the plain confirmation.
							int solvedQuestionsCount = testsetDatabase.countStartedQuestions(0, userSettings.getSelectedClassNames(), userSettings.getTestSet());
							
							if ( solvedQuestionsCount >= 400 ) {
	
								
								
								// Starts a login with the stored credentials and no messages. The
								// licence test on the next line reads whatever getLicence returns
								// right after this call.
								performLogin(userSettings.getLogin(), userSettings.getPassword(), false);
								
								
								// A licence other than "ACTIVE" or "UPGRADE_REQUEST" gets the
								// more-than-400 warning, which still lets the user upload anyway.
								// Both branches end in startUpload.
								if ( !(userSettings.getLicence().equals("ACTIVE") || userSettings.getLicence().equals("UPGRADE_REQUEST") ) ) {
									
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setMessage(getString(R.string.cMORE_THAN_400_DONE))
											.setCancelable(false)
											.setPositiveButton(getString(R.string.cUPLOAD_ANYWAY), new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog, int id) {
												   startUpload();
												}
											})	
										       .setNegativeButton(getString(R.string.cCANCEL), new DialogInterface.OnClickListener() {
										    	     public void onClick(final DialogInterface dialog, int id) {
										                dialog.dismiss();
										           }
										       })
									;
									AlertDialog alert = builder.create();
									alert.show();
									
									
								} else {
							
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setMessage(getString(R.string.cSYNC_UPLOAD_CONFIRMATION))
											.setCancelable(false)
											.setPositiveButton(getString(R.string.cUPLOAD), new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog, int id) {
												   startUpload();
												}
											})	
										       .setNegativeButton(getString(R.string.cCANCEL), new DialogInterface.OnClickListener() {
										    	     public void onClick(final DialogInterface dialog, int id) {
										                dialog.dismiss();
										           }
										       })
									;
									AlertDialog alert = builder.create();
									alert.show();
								}
							} else {
								// Below 400 started questions no licence check happens and the
								// plain upload confirmation is shown.
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage(getString(R.string.cSYNC_UPLOAD_CONFIRMATION))
										.setCancelable(false)
										.setPositiveButton(getString(R.string.cUPLOAD), new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, int id) {
											   startUpload();
											}
										})	
									       .setNegativeButton(getString(R.string.cCANCEL), new DialogInterface.OnClickListener() {
									    	     public void onClick(final DialogInterface dialog, int id) {
									                dialog.dismiss();
									           }
									       })
								;
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					} 
				}
			});
			
			randomQuestionsItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Stores the inverse of what userSettings currently reports and picks the
					// matching image. commit writes synchronously, so the next read already sees
					// the new value.
					final SharedPreferences.Editor editor = prefs.edit();
					int imageResource;
					
					if ( userSettings.isRandomQuestions() ) {
						editor.putBoolean("settingsRandomQuestions", false);
						imageResource = R.drawable.btn_check_buttonless_off;
					} else {
						editor.putBoolean("settingsRandomQuestions", true);
						imageResource = R.drawable.btn_check_buttonless_on;
					}
					// Committing before the image is changed keeps the check image and the stored
					// flag in step.
					editor.commit();
					
					ImageView checkImg = (ImageView) randomQuestionsItem.findViewById(R.id.settingsMenuRandomQuestionsCheck);
					checkImg.setImageResource(imageResource);
					
					
				}
			});
			
			randomAnswersItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final SharedPreferences.Editor editor = prefs.edit();
					int imageResource;
					
					if ( userSettings.isRandomAnswers() ) {
						editor.putBoolean("settingsRandomAnswers", false);
						imageResource = R.drawable.btn_check_buttonless_off;
					} else {
						editor.putBoolean("settingsRandomAnswers", true);
						imageResource = R.drawable.btn_check_buttonless_on;
					}
					editor.commit();
					
					ImageView checkImg = (ImageView) randomAnswersItem.findViewById(R.id.settingsMenuRandomAnswersCheck);
					checkImg.setImageResource(imageResource);
				}
			});
			
			soundsItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final SharedPreferences.Editor editor = prefs.edit();
					int imageResource;
					
					if ( userSettings.isSoundEnabled() ) {
						editor.putBoolean("settingsSound", false);
						Log.d("INFO", "isSoundEnabled == true");
						imageResource = R.drawable.btn_check_buttonless_off;
					} else {
						editor.putBoolean("settingsSound", true);
						Log.d("INFO", "isSoundEnabled == false");
						imageResource = R.drawable.btn_check_buttonless_on;
					}
					editor.commit();
					
					ImageView checkImg = (ImageView) soundsItem.findViewById(R.id.settingsMenuSoundsCheck);
					checkImg.setImageResource(imageResource);
				}
			});
			
			// Each listener carries its own number and writes it to the startScreen key when
			// clicked.
			startScreen1Item.setOnClickListener(createStartScreenListener(1));
			startScreen2Item.setOnClickListener(createStartScreenListener(2));
			startScreen3Item.setOnClickListener(createStartScreenListener(3));
			
			
			
			// The test set is not switched right away; confirmChangeTestset asks first.
			testset1Item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					confirmChangeTestset(14);
				}
			});
			
			testset2Item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					confirmChangeTestset(15);
				}
			});
			
			rateItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ratingDialog.show();
				}
			});
			
			
			//------------------------------------
			
			//Select corresponding item responding to user's state
			if ( userSettings.isRandomQuestions() ) {
				// Only the on state is set here. When a flag is off, the check keeps the image
				// defined in the layout.
				ImageView randomQuestionsCheck = (ImageView)  randomQuestionsItem.findViewById(R.id.settingsMenuRandomQuestionsCheck);
				randomQuestionsCheck.setImageResource(R.drawable.btn_check_buttonless_on);
			}
			
			if ( userSettings.isRandomAnswers() ) {
				ImageView randomAnswersCheck = (ImageView)  randomAnswersItem.findViewById(R.id.settingsMenuRandomAnswersCheck);
				randomAnswersCheck.setImageResource(R.drawable.btn_check_buttonless_on);
			}
					
			if ( userSettings.isSoundEnabled() ) {
				ImageView randomSoundsCheck = (ImageView) soundsItem.findViewById(R.id.settingsMenuSoundsCheck);
				randomSoundsCheck.setImageResource(R.drawable.btn_check_buttonless_on);
			}

			// A stored start screen outside 1 to 3 leaves all three radios as the layout defines
			// them.
			if ( userSettings.getStartScreen() == 1) {
				ImageView startScreen1Check = (ImageView)  findViewById(R.id.settingsMenuRadio1);
				startScreen1Check.setImageResource(R.drawable.btn_radio_on);
			} else if ( userSettings.getStartScreen() == 2) {
				ImageView startScreen2Check = (ImageView)  findViewById(R.id.settingsMenuRadio2);
				startScreen2Check.setImageResource(R.drawable.btn_radio_on);
			} else if ( userSettings.getStartScreen() == 3) {
				ImageView startScreen3Check = (ImageView)  findViewById(R.id.settingsMenuRadio3);
				startScreen3Check.setImageResource(R.drawable.btn_radio_on);
			}
		}
		
		// Runs in both modes, so the search and back views must exist in both layouts.
		ImageButton search = (ImageButton) findViewById(R.id.toolbarSearchButton);
		
		Button backButton = (Button) findViewById(R.id.toolbarBackButton);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(userSettings.getLogin().equals("")){
				}

				// Main mode finishes through the checked handler, while the login form finishes
				// directly.
				if( isMainSettings ) { // only check backpress on main settings view
					backPressHandler.runChecked(new Runnable() {
						
						@Override
						public void run() {
							finish();
						}
					});
				} else  {
					finish();
				}
				
			}
		});
		
		search.setOnClickListener(new OnClickListener(){ //opener to SearchActivity
			public void onClick(final View v) {
							
				Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
				
			}
		});
	}
	


    /**
     * Maps a group key to its link string. An unknown key leaves the link empty, so that listener
     * would parse an empty URI when clicked.
     */
    private OnClickListener createLinkListener(String className) {
        String link = "";
        switch (className) {
            case "Mofa":
                link = getResources().getString(R.string.settingsSupportWhatsAppGroupMofaLink);
                break;
            case "B":
                link = getResources().getString(R.string.settingsSupportWhatsAppGroupBLink);
                break;
            case "A":
                link = getResources().getString(R.string.settingsSupportWhatsAppGroupALink);
                break;
            case "A1":
                link = getResources().getString(R.string.settingsSupportWhatsAppGroupA1Link);
                break;
            case "A2":
                link = getResources().getString(R.string.settingsSupportWhatsAppGroupA2Link);
                break;
            case "AM":
                link = getResources().getString(R.string.settingsSupportWhatsAppGroupAMLink);
                break;
            case "C":
                link = getResources().getString(R.string.settingsSupportWhatsAppGroupCLink);
                break;
            case "D":
                link = getResources().getString(R.string.settingsSupportWhatsAppGroupDLink);
                break;
            case "LT":
                link = getResources().getString(R.string.settingsSupportWhatsAppGroupLTLink);
                break;
        }
        // Copied into a final local so the anonymous listener can capture it. The string is read
        // from resources once, when the listener is built.
        final String url = link;
        return new OnClickListener() {

            public void onClick(View view) {
                Intent whatsAppGroupIntent = new Intent(Intent.ACTION_VIEW);
                whatsAppGroupIntent.setData(Uri.parse(url));
                startActivity(whatsAppGroupIntent);
            }
        };
    }
	
	/**
	 * Creates the target file in the app's external pictures directory and records its path in
	 * selfiePath as a side effect. An IOException propagates to the caller.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String imageFileName = "selfie-" +
				new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// createTempFile inserts generated characters between the "selfie-yyyyMMdd-HHmmss" prefix
		// and ".jpg", so two captures within the same second still get distinct names.
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		// Save the file path for the image preview
		selfiePath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Does nothing when no camera activity resolves the intent or when the file cannot be created.
	 * Otherwise it passes a content URI to the camera and waits for the result under callbackCode.
	 */
	private void startSelfieCapture(int callbackCode) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			// The IOException is swallowed and photoFile stays null, so the null check below
			// silently skips the capture.
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				// Error occurred while creating the File
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// This build's FLAVOR is "full", so the full authority is used. It has to match a
				// FileProvider declared for the app, or getUriForFile throws.
				Uri photoURI = FileProvider.getUriForFile(this,
						BuildConfig.FLAVOR.equals("lite")
							? "de.jalreza.lite.fileprovider" : "de.jalreza.full.fileprovider",
						photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				// Add permissions to the intent for all apps that can be started by the intent
				List<ResolveInfo> resInfoList =
						context.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
				// Grants read and write access on the content URI to every package whose activity
				// matches the intent, since the user may pick any of them.
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					context.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				// The result comes back in onActivityResult with this same code, 43 or 44.
				startActivityForResult(takePictureIntent, callbackCode);
			}
		}
	}
	
	/**
	 * Reads the stored quality and marks the HD radio only when it equals "HD"; any other value
	 * marks the standard radio.
	 */
	private void updateVideoQualityRadio() {

		String quality = VideoManager2.loadVideoQuality(this);
		
		Log.d("SettingsActivity", "videoQuality: " + quality);
		boolean isHd = quality.equals("HD");
		
		ImageView radioVideoQualityHigh = (ImageView) findViewById(R.id.radioVideoQualityHigh);
		final ImageView radioVideoQualityStd = (ImageView) findViewById(R.id.radioVideoQualityStd);
		
		//checks for the corresponding radio button and sets graphics accordingly
		radioVideoQualityHigh.setImageResource( isHd ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
		radioVideoQualityStd.setImageResource( !isHd ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
	}
	
	/**
	 * Shows the number of pending videos in German, singular for 1 and plural above 1, or the
	 * all-downloaded string for 0. A negative count leaves the text unchanged.
	 */
	private void updateVideoCountText() {

		if (videoManager.isDownloadServiceActive() ) {
			
			//Check which video quality is currently selected by user
			boolean isHd = ! VideoManager2.loadVideoQuality(context).equals("WVGA");
			
			if ( isHd ) { //currently HD selected - videos being downloaded and overview of how many
				
				int pendingDownloads = videoManager.countPendingVideos();
				
				// With the service active and HD selected, 1 pending shows "1 Film wird geladen"
				// and 7 pending show "7 Filme werden geladen".
				if ( pendingDownloads == 1 ) {
					videoCountText.setText(pendingDownloads + " Film wird geladen");
				} else if ( pendingDownloads > 1 ) {
					videoCountText.setText(pendingDownloads + " Filme werden geladen");
				} else if ( pendingDownloads == 0 ) {
					videoCountText.setText(R.string.cALL_VIDEO_DOWNLOADED);
				}
			} else { //currently SD is selected - videos still needed to be downloaded in HD
				
				int pendingDownloads = videoManager.countPendingVideos();
				
				if ( pendingDownloads == 1 ) {
					videoCountText.setText(pendingDownloads + " Film zum Herunterladen");
				} else if ( pendingDownloads > 1 ) {
					videoCountText.setText(pendingDownloads + " Filme zum Herunterladen");
				} else if ( pendingDownloads == 0 ) {
					videoCountText.setText(R.string.cALL_VIDEO_DOWNLOADED);
				}
			}
		} else { //no demand for videos until now
			
			// Without an active service, the wording is the same "zum Herunterladen" text as the
			// SD branch above.
			int pendingDownloads = videoManager.countPendingVideos();
			
			if ( pendingDownloads == 1 ) {
				videoCountText.setText(pendingDownloads + " Film zum Herunterladen");
			} else if ( pendingDownloads > 1 ) {
				videoCountText.setText(pendingDownloads + " Filme zum Herunterladen");
			} else if ( pendingDownloads == 0 ) {
				videoCountText.setText(R.string.cALL_VIDEO_DOWNLOADED);
			}
		}
	}

	
	/**
	 * Resumes downloads if the service was active, checks licence expiry, resets the login state
	 * shown in the main list and refreshes the video views. The order matters: notLoggedIn is set
	 * here before any download or upload click can read it.
	 */
	@Override
	public void onResume() {
		super.onResume();

		lifecycleHelper.onResume();
		
		
		// Restarts the downloads only when the service is already marked active. Otherwise nothing
		// is started automatically.
		if ( videoManager.isDownloadServiceActive() ) {
			videoManager.startDownloads();
		}
		
		
		syncManager.checkFirstRunExpiry();
		
		FacebookAppActivator.activateApp(this);
				
		// Stopped on each resume, after it was started in onCreate.
		this.backPressHandler.stop();
		
		// These items exist only in the main layout, so in login mode both are null and the whole
		// block is skipped.
		if ( downloadItem != null && uploadItem != null ) {
			ImageView imgViewLogCheck = (ImageView)  loginItem.findViewById(R.id.ImageView01);
			ImageView imgViewLogHidden = (ImageView)  loginItem.findViewById(R.id.imageView4);
			TextView textViewDownload = (TextView) downloadItem.findViewById(R.id.TextView04);
			TextView textViewUpload = (TextView) uploadItem.findViewById(R.id.TextView08);
			
			// Both fields must be empty to count as logged out. If only one is set, the user
			// counts as logged in here, and the download and upload clicks then catch the missing
			// field with their own check.
			if ( userSettings.getLogin().equals("") && userSettings.getPassword().equals("") ) {
				imgViewLogHidden.setVisibility(View.VISIBLE);
				imgViewLogCheck.setVisibility(View.GONE);
				textViewDownload.setTextColor(getResources().getColor(R.color.lightGreyText));
				textViewUpload.setTextColor(getResources().getColor(R.color.lightGreyText));
				Log.d("SettingsActivity", "user not logged in to lernsystem");
				notLoggedIn = true;
			} else {

				imgViewLogCheck.setVisibility(View.VISIBLE);
				imgViewLogHidden.setVisibility(View.GONE);
				textViewDownload.setTextColor(getResources().getColor(R.color.black));
				textViewUpload.setTextColor(getResources().getColor(R.color.black));
				Log.d("SettingsActivity", "user logged in to lernsystem as " + userSettings.getLogin());
				notLoggedIn = false;
			}
		}

		((Fuhrerschein) getApplicationContext()).getNotificationQueue().onScreenResumed(new DialogHelper(this));
		// refreshUi looks up views that exist only in the main layout.
		if (isMainSettings) {
			refreshUi();
		}
	}
	
	


	/**
	 * Analytics errors are swallowed so tracking cannot stop the activity from starting.
	 * Registering with VideoManager2 lets download callbacks reach this instance.
	 */
	@Override
	public void onStart() {
		
		super.onStart();
		try {
			AnalyticsHelper.startTracking(this);
		} catch (Exception e) {
			
		}
		

		// Paired with the unregister in onStop, so callbacks arrive only while the activity is
		// started.
		VideoManager2.registerSettingsActivity(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		lifecycleHelper.onPause();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		syncManager.destroyLicenceChecker();
	}
	
	/**
	 * Mirrors onStart: analytics errors are swallowed, and this activity is removed from
	 * VideoManager2.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		try {
			AnalyticsHelper.stopTracking(this);
		} catch (Exception e) {
			
		}
		syncManager.onFailure();
		
		// After this, onDownloadStateChanged and onDownloadProgress are no longer expected until
		// the next onStart.
		VideoManager2.unregisterSettingsActivity();
	}

	/**
	 * RESULT_OK is set before either path, so the caller sees it in both modes.
	 */
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK);

		if (isMainSettings) {
			backPressHandler.runChecked(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			});
		} else  {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		
		this.getMenuInflater().inflate(R.menu.settings, menu);
		
		return true;
	}

	/**
	 * The search item opens SearchActivity and consumes the event. Any other item moves the whole
	 * task to the background and then defers to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		switch (item.getItemId()) {
			case R.id.icSearch:
			{
				startActivity(new Intent(this, SearchActivity.class));
				break;
			}

			default:
			{
				// moveTaskToBack(true) runs before super, so for the default branch the app leaves
				// the foreground no matter what super returns.
				moveTaskToBack(true);
				return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Clears all three radios and then turns on only the chosen one, so exactly one is on after a
	 * click with 1, 2 or 3. Any other number leaves all three off.
	 */
	private OnClickListener createStartScreenListener(final int startScreen) {
		
		return new OnClickListener() {

			public void onClick(View v) {

				final ImageView startScreen1Check = (ImageView)  findViewById(R.id.settingsMenuRadio1);
				final ImageView startScreen2Check = (ImageView)  findViewById(R.id.settingsMenuRadio2);
				final ImageView startScreen3Check = (ImageView)  findViewById(R.id.settingsMenuRadio3);
				
				startScreen1Check.setImageResource(R.drawable.btn_radio_off);
				startScreen2Check.setImageResource(R.drawable.btn_radio_off);
				startScreen3Check.setImageResource(R.drawable.btn_radio_off);
				
				
				final SharedPreferences.Editor editor = prefs.edit();
				
				editor.putInt("startScreen", startScreen);
				// apply writes asynchronously, unlike the commit the toggle listeners use; the
				// radio images update right away either way.
				editor.apply();

				
				switch (startScreen) {
					case 1:
						startScreen1Check.setImageResource(R.drawable.btn_radio_on);
						break;
					case 2:
						startScreen2Check.setImageResource(R.drawable.btn_radio_on);
						break;
					case 3:
						startScreen3Check.setImageResource(R.drawable.btn_radio_on);
						break;
				}
			}
		};
	}
	


	/**
	 * Wraps LoginLauncher and calls startLogin(0). The upload path calls this with showMessages
	 * false, so the refresh gives no feedback.
	 */
	private void performLogin(String login, String password, boolean showMessages) {
		
		LoginLauncher launcher = new LoginLauncher(this.userSettings, this, login, password, showMessages, loginButton);
		
		launcher.startLogin(0);
		
	}
	
	/**
	 * Runs the download in a local AsyncTask and returns true as soon as it has started, not when
	 * it has finished. importR is honoured only without the full version.
	 */
	public boolean startDownload(final boolean importR) {
		
		// Checked before each download, so an expired first-run period is handled before the
		// request goes out.
		syncManager.checkFirstRunExpiry();
		
		// onPreExecute shows a spinner that cannot be cancelled, doInBackground posts and imports,
		// and onPostExecute dismisses the spinner and reports the result string.
		class DownloadTask extends AsyncTask<String, Void, String> {
		    
		    ProgressDialog progressDialog;
		    
		    @Override
		    protected String doInBackground(final String... params) {
		    	
		    	final String TAG = "DownloadQStats";
		    	
		    	Log.d(TAG, "doInBackground");
		    	
		    	// Pass the download to the helper:
		    	TestDatabaseHelper databaseHelper = TestDatabaseHelper.getInstance(context);
		    	String result = getString(R.string.cUKNOWN_SERVER_ACTION);
				
				try {
					
					Random nbr = new Random();
					
					// The password is sent as DefaultLicenceChecker.hashPassword's output. session
					// is a random number from 0 to 999, and dbversion is "testset" followed by the
					// test set name.
					Uri.Builder requestBuilder = new Uri.Builder()
							.appendQueryParameter("cmd", "DOWNLOAD")
							.appendQueryParameter("u", userSettings.getLogin())
							.appendQueryParameter("h", DefaultLicenceChecker.hashPassword(userSettings.getPassword()))
							.appendQueryParameter("dbversion", "testset" + userSettings.getTestSet())
							.appendQueryParameter("deviceID", deviceId)
							.appendQueryParameter("session", "" + nbr.nextInt(1000));
					
					// Only the encoded query part is kept, for example "cmd=DOWNLOAD&u=...", and
					// httpPost sends it as the request body.
					String uriString = requestBuilder.build().getEncodedQuery();
					
					String response = InfoDialogHelper.httpPost("https://learning.example/iFConnect/ifConnectApp.asp", uriString, true);

					Log.d(TAG, "response: " + response);

					// With the full version the import always runs with true. Without it, the
					// caller's importR flag decides.
					if( !userSettings.hasFullVersion() ) {
						result = databaseHelper.importStats(response, importR, userSettings);
					} else {
						result = databaseHelper.importStats(response, true, userSettings);

					}
					
					Log.d(TAG, "db update result: " + result);

					
					
				} catch(Exception e) {
					// Any failure while requesting or importing keeps the unknown-server-action
					// text as the result.
					Log.e(TAG, "Error: failed to send http request");
					e.printStackTrace();
				} 
				
				// The result is a user-facing string. onPostExecute tells the outcomes apart by
				// comparing it to resource strings.
				return result;
		    }
		    
		    @Override
		    protected void onPostExecute(String stringReturned) {
		    	
	    		Log.d("DownloadQStats", "onPostExecute");
	    		
		    	progressDialog.dismiss(); 
		    	
		    	// The over-300 answer gets a dialog whose positive button runs the whole download
		    	// again with importR true. A success answer only shows a toast, and anything else
		    	// gets an OK dialog.
		    	if ( stringReturned.equals(getResources().getString(R.string.cDOWNLOAD_OVER_300)) ) {
		    		
		    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(stringReturned)
							.setCancelable(false)
							.setPositiveButton("Ergebnisse herunter laden", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int id) {
								   startDownload(true);
								}
							})
							.setNegativeButton(R.string.cCANCEL, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							})
					;
					AlertDialog alert = builder.create();
					alert.show();
		    		
		    		
		    	} else if ( stringReturned.equals(getString(R.string.cDOWNLOAD_SUCCESS)) ) {
		    		Toast.makeText(context, stringReturned, Toast.LENGTH_SHORT).show();
		    	} else {
			    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(stringReturned)
							.setCancelable(false)
							.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							})
					;
					AlertDialog alert = builder.create();
					alert.show();
		    	}
		    	
		    	// Recomputes the evaluations left after each download as 300 minus the started
		    	// questions, floored at 0. For example, 120 started gives 180, and 350 started
		    	// gives 0.
		    	userSettings.setAvailableEvaluationsCount(Math.max(300 - testsetDatabase.countStartedQuestions(0, userSettings.getSelectedClassNames(), userSettings.getTestSet()), 0));
		    }
		    
		    @Override
		    protected void onPreExecute() {
		    	Log.d("DownloadQStats", "onPreExecute");
		    	
		    	// Built on the UI thread before doInBackground starts and kept in a field so
		    	// onPostExecute can dismiss it.
		    	progressDialog = new ProgressDialog(context);
		    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		    	progressDialog.setMessage(context.getResources().getString(R.string.cDOWNLOADING_DATA)); 
		    	progressDialog.setCancelable(false);
		    	progressDialog.show();
		    }

		}
		

		DownloadTask downloadTask = new DownloadTask();
		// The single-space argument is ignored, since doInBackground never reads params.
		downloadTask.execute(" ");
		
		
		return true;
	}
	
	/**
	 * Exports the local statistics, posts them with cmd UPLOAD and reads the XML reply into a
	 * user-facing string. Like startDownload, it returns true once the task is started.
	 */
	public boolean startUpload() {
		
		class UploadTask extends AsyncTask<String, Void, String> {
			
			ProgressDialog progressDialog;
			
			@Override
			protected String doInBackground(String... arg0) {
				
				TestDatabaseHelper helper = TestDatabaseHelper.getInstance(context);
				// The export happens before the try, so an exception here is not turned into the
				// unknown-action text.
				String exportSnippet = helper.exportStats();
				
				String result = getString(R.string.cUKNOWN_SERVER_ACTION);
				
				try {
					
					Random nbr = new Random();
					
					Uri.Builder requestBuilder = new Uri.Builder()
							.appendQueryParameter("cmd", "UPLOAD")
							.appendQueryParameter("u", userSettings.getLogin())
							.appendQueryParameter("h", DefaultLicenceChecker.hashPassword(userSettings.getPassword()))
							.appendQueryParameter("dbversion", "testset" + userSettings.getTestSet())
							.appendQueryParameter("qstats", exportSnippet)
							.appendQueryParameter("session", "" + nbr.nextInt(1000))
							.appendQueryParameter("deviceID", deviceId);

					String uriString = requestBuilder.build().getEncodedQuery();
					String response = InfoDialogHelper.httpPost("https://learning.example/iFConnect/ifConnectApp.asp", uriString, true);
					
					Log.d("SettingsActivity", "response: " + response);
					
					XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
					parserFactory.setNamespaceAware(true);
					XmlPullParser parser = parserFactory.newPullParser();
					parser.setInput(new StringReader(response) );
					
					int eventType = parser.getEventType();
					// Walks the XML reply tag by tag. For error and setname the text event is read
					// right after the start tag, and the later tags overwrite result, so the last
					// matching tag wins.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_TAG) {
							if ( parser.getName().equals("error")) {
								eventType = parser.next();
								
								// The error text is used as a string resource name. If no resource
								// has that name, getString throws and the catch below turns it
								// into the unknown-action text.
								int responseTextId = getResources().getIdentifier(parser.getText(), "string", getPackageName());
								result = getString( responseTextId );
							} else if ( parser.getName().equals("setname")) {
								eventType = parser.next();
								// A set name that differs from the local test set returns at once
								// with the mismatch message, even if later tags would have changed
								// result.
								String tsetNo = parser.getText();
								
								if ( ! userSettings.getTestSet().equals(tsetNo)) {
									result = context.getString( R.string.cSYNC_TESTSET_DOESNT_MATCH);
									return result;
								}
							} else if ( parser.getName().equals("upload") ) {
								 // An upload tag sets result to the done string, which
								 // onPostExecute shows as a toast instead of a dialog.
								 result = getString(R.string.cDONE);
							} else if ( parser.getName().equals("product") ) {
								// The text after a product tag is stepped over and its content is
								// not used.
								eventType = parser.next();
							} 

						}
						eventType = parser.next();
					}
				} catch (Exception e) {
					// Any parse or network failure, including a null or non-XML response, ends as
					// the unknown-action text.
					result = getString(R.string.cUKNOWN_SERVER_ACTION);
					e.printStackTrace();
				}
				
				return result;
			}
			
			@Override
		    protected void onPostExecute(String stringReturned) {
				
				// Dismissing inside try and nulling the field keep an exception, such as a spinner
				// whose window is already gone, from stopping the result from being shown.
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
					
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(stringReturned)
					.setCancelable(false)
					.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
				;
				
				AlertDialog alert = builder.create();
				
				// The builder is always created, but the dialog is shown only for results other
				// than the done string; done gets a short toast instead.
				if ( stringReturned.equals(getString(R.string.cDONE)) ) {
					Toast.makeText(context, stringReturned, Toast.LENGTH_SHORT).show();
				} else {
					alert.show();
				}
		    }
			
			@Override
		    protected void onPreExecute() {
		    	progressDialog = new ProgressDialog(context);
		    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	progressDialog.setMessage(context.getResources().getString(R.string.cUPLOADING_DATA));
		    	progressDialog.setCancelable(false);
		    	progressDialog.show();
		    }

		};
		
		UploadTask uploadTask = new UploadTask();
		uploadTask.execute(" ");
		
		return true;
	}
	
	/**
	 * Changing the test set needs a yes, and the dialog cannot be cancelled. Only the yes button
	 * calls changeTestset.
	 */
	public void confirmChangeTestset(final int testsetNumber) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.cCHANGE_TESTSET_QUESTION))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					changeTestset(testsetNumber);
				}
			})
			.setNegativeButton(R.string.cCANCEL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
		;
		
		AlertDialog changeTestSetDialog = builder.create();
		changeTestSetDialog.show();
	}
	
	/**
	 * Switches the database when the number differs, then stores the set, copies it into the
	 * "ACRA" preferences and redraws the radios and video views. For example, tapping the item for
	 * 14 while 14 is active skips the database step but still stores and redraws.
	 */
	public void changeTestset(int testsetNumber) {
		Log.d("SettingsActivity", "changeTestSet to " + testsetNumber);

		final SharedPreferences.Editor editor = prefs.edit();
		
		// The database is switched only when the number differs. A failed switch is printed and
		// leaves the stored test set and the UI as they were.
		if ( userSettings.getTestSetNo() != testsetNumber ) {
			TestDatabaseHelper testsetDatabase = TestDatabaseHelper.getInstance(context);
			try {
				testsetDatabase.changeTestSet(testsetNumber);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		Log.d("SettingsActivity", "setting user testset no");
		// Reached only when no database switch was needed or the switch succeeded, because either
		// caught exception returns before this.
		userSettings.setTestSet(testsetNumber);
		editor.apply();

		Log.d("SettingsActivity", "updating acra data");
		// The value stored is the name from getTestSet after the update, not the raw number.
		SharedPreferences acraPrefs = context.getSharedPreferences("ACRA", Context.MODE_PRIVATE);
		acraPrefs.edit().putString("TestSet", userSettings.getTestSet()).apply();

		Log.d("SettingsActivity", "updating ui");
		ImageView testset1Check = (ImageView)  findViewById(R.id.settingsMenuTestset1check);
		ImageView testset2Check = (ImageView)  findViewById(R.id.settingsMenuTestset2check);
		
		// Same rule as in onCreate: 14 selects the first radio and anything else the second.
		if ( testsetNumber == 14 ) {
			testset1Check.setImageResource(R.drawable.btn_radio_on);
			testset2Check.setImageResource(R.drawable.btn_radio_off);
		} else {
			testset1Check.setImageResource(R.drawable.btn_radio_off);
			testset2Check.setImageResource(R.drawable.btn_radio_on);
		}
		
		Log.d("SettingsActivity", "updating img/video data");
		
		// Redraws the video quality radios and the pending-video text for the new set.
		refreshUi();

		Log.d("SettingsActivity", "changeTestSet done");
	}

	/**
	 * Looks up views from the main layout, so it is called only in main mode, from onResume and
	 * changeTestset.
	 */
	public void refreshUi() {
		updateVideoQualityRadio();
		updateVideoCountText();
	}

	/**
	 * Stores selfiePath before calling super, so the bundle restored in onCreate carries it across
	 * recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("selfiePath", selfiePath);
		super.onSaveInstanceState(outState);
	}

	/**
	 * A successful capture with code 43 or 44 opens ImagePreviewActivity with the saved path and
	 * the "theory" or "practice" type. Cancelled captures and other codes, including the preview's
	 * 51, only reach super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 43 && resultCode == Activity.RESULT_OK) { // theory selfie
			Intent imagePreview = new Intent(this, ImagePreviewActivity.class);
			imagePreview.putExtra("ImagePreviewPath", selfiePath);
			imagePreview.putExtra("SelfieTypeKey", "theory");
			startActivityForResult(imagePreview, 51);
			
		} else if (requestCode == 44 && resultCode == Activity.RESULT_OK) { // practice selfie
			Intent imagePreview = new Intent(this, ImagePreviewActivity.class);
			imagePreview.putExtra("ImagePreviewPath", selfiePath);
			imagePreview.putExtra("SelfieTypeKey", "practice");
			startActivityForResult(imagePreview, 51);
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Explains TTS and offers a prefilled feedback mail through a chooser. The later button only
	 * closes the dialog.
	 */
	private void showTtsFeedbackDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.tts_info);

			builder.setPositiveButton(R.string.tts_button_email, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					emailIntent.setType("text/plain");
					emailIntent.setData(Uri.parse("mailto:tts@mail.example?subject=Feedback zur Sprachausgabe"));
					String chooserDialogText = getResources().getString(R.string.tts_button_email);
					SettingsActivity.this.startActivity(Intent.createChooser(emailIntent, chooserDialogText));
				}
			});

		builder.setNegativeButton(R.string.cLATER, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Hands the better-video message to userSettings.registerUser. The HD video click calls this
	 * when the user lacks the full version.
	 */
	public void showFullVersionMessage() {
		userSettings.registerUser(getResources().getString(R.string.cBETTER_VIDEO_IN_FULL_VERSION));
	}

	@Override
	public void onMissingChanged(int size) {
		
	}
	
	/**
	 * Both download callbacks only rebuild the pending-video text, so that text follows the
	 * service state and progress while the activity is registered.
	 */
	@Override
	public void onDownloadStateChanged() {
		
		updateVideoCountText();
	}
	
	@Override
	public void onDownloadProgress() {
		
		updateVideoCountText();
	}

}

/*
 * Reads multiple-choice questions, their answers, tips and input results aloud in German through
 * Android's TextToSpeech. The constructor picks an engine and starts initialization, which
 * completes asynchronously. Until onInit succeeds and sets ready, readQuestion and speak store
 * their latest request in the pending fields, and onInit replays those once. Text passes through
 * stripBrackets, fixUnits and TextFormatter before it is spoken. Most reads flush the engine queue
 * first and then queue further utterances and pauses behind it. Every public read is gated by the
 * DemoLicense TTS switch, and readQuestion also checks speechEnabled.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QuestionSpeaker implements TextToSpeech.OnInitListener {
	private boolean ready;
	private Context context;
	private TextToSpeech tts;
	private DemoLicense demoLicense;
	private boolean speechEnabled;
	/**
	 * Only the latest parked request is kept, because a second call before initialization
	 * overwrites the first; pendingOrder belongs with pendingQuestion.
	 */
	private Question pendingQuestion;
	private int pendingOrder;
	private String pendingText;

	/** Constructor */
	public QuestionSpeaker(Context context) {
		Log.d("TextToSpeechUnit", "TTS debug: constructor");
		this.context = context;
		speechEnabled = true;

		final String preferredPkg = "samsung";
		final String fallbackPkg = "google";
		ArrayList<String> pkgs = findTtsPackages(this.context);

		String targetPkg = choosePackage(preferredPkg, fallbackPkg, pkgs);
		// A chosen engine package is passed only on Android M and newer; otherwise, or when
		// choosePackage returns null, the system default engine is used.
		if (targetPkg != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			tts = new TextToSpeech(this.context, this, targetPkg);
		} else {
			tts = new TextToSpeech(this.context, this);
		}
		demoLicense = new DemoLicense(context);

	}
	
	private ArrayList<String> findTtsPackages(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        ArrayList<String> pkgs = new ArrayList<>();

        Intent intent = new Intent();
        // Installed engines are found as activities answering this TTS data-check action, and each
        // match adds its package name to the list.
        intent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");

        List<ResolveInfo> list = pm.queryIntentActivities(intent,
                PackageManager.GET_META_DATA);

        for (int j = 0; j < list.size(); j++) {
            ResolveInfo ri = list.get(j);

            pkgs.add(ri.activityInfo.packageName);
        }
		return pkgs;
	}
	
	/**
	 * Case-insensitive substring match that returns the first matching index, e.g. "abc" matches
	 * "com.ABC.tts"; it returns -1 when nothing matches.
	 */
	private int indexOfPackage(String n, ArrayList<String> pkgs) {
		for (int i = 0; i < pkgs.size(); i++) {
			if (pkgs.get(i).toLowerCase().contains(n.toLowerCase())) {
				return i;
			}
		}
		return -1;
	}
	
	// Only when the first engine is installed together with others, another
	// engine is chosen: the second one if present, else any other one.
	private String choosePackage(String preferredPkg, String fallbackPkg, 
		ArrayList<String> pkgs) {
		// Example: with the preferred and the fallback engine both installed, the fallback package
		// is returned; with the preferred engine and one unrelated engine, the unrelated one; with
		// the preferred engine alone or not present, null.
		int preferredIndex = indexOfPackage(preferredPkg, pkgs);
		int fallbackIndex = indexOfPackage(fallbackPkg, pkgs);
		if (preferredIndex == -1) {
			return null;
		}
		if (pkgs.size() <= 1) {
			return null;
		}

		if (fallbackIndex == -1) {
			for (int i = 0; i < pkgs.size(); i++) {
				if (i != preferredIndex) {
					return pkgs.get(i);
				}
			}
			return null;
		}
		return pkgs.get(fallbackIndex);
	}

	/** Implementation for TextToSpeech engine */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			try {
				// Only LANG_AVAILABLE leads to setLanguage; other positive results fall through to
				// default, and the engine keeps its current language.
				switch (tts.isLanguageAvailable(Locale.GERMAN)) {
				case TextToSpeech.LANG_NOT_SUPPORTED:
				case TextToSpeech.LANG_MISSING_DATA:
					Log.e("TextToSpeechUnit", "This Language is not supported");
					// Returning here leaves ready false, so later readQuestion and speak calls
					// keep parking their requests and nothing is replayed.
					return;
				case TextToSpeech.LANG_AVAILABLE: {
					int result = tts.setLanguage(Locale.GERMAN);
					if (result == TextToSpeech.LANG_MISSING_DATA
							|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
						// Language data is missing or the language is not
						// supported.
						Log.e("TextToSpeechUnit", "This Language is not supported");
						return;
					}
					break;
				}
				default:
					break;
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			ready = true;
			// Speak whatever was requested before the engine was ready
			if (pendingQuestion != null) {
				// The pending question is replayed before the pending text; because speak flushes
				// the queue, a pending text replaces the replayed question's speech.
				readQuestion(pendingQuestion, pendingOrder);
			}
			if (pendingText != null) {
				speak(pendingText);
			}
			// Clearing after the replay is enough, since with ready now true neither call parks
			// its request again.
			pendingText = null;
			pendingQuestion = null;

		} else {
			Log.e("TextToSpeechUnit", "Initilization Failed!");
		}

	}
	
	private String fixUnits(String text){
		
		// Example: "5 t Last" becomes "5 tonnen Last", with whitespace required between the digit
		// and t; "10kg" becomes "10 kilogramm ", and a standalone "kg" matches through \b with an
		// empty group.
		String result = text;
		// spell out "t" after a number as tonnes
		result = result.replaceAll("(\\d)\\s+t\\b", "$1 tonnen");
		// spell out "kg" as kilogramm
		result = result.replaceAll("(\\b|\\d)kg\\b", "$1 kilogramm ");
		return result;
		
	}
	
	private String prepareText(String text){
		String task = text;
		// Example: "Satz<p><B>(2)</B>" first becomes "Satz. <p><B>(2)</B>" and then "Satz. Absatz
		// (2). "; "Satz.<p>" is left alone by the lookbehind, and "(12)" is not rewritten because
		// only a single digit is matched.
		try{
			// end the sentence before each paragraph
			task = task.replaceAll("(?i)(?<!\\.)<p>", ". <p>");
		
			// read bold paragraph numbers as "Absatz (n)."
			task = task.replaceAll("(?i)\\<p\\>\\s*\\<B\\>\\((\\d)\\)\\</B\\>", "Absatz ($1). ");
		}catch(Exception e){
			e.printStackTrace();
		}
		return fixUnits(task);
		
		
	}
	
	private String buildSpeech(String answer, String pretext){
		String speech = stripBrackets(answer);
		speech = TextFormatter.formatText(fixUnits(speech));
		// end with a dot unless the text ends with a digit
		speech = speech.replaceAll("(?<!\\d)$", ".");
		// Before this, a dot was appended unless the last character is a digit, so "Ja" becomes
		// "Ja." and "Seite 5" stays; the stripped pretext is prefixed to every answer with one
		// space, even when it is empty.
		return stripBrackets(pretext) + " " + speech;
	}
	
	/**
	 * Removes all square and curly brackets but keeps their contents, so "[a] {b}" becomes "a b".
	 */
	private String stripBrackets(String orig){
		String s = orig;
		s = s.replace("[", "");
		s = s.replace("]", "");
		s = s.replace("{", "");
		s = s.replace("}", "");
		return s;
	}
	
	/** Read the question and the answers */
	public void readQuestion(Question question, int order) {
		Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; question " + question.getCatalog());
		// reads the question and answers
		if (this.speechEnabled) {
			if (demoLicense.isTtsEnabled()) {

				ArrayList<String> answers = new ArrayList<String>();

				int numAnswers;

				if (question.getAnswer3() == null || question.getAnswer3().equals("")) {
					numAnswers = 2;
				} else {
					numAnswers = 3;
				}

				if (numAnswers == 3) {

					// order is expected to be non-negative: Java's % keeps the sign, so -1 % 6 is
					// -1 and no branch adds answers. Example: order 8 gives 8 % 6 = 2, which is
					// read as 2,3,1.
					answers.clear();
					// get the answers
					// Order 0, or no random answers, keeps the original
					// order 1,2,3
					if (order % 6 == 0 || !demoLicense.isRandomAnswers()) {
						Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [123]");
						answers.add(question.getAnswer1());
						answers.add(question.getAnswer2());
						answers.add(question.getAnswer3());
					}
					// Order 1 reads the answers as 1,3,2
					else if (order % 6 == 1) {
						Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [132]");
						answers.add(question.getAnswer1());
						answers.add(question.getAnswer3());
						answers.add(question.getAnswer2());
					}
					// Order 2 reads the answers as 2,3,1
					else if (order % 6 == 2) {
						Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [231]");
						answers.add(question.getAnswer2());
						answers.add(question.getAnswer3());
						answers.add(question.getAnswer1());
					}
					// Order 3 reads the answers as 2,1,3
					else if (order % 6 == 3) {
						Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [213]");
						answers.add(question.getAnswer2());
						answers.add(question.getAnswer1());
						answers.add(question.getAnswer3());
					}
					// Order 4 reads the answers as 3,2,1
					else if (order % 6 == 4) {
						Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [321]");
						answers.add(question.getAnswer3());
						answers.add(question.getAnswer2());
						answers.add(question.getAnswer1());
					}
					// Order 5 reads the answers as 3,1,2
					else if (order % 6 == 5) {
						Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [312]");
						answers.add(question.getAnswer3());
						answers.add(question.getAnswer1());
						answers.add(question.getAnswer2());
					}
				} else if (numAnswers == 2) {

					// Example: with random answers on, order 7 gives 7 % 2 = 1, so the answers are
					// read as 2,1.
					answers.clear();
					// get the answers
					// An even order, or no random answers, keeps the original
					// order 1,2
					if (order % 2 == 0 || !demoLicense.isRandomAnswers()) {
						Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [12]");
						answers.add(question.getAnswer1());
						answers.add(question.getAnswer2());
					}
					// An odd order reads the answers as 2,1
					else if (order % 2 == 1) {
						Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [21]");
						answers.add(question.getAnswer2());
						answers.add(question.getAnswer1());						
					}
				}

				// check if the ready status is true and speech has been
				// initialized
				if (ready) {
					if (question.isInput()) {
                        String q = TextFormatter.formatText(fixUnits(stripBrackets(question.getQuestionText())));
                        tts.speak("Frage: " + q, TextToSpeech.QUEUE_FLUSH, null);
                    } else {
						String pretext;
						// read question text
						if (question.getPreText() != null) {
							pretext = question.getPreText();
						} else {
							pretext = "";
						}
						// The intro flushes whatever was playing, and everything after it is
						// queued with 500 ms and 1000 ms pauses between the parts.
						tts.speak("Frage: ", TextToSpeech.QUEUE_FLUSH, null);
						tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
						
						tts.speak(TextFormatter.formatText(fixUnits(stripBrackets(question.getQuestionText()))), TextToSpeech.QUEUE_ADD, null);
						tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);

						if (!TextUtils.isEmpty(question.getComment())) {
							tts.speak("Kommentar", TextToSpeech.QUEUE_ADD, null);
							tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
							tts.speak(question.getComment(), TextToSpeech.QUEUE_ADD, null);
							tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
						}
						
						// The spoken numbers are reading positions, not the original answer
						// numbers, so after shuffling "Antwort 1" may be the original third
						// answer.
						readAnswer(answers.get(0),pretext,1);
						
						readAnswer(answers.get(1),pretext,2);

						if (question.getAnswer3() != null && !question.getAnswer3().equals("")) {
							readAnswer(answers.get(2),pretext,3);
						}
					}
				} else {
					// Only the latest question waits, and onInit replays it with its order once
					// the engine is ready.
					pendingQuestion = question;
					pendingOrder = order;
				}
			}
		}
	}
	
	private void readAnswer(String text, String pretext, int index) {
		tts.speak("Antwort " + index + " : ", TextToSpeech.QUEUE_ADD, null);
		tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
		String speech = buildSpeech(text, pretext);
		tts.speak(speech, TextToSpeech.QUEUE_ADD, null);
		tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
	}
	
	/** Read the Tip text */
	public void readText(Question question) {
		// Unlike readQuestion, this ignores speechEnabled and ready, so a tip requested before
		// initialization is not parked.
		if (demoLicense.isTtsEnabled()) {
			String toSpeak = prepareText(question.getTip());
			
			String[] steps = DefaultLicenceChecker.splitText(toSpeak);
			
			for (int i = 0; i < steps.length; i++) {
				// the first part replaces whatever is playing, the
				// following parts are queued after it
				if (i==0){
					tts.speak(steps[i], TextToSpeech.QUEUE_FLUSH, null);
				}else{		
					tts.speak(steps[i], TextToSpeech.QUEUE_ADD, null);
				}
			}
             
		}
	}
	
	/** Shut down the TTS engine */
	public void shutdown() {
		tts.shutdown();
	}

	/** Stop the TTS engine */
	public void stop() {
		tts.stop();
	}

	/** Clear the speech queue */
	public void flushSpeech() {
		// Speaking an empty string with QUEUE_FLUSH drops every queued utterance and pause without
		// adding anything audible.
		tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
	}

	/** Speak text externally */
	public void speak(String text) {
		// this method is used to speak a text from other activities
		if (demoLicense.isTtsEnabled()) {
			if (ready) {			
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
			}else{
				pendingText = text;
			}
		}
	}

	/** Speaks the results */
	public void readResult(Question question, String userValue1,
			String userValue2, boolean showQuestion) {
		// reads the given and the correct values of an input question
		if (demoLicense.isTtsEnabled()) {
			if (showQuestion) {
				// Order 0 keeps the original answer order, and the results are queued after the
				// question; when speechEnabled is false, readQuestion speaks nothing and the
				// results queue behind whatever is already playing.
				readQuestion(question, 0);
				tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
			} else {
				tts.playSilence(1000, TextToSpeech.QUEUE_FLUSH, null);
			}

			// Values and labels are joined with +, so a null would be spoken as "null"; the two
			// user values are defaulted to empty, while the labels are used as returned.
			if (userValue1 == null) {
				userValue1 = "";
			}

			if (userValue2 == null) {
				userValue2 = "";
			}

			String label1 = question.getInputLabel1();
			String label2 = question.getInputLabel2();
			String label3 = question.getInputLabel3();

			if (label1 != null && label1.length() > 0) {
				if (label1.toLowerCase().equals("nr.")) {
					label1 = "Nr";
				}				
			}

			if (label2 != null && label2.length() > 0) {
				if (label2.split(" ").length > 0) {
					// A leading standalone "t" in the second label is spelled out, so "t pro
					// Achse" becomes " Tonnen pro Achse".
					if (label2.split(" ")[0].equals("t")) {
						label2 = " Tonnen" + label2.substring(1);
					}
				}
			}
			                 	             
            tts.speak("Ihre antwort ", TextToSpeech.QUEUE_ADD, null);
            tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
            tts.speak(label1 + userValue1 + label2 + userValue2 + label3, TextToSpeech.QUEUE_ADD, null);            
            tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
            tts.speak("Richtige antwort ", TextToSpeech.QUEUE_ADD, null);
            tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
            tts.speak(label1 + question.getInputUnit1() + label2 + question.getInputUnit2() + label3, TextToSpeech.QUEUE_ADD, null);          
            
		}
	}

	/**
	 * Affects only readQuestion; speak, readText and the result part of readResult still speak
	 * when this is false.
	 */
	public void setSpeechEnabled(boolean speechEnabled) {
		this.speechEnabled = speechEnabled;
	}
}

package com.jalreza.de.units;

import android.content.Context;

/**
 * One stored exam result (a ZTESTSTATS row): error points and total points of the basic and the
 * class part, pass (1) or fail (0), and the "ddMMyyyyHHmmss" timestamp.
 */
public class AnswerResult {

	private int basicErrorPoints;
	private int basicTotalPoints;
	private int classErrorPoints;
	private int classTotalPoints;
	private int passed;
	private String timestamp;

	public AnswerResult(Context context, int basicErrorPoints, int basicTotalPoints, int classErrorPoints, int classTotalPoints, int passed, String timestamp) {
		this.basicErrorPoints = basicErrorPoints;
		this.basicTotalPoints = basicTotalPoints;
		this.classErrorPoints = classErrorPoints;
		this.classTotalPoints = classTotalPoints;
		this.passed = passed;
		this.timestamp = timestamp;
	}

	/** Error points of the basic part, the lower (dark) bar. */
	public int getLowerValue() {
		return basicErrorPoints;
	}

	/** Error points of the class part, the upper (light) bar. */
	public int getUpperValue() {
		return classErrorPoints;
	}

	public int getLowerScaleValue() {
		return basicTotalPoints;
	}

	public int getUpperScaleValue() {
		return classTotalPoints;
	}

	/** 1 passed, 0 failed. */
	public int getPassed() {
		return passed;
	}

	public String getTimestamp() {
		return timestamp;
	}
}

/*
 * Checks the input validators, the password hashing and the gesture lock against fixed inputs and
 * expected outputs. The gesture test lays out a real lock view at a known size so that drawn
 * points land on its cells. A listener records each finished gesture, and the checks read that
 * record. The lock's minimum length and its stored key carry over from one gesture to the next, so
 * the order of the gesture checks matters.
 */
package com.raltavel.natives.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.raltavel.natives.aim.ui.GestureLockView;
import com.raltavel.natives.aim.util.InputValidator;
import com.raltavel.natives.aim.util.PasswordWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules sign-up, sign-in and the gesture lock rest on. */
@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest {

	@Test
	public void validatorsTakeOnlyWellFormedInput() {
		// A mobile number is valid only with exactly 11 digits, as the rejected 10- and 12-digit
		// cases show; the leading-2 and trailing-letter cases are also refused.
		assertTrue(InputValidator.isValidMobile("13900000001"));
		for (String bad : new String[] {null, "", "1390000000", "139000000012", "23900000001", "1390000000a"}) {
			assertFalse(bad, InputValidator.isValidMobile(bad));
		}
		// Passwords take 8 to 16 characters and need both letters and digits: all-letter and
		// all-digit strings fail, and so do spaces and symbols.
		assertTrue(InputValidator.isValidPassword("abc12345"));
		assertTrue(InputValidator.isValidPassword("ABCDEFGHIJKLMN16"));
		for (String bad : new String[] {null, "abc1234", "abcdefghijklmno17", "abcdefgh", "12345678", "abc 12345", "abc1234!"}) {
			assertFalse(bad, InputValidator.isValidPassword(bad));
		}
		// A one-time code is exactly six digits, and a leading zero still counts.
		assertTrue(InputValidator.isValidOtp("012345"));
		for (String bad : new String[] {null, "12345", "1234567", "12345a"}) {
			assertFalse(bad, InputValidator.isValidOtp(bad));
		}
	}

	/** Sign-up sends hash(p); the server keeps sha256(hash(p) + salt); set-up and every check send hashPasswordPlain(p, salt): all must agree. */
	@Test
	public void saltedHashAgreesBetweenSetUpAndCheck() {
		// The expected digests are fixed values, so any change to the hashing scheme or to the
		// salt concatenation breaks these checks.
		assertEquals("14f18a3553f2da56c6e9d40cf0d6a07f187a95c307dc71df70e8c46882e55419", PasswordWrapper.hash("abc12345"));
		assertEquals("ade2fbdc5f7c809801abbfd6a0561626be73c41b21e290d7b4018f6afc467c3c", PasswordWrapper.hashPasswordPlain("abc12345", "5a1t"));
		// A gesture key such as 01258 goes through the same salted hash as a password.
		assertEquals("6e1a123301511612881df47c58fde4073680f7c419c5abe4f1695892724b24a5", PasswordWrapper.hashPasswordPlain("01258", "5a1t"));
		// Two calls on the same input must give the same digest, or a later check could never
		// match the one stored at set-up.
		assertEquals(PasswordWrapper.hashPasswordPlain("01258", "5a1t"), PasswordWrapper.hashPasswordPlain("01258", "5a1t"));
	}

	@Test
	public void gestureLockRules() {
		// The parent measures the lock at exactly 300 by 360 and lays it out, which gives the
		// cells real positions for the simulated touches.
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		GestureLockView lock = new GestureLockView(RuntimeEnvironment.getApplication(), null);
		parent.addView(lock);
		parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 300, 360);
		String[] last = new String[1];
		// The listener keeps the last result as "success key", which is the form the assertions
		// below compare against.
		lock.setOnGestureFinishListener((success, key) -> last[0] = success + " " + key);

		// Drawing 0 then 2 also passes through the skipped middle cell 1, so the key reads 012;
		// three points are too few.
		assertEquals("false 012", draw(lock, last, "02"));
		assertEquals("true 0125", draw(lock, last, "0125"));
		// Going from 0 to 8 crosses cell 4, which is inserted, so 0845 yields 0485; likewise 6 to
		// 2 crosses 4.
		assertEquals("true 0485", draw(lock, last, "0845"));
		assertEquals("true 6425", draw(lock, last, "625"));
		// Returning to 0 is not recorded again, which leaves three points and a failure.
		assertEquals("false 014", draw(lock, last, "0140"));
		// Raising the minimum to 5 makes the four-point 0125, accepted above, fail now.
		lock.setLimitNum(5);
		assertEquals("false 0125", draw(lock, last, "0125"));
		assertEquals("true 01258", draw(lock, last, "01258"));
		// Once a key is set, only a matching gesture succeeds, and it keeps succeeding when
		// repeated.
		lock.setKey("36785");
		assertEquals("false 01258", draw(lock, last, "01258"));
		assertEquals("true 36785", draw(lock, last, "36785"));
		assertEquals("true 36785", draw(lock, last, "36785"));
		// An empty key brings back the mode in which any gesture long enough succeeds.
		lock.setKey("");
		assertEquals("true 01258", draw(lock, last, "01258"));
	}

	/**
	 * The record is cleared first, so a gesture that never calls the listener returns null instead
	 * of the previous result.
	 */
	private static String draw(GestureLockView lock, String[] last, String points) {
		last[0] = null;
		AuthJobsTest.draw(lock, points);
		return last[0];
	}
}

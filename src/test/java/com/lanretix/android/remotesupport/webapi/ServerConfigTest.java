/*
 * Checks the company code rule in ServerConfig: a letter followed by three to nineteen letters,
 * digits, '_' or '-', and not one of the reserved words. A refused code throws
 * IllegalArgumentException naming the code.
 */
package com.lanretix.android.remotesupport.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {
	@Test
	public void companyCodeIsALetterAndThreeToNineteenMoreAndNoReservedWord() {
		// "a1234567890123456789" is 20 characters, the longest allowed; "Login" passes, so the
		// reserved words are matched case-sensitively.
		for (String code : new String[] {"lanretix", "ab_1", "Z-9_", "Login", "a1234567890123456789"}) {
			assertEquals(code, new ServerConfig("localhost", "remotesupport", code).getCompanyCode());
		}
		// "abc" is one character too short, "a12345678901234567890" is one too long at 21, and a
		// digit or '_' may not come first.
		for (String code : new String[] {"", "abc", "1abc", "_abc", "ab c", "lanretix!", "a12345678901234567890",
				"login", "help", "setup"}) {
			try {
				new ServerConfig("localhost", "remotesupport", code);
				fail(code);
			} catch (IllegalArgumentException e) {
				assertEquals(code + " is not available code.", e.getMessage());
			}
		}
	}
}

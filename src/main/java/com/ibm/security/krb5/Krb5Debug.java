/*
 * Keeps one process-wide set of Kerberos debug categories in a static BitSet, filled once at class
 * load by tokenizing a configuration string in loadConfig. Instances hold only a label and a hex
 * encoder, and print to System.out through the out and exception methods when on(flag) reports
 * that category or ALL as enabled. set and unset change the same shared set, so a change made
 * through one instance affects every instance. If printing fails, the flags are reset and
 * updateDescription rebuilds the static summary that toString returns.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
	/**
	 * ALL and OFF are control values rather than output categories; the values 1 to LAST are bit
	 * indices into enabledFlags and indices into prefixes.
	 */
	public static final int ALL = 1;

	public static final int OFF = 2;

	public static final int CCACHE = 3;

	public static final int AS = 4;

	public static final int CONFIG = 5;

	public static final int EXCEPTION = 6;

	public static final int CRYPTO = 7;

	public static final int KTAB = 8;

	public static final int KDC = 9;

	public static final int RCACHE = 10;

	public static final int TGS = 11;

	public static final int TOOL = 12;

	public static final int UTIL = 13;

	public static final int LAST = UTIL;

	/**
	 * Equals 14, so bit indices 0 to 13 fit and each category constant is a valid index.
	 */
	private static final int FLAG_COUNT = LAST + 1;

	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	private String label;

	/**
	 * Static and shared by every instance; a reset replaces it with a new empty BitSet rather than
	 * clearing it.
	 */
	private static BitSet enabledFlags;

	/**
	 * Stays null when the privileged lookup fails, and loadConfig treats null as no debugging.
	 */
	private static String configValue;

	private static String description;

	private static String[] messages;

	static {
		// Static blocks run in textual order, so this set and the messages and prefixes arrays
		// must exist before the configuration block below reads them.
		enabledFlags = new BitSet(FLAG_COUNT);

		messages = new String[] {
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")) };
	}

	/**
	 * Indexed directly by flag number, so entry order must follow the constant values; 14 entries
	 * cover indices 0 to 13.
	 */
	private static final String prefixes[];
	static {
		prefixes = new String[] {
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")) };
	}

	private static String usageText = decodeString(decodeChars(""));

	static {
		try {
			// Runs SystemPropertyAction under AccessController.doPrivileged, so the caller's own
			// permissions do not limit the lookup.
			configValue = AccessController.doPrivileged(new SystemPropertyAction());

			loadConfig();
			updateDescription();
		} catch (Exception e) {
			System.err.println(decodeString(decodeChars("")) + e.toString());
			// On any failure, the category set falls back to KDC alone, and the configuration is
			// treated as absent.
			enabledFlags.set(KDC);
			configValue = null;
		}
	}

	public Krb5Debug() {
		this(null);
	}

	public Krb5Debug(String label) {
		// A null label becomes an empty string, so the prefix and message are printed with nothing
		// between them.
		if (label != null)
			this.label = label;
		else
			this.label = "";
	}

	public void out(int flag, String message) {
		// ALL and OFF have no output prefix of their own, so messages sent under them are dropped.
		if ((flag == ALL) || (flag == OFF))
			return;
		try {
			if (on(flag)) {
				String printString = null;

				if (label != null)
					printString = prefixes[flag] + label + message;
				else
					printString = prefixes[flag] + message;

				System.out.println(printString);
				System.out.flush();
			}
		} catch (Exception e) {
			// A negative flag makes BitSet.get throw, and an out-of-range flag enabled through ALL
			// overruns prefixes; either way this handler runs.
			System.out.println(messages[0] + e.toString());

			// Replacing the set turns every category off for all instances, and updateDescription
			// keeps toString in step.
			enabledFlags = new BitSet(FLAG_COUNT);
			updateDescription();
		}
	}

	public void out(int flag, byte message[]) {
		if ((flag == ALL) || (flag == Krb5Debug.OFF))
			return;
		try {
			if (on(flag)) {
				String printString = null;
				String messageString = null;

				// A null array is printed as a fixed message instead of a hex dump.
				if (message == null)
					messageString = messages[1];
				else
					messageString = hexEncoder.encodeBuffer(message);

				if (label != null)
					printString = prefixes[flag] + label + messageString;
				else
					printString = prefixes[flag] + messageString;

				System.out.println(printString);
				System.out.flush();
			}
		} catch (Throwable e) {
			// Catches Throwable and resets every flag without printing anything, unlike the String
			// overload.
			enabledFlags = new BitSet(FLAG_COUNT);
			updateDescription();
		}
	}

	void outBytes(int flag, byte message[], String messageUUId) {
		// Prints exactly as out(flag, message); the third argument does not change the output.
		out(flag, message);
	}

	public static boolean on() {
		// True when any bit other than OFF is set; OFF on its own, as loadConfig sets for a null
		// configuration, counts as off.
		if (enabledFlags.get(ALL) || enabledFlags.get(KDC) || enabledFlags.get(CCACHE)
				|| enabledFlags.get(CONFIG) || enabledFlags.get(EXCEPTION) || enabledFlags.get(CRYPTO)
				|| enabledFlags.get(AS) || enabledFlags.get(TGS) || enabledFlags.get(KTAB)
				|| enabledFlags.get(RCACHE) || enabledFlags.get(UTIL) || enabledFlags.get(TOOL))
			return true;
		else
			return false;
	}

	public static boolean on(int flag) {
		// ALL turns on every category; with only ALL set, on(CRYPTO) returns true.
		if (enabledFlags.get(flag) || enabledFlags.get(ALL))
			return true;
		else
			return false;
	}

	public synchronized void set(int flag) {
		// set(OFF) turns off every category; values outside 1 to 13 are ignored. description is
		// not rebuilt here, so toString keeps its previous text.
		if (flag == Krb5Debug.OFF) {
			enabledFlags = new BitSet(FLAG_COUNT);
		} else if (isValidFlag(flag)) {
			enabledFlags.set(flag);
		}
	}

	private boolean isValidFlag(int flag) {
		// Accepts 1 through 13 inclusive, so it also accepts ALL and OFF.
		if ((flag < ALL) || (flag > LAST))
			return false;
		else
			return true;
	}

	public void unset(int flag) {
		// unset(ALL) clears every category, not just the ALL bit; clearing a single category while
		// ALL is set leaves it reported as on.
		if (flag == Krb5Debug.OFF)
			return;
		else if (flag == ALL)
			enabledFlags = new BitSet(FLAG_COUNT);
		else if (isValidFlag(flag))
			enabledFlags.clear(flag);
	}

	@Override
	public String toString() {
		return description;
	}

	private static synchronized void updateDescription() {
		// Chooses among three forms: ALL set, nothing on, or a list of each enabled category in a
		// fixed order that starts with KDC.
		String tempDescription = messages[6];

		if (enabledFlags.get(ALL)) {
			description = tempDescription + messages[5];
		} else if (!on()) {
			description = tempDescription + messages[4];
		} else {
			StringBuffer sb = new StringBuffer(tempDescription);

			if (enabledFlags.get(KDC)) {
				sb.append(messages[3]);
			}
			if (enabledFlags.get(CONFIG)) {
				sb.append(messages[2]);
			}
			if (enabledFlags.get(EXCEPTION)) {
				sb.append(messages[15]);
			}
			if (enabledFlags.get(CCACHE)) {
				sb.append(messages[14]);
			}
			if (enabledFlags.get(AS)) {
				sb.append(messages[13]);
			}
			if (enabledFlags.get(TGS)) {
				sb.append(messages[12]);
			}
			if (enabledFlags.get(CRYPTO)) {
				sb.append(messages[11]);
			}
			if (enabledFlags.get(KTAB)) {
				sb.append(messages[10]);
			}
			if (enabledFlags.get(RCACHE)) {
				sb.append(messages[9]);
			}
			if (enabledFlags.get(UTIL)) {
				sb.append(messages[8]);
			}
			if (enabledFlags.get(TOOL)) {
				sb.append(messages[7]);
			}

			// If the built text ends in a space, that space becomes the closing bracket; "x y "
			// becomes "x y]".
			int count = sb.length() - 1;
			if (sb.charAt(count) == ' ')
				sb.setCharAt(count, ']');
			else
				sb.append("");
			description = sb.toString();
		}
	}

	public void out(int flag, Exception e) {
		if (e == null)
			return;
		try {
			// EXCEPTION messages print even when no flag is set.
			if ((flag == EXCEPTION) || on(flag)) {
				String printString = null;

				if (label != null)
					printString = prefixes[flag] + label;
				else
					printString = prefixes[flag];

				System.out.println(printString + e.toString());
				System.out.flush();
			}
		} catch (Exception ex) {
			System.out.println(messages[16] + ex.toString());

			enabledFlags = new BitSet(FLAG_COUNT);
			updateDescription();
		}
	}

	public void exception(int flag, Exception e) {
		if (e == null)
			return;
		try {
			if ((flag == EXCEPTION) || on(flag)) {
				String printString = null;

				if (label != null)
					printString = prefixes[flag] + label;
				else
					printString = prefixes[flag];

				System.out.println(printString);
				// The label line goes to System.out, but the stack trace goes to System.err, so
				// the two may interleave with other output.
				e.printStackTrace();
				System.out.flush();
			}
		} catch (Exception ex) {
			System.out.println(messages[37] + ex.toString());
			enabledFlags = new BitSet(FLAG_COUNT);
			updateDescription();
		}
	}

	private static void loadConfig() {
		// Setting only OFF leaves on() false, so nothing prints.
		if (configValue == null) {
			enabledFlags.set(OFF);
			return;
		}
		// Tokens are split on the delimiter characters in messages[18] and compared without regard
		// to case.
		StringTokenizer st = new StringTokenizer(configValue, messages[18]);
		String nextToken = null;

		while (st.hasMoreTokens()) {
			nextToken = st.nextToken();
			// One token clears everything and another sets ALL; each stops the scan, so later
			// tokens are ignored.
			if (nextToken.equalsIgnoreCase(messages[36])) {
				enabledFlags = new BitSet(FLAG_COUNT);
				break;
			} else if (nextToken.equalsIgnoreCase(messages[34])) {
				enabledFlags.set(ALL);
				break;
			} else if (nextToken.equalsIgnoreCase(messages[32])) {
				enabledFlags.set(KDC);
			} else if (nextToken.equalsIgnoreCase(messages[30])) {
				enabledFlags.set(CCACHE);
			} else if (nextToken.equalsIgnoreCase(messages[28])) {
				enabledFlags.set(AS);
			} else if (nextToken.equalsIgnoreCase(messages[27])) {
				enabledFlags.set(TGS);
			} else if (nextToken.equalsIgnoreCase(messages[25])) {
				enabledFlags.set(CRYPTO);
			} else if (nextToken.equalsIgnoreCase(messages[24]) || nextToken.equalsIgnoreCase(messages[23])) {
				enabledFlags.set(CONFIG);
			} else if (nextToken.equalsIgnoreCase(messages[22])) {
				enabledFlags.set(KTAB);
			} else if (nextToken.equalsIgnoreCase(messages[21]) || nextToken.equalsIgnoreCase(messages[20])) {
				enabledFlags.set(EXCEPTION);
			} else if (nextToken.equalsIgnoreCase(messages[19])) {
				enabledFlags.set(RCACHE);
			} else if (nextToken.equalsIgnoreCase(messages[17])) {
				enabledFlags.set(UTIL);
			} else if ((nextToken.equalsIgnoreCase(messages[35])) || (nextToken.equalsIgnoreCase(messages[33]))) {
				enabledFlags.set(TOOL);
			} else if ((nextToken.equalsIgnoreCase(messages[31])) || (nextToken.equalsIgnoreCase(messages[29]))
					|| (nextToken.equalsIgnoreCase("")) || (nextToken.equalsIgnoreCase(messages[26]))) {
				// These tokens print the usage text and end the process with status 0 while the
				// class is still loading.
				System.out.println(usageText);
				System.out.flush();
				System.exit(0);
			}
		}

		if (enabledFlags.size() == 0)
			enabledFlags.set(KDC);
	}

	// First decoding step: a single-character string has its only char masked.
	private static char[] decodeChars(String value) {
		char[] chars = value.toCharArray();

		if (chars.length == 1) {
			// Any other length passes through unchanged; toCharArray gives a new array, so the
			// argument string is not altered.
			chars[0] ^= 0x2B;
		}

		return chars;
	}

	// Second decoding step: each char is XORed with a five-entry rotating key.
	private static String decodeString(char[] chars) {
		int index = 0;
		char safe[] = chars;
		// Runs only once; an empty array breaks out at once, and the array it receives is changed
		// in place.
		do {
			int len = safe.length;
			if (len <= index)
				break;
			for (int i = index;; i++) {
				int key;
				// The key cycles with position; index 7 gives 7 % 5 = 2, so it uses 0x48.
				switch (i % 5) {
				case 0:
					key = 0x35;
					break;
				case 1:
					key = 0x2D;
					break;
				case 2:
					key = 0x48;
					break;
				case 3:
					key = 0x41;
					break;
				default:
					key = 0x2B;
					break;
				}
				safe[i] = (char) (safe[i] ^ key);

				if (i + 1 >= len) {
					break;
				}
			}
			break;
		} while (true);

		// intern returns the shared canonical instance, so equal results are the same object.
		return new String(safe).intern();
	}
}

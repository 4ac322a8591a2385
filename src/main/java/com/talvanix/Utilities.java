package com.talvanix;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.talvanix.data.Card;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Static helpers shared by the activities; the class keeps no state of its own.
 */
public class Utilities {
	
	/**
	 * Counts the cards whose isMastered() is true; an empty vector gives 0.
	 */
	public static int getMasteredCount(Vector<Card> cards) {
		int count = 0;
		for (int i = 0; i < cards.size(); i++) {
			if (cards.elementAt(i).isMastered()) {
				count++;
			}
		}
		
		return count;
	}

	/**
	 * Each show* method starts one activity from the given context with a plain explicit intent,
	 * adding no extras or flags.
	 */
	public static void showCard(Context c) {
		Intent cardIntent = new Intent(c, CardActivity.class);
		c.startActivity(cardIntent);
	}
	
	public static void showOptions(Context c) {
		Intent optionsIntent = new Intent(c, OptionsActivity.class);
		c.startActivity(optionsIntent);		
	}
	
	public static void showSearch(Context c) {
		Intent searchIntent = new Intent(c, SearchActivity.class);
		c.startActivity(searchIntent);		
	}
	
	public static void showInfo(Context c) {
		Intent infoIntent = new Intent(c, InfoActivity.class);
		c.startActivity(infoIntent);		
	}
	
	public static void showHelp(Context c) {
		Intent helpIntent = new Intent(c, HelpActivity.class);
		c.startActivity(helpIntent);		
	}
	
	public static void showEula(Context c) {
		Intent eulaIntent = new Intent(c, EulaActivity.class);
		c.startActivity(eulaIntent);		
	}
	
	public static void showLogin(Context c) {
		Intent loginIntent = new Intent(c, LoginActivity.class);
		c.startActivity(loginIntent);
	}
	
	public static void showNews(Context c) {
		Intent newsIntent = new Intent(c, NewsActivity.class);
		c.startActivity(newsIntent);
	}
	
	/**
	 * Determines whether a given card needs to be shown in a session or not. This is based 
	 * on the current set of options that the user has selected with regards to what to show.
	 * 
	 * @param c That card to work with
	 * @return true iff the card should be shown to the user
	 */
	public static boolean isValidCard(Card c) {
		// Options are read on every call, so a change to the user's choices applies to the next
		// card checked.
		Options opt = Options.getOptions();
		boolean flag = false;
		
		// We do not want this card if they asked for non-mastered cards and this card
		// has been mastered. 
		if ((!opt.showMastered && opt.isMastered(c)) 
				|| (!opt.showNotMastered && !opt.isMastered(c))) {
			// The mastery filter runs before the probability switch, so a card rejected here is
			// dropped whatever its probability.
			return false;
		}
		
		// Whether we'll show a card is determined by its exam probability value, passed in
		// on the options. Just check each one.
		switch (c.examProbability) {
		// Probabilities 0, 1 and 2 map to the low, medium and high options; only those three
		// values are filtered.
		case 0:
			flag = opt.showProbLow;
			break;
		case 1:
			flag = opt.showProbMed;
			break;
		case 2:
			flag = opt.showProbHigh;
			break;
		default:
			// Any other probability value is always shown
			flag = true;
			break;
		}
		
		return flag;
	}
	
	/**
	 * Iterates through a set of cards and returns true if at least one of them is valid, based
	 * on the current user's options.
	 * 
	 * @param cardSet The set of cards to validate
	 * @return True if at least one card is valid, false if the set is empty, or no cards are valid
	 */
	public static boolean isValidCardsInSet(Vector<Card> cardSet) {
		// Stops at the first valid card; an empty set returns false without checking any options.
		boolean flag = false;
		
		for (int i = 0; i < cardSet.size(); i++) {
			if (isValidCard(cardSet.elementAt(i))) {
				flag = true;
				break;
			}
		}
		
		return flag;
	}
	
	/**
	 * Creates and returns a vector containing the valid cards in the given set of cards. We do
	 * this by validating each card in turn and adding those valid cards to the returned value. If
	 * there are no valid cards in the set, the return vector will be empty
	 * 
	 * @param cardSet The set of cards to work with
	 * @return A vector of valid cards in the set
	 */
	public static Vector<Card> getValidCardsInSet(Vector<Card> cardSet) {
		// Keeps the input order and adds the same Card references, so the result shares cards with
		// cardSet.
		Vector<Card> validCards = new Vector<Card>();
		
		for (int i = 0; i < cardSet.size(); i++) {
			if (isValidCard(cardSet.elementAt(i))) {
				validCards.addElement(cardSet.elementAt(i));
			}
		}
		
		return validCards;
	}
	
	/**
	 * Obtains an Android device identifier that is unique, even among identical devices. 
	 * 
	 * @param context Needed to access the resources of the device
	 * @return A device ID that is hopefully unique across devices and reboots
	 */
	@TargetApi(5) 
	private static String getBeckerDeviceId(Context context) {
		// If we can, gather hardware-level info that is mostly unique and consistent across
		// app reinstalls and device reboots
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Either manager may be null; each source below is appended only when its manager exists.
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		// Start with the software info that is in the Build constants (these can all be longer than
		// 10 digits so we need to make the result shorter). This should uniquely identify the hardware 
		// and software environment, but it is not sufficient since there could be two identical devices 
		// running. 
		String androidId = "35"
		+ Build.BOARD.length()%10
		+ Build.BRAND.length()%10
		+ Build.CPU_ABI.length()%10
		+ Build.DEVICE.length()%10
		+ Build.DISPLAY.length()%10
		+ Build.HOST.length()%10
		+ Build.ID.length()%10
		+ Build.MANUFACTURER.length()%10
		+ Build.MODEL.length()%10
		+ Build.PRODUCT.length()%10
		+ Build.TAGS.length()%10
		+ Build.TYPE.length()%10
		+ Build.USER.length()%10;
		
		// The following is an id that the Android system creates for the device. It can be
		// problematic across reflashes, but it will be specific to the device.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		// The prefix is "35" followed by 13 digits, one per Build field, each its length mod 10 (a
		// 12-character MODEL adds "2"). A null from any source is appended as the text "null", so
		// building the string never fails on it.
		androidId += id;

		String deviceId = "";
		if (tm != null) {
			// Each of these are hardware-specific ids that might not be available on all
			// devices, depending on the hardware.
			deviceId = tm.getDeviceId();
			androidId += deviceId;
			
			String serialNumber = tm.getSimSerialNumber();
			androidId += serialNumber;
		}
		
		if (wm != null) {
			// Hardware specific address of the wifi adapter
			String macAddress = wm.getConnectionInfo().getMacAddress();
			androidId += macAddress;
		}

		// Even hardware ids are shared by identical devices and our other calculation still might give
		// the same value for identical devices. So we take a hash of the result.
		MessageDigest mDigest = null;
		try {
			mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(androidId.getBytes(), 0, androidId.length());
			byte[] digest = mDigest.digest();
			ByteBuffer bb = ByteBuffer.wrap(digest);
			// Only the first four digest bytes are used, read as a big-endian int and passed
			// through Math.abs. For example, bytes 00 00 01 00 give "256", and the result is at
			// most ten decimal digits.
			androidId = Integer.toString(Math.abs(bb.getInt()));
		} catch (NoSuchAlgorithmException e) {
			// We really should always get the algorithm loaded
			System.err.println("Could not get an MD5 instance, using hashCode instead.");
			// The fallback yields the same kind of value as the digest path: a decimal string from
			// Math.abs of an int.
			int code = androidId.hashCode();
			androidId = Integer.toString(Math.abs(code));
		}
		
		return androidId;
	}

	// Current time as a UTC timestamp
	private static String getBeckerDate() {
		// The literal 'Z' matches the output only because the zone is set to UTC on the next line.
		// A new formatter is made per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date now = new Date();
		
		return dateFormat.format(now);
	}

	/**
     * Turns a stream of data from the server into a single string.
     * 
     * @param is The stream from the server
     * 
     * @return The data as a single String
     */
    private static String convertStreamToString(InputStream is) {
        // "\\A" matches only at the start of input, so the whole stream is one token. An empty
        // stream has no token and yields "".
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }		
	
	/**
	 * Checks with the server to see if the user has valid credentials on the
	 * server or not. We are doing this based on user name and password credentials. We 
	 * also include a device ID string so that someone copying the user name and password 
	 * to another device can be flagged as abusing the service. This will raise an exception 
	 * if there is some kind of issue we need to share with the user.
	 * 
	 * @param context For access to server connections and resources
	 * @param uName The user name
	 * @param pWord The password
	 * 
	 * @return True if valid credentials
	 */
	public static boolean checkBeckerCredentials(Context context, String uName, String pWord) 
			throws AuthenticationException {
		Resources res = context.getResources();
		
		// First, asseble the URL, substituing in the pieces we need. The URL string has %s 
		// where `strings` shall be substituted. If we have 4 %s in the string, we expect 
		// 4 arguments to the formatter.
		String urlString = null;
		try {
			// The argument order must match the %s order in loginAuthURL: user name, password,
			// timestamp, device id. Each is URL-encoded so reserved characters survive in the URL.
			urlString = 
				String.format(res.getString(R.string.loginAuthURL), 
						URLEncoder.encode(uName, "UTF-8"), URLEncoder.encode(pWord, "UTF-8"), 
						URLEncoder.encode(getBeckerDate(), "UTF-8"), URLEncoder.encode(getBeckerDeviceId(context), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every failure is wrapped in AuthenticationException with a resource message, so
			// callers handle a single exception type.
			throw new AuthenticationException(res.getString(R.string.unexpectedError), e);
		}

		
		// Now we get an acutal URL object to do actual work with
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			throw new AuthenticationException(res.getString(R.string.unexpectedError), e);
		}

        // From here on, we are doing direct crafting of HTTP requests
        HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			throw new AuthenticationException(res.getString(R.string.unexpectedError), e);
		}
		
		try {
			// The method is set before the input stream is requested, because that request is what
			// sends the call.
			urlConnection.setRequestMethod("POST");
		} catch (ProtocolException e) {
			throw new AuthenticationException(res.getString(R.string.unexpectedError), e);
		}
		
		// Now we get the response from the server and parse it out
		try {
			// Read the data from the URL and see how that went.
			String response = convertStreamToString(urlConnection.getInputStream());
			
			// getInputStream throws IOException for error statuses, so only non-error codes other
			// than 200 reach this check.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode != 200) {
				// See if it had a server error appended or if we got a code we could not work with
				throw new AuthenticationException(res.getString(R.string.unexpectedResponseError), response, responseCode);
			}

			// Could check for the header field "content-length" if we wanted the length
			// up front, but this is just as good a check. Look for the activation code element.
			if (response.contains("<activationCode>")) {
				// The server gave us data, so the user is good
			} else {
				// mangled response data
				throw new AuthenticationException(res.getString(R.string.authenticationError), response, responseCode);
			}

		} catch (IOException e) {
			// I/O failures while sending or reading report communicationError rather than
			// unexpectedError.
			throw new AuthenticationException(res.getString(R.string.communicationError), e);
		} finally {
			// Runs on success and on every exception thrown in the try, including the
			// AuthenticationExceptions above.
			urlConnection.disconnect();
		}
		
		// Reached only on status 200 with an <activationCode> element in the body; every other
		// outcome throws, so false is never returned.
		return true;
	}
}

/*
 * Static helpers that keep login and account state in SharedPreferences and turn event, court and
 * phone data into display text, colors and icons. A global file holds the current account email,
 * the last attempted email and the last agenda date. Another file holds the JSON list of saved
 * accounts, and each account gets its own file, named from the MD5 hex of its email, with
 * auto-login data, sport center name, logo, hours and feature JSON. setAutoLoginData fills the
 * account file and, when it produced a key, also makes that email current and adds it to the list;
 * loadAccountLogoImage later reads the current email to find the logo. The feature checks read the
 * JSON text that setAvailableFeatures stored.
 */
package br.com.lanvitec.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.lanvitec.R;
import br.com.lanvitec.LanviTecApplication;
import br.com.lanvitec.model.Court;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.model.OpenPeriods;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommonUtils {

	/**
	 * Reads the whole list, appends the email only if it is absent, and rewrites the list as JSON.
	 * A duplicate email leaves the file untouched.
	 */
	public static void saveToAccountList(String email, Context context) {
		ArrayList<String> accounts = getSavedAccounts(context);
		if (!accounts.contains(email)) {
			accounts.add(email);
			Gson gson = new Gson();
			String json = gson.toJson(accounts);
			SharedPreferences sharedPref = context.getSharedPreferences(
					context.getString(R.string.preference_accounts_file_key), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(context.getString(R.string.preference_accounts_key), json);
			editor.apply();
		}
	}

	/**
	 * Mirror of saveToAccountList: removes the email if present and rewrites the list; an unknown
	 * email writes nothing.
	 */
	public static void removeFromAccountList(String email, Context context) {
		ArrayList<String> accounts = getSavedAccounts(context);
		if (accounts.contains(email)) {
			accounts.remove(email);
			Gson gson = new Gson();
			String json = gson.toJson(accounts);
			SharedPreferences sharedPref = context.getSharedPreferences(
					context.getString(R.string.preference_accounts_file_key), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(context.getString(R.string.preference_accounts_key), json);
			editor.apply();
		}
	}

	public static ArrayList<String> getSavedAccounts(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_accounts_file_key), Context.MODE_PRIVATE);
		// A missing key defaults to "[]", so the first call yields an empty list that callers can
		// add to.
		String json = sharedPref.getString(context.getString(R.string.preference_accounts_key), "[]");
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<String>>() {
		}.getType();
		return gson.fromJson(json, type);
	}

	/**
	 * The file name is the file-key string formatted with the email's MD5 hex, so each email
	 * always reaches the same file and accounts never share one.
	 */
	private static SharedPreferences getAccountSharedPref(String email, Context context) {
		String emailAuthHash = MD5(email);
		return context.getSharedPreferences(
				context.getString(R.string.preference_account_file_key, emailAuthHash), Context.MODE_PRIVATE);
	}

	public static boolean isAutoLoginSet(String email, Context context) {
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		return sharedPref.getBoolean(context.getString(R.string.preference_auto_login_key), false);
	}

	/**
	 * Stores the auto-login flag, the email, and the password Base64-encoded from its UTF-8 bytes
	 * in the account's own file.
	 */
	public static void setAutoLoginData(boolean autoLogin, String password, String email, Context context) {
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(context.getString(R.string.preference_auto_login_key), autoLogin);
		String authKey = "";

		// A null password throws inside the try and is swallowed, and an empty one encodes to an
		// empty string; either way authKey stays empty.
		try {
			authKey = Base64.encodeToString(password.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (Exception ignored) {
		}

		editor.putString(context.getString(R.string.preference_auth_key), authKey);
		editor.putString(context.getString(R.string.preference_email_key), email);
		editor.apply();

		// Only a non-empty key makes the email the current account and adds it to the saved list;
		// otherwise only the per-account values are written.
		if (authKey != null && !authKey.isEmpty()) {
			setCurrentAccountEmail(email, context);
			saveToAccountList(email, context);
		}
	}

	/**
	 * Stores the hours JSON as given; getSportCenterHours parses it when read.
	 */
	public static void setSportCenterHours(String hoursJson, String email, Context context) {
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(context.getString(R.string.preference_schours_key), hoursJson);
		editor.apply();
	}

	public static void setSportCenterLogoUrl(String logoUrl, String email, Context context) {
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(context.getString(R.string.preference_logo_key), logoUrl);
		editor.apply();
	}

	public static String getSportCenterName(String email, Context context) {
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		return sharedPref.getString(context.getString(R.string.preference_name_key), "");
	}

	public static void setSportCenterName(String name, String email, Context context) {
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(context.getString(R.string.preference_name_key), name);
		editor.apply();
	}

	public static String getSportCenterLogoUrl(String email, Context context) {
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		return sharedPref.getString(context.getString(R.string.preference_logo_key), "");
	}

	/**
	 * Any read or parse failure is swallowed and the empty list is returned. A missing key parses
	 * "[]", which also gives an empty list.
	 */
	public static List<OpenPeriods> getSportCenterHours(String email, Context context) {
		List<OpenPeriods> list = new ArrayList<>();
		try {
			SharedPreferences sharedPref = getAccountSharedPref(email, context);
			String json = sharedPref.getString(context.getString(R.string.preference_schours_key), "[]");
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<OpenPeriods>>() {
			}.getType();
			list = gson.fromJson(json, type);
		} catch (Exception ignored) {
		}

		return list;
	}


	/**
	 * Salvo as features do ambiente wq (features são features que depende do plano ou outras regras de negócio)
	 * e User Features, que são features dependendo do perfil do usuário dentro da quadra
	 *
	 * @param featuresJson     features do ambiente
	 * @param userFeaturesJson features conforme usuário mobile
	 */
	public static void setAvailableFeatures(String featuresJson, String userFeaturesJson, String email, Context context) {
		// Both strings are kept as raw JSON, and the feature checks below search them as plain
		// text.
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(context.getString(R.string.preference_scf_key), featuresJson);
		editor.putString(context.getString(R.string.preference_uf_key), userFeaturesJson);
		editor.apply();
	}

	/**
	 * Plain substring test on the stored JSON: any occurrence of the name counts. With nothing
	 * stored, the default empty string makes the feature count as disabled.
	 */
	public static boolean isPaymentDisabledForSportCenter(String email, Context context) {
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		String featuresJson = sharedPref.getString(context.getString(R.string.preference_scf_key), "");
		return !featuresJson.contains("PAYMENT_LISTING");
	}

	public static boolean isPaymentManagementDisabledForSportCenter(String email, Context context) {
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		String featuresJson = sharedPref.getString(context.getString(R.string.preference_scf_key), "");
		return !featuresJson.contains("PAYMENT_MANAGEMENT");
	}


	/**
	 * Hidden only when the center has the feature but the user's list lacks it. Center JSON
	 * containing PAYMENT_LISTING with empty user JSON gives true; a center without the feature
	 * gives false, since there is nothing to hide.
	 */
	public static boolean isPaymentHiddenForUser(String email, Context context) {
		if (!isPaymentDisabledForSportCenter(email, context)) {
			SharedPreferences sharedPref = getAccountSharedPref(email, context);
			String userFeaturesJson = sharedPref.getString(context.getString(R.string.preference_uf_key), "");
			return !userFeaturesJson.contains("PAYMENT_LISTING");
		}

		return false;
	}

	public static boolean isPaymentManagementHiddenForUser(String email, Context context) {
		if (!isPaymentManagementDisabledForSportCenter(email, context)) {
			SharedPreferences sharedPref = getAccountSharedPref(email, context);
			String userFeaturesJson = sharedPref.getString(context.getString(R.string.preference_uf_key), "");
			return !userFeaturesJson.contains("PAYMENT_MANAGEMENT");
		}

		return false;
	}
	/**
	 * Ambiente Wq tem a feature de contatos disponível e Usuário tem a Feature de Contatos
	 */
	public static boolean isContactsHiddenForUser(String email, Context context) {
		// Same two-step check as the payment methods, applied to CONTACT_MANAGEMENT.
		if (!isContactsDisabledForSportCenter(email, context)) {
			SharedPreferences sharedPref = getAccountSharedPref(email, context);
			String userFeaturesJson = sharedPref.getString(context.getString(R.string.preference_uf_key), "");
			return !userFeaturesJson.contains("CONTACT_MANAGEMENT");
		}

		return false;
	}

	public static boolean isContactsDisabledForSportCenter(String email, Context context) {
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		String featuresJson = sharedPref.getString(context.getString(R.string.preference_scf_key), "");
		return !featuresJson.contains("CONTACT_MANAGEMENT");
	}

	/**
	 * Reads the global file, not an account file, even though setAutoLoginData writes a key with
	 * the same name into the account file. A null context returns an empty string.
	 */
	public static String getLastAttemptEmailForLogin(Context context) {
		if (context == null) {
			return "";
		}

		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		return sharedPref.getString(context.getString(R.string.preference_email_key), "");
	}

	public static String getCurrentAccountEmail(Context context) {
		if (context == null) {
			return "";
		}

		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		return sharedPref.getString(context.getString(R.string.preference_account_key), "");
	}

	/**
	 * Overwrites the single current-account entry in the global file; other accounts keep their
	 * data in their own files.
	 */
	public static void setCurrentAccountEmail(String email, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(context.getString(R.string.preference_account_key), email);
		editor.apply();
	}

	/**
	 * Returns 0 for a null context or for an account that never recorded an attempt.
	 */
	public static long getLastLoginAttemptTime(String email, Context context) {
		if (context == null) {
			return 0;
		}
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		return sharedPref.getLong(context.getString(R.string.preference_time_key), 0);
	}

	public static void setLastLoginAttemptTime(String email, Context context) {
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		SharedPreferences.Editor editor = sharedPref.edit();
		Date date = new Date();
		// Stored as epoch milliseconds of the moment of the call.
		editor.putLong(context.getString(R.string.preference_time_key), date.getTime());
		editor.apply();
	}

	public static void setLastLoginAttemptEmail(String email, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putString(context.getString(R.string.preference_email_key), email);
		edit.apply();
	}


	/**
	 * Reverses the encoding from setAutoLoginData: Base64-decodes the stored key and rebuilds the
	 * UTF-8 text; an exception while building the string returns an empty string.
	 */
	public static String getLoginData(String email, Context context) {
		if (context == null) {
			return "";
		}
		SharedPreferences sharedPref = getAccountSharedPref(email, context);
		String authKey = sharedPref.getString(context.getString(R.string.preference_auth_key), null);
		byte[] data = Base64.decode(authKey, Base64.DEFAULT);
		try {
			authKey = new String(data, "UTF-8");
		} catch (Exception e) {
			return "";
		}

		return authKey;
	}


	/**
	 * Only the instant in milliseconds is stored, not the time zone, so reading it back uses the
	 * device's default zone at that time.
	 */
	public static void saveCurrentAgendaDateToPrefs(Calendar calendar, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putLong(context.getString(R.string.preference_last_agenda_date_key), calendar.getTimeInMillis());
		edit.apply();
	}

	public static Calendar getLastAgendaDateFromPrefs(Context context) {
		Calendar calendar = Calendar.getInstance();
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		// -1 marks a missing value, because stored agenda instants are taken as non-negative.
		long millis = sharedPref.getLong(context.getString(R.string.preference_last_agenda_date_key), -1L);

		// With nothing stored, the result is the current day with hour, minute and second set to
		// zero.
		if (millis < 0) {
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			return calendar;
		}

		calendar.setTimeInMillis(millis);
		return calendar;
	}

	/**
	 * Removing the key makes the next read fall back to the current day.
	 */
	public static void clearCurrentAgendaDateFromPrefs(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.remove(context.getString(R.string.preference_last_agenda_date_key));
		edit.apply();
	}


	/**
	 * The date lists hold the hour at index 3 and the minute at index 4. A start of [y, m, d, 9,
	 * 5] and an end of [y, m, d, 10, 30] give "09:05 - 10:30"; a list with four or fewer entries
	 * adds no time.
	 */
	public static String getTimingString(Event event) {
		String timing = "";
		if (event.getStartDate() != null && event.getStartDate().size() > 4) {
			timing += String.format("%02d:%02d", event.getStartDate().get(3), event.getStartDate().get(4));
		}

		if (timing.length() > 0 && event.getEndDate() != null) {
			timing += " - ";
		}

		if (event.getEndDate() != null && event.getEndDate().size() > 4) {
			timing += String.format("%02d:%02d", event.getEndDate().get(3), event.getEndDate().get(4));
		}
		return timing;
	}

	/**
	 * Appends the sport after a dash only when it is non-empty: name "Court 1" with sport "Tennis"
	 * gives "Court 1 - Tennis".
	 */
	public static String getCourtNaming(Court court) {
		String name = court.getName();
		if (court.getSport().length() > 0) {
			name += " - " + court.getSport();
		}
		return name;
	}

	/**
	 * Looks the key up in the shared sports map and returns the key itself when no title exists.
	 */
	public static String getSportVarietyTitle(String sportVariety) {
		String title = StateStore.getInstance().getSportsMap().get(sportVariety);
		if (title == null) {
			title = sportVariety;
		}
		return title;
	}

	/**
	 * The first match wins, in this order: RENT with RECURRENT, RENT with DISCRETE, SPORT_CLASS,
	 * INTERNAL. Every other case, including a null event or purpose, gets the internal color, and
	 * matching by substring means longer values that contain these words match too.
	 */
	public static int getColorForEventType(Event event, Context context) {
		if (event == null) {
			return context.getResources().getColor(R.color.wq_event_type_interno);
		}
		String purpose = event.getPurpose();
		String occurrence = event.getOccurrenceType();

		if (purpose == null) {
			return context.getResources().getColor(R.color.wq_event_type_interno);
		} else if (purpose.contains("RENT") && occurrence.contains("RECURRENT")) {
			return context.getResources().getColor(R.color.wq_event_type_mensalista);
		} else if (purpose.contains("RENT") && occurrence.contains("DISCRETE")) {
			return context.getResources().getColor(R.color.wq_event_type_avulso);
		} else if (purpose.contains("SPORT_CLASS")) {
			return context.getResources().getColor(R.color.wq_event_type_escola);
		} else if (purpose.contains("INTERNAL")) {
			return context.getResources().getColor(R.color.wq_event_type_interno);
		}
		return context.getResources().getColor(R.color.wq_event_type_interno);
	}


	/**
	 * Same rule order as getColorForEventType, but an INTERNAL event with a non-empty comment
	 * returns that comment instead of the fixed label.
	 */
	public static String getEventNamingFromPurposeAndOccurrence(Event event) {
		if (event == null) return "Interno";

		String purpose = event.getPurpose();
		String occurrence = event.getOccurrenceType();

		if (purpose == null) {
			return "Interno";
		} else if (purpose.contains("RENT") && occurrence.contains("RECURRENT")) {
			return "Mensalista";
		} else if (purpose.contains("RENT") && occurrence.contains("DISCRETE")) {
			return "Avulso";
		} else if (purpose.contains("SPORT_CLASS")) {
			return "Escola";
		} else if (purpose.contains("INTERNAL")) {
			if (event.getComment() != null && !event.getComment().isEmpty()) {
				return event.getComment();
			} else {
				return "Interno";
			}
		}

		return "Interno";
	}

	/**
	 * Maps the label back to a dark color by substring. A comment label from an INTERNAL event
	 * gets a specific color only if it contains one of these words; otherwise it gets the default
	 * dark internal color.
	 */
	public static int getColorForEditEventType(Event event, Context context) {
		String naming = CommonUtils.getEventNamingFromPurposeAndOccurrence(event);

		if (naming == null) {
			return context.getResources().getColor(R.color.wq_event_type_interno_dark);
		} else if (naming.contains("Mensalista")) {
			return context.getResources().getColor(R.color.wq_event_type_mensalista_dark);
		} else if (naming.contains("Avulso")) {
			return context.getResources().getColor(R.color.wq_event_type_avulso_dark);
		} else if (naming.contains("Escola")) {
			return context.getResources().getColor(R.color.wq_event_type_escola_dark);
		} else if (naming.contains("Interno")) {
			return context.getResources().getColor(R.color.wq_event_type_interno_dark);
		}
		return context.getResources().getColor(R.color.wq_event_type_interno_dark);
	}


	/**
	 * Mensalista, Avulso and Escola get their own icons; any other label, including a comment
	 * label, gets ic_action_add.
	 */
	public static int getIconForEventType(Event event, Context context) {
		String naming = CommonUtils.getEventNamingFromPurposeAndOccurrence(event);

		if (naming == null) {
			return R.drawable.ic_action_add;
		} else if (naming.contains("Mensalista")) {
			return R.drawable.event_indicator_retweet_white;
		} else if (naming.contains("Avulso")) {
			return R.drawable.event_indicator_round_white;
		} else if (naming.contains("Escola")) {
			return R.drawable.event_indicator_group;
		} else if (naming.contains("Interno")) {
			return R.drawable.ic_action_add;
		}

		return R.drawable.ic_action_add;
	}


	/**
	 * Keeps only the digits and prefixes a 0 when there are more than nine and the first is not 0.
	 * It then builds the text from the right, with a hyphen before the last four digits and, when
	 * the padded number has 11 or 12 digits, the first three in parentheses.
	 */
	public static String getFormattedPhone(String phone) {
		phone = phone.trim();
		String digitsOnly = phone.replaceAll("\\D+", "");
		if (!digitsOnly.startsWith("0")) {
			if (digitsOnly.length() > 9) {
				digitsOnly = "0" + digitsOnly;
			}
		}
		String formattedPhone = "";
		int count = 1;
		boolean hasParenthesis = false;
		// 11987654321 becomes 011987654321 and then (011) 98765-4321, and 1134567890 gives (011)
		// 3456-7890. Nine digits such as 987654321 get no prefix and no parentheses, giving
		// 98765-4321; an empty input gives an empty string.
		for (int i = digitsOnly.length() - 1; i >= 0; i--) {
			// Acrescenta o ultimo digito a esquerda
			formattedPhone = digitsOnly.toCharArray()[i] + formattedPhone;
			if (count == 4) {
				// Acrescenta um hifen
				formattedPhone = "-" + formattedPhone;
			} else if (count == 8 && i == 3) {
				// Acrescenta um fecha parenteses
				formattedPhone = ") " + formattedPhone;
				// Records that the digit at index 0 must later get the opening parenthesis.
				hasParenthesis = true;
			} else if (count == 9 && i == 3) {
				// Acrescenta um fecha parenteses
				formattedPhone = ") " + formattedPhone;
				hasParenthesis = true;
			} else if (hasParenthesis && i == 0) {
				// Runs only on the last pass, so the opening parenthesis lands before the three
				// prefix digits.
				formattedPhone = "(" + formattedPhone;
			}
			count++;
		}
		return formattedPhone;
	}

	/**
	 * Does nothing for a null activity. Otherwise the activity's Application must be the app's own
	 * subclass, because it is cast to reach the tracker.
	 */
	public static void trackScreenView(String screenName, Activity activity) {
		if (activity != null) {
			// Get tracker.
			Tracker t = ((LanviTecApplication) activity.getApplication()).getTracker(
					LanviTecApplication.TrackerName.APP_TRACKER);
			// Set screen name.
			t.setScreenName(screenName);

			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	/**
	 * Sends one event hit with the given category and action; a null activity sends nothing.
	 */
	public static void trackEvent(String category, String action, Activity activity) {
		if (activity != null) {
			Tracker tracker = ((LanviTecApplication) activity.getApplication()).getTracker(
					LanviTecApplication.TrackerName.APP_TRACKER);
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.build());
		}
	}

	/**
	 * True when the end clock time is earlier than the start, for example 22:30 to 01:00; equal
	 * times give false. Only hour and minute at indices 3 and 4 are compared, so both lists need
	 * at least five entries.
	 */
	public static boolean isEndOnNextDay(Event event) {
		int endHour = event.getEndDate().get(3);
		int endMin = event.getEndDate().get(4);
		int startHour = event.getStartDate().get(3);
		int startMin = event.getStartDate().get(4);
		return ((endHour < startHour) || ((endHour == startHour) && (endMin < startMin)));
	}

	/**
	 * Hashes the text's US-ASCII bytes and prints them as hex. The width of twice the byte count,
	 * 32 for 16 bytes, keeps the leading zeros that BigInteger drops, and an empty string is
	 * returned if MD5 is unavailable.
	 */
	private static String MD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(text.getBytes(Charset.forName("US-ASCII")));
			BigInteger bi = new BigInteger(1, array);
			String hex = String.format("%0" + (array.length << 1) + "x", bi);
			return hex;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void loadAccountLogoImage(final Fragment fragment, final MenuItem item) {
		String imgUrl = CommonUtils.getSportCenterLogoUrl(CommonUtils.getCurrentAccountEmail(fragment.getActivity()), fragment.getActivity());
		// An empty stored URL becomes null, so Glide shows the fallback logo instead of loading an
		// empty address.
		if (imgUrl != null && imgUrl.isEmpty()) {
			imgUrl = null;
		}

		// Without a menu item, nothing is loaded.
		if (item != null) {
			Glide.with(fragment)
					.asBitmap()
					.load(imgUrl)
					.placeholder(R.drawable.wq_logo)
					.fallback(R.drawable.wq_logo)
					.circleCrop()
					.into(new CustomTarget<Bitmap>() {
						@Override
						public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
							// Wraps the circle-cropped bitmap with the fragment's resources so the
							// drawable is sized for the screen density.
							item.setIcon(new BitmapDrawable(fragment.getResources(), bitmap));
						}

						@Override
						public void onLoadCleared(@Nullable Drawable placeholder) {
							// When Glide clears the request, the icon goes back to the
							// placeholder, so the item stops showing the released bitmap.
							item.setIcon(placeholder);
						}

						@Override
						public void onLoadFailed(@Nullable final Drawable errorDrawable) {
							item.setIcon(errorDrawable);
						}
					});
		}
	}
}

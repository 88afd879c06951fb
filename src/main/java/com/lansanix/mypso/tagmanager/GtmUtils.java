/*
 * Turns app screens and user actions into Google Tag Manager data-layer pushes. Five enums hold
 * the fixed strings that go into the pushed maps, and each one returns its string from toString().
 * The static push methods fetch TagManager's shared DataLayer for the given Context on every call.
 * Screen views are pushed as an "openScreen" event that carries a screenName. User actions are
 * pushed as a "GAevent" map with eventCategory, eventAction, optionally eventLabel or eventValue,
 * and screenName. No state is kept between calls, so the methods can be called in any order.
 */
package com.lansanix.mypso.tagmanager;

import android.content.Context;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class GtmUtils {
	/**
	 * Screen paths sent as the screenName value of both openScreen events and GAevent maps.
	 * toString() yields the path, so TRACK_PHOTOS_FRONT is pushed as "/track/photos/front", while
	 * name() still returns the Java constant name.
	 */
	public enum ScreenName {
		INTRODUCTION("/introduction"),
		INTRODUCTION_2_TRIGGERS("/introduction/2-triggers"),
		INTRODUCTION_3_MY_PHOTOS("/introduction/3-my-photos"),
		INTRODUCTION_4_COMMUNITY("/introduction/4-community"),
		INTRODUCTION_5_PDF_REPORT("/introduction/5-PDF-report"),
		SETUP("/setup"),
		SETUP_2_SYMPTOMS("/setup/2-symptoms"),
		SETUP_3_GENDER("/setup/3-gender"),
		SETUP_4_TRACKING_SCHEDULE("/setup/4-tracking-schedule"),
		SETUP_5_TREATMENT_REMINDER("/setup/5-treatment-reminder"),
		SETUP_6_SETUP_IS_DONE("/setup/6-setup-is-done"),
		QUALITY_CARE("/QualityCare"),
		MY_SETTINGS("/my-settings"),
		MY_SETTINGS_GENDER("/my-settings/gender"),
		MY_SETTINGS_SYMPTOMS("/my-settings/symptoms"),
		MY_SETTINGS_TRACKING_SCHEDULE("/my-settings/tracking-schedule"),
		MY_SETTINGS_TREATMENT_REMINDER("/my-settings/treatment-reminder"),
		MY_SETTINGS_ABOUT_WHY_MYPSO_QUALITYCARE("/my-settings/about/why-mypso-qualitycare"),
		MY_SETTINGS_ABOUT_WHAT_DOES_MYPSO_QUALITYCARE_DO("/my-settings/about/what-does-mypso-qualitycare-do"),
		MY_SETTINGS_ABOUT_WHO_ARE_WE("/my-settings/about/who-are-we"),
		MY_SETTINGS_ABOUT_LEGAL_TERMS("/my-settings/about/legal-terms"),
		ME_2_WEEKS("/me/2-weeks"),
		ME_3_MONTHS("/me/3-months"),
		ME_1_YEAR("/me/1-year"),
		ME_SHARE("/me/share"),
		ME_SHARE_EMAIL("/me/share/email"),
		ME_SHARE_EMAIL_SENT("/me/share/email-sent"),
		ME_SHARE_GENERATING_REPORT("/me/share/generating-report"),
		COMMUNITY_SYMPTOMS("/community/symptoms"),
		COMMUNITY_TRIGGERS("/community/triggers"),
		TRACK("/track"),
		TRACK_PHOTOS_FRONT("/track/photos/front"),
		TRACK_PHOTOS_BACK("/track/photos/back"),
		TRACK_PHOTOS_CAMERA_ACTIVATED("/track/photos/camera-activated"),
		TRACK_PHOTOS_PICTURE_TAKEN("/track/photos/picture-taken"),
		TRACK_TRACK_MORE("/track/track-more"),
		TRACK_SYMPTOMS_1_START("/track/symptoms/1-start"),
		TRACK_SYMPTOMS_2_DO_YOU_USE_YOUR_TREATMENT("/track/symptoms/2-do-you-use-your-treatment"),
		TRACK_TRIGGERS_1_START("/track/triggers/1-start"),
		TRACK_TRACKED("/track/tracked"),
		SCREEN_PREPARING_APP_FOR_USE("screen /preparing-app-for-use"),
		MY_PHOTOS_FRONT("/my-photos/front"),
		MY_PHOTOS_BACK("/my-photos/back"),
		MY_PHOTOS_VIEW_PHOTO("/my-photos/view-photo");

		/**
		 * Wire string for the constant, set once by the constructor and returned unchanged by
		 * toString().
		 */
		private String value;

		ScreenName(String value){
			this.value = value;
		}

		/**
		 * Overridden so that the push methods, which call toString(), send the path rather than
		 * the constant name.
		 */
		@Override
		public String toString() {
			return this.value;
		}
	}

	/**
	 * Values for the eventCategory key of GAevent maps. Every action push needs one, and a null
	 * category throws NullPointerException when toString() is called on it.
	 */
	public enum EventCategory{
		INTRODUCTION_SCREEN("Introduction Screen"),
		SYMPTOM_CHOSEN("Symptom chosen"),
		GENDER_CHOSEN("Gender chosen"),
		SETUP("Setup"),
		TRACKING_SCHEDULE("Tracking schedule"),
		TREATMENT_REMINDER("Treatment reminder"),
		LINK_TO_QUALITY_CARE("Link to QualityCare"),
		SYMPTOM_DECHOSEN("Symptom dechosen"),
		ME_SWITCH_SYMPTOM("Me - switch symptom in graph"),
		SHARE_REPORT("Share report"),
		TRACKED("Tracked"),
		HELP_TEXT("Help text");

		private String value;

		EventCategory(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}
	}

	/**
	 * Values for the eventAction key. The EventAction overloads convert them with toString(),
	 * while the String overload accepts a free-form action instead.
	 */
	public enum EventAction{
		CONTINUE("Continue"),
		LEGAL_TERMS("Legal terms"),
		NOT_NOW("Not now"),
		MALE("Male"),
		FEMALE("Female"),
		ENABLE("enable"),
		DISABLE("disable"),
		REMINDER_ENABLE("Reminder enable"),
		REMINDER_DISABLE("Reminder disable"),
		TRACKING_ENABLE("Tracking enable"),
		TRACKING_DISABLE("Tracking disable"),
		EMAIL_SENT("Email sent"),
		PHOTO("Photo"),
		DISCOVER_MORE("Discover more"),
		SYMPTOMS("Symptoms - Do you use your treatment"),
		TRIGGERS("Triggers"),
		QUALITY_CARE("QualityCare"),
		ACTIVATED("Activated"),
		DEACTIVATED("Deactivated"),
		NO_SYMPTOM_CHOSEN("No symptom chosen"),
		SYMPTOMS_NOT_NOW("Symptoms - not now"),
		GENDER_NOT_NOW("Gender - not now"),
		TRACKING_NOT_NOW("Tracking - not now"),
		REMINDER_NOT_NOW("Reminder - not now"),
		SYMPTOM_TRACKING("Symptom tracking"),
		SYMPTOM_ADHERENCE("Symptoms - What is stopping you from using your treatment"),
		TRIGGER_TRACKING("Trigger tracking");

		private String value;

		EventAction(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}
	}

	/**
	 * Values for the eventLabel key. Only overloads that take an EventLabel use them; the others
	 * either omit the label or take it as a plain String.
	 */
	public enum EventLabel{
		SETUP("Setup"),
		SYMPTOMS("Symptoms"),
		GENDER("Gender"),
		TRACKING_SCHEDULE("Tracking schedule"),
		TREATMENT_REMINDER("Treatment reminder"),
		SETTINGS("Settings"),
		NA("NA");

		private String value;

		EventLabel(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}
	}

	/**
	 * Answer strings for the eventValue key, pushed by the overload that takes an EventValue and
	 * no label.
	 */
	public enum EventValue{
		DONT_USE_MEDICATION("I don't use medication"),
		NOT_EVERY_TIME("No, not every time"),
		MOST_THE_TIME("Yes, most of the time");

		private String value;

		EventValue(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}
	}

	/**
	 * Converts the enum to its path and delegates, so both overloads push identical data.
	 */
	public static void pushOpenScreenEvent(Context context, ScreenName screenName){
		pushOpenScreenEvent(context, screenName.toString());
	}

	/**
	 * Takes a raw path for screens outside ScreenName; the string is pushed exactly as given, with
	 * no check.
	 */
	public static void pushOpenScreenEvent(Context context, String screenName){
		DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
		// pushEvent puts the event name under the "event" key together with the given map, so the
		// pushed data holds event "openScreen" plus screenName.
		dataLayer.pushEvent("openScreen", DataLayer.mapOf("screenName", screenName));
	}

	/**
	 * Converts the action to its string and delegates to the private four-argument variant, so the
	 * map has no eventLabel or eventValue.
	 */
	public static void pushActionEvent(Context context, EventCategory eventCategory, EventAction eventAction, ScreenName screenName){
		pushActionEvent(context, eventCategory, eventAction.toString(), screenName);
	}

	/**
	 * Converts the action to its string and delegates to the public String-action variant that
	 * also carries an EventLabel.
	 */
	public static void pushActionEvent(Context context, EventCategory eventCategory, EventAction eventAction, EventLabel eventLabel, ScreenName screenName){
		pushActionEvent(context, eventCategory, eventAction.toString(), eventLabel, screenName);
	}

	/**
	 * Private base for action events with no label or value; within this class, only the
	 * EventAction overload calls it.
	 */
	private static void pushActionEvent(Context context, EventCategory eventCategory, String eventAction, ScreenName screenName){
		DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

		// DataLayer.mapOf reads its arguments as alternating key and value, so the pairs must stay
		// in key-then-value order. "event" set to "GAevent" is the marker shared by every action
		// push.
		dataLayer.push(
				DataLayer.mapOf(
						"event", "GAevent",
						"eventCategory", eventCategory.toString(),
						"eventAction", eventAction,
						"screenName", screenName.toString()));
	}

	/**
	 * Takes the action as a String, so actions outside the enum can be sent. The
	 * EventAction-and-EventLabel overload delegates here.
	 */
	public static void pushActionEvent(Context context, EventCategory eventCategory, String eventAction, EventLabel eventLabel, ScreenName screenName) {
		DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

		dataLayer.push(
				DataLayer.mapOf(
						"event", "GAevent",
						"eventCategory", eventCategory.toString(),
						"eventAction", eventAction,
						"eventLabel", eventLabel.toString(),
						"screenName", screenName.toString()));
	}

	/**
	 * Takes a free-form String label, for labels that are not EventLabel constants.
	 */
	public static void pushActionEvent(Context context, EventCategory eventCategory, EventAction eventAction, String eventLabel, ScreenName screenName){
		DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

		dataLayer.push(
				DataLayer.mapOf(
						"event", "GAevent",
						"eventCategory", eventCategory.toString(),
						"eventAction", eventAction.toString(),
						"eventLabel", eventLabel,
						"screenName", screenName.toString()));
	}

	/**
	 * The only variant that carries both a label and a value. Both are plain Strings, pushed
	 * without conversion.
	 */
	public static void pushActionEvent(Context context, EventCategory eventCategory, EventAction eventAction, String eventLabel, String eventValue, ScreenName screenName){
		DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

		dataLayer.push(
				DataLayer.mapOf(
						"event", "GAevent",
						"eventCategory", eventCategory.toString(),
						"eventAction", eventAction.toString(),
						"eventLabel", eventLabel,
						"eventValue", eventValue,
						"screenName", screenName.toString()));
	}

	/**
	 * Pushes an EventValue answer without an eventLabel key. For example, EventValue.MOST_THE_TIME
	 * goes out as eventValue "Yes, most of the time".
	 */
	public static void pushActionEvent(Context context, EventCategory eventCategory, EventAction eventAction, EventValue eventValue, ScreenName screenName){
		DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

		dataLayer.push(
				DataLayer.mapOf(
						"event", "GAevent",
						"eventCategory", eventCategory.toString(),
						"eventAction", eventAction.toString(),
						"eventValue", eventValue.toString(),
						"screenName", screenName.toString()));
	}
}

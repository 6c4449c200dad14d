/*
 * Stand-in for preference-v7's PreferenceManager (see Preference): the inflater of the preference XMLs.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class PreferenceManager {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    static PreferenceScreen inflate(Context context, int xmlResId) {
        PreferenceScreen screen = new PreferenceScreen(context);
        Preference current = null;
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || parser.getDepth() == 1) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("intent") && current != null) {
                    current.intent = new Intent(parser.getAttributeValue(ANDROID, "action"))
                            .setClassName(parser.getAttributeValue(ANDROID, "targetPackage"),
                                    parser.getAttributeValue(ANDROID, "targetClass"));
                    continue;
                }
                if (name.equals("SwitchPreferenceCompat")) {
                    SwitchPreferenceCompat switchPreference = new SwitchPreferenceCompat(context);
                    switchPreference.defaultValue = parser.getAttributeBooleanValue(ANDROID, "defaultValue", false);
                    switchPreference.summaryOn = text(context, parser, "summaryOn");
                    switchPreference.summaryOff = text(context, parser, "summaryOff");
                    current = switchPreference;
                } else {
                    // Any other tag, PreferenceCategory included, becomes a plain flat row;
                    // preference-v7 builds the named class and nests a category's children.
                    current = new Preference(context);
                }
                // Only key, title, summary and enabled are read here; preference-v7 also reads
                // attributes such as dependency and icon.
                current.key = parser.getAttributeValue(ANDROID, "key");
                current.title = text(context, parser, "title");
                current.summary = text(context, parser, "summary");
                current.setEnabled(parser.getAttributeBooleanValue(ANDROID, "enabled", true));
                screen.preferences.add(current);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot inflate preferences " + xmlResId, e);
        }
        return screen;
    }

    private static CharSequence text(Context context, XmlResourceParser parser, String attribute) {
        int resId = parser.getAttributeResourceValue(ANDROID, attribute, 0);
        return resId != 0 ? context.getText(resId) : parser.getAttributeValue(ANDROID, attribute);
    }
}

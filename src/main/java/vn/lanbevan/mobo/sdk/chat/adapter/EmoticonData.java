/*
 * Turns text emoticon codes into inline images: buildEmoticonText wraps a CharSequence in a new
 * Spannable, and applyEmoticons scans it with one literal regex per code, placing an ImageSpan
 * sized from a dp value over each match. applyEmoticonsToEditText runs the same scan directly on
 * an EditText's editable content. The code-to-drawable map and an ordered list of drawable ids are
 * built lazily on first use and kept in static fields, so every later call shares the same
 * instances. The emoticons array, the pattern map entries and the id list all follow the same
 * order, e_0 to e_54.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vn.lanbevan.mobo.util.ResourceHelper;

public class EmoticonData {
	/**
	 * Fifty-five codes. The code at index i is the one the pattern map ties to drawable e_i, and
	 * emoticonResourceIds().get(i) returns that same drawable, so adding or reordering a code
	 * means changing all three in step.
	 */
	public static String emoticons[] = { ":)", "o.O", ":-(", "3:-)", ":(",
			":-O", "8-)", ":D", ">(", "<3", "^_^", ":v", "(U)", "-_-", "8|",
			":P", ":-/", ";)", ":*", "(y)", ":~", ":B", ":|", ":+", ":$", ":X",
			":Z", ":'(", ":-|", ":-H", "(w)", ":-F", ";P", ";D", ";O", ";G",
			"|-)", ":!", ":L", ":>", ":;", ";-S", ":?", ";-X", ";-!", "/--",
			"&-(", ">-|", ":--|", "X-)", ";-A", "8*", "(shit)", "(n)", "(ok)" };
	/**
	 * Null text yields an empty Spannable and no scan is made. Otherwise the result carries an
	 * ImageSpan for each accepted match, with size given in dp. The boolean from applyEmoticons is
	 * not passed on, so callers cannot tell whether any emoticon was found.
	 */
	public static Spannable buildEmoticonText(Context context, CharSequence text, int size) {
		Spannable spannable;

		if (null == text) {
			spannable = spannableFactory.newSpannable("");

		} else {
			spannable = spannableFactory.newSpannable(text);

			applyEmoticons(context, spannable, size);
		}

		return spannable;
	}

	/**
	 * Returns true only if at least one span was set; a null spannable returns false without
	 * touching context. Patterns come from a HashMap, so the order in which codes are tried is
	 * unspecified, and that order settles overlaps. In ":;-S", both ":;" (0-2) and ";-S" (1-4)
	 * match; whichever is tried first keeps its image, and the other is skipped because its range
	 * holds a span that reaches outside it.
	 */
	private static boolean applyEmoticons(Context context, Spannable spannable,
			int size) {
		boolean modified = false;

		if (null != spannable) {
			for (Map.Entry<Pattern, Integer> entry : emoticonPatterns()
					.entrySet()) {
				Matcher matcher = entry.getKey().matcher(spannable);

				// find() moves left to right through non-overlapping matches of this one code
				// only.
				while (matcher.find()) {
					boolean found = false;

					// Remove image spans lying inside this match; skip the match
					// if any other image span overlaps it
					for (ImageSpan span : spannable.getSpans(matcher.start(),
							matcher.end(), ImageSpan.class)) {
						// An image span lying fully inside the match, including one set by an
						// earlier run over the same text, is replaced rather than kept, so
						// repeated calls on the same EditText do not stack spans.
						if (spannable.getSpanStart(span) >= matcher.start()
								&& spannable.getSpanEnd(span) <= matcher.end()) {
							spannable.removeSpan(span);
						} else {
							found = true;
							break;
						}
					}

					if (!found) {
						int resId = entry.getValue();

						float density = context.getResources()
								.getDisplayMetrics().densityDpi;

						// densityDpi / 160 is the dp-to-pixel factor, and the cast truncates. For
						// example, size 20 at 320 dpi gives 40 px, and at 213 dpi it gives 26.625,
						// which becomes 26. A size of 0 gives an empty square.
						int intSize = (int) (density * size / 160.0);

						Drawable drawable = context.getResources().getDrawable(
								resId);

						// Bounds must be set before the drawable goes into an ImageSpan, since the
						// span measures and draws from them. The image is forced square whatever
						// its own aspect ratio.
						drawable.setBounds(0, 0, intSize, intSize);

						// EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is typed right
						// before or right after the code.
						spannable.setSpan(new ImageSpan(drawable),
								matcher.start(), matcher.end(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						modified = true;
					}
				}
			}
		}

		return modified;
	}

	/**
	 * Works on the EditText's own Editable, so spans land in the live field. If the view's text is
	 * not editable, getEditableText returns null and this returns false. editText itself must not
	 * be null.
	 */
	public static boolean applyEmoticonsToEditText(Context context,
			EditText editText, int size) {
		return applyEmoticons(context, editText.getEditableText(), size);
	}

	/**
	 * One factory is shared by all calls, and newSpannable builds a fresh Spannable from the given
	 * text each time.
	 */
	private static final Spannable.Factory spannableFactory = Spannable.Factory
			.getInstance();

	/**
	 * Cache for emoticonPatterns(). It is null until the first call and then holds the same map
	 * from then on.
	 */
	private static Map<Pattern, Integer> emoticonPatterns = null;

	/**
	 * Cache for emoticonResourceIds(), filled on its first call and reused afterwards.
	 */
	private static List<Integer> emoticonResourceIds = null;

	/**
	 * Builds the map on the first call and caches it. Later calls return the same mutable HashMap,
	 * so a caller that changes it changes what applyEmoticons matches.
	 */
	public static Map<Pattern, Integer> emoticonPatterns() {
		if (null != emoticonPatterns) {
			return emoticonPatterns;

		} else {
			final Map<Pattern, Integer> patterns = new HashMap<Pattern, Integer>();

			// Pattern.quote makes each code literal, so characters such as ( ) | * ? $ ^ and .
			// match themselves. Pattern does not override equals or hashCode, so each compiled key
			// is a distinct entry by identity.
			patterns.put(Pattern.compile(Pattern.quote(":)")),
					ResourceHelper.getDrawableId("e_0"));

			patterns.put(Pattern.compile(Pattern.quote("o.O")),
					ResourceHelper.getDrawableId("e_1"));

			patterns.put(Pattern.compile(Pattern.quote(":-(")),
					ResourceHelper.getDrawableId("e_2"));

			patterns.put(Pattern.compile(Pattern.quote("3:-)")),
					ResourceHelper.getDrawableId("e_3"));

			patterns.put(Pattern.compile(Pattern.quote(":(")),
					ResourceHelper.getDrawableId("e_4"));

			patterns.put(Pattern.compile(Pattern.quote(":-O")),
					ResourceHelper.getDrawableId("e_5"));

			patterns.put(Pattern.compile(Pattern.quote("8-)")),
					ResourceHelper.getDrawableId("e_6"));

			patterns.put(Pattern.compile(Pattern.quote(":D")),
					ResourceHelper.getDrawableId("e_7"));

			patterns.put(Pattern.compile(Pattern.quote(">(")),
					ResourceHelper.getDrawableId("e_8"));

			patterns.put(Pattern.compile(Pattern.quote("<3")),
					ResourceHelper.getDrawableId("e_9"));

			patterns.put(Pattern.compile(Pattern.quote("^_^")),
					ResourceHelper.getDrawableId("e_10"));

			patterns.put(Pattern.compile(Pattern.quote(":v")),
					ResourceHelper.getDrawableId("e_11"));

			patterns.put(Pattern.compile(Pattern.quote("(U)")),
					ResourceHelper.getDrawableId("e_12"));

			patterns.put(Pattern.compile(Pattern.quote("-_-")),
					ResourceHelper.getDrawableId("e_13"));

			patterns.put(Pattern.compile(Pattern.quote("8|")),
					ResourceHelper.getDrawableId("e_14"));

			patterns.put(Pattern.compile(Pattern.quote(":P")),
					ResourceHelper.getDrawableId("e_15"));

			patterns.put(Pattern.compile(Pattern.quote(":-/")),
					ResourceHelper.getDrawableId("e_16"));

			patterns.put(Pattern.compile(Pattern.quote(";)")),
					ResourceHelper.getDrawableId("e_17"));

			patterns.put(Pattern.compile(Pattern.quote(":*")),
					ResourceHelper.getDrawableId("e_18"));

			patterns.put(Pattern.compile(Pattern.quote("(y)")),
					ResourceHelper.getDrawableId("e_19"));

			patterns.put(Pattern.compile(Pattern.quote(":~")),
					ResourceHelper.getDrawableId("e_20"));

			patterns.put(Pattern.compile(Pattern.quote(":B")),
					ResourceHelper.getDrawableId("e_21"));

			patterns.put(Pattern.compile(Pattern.quote(":|")),
					ResourceHelper.getDrawableId("e_22"));

			patterns.put(Pattern.compile(Pattern.quote(":+")),
					ResourceHelper.getDrawableId("e_23"));

			patterns.put(Pattern.compile(Pattern.quote(":$")),
					ResourceHelper.getDrawableId("e_24"));

			patterns.put(Pattern.compile(Pattern.quote(":X")),
					ResourceHelper.getDrawableId("e_25"));

			patterns.put(Pattern.compile(Pattern.quote(":Z")),
					ResourceHelper.getDrawableId("e_26"));

			patterns.put(Pattern.compile(Pattern.quote(":'(")),
					ResourceHelper.getDrawableId("e_27"));

			patterns.put(Pattern.compile(Pattern.quote(":-|")),
					ResourceHelper.getDrawableId("e_28"));

			patterns.put(Pattern.compile(Pattern.quote(":-H")),
					ResourceHelper.getDrawableId("e_29"));

			patterns.put(Pattern.compile(Pattern.quote("(w)")),
					ResourceHelper.getDrawableId("e_30"));

			patterns.put(Pattern.compile(Pattern.quote(":-F")),
					ResourceHelper.getDrawableId("e_31"));

			patterns.put(Pattern.compile(Pattern.quote(";P")),
					ResourceHelper.getDrawableId("e_32"));

			patterns.put(Pattern.compile(Pattern.quote(";D")),
					ResourceHelper.getDrawableId("e_33"));

			patterns.put(Pattern.compile(Pattern.quote(";O")),
					ResourceHelper.getDrawableId("e_34"));

			patterns.put(Pattern.compile(Pattern.quote(";G")),
					ResourceHelper.getDrawableId("e_35"));

			patterns.put(Pattern.compile(Pattern.quote("|-)")),
					ResourceHelper.getDrawableId("e_36"));

			patterns.put(Pattern.compile(Pattern.quote(":!")),
					ResourceHelper.getDrawableId("e_37"));

			patterns.put(Pattern.compile(Pattern.quote(":L")),
					ResourceHelper.getDrawableId("e_38"));

			patterns.put(Pattern.compile(Pattern.quote(":>")),
					ResourceHelper.getDrawableId("e_39"));

			patterns.put(Pattern.compile(Pattern.quote(":;")),
					ResourceHelper.getDrawableId("e_40"));

			patterns.put(Pattern.compile(Pattern.quote(";-S")),
					ResourceHelper.getDrawableId("e_41"));

			patterns.put(Pattern.compile(Pattern.quote(":?")),
					ResourceHelper.getDrawableId("e_42"));

			patterns.put(Pattern.compile(Pattern.quote(";-X")),
					ResourceHelper.getDrawableId("e_43"));

			patterns.put(Pattern.compile(Pattern.quote(";-!")),
					ResourceHelper.getDrawableId("e_44"));

			patterns.put(Pattern.compile(Pattern.quote("/--")),
					ResourceHelper.getDrawableId("e_45"));

			patterns.put(Pattern.compile(Pattern.quote("&-(")),
					ResourceHelper.getDrawableId("e_46"));

			patterns.put(Pattern.compile(Pattern.quote(">-|")),
					ResourceHelper.getDrawableId("e_47"));

			patterns.put(Pattern.compile(Pattern.quote(":--|")),
					ResourceHelper.getDrawableId("e_48"));

			patterns.put(Pattern.compile(Pattern.quote("X-)")),
					ResourceHelper.getDrawableId("e_49"));

			patterns.put(Pattern.compile(Pattern.quote(";-A")),
					ResourceHelper.getDrawableId("e_50"));

			patterns.put(Pattern.compile(Pattern.quote("8*")),
					ResourceHelper.getDrawableId("e_51"));

			patterns.put(Pattern.compile(Pattern.quote("(shit)")),
					ResourceHelper.getDrawableId("e_52"));

			patterns.put(Pattern.compile(Pattern.quote("(n)")),
					ResourceHelper.getDrawableId("e_53"));

			patterns.put(Pattern.compile(Pattern.quote("(ok)")),
					ResourceHelper.getDrawableId("e_54"));

			// The field is assigned only after every entry is in place, so it is never set to a
			// partly filled map.
			emoticonPatterns = patterns;

			return emoticonPatterns;
		}
	}

	/**
	 * Returns the ordered ids for e_0 through e_54, built on the first call and cached like the
	 * pattern map. Index i is the drawable the pattern map uses for emoticons[i].
	 */
	public static List<Integer> emoticonResourceIds() {
		if (null != emoticonResourceIds) {
			return emoticonResourceIds;

		} else {
			final List<Integer> resourceIds = new ArrayList<Integer>();
			resourceIds.add(ResourceHelper.getDrawableId("e_0"));
			resourceIds.add(ResourceHelper.getDrawableId("e_1"));
			resourceIds.add(ResourceHelper.getDrawableId("e_2"));
			resourceIds.add(ResourceHelper.getDrawableId("e_3"));
			resourceIds.add(ResourceHelper.getDrawableId("e_4"));
			resourceIds.add(ResourceHelper.getDrawableId("e_5"));
			resourceIds.add(ResourceHelper.getDrawableId("e_6"));
			resourceIds.add(ResourceHelper.getDrawableId("e_7"));
			resourceIds.add(ResourceHelper.getDrawableId("e_8"));
			resourceIds.add(ResourceHelper.getDrawableId("e_9"));
			resourceIds.add(ResourceHelper.getDrawableId("e_10"));
			resourceIds.add(ResourceHelper.getDrawableId("e_11"));
			resourceIds.add(ResourceHelper.getDrawableId("e_12"));
			resourceIds.add(ResourceHelper.getDrawableId("e_13"));
			resourceIds.add(ResourceHelper.getDrawableId("e_14"));
			resourceIds.add(ResourceHelper.getDrawableId("e_15"));
			resourceIds.add(ResourceHelper.getDrawableId("e_16"));
			resourceIds.add(ResourceHelper.getDrawableId("e_17"));
			resourceIds.add(ResourceHelper.getDrawableId("e_18"));
			resourceIds.add(ResourceHelper.getDrawableId("e_19"));
			resourceIds.add(ResourceHelper.getDrawableId("e_20"));
			resourceIds.add(ResourceHelper.getDrawableId("e_21"));
			resourceIds.add(ResourceHelper.getDrawableId("e_22"));
			resourceIds.add(ResourceHelper.getDrawableId("e_23"));
			resourceIds.add(ResourceHelper.getDrawableId("e_24"));
			resourceIds.add(ResourceHelper.getDrawableId("e_25"));
			resourceIds.add(ResourceHelper.getDrawableId("e_26"));
			resourceIds.add(ResourceHelper.getDrawableId("e_27"));
			resourceIds.add(ResourceHelper.getDrawableId("e_28"));
			resourceIds.add(ResourceHelper.getDrawableId("e_29"));
			resourceIds.add(ResourceHelper.getDrawableId("e_30"));
			resourceIds.add(ResourceHelper.getDrawableId("e_31"));
			resourceIds.add(ResourceHelper.getDrawableId("e_32"));
			resourceIds.add(ResourceHelper.getDrawableId("e_33"));
			resourceIds.add(ResourceHelper.getDrawableId("e_34"));
			resourceIds.add(ResourceHelper.getDrawableId("e_35"));
			resourceIds.add(ResourceHelper.getDrawableId("e_36"));
			resourceIds.add(ResourceHelper.getDrawableId("e_37"));
			resourceIds.add(ResourceHelper.getDrawableId("e_38"));
			resourceIds.add(ResourceHelper.getDrawableId("e_39"));
			resourceIds.add(ResourceHelper.getDrawableId("e_40"));
			resourceIds.add(ResourceHelper.getDrawableId("e_41"));
			resourceIds.add(ResourceHelper.getDrawableId("e_42"));
			resourceIds.add(ResourceHelper.getDrawableId("e_43"));
			resourceIds.add(ResourceHelper.getDrawableId("e_44"));
			resourceIds.add(ResourceHelper.getDrawableId("e_45"));
			resourceIds.add(ResourceHelper.getDrawableId("e_46"));
			resourceIds.add(ResourceHelper.getDrawableId("e_47"));
			resourceIds.add(ResourceHelper.getDrawableId("e_48"));
			resourceIds.add(ResourceHelper.getDrawableId("e_49"));
			resourceIds.add(ResourceHelper.getDrawableId("e_50"));
			resourceIds.add(ResourceHelper.getDrawableId("e_51"));
			resourceIds.add(ResourceHelper.getDrawableId("e_52"));
			resourceIds.add(ResourceHelper.getDrawableId("e_53"));
			resourceIds.add(ResourceHelper.getDrawableId("e_54"));

			emoticonResourceIds = resourceIds;

			return emoticonResourceIds;
		}
	}


}

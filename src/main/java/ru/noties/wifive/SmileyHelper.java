/*
 * Maps typed emoticon codes to drawables in two ways: a static list of code and drawable pairs,
 * and an InputFilter that turns a typed code into an inline image. The filter acts only when the
 * whole inserted text equals one code, so a code typed one character at a time, or pasted inside
 * longer text, stays plain text. The returned SpannableString keeps the original characters and
 * lays an ImageSpan over them, so the underlying text is still the code.
 */
package ru.noties.wifive;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.List;

public class SmileyHelper {
	
	/**
	 * Built from the SMILEY_ constants. The filter matches only the constants, so a code added
	 * only to this list is never turned into an image.
	 */
	private static List<Smiley> smileys = new ArrayList<Smiley>();
	
	private static final String SMILEY_01 = "=)";
	private static final String SMILEY_02 = "xD";
	private static final String SMILEY_03 = ":p";
	private static final String SMILEY_04 = "*D:";
	private static final String SMILEY_05 = ";_;";
	private static final String SMILEY_06 = "=(";
	private static final String SMILEY_07 = ":o";
	private static final String SMILEY_08 = "o_O";
	private static final String SMILEY_09 = "o_o";
	private static final String SMILEY_10 = "^_^";
	private static final String SMILEY_11 = "T_T";
	private static final String SMILEY_12 = ":3";
	private static final String SMILEY_13 = "-.-";
	private static final String SMILEY_14 = ">_<";
	private static final String SMILEY_15 = "=.=";
	private static final String SMILEY_16 = ">(";
	private static final String SMILEY_17 = "D:<";
	private static final String SMILEY_18 = "[]8<";
	private static final String SMILEY_19 = "B)";
	private static final String SMILEY_21 = ";)";
	private static final String SMILEY_22 = "o:)";
	private static final String SMILEY_23 = "*>D";
	private static final String SMILEY_24 = ")>D";
	
	
	
	static {
		smileys.add(new Smiley(SMILEY_01, R.drawable.smiley_01));
		smileys.add(new Smiley(SMILEY_02, R.drawable.smiley_02));
		smileys.add(new Smiley(SMILEY_03, R.drawable.smiley_03));
		smileys.add(new Smiley(SMILEY_04, R.drawable.smiley_04));
		smileys.add(new Smiley(SMILEY_05, R.drawable.smiley_05));
		smileys.add(new Smiley(SMILEY_06, R.drawable.smiley_06));
		smileys.add(new Smiley(SMILEY_07, R.drawable.smiley_07));
		smileys.add(new Smiley(SMILEY_08, R.drawable.smiley_08));
		smileys.add(new Smiley(SMILEY_09, R.drawable.smiley_09));
		smileys.add(new Smiley(SMILEY_10, R.drawable.smiley_10));
		smileys.add(new Smiley(SMILEY_11, R.drawable.smiley_11));
		smileys.add(new Smiley(SMILEY_12, R.drawable.smiley_12));
		smileys.add(new Smiley(SMILEY_13, R.drawable.smiley_13));
		smileys.add(new Smiley(SMILEY_14, R.drawable.smiley_14));
		smileys.add(new Smiley(SMILEY_15, R.drawable.smiley_15));
		smileys.add(new Smiley(SMILEY_16, R.drawable.smiley_16));
		smileys.add(new Smiley(SMILEY_17, R.drawable.smiley_17));
		smileys.add(new Smiley(SMILEY_18, R.drawable.smiley_18));
		smileys.add(new Smiley(SMILEY_19, R.drawable.smiley_19));
		smileys.add(new Smiley(SMILEY_21, R.drawable.smiley_21));
		smileys.add(new Smiley(SMILEY_22, R.drawable.smiley_22));
		smileys.add(new Smiley(SMILEY_23, R.drawable.smiley_23));
		smileys.add(new Smiley(SMILEY_24, R.drawable.smiley_24));
	}
	
	
	/**
	 * Returns the shared static list itself, so a caller that adds or removes entries changes what
	 * every later caller sees.
	 */
	public static List<Smiley> getSmileys() {
		return smileys;
	}
	
	/**
	 * The Context is needed to build each ImageSpan; inputFilterString and spannableString are
	 * overwritten on every call, so no state carries over from one call to the next.
	 */
	public static class SmileyInputFilter implements InputFilter {
		
		private Context context;
		private String inputFilterString;
		private SpannableString spannableString;
		
		public SmileyInputFilter(Context context) {
			this.context = context;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// The match is against the whole of source, not only the start to end range the
			// framework passes, and it is case-sensitive, so "XD" does not match SMILEY_02.
			inputFilterString = source.toString();
			
			// Each branch passes the code's own length as spanEnd so the image covers every
			// character: "=)" gives 0 to 2, "*D:" gives 0 to 3 and "[]8<" gives 0 to 4. A new code
			// needs a constant, a list entry and a branch here with the matching length.
			if(SMILEY_01.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_01, 0, 2);
			} else if(SMILEY_02.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_02, 0, 2);
			} else if(SMILEY_03.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_03, 0, 2);
			} else if(SMILEY_04.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_04, 0, 3);
			} else if(SMILEY_05.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_05, 0, 3);
			} else if(SMILEY_06.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_06, 0, 2);
			} else if(SMILEY_07.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_07, 0, 2);
			} else if(SMILEY_08.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_08, 0, 3);
			} else if(SMILEY_09.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_09, 0, 3);
			} else if(SMILEY_10.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_10, 0, 3);
			} else if(SMILEY_11.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_11, 0, 3);
			} else if(SMILEY_12.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_12, 0, 2);
			} else if(SMILEY_13.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_13, 0, 3);
			} else if(SMILEY_14.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_14, 0, 3);
			} else if(SMILEY_15.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_15, 0, 3);
			} else if(SMILEY_16.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_16, 0, 2);
			} else if(SMILEY_17.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_17, 0, 3);
			} else if(SMILEY_18.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_18, 0, 4);
			} else if(SMILEY_19.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_19, 0, 2);
			} else if(SMILEY_21.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_21, 0, 2);
			} else if(SMILEY_22.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_22, 0, 3);
			} else if(SMILEY_23.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_23, 0, 3);
			} else if(SMILEY_24.equals(inputFilterString)) {
                source = getSmiley(source, R.drawable.smiley_24, 0, 3);
			}
			
			// Returning source, changed or not, makes it the text that gets inserted; with no
			// match it holds the same characters as typed.
			return source;
		}
		
		/**
		 * Wraps source in a new span-capable copy and covers [spanStart, spanEnd) with one
		 * image. spanEnd must not exceed the length of source.
		 */
		public SpannableString getSmiley(CharSequence source, int drawable, int spanStart, int spanEnd) {
			// The SpannableString copy keeps any spans source already carried, and
			// SPAN_EXCLUSIVE_EXCLUSIVE stops text typed right before or after the code from
			// joining the image span.
			spannableString = new SpannableString(source);
			spannableString.setSpan(new ImageSpan(context, drawable), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return spannableString;
		}
		
	}

}

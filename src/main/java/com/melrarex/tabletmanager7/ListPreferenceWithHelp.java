package com.melrarex.tabletmanager7;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * The Class ListPreferenceWithHelp.
 */
public class ListPreferenceWithHelp extends ListPreference
{

	/**
	 * Instantiates a new list preference with help.
	 *
	 * @param context
	 * the context
	 * @param attrs
	 * the attrs
	 * @param defStyleAttr
	 * the def style attr
	 * @param defStyleRes
	 * the def style res
	 */
	public ListPreferenceWithHelp(Context context, AttributeSet attrs
								  , int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Instantiates a new list preference with help.
	 *
	 * @param context
	 * the context
	 * @param attrs
	 * the attrs
	 * @param defStyleAttr
	 * the def style attr
	 */
	public ListPreferenceWithHelp(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Instantiates a new list preference with help.
	 *
	 * @param context
	 * the context
	 * @param attrs
	 * the attrs
	 */
	public ListPreferenceWithHelp(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Instantiates a new list preference with help.
	 *
	 * @param context
	 * the context
	 */
	public ListPreferenceWithHelp(Context context)
	{
		// This passes null attributes to the two-argument constructor.
		super(context, null);
	}

	/**
	 * These defaults supply the help button label and the page it opens. Both fields are public,
	 * so they can be set per instance, and helpUrl must parse as a viewable URI.
	 */
	public String helpUrl = "http://www.google.com";
	public String helpLabel = "Help";


}

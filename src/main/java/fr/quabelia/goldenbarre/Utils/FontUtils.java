/*
 * Sets a typeface on text views: applyFont changes only the given view if it is a TextView, while
 * deepApplyFont walks a view tree and applies it to every TextView leaf. The Fragment overloads
 * pass the fragment's activity on to the Activity versions.
 */
package fr.quabelia.goldenbarre.Utils;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils
{
	public static void applyFont(Fragment parentFragment, Typeface tf, View toApply)
	{
		FontUtils.applyFont(parentFragment.getActivity(), tf, toApply);
	}
	
	public static void deepApplyFont(Fragment parentFragment, Typeface tf, View toApply)
	{
		FontUtils.deepApplyFont(parentFragment.getActivity(), tf, toApply);
	}
	
	/***
	 * Apply tf TypeFace to each Texview found into the hierarchy of toApply view
	 * @param activity
	 * @param tf
	 * @param toApply
	 */
	public static void deepApplyFont(Activity activity, Typeface tf, View toApply)
	{
		// Containers recurse into each child; a TextView leaf gets the font and any other leaf is
		// left alone.
		if(toApply instanceof ViewGroup)
		{
			for(int i=0; i<((ViewGroup) toApply).getChildCount(); i++)
			{
				FontUtils.deepApplyFont(activity, tf, ((ViewGroup) toApply).getChildAt(i));
			}
		}
		else if(toApply instanceof TextView)
		{
			FontUtils.applyFont(activity, tf, toApply);
		}
	}
	
	public static void applyFont(Activity activity, Typeface tf, View toApply)
	{
		if(toApply instanceof TextView)
		{
			TextView tv = (TextView) toApply;
			tv.setTypeface(tf);
		}
	}
}

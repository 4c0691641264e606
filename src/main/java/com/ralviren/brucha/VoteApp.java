/*
 * Keeps a counter and a vote flag in the private "voteParams" shared preferences, read and written
 * through static helpers.
 */
package com.ralviren.brucha;

import android.content.Context;
import android.content.SharedPreferences;

public class VoteApp {

    private static SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences("voteParams", Context.MODE_PRIVATE);
    }

    public static int getCount(Context context) {
        return getPreferences(context).getInt("count",0);
    }

    public static void incrementCount(Context context) {
        int count = getCount(context);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // A missing key reads as 0, so the first call stores 1, and a stored 2 becomes 3; commit
        // writes synchronously.
        editor.putInt("count", ++count).commit();
    }

    /**
     * Returns false until setVote has stored a value.
     */
    public static boolean isVote(Context context) { return getPreferences(context).getBoolean("vote",false); }
    public static void setVote(Context context, boolean isVote){
        getPreferences(context).edit().putBoolean("vote",isVote).commit();
    }

}

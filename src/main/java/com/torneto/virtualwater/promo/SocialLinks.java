/*
 * Builds and starts view intents for the publisher's pages. The rating and more-apps links go
 * through StoreHelper, which falls back to a web address when nothing opens the store link. The
 * Twitter and Facebook links are aimed at their own apps only when those packages are installed.
 */
package com.torneto.virtualwater.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.torneto.virtualwater.R;

/**
 * Links to the publisher's store list and social pages, in their apps where installed.
 */
public class SocialLinks {

    private static SocialLinks instance;

    public static SocialLinks getInstance( Context ctx ) {
        if ( instance == null ) instance = new SocialLinks();
        return instance;
    }

    /**
     * The store page of this app, for rating.
     */
    public void openAppPage( Activity activity, String name, String altName ) {
        StoreHelper.getInstance( activity ).openStore( activity, name, altName );
    }

    public void showMoreApps( Activity activity, String publisher ) {
        StoreHelper.open( activity, "market://search?q=pub:" + publisher,
                "https://play.google.com/store/apps/developer?id=" + publisher );
    }

    public static void openTwitter( Activity activity ) {
        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( activity.getString( R.string.twitter_www ) ) );
        // Without a package set, whatever app handles the web address takes the intent.
        if ( StoreHelper.isInstalled( "com.twitter.android", activity ) ) intent.setPackage( "com.twitter.android" );
        activity.startActivity( intent );
    }

    public static Intent getFacebookIntent( PackageManager pm, String url, String pageId ) {
        try {
            pm.getPackageInfo( "com.facebook.katana", 0 );
            return new Intent( Intent.ACTION_VIEW, Uri.parse( "fb://page/" + pageId ) );
        } catch ( PackageManager.NameNotFoundException e ) {
            return new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
        }
    }
}

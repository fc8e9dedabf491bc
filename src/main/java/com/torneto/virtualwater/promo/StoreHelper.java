/*
 * Opens store listings. isInstalled probes the package manager. openStore picks which package id
 * to show. open tries the store scheme first and retries with the web address when no activity can
 * handle it.
 */
package com.torneto.virtualwater.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Looks up installed apps and opens store pages, on the web where no store app takes them.
 */
public class StoreHelper {

    private static StoreHelper instance;

    public static StoreHelper getInstance( Context ctx ) {
        if ( instance == null ) instance = new StoreHelper();
        return instance;
    }

    public static boolean isInstalled( String packageName, Context ctx ) {
        try {
            // Flags 0 request no extra data; only whether the lookup throws matters.
            ctx.getPackageManager().getPackageInfo( packageName, 0 );
            return true;
        } catch ( PackageManager.NameNotFoundException e ) {
            return false;
        }
    }

    /**
     * Opens the store page of an app. The second name is taken only where this copy of the app
     * runs under its own second name.
     */
    public void openStore( Activity activity, String name, String altName ) {
        // When the running package equals the name PromoManager returns for 313, altName is used;
        // otherwise name.
        String id = activity.getPackageName().equals( PromoManager.getAltPackageName( 313 ) ) ? altName : name;
        open( activity, "market://details?id=" + id, "https://play.google.com/store/apps/details?id=" + id );
    }

    /**
     * Views uri, or webUri when no app takes uri.
     */
    static void open( Activity activity, String uri, String webUri ) {
        try {
            activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) ) );
        } catch ( ActivityNotFoundException e ) {
            activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( webUri ) ) );
        }
    }
}

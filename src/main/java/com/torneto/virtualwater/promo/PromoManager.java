/*
 * Shows icons of apps not installed on the device in a set of image views, rotating which apps
 * come first over time. showPromos reads the saved rotation index and time from SharedPreferences,
 * advances the index once more than two minutes have passed, refreshes each app's installed flag,
 * hides every slot and fills slots in order with uninstalled apps from that index, wrapping around
 * the list. Tapping a shown icon opens the store with the app's primary and alternate package
 * names.
 */
package com.torneto.virtualwater.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * All state is static, and init() must run before showPromos(), which reads slotIds and storeHelper.
 */
public class PromoManager {

    /**
     * Available Apps for promo
     */
    public static final AppIcon apps[] = {
            new AppIcon( 210 ),
            new AppIcon( 305 ),
            new AppIcon( 307 ),
            new AppIcon( 312 ),
/* 4     */	new AppIcon( 1 ),
            new AppIcon( 300 ),
            new AppIcon( 306 ),
            new AppIcon( 309 ),
/* 9     */	new AppIcon( 314 ),
            new AppIcon( 201 ),
            new AppIcon( 301 ),
            new AppIcon( 304 ),
            new AppIcon( 308 )
    };

    /**
     * Android identifiers of views to display app icons (promo slots)
     */
    static int slotIds[];
    /**
     * Set by init and used by each shown icon's click listener.
     */
    static StoreHelper storeHelper;
    /**
     * Rebuilt on each showPromos call with the apps given a slot, in slot order.
     */
    static ArrayList<AppIcon> shownApps;

    public static final String getPackageName( int appId ) {

        switch ( appId ) {
            // Id 313 is listed here but is not in apps, so it is never promoted.
            case 313: return "com.torneto.virtualwater";
            case 312: return "com.torneto.virtualcola";
            case 210: return "com.just4funmobile.donthugme";
            case 201: return "com.just4funmobile.catwalksinphone";
            case 1: return "com.torneto.snakeonscreen";
            case 305: return "com.apps4you.lighter";
            case 307: return "com.apps4you.electricshaver";
            case 314: return "com.apps4you.schoolbell";
            case 306: return "com.apps4you.stungun";
            case 309: return "com.apps4you.virtualmilk";
            case 301: return "com.apps4you.spraycan";
            case 304: return "com.apps4you.lasersword";
            case 300: return "com.apps4you.policesiren";
            case 308: return "com.apps4you.virtualcoffee";
        }
        // Unlisted ids return the text "null", not a null reference.
        return "null";
    }
    /**
     * Same ids as getPackageName, mapped to the other package name each app may be published
     * under; some ids map to the same name in both.
     */
    public static final String getAltPackageName( int appId ) {

        switch ( appId ) {
            case 313: return "com.sam.virtualwater";
            case 312: return "com.sam.virtualcola";
            case 210: return "com.just4funmobile.donthugme";
            case 201: return "com.just4funmobile.catwalksinphone";
            case 1: return "com.torneto.snakeonscreen";
            case 305: return "com.sam.lighter";
            case 307: return "com.sam.electricshaver";
            case 314: return "com.apps4you.schoolbell";
            case 306: return "com.sam.stungun";
            case 309: return "com.sam.virtualmilk";
            case 301: return "com.sam.spraycan";
            case 304: return "com.sam.lasersword";
            case 300: return "com.sam.policesiren";
            case 308: return "com.sam.virtualcoffee";
        }
        return "null";
    }

    private static int refreshInstalled( Context ctx ) {
        int nNotInstalled = 0;
        for ( int i = 0; i < apps.length; i++ ) {
            // Checks the primary name first and the alternate name only when the primary is not
            // found.
            apps[i].installed = ( StoreHelper.isInstalled( getPackageName( apps[i].appId ), ctx ) );
            if ( !apps[i].installed ) apps[i].installed =
                    ( StoreHelper.isInstalled( getAltPackageName( apps[i].appId ), ctx ) );
            if ( !apps[i].installed ) nNotInstalled++;
        }
        return nNotInstalled;
    }

    /**
     * Can be called after init();
     *
     * @param activity to show views of (no slot number !)
     */
    public static void showPromos( final Activity activity ) {
        // getRotationTime returns Long.MIN_VALUE when nothing was saved; the current time is used
        // then, so dt starts at zero.
        long rtime = getRotationTime( activity );
        if ( rtime == Long.MIN_VALUE ) { // first time use
            rtime = System.currentTimeMillis();
            saveRotationTime( activity );
        }
        int index = getRotationIndex( activity );

        final long dt = System.currentTimeMillis() - rtime;
        // Rotation happens at most once per call once more than two minutes (120000 ms) have
        // passed since the saved time.
        if ( dt > 2 * 60 * 1000 ) {
            // Advances by one less than the slot count and resets to 0 instead of wrapping: with
            // 13 apps and 4 slots, index 11 becomes 14, which exceeds 12 and becomes 0.
            index += slotIds.length-1;
            if ( index > apps.length - 1 ) index = 0;
            saveRotationIndex( activity, index );
            saveRotationTime( activity );
        }

        // refresh the installed state of the promoted apps
        refreshInstalled( activity );

        shownApps = new ArrayList<>();

        // hide all views first
        for ( int i = 0; i < slotIds.length; i++ ) {
            final ImageView image = activity.findViewById( slotIds[ i ] );
            image.setVisibility(View.INVISIBLE);
        }

        // i caps the scan at one pass over apps, so no app is shown twice; slot advances only for
        // uninstalled apps.
        for ( int i = 0, slot = 0; i < apps.length && slot < slotIds.length; i++ ) {
            // Wraps the scan: starting at 11 with 13 apps, it visits 11, 12, 0, 1 and so on.
            if ( index > apps.length - 1 ) index = 0;
            final AppIcon app = apps[ index++ ];
            if ( app.installed ) continue;
            // slot advances before the null check, so a missing view leaves that slot empty and
            // skips the app.
            final ImageView image = activity.findViewById( slotIds[ slot++ ] );
            if ( image != null ) {
                shownApps.add(app);

                image.setImageResource( app.getDrawableId( activity ) );
                image.setVisibility(View.VISIBLE);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick( View view) {
                        // Both package names are handed to the store helper on each tap.
                        storeHelper.openStore(activity, getPackageName(app.appId), getAltPackageName(app.appId));
                    }
                });
                // slot was already incremented above, so slot - 1 is this image's slot index.
                app.slot = slotIds[ slot - 1 ];
            }
        }
    }

    public static final long getRotationTime( Context ctx ) {
        // Rotation time and index share one preferences file under these fixed keys.
        final SharedPreferences settings = ctx.getSharedPreferences( "beerinphone.shared.name", Context.MODE_PRIVATE );
        return settings.getLong( "cockroachesinphone.othergamesrotationtime", Long.MIN_VALUE );
    }

    public static final void saveRotationTime( Context ctx ) {
        final SharedPreferences settings = ctx.getSharedPreferences( "beerinphone.shared.name", Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = settings.edit();
        // Stores the current clock time, so each save restarts the two-minute window.
        editor.putLong( "cockroachesinphone.othergamesrotationtime", System.currentTimeMillis() );
        editor.commit();
    }

    public static final int getRotationIndex( Context ctx ) {
        final SharedPreferences settings = ctx.getSharedPreferences( "beerinphone.shared.name", Context.MODE_PRIVATE );
        return settings.getInt( "cockroachesinphone.othergamesrotationindex", 0 );
    }

    public static final void saveRotationIndex( Context ctx, int value ) {
        final SharedPreferences settings = ctx.getSharedPreferences( "beerinphone.shared.name", Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt( "cockroachesinphone.othergamesrotationindex", value );
        editor.commit();
    }

    /**
     * Should be called before showPromos()
     *
     * @param slotViewIds - Identifiers of Views for displaying icon
     */
    public static void init( Context ctx, int[] slotViewIds ) {
        // Keeps the caller's array itself; showPromos reads its length and ids on each call.
        slotIds = slotViewIds;
        storeHelper = StoreHelper.getInstance( ctx );
    }
}

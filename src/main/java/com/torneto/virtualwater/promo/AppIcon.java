/*
 * Holds one promoted app's id, the slot view it was shown in and whether it is installed.
 */
package com.torneto.virtualwater.promo;

import android.content.Context;

/**
 * Holds app icon properties
 */
public class AppIcon {
    int appId;
    int slot;
    boolean installed;

    public AppIcon ( int appId ) {
        this.appId = appId;
    }

    public int getDrawableId( Context ctx ) {
        // Looks up a drawable named "apps_" plus the id, such as apps_305; getIdentifier returns 0
        // when none exists.
        return ctx.getResources().getIdentifier( "apps_" + appId, "drawable", ctx.getPackageName() );
    }
}

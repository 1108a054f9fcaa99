/*
 * Check box whose button tint can follow theme colors. When the flag is on, a four-color
 * ColorStateList built from theme attributes is passed to c.c; when it is off, null is passed
 * instead. The list is built lazily and cached in tintList, and onAttachedToWindow reapplies it if
 * the flag is set and c.a returns null for this view.
 */
package app.ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.syrivex.word.search.generator.R;

import d6.j_2;

import i.b0_2;

import n0.c;

public final class MaterialCheckBox extends b0_2 {
    
    /**
     * Enabled/checked state combinations, in the order of the tint list colors.
     */
    public static final int[][] STATE_COLOR_STATES =
            new int[][] { {android.R.attr.state_enabled,
                    android.R.attr.state_checked},
                    {android.R.attr.state_enabled,
                            -android.R.attr.state_checked},
                    {-android.R.attr.state_enabled,
                            android.R.attr.state_checked},
                    {-android.R.attr.state_enabled,
                            -android.R.attr.state_checked}};
    
    /**
     * Checked on attach to decide whether the theme tint should be passed to c.c again.
     */
    public boolean useMaterialThemeColors;
    public ColorStateList tintList;
    
    @Override
    public final void onAttachedToWindow() {
        
        super.onAttachedToWindow();
        if( useMaterialThemeColors && c.a(
                MaterialCheckBox.this) == null )
            setUseMaterialThemeColors( true );
    }

    /**
     * Builds the tint list once from the theme's colorControlActivated,
     * colorOnSurface and colorSurface.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        
        // The list is cached after the first call; setting tintList to null makes the next call
        // rebuild it from the current theme attributes.
        if( tintList == null ) {
            int iDrawableColorControlActivated = j_2.m( MaterialCheckBox.this,  R.attr.colorControlActivated );
            int iDrawableColorOnSurface = j_2.m( MaterialCheckBox.this,  R.attr.colorOnSurface );
            int iDrawableColorSurface = j_2.m( MaterialCheckBox.this,  R.attr.colorSurface );
            // The colors line up by position with STATE_COLOR_STATES. Each is made by j_2.r from
            // colorSurface and a second color: enabled-checked uses colorControlActivated at 1.00,
            // enabled-unchecked uses colorOnSurface at 0.54, and both disabled states use
            // colorOnSurface at 0.38.
            tintList = new ColorStateList( STATE_COLOR_STATES,
                    new int[] {
                            /* R.attr.colorControlActivated */
                            j_2.r( iDrawableColorSurface, iDrawableColorControlActivated,
                                    1.00f ),

                            /* R.attr.colorOnSurface */
                            j_2.r( iDrawableColorSurface, iDrawableColorOnSurface, 0.54f),
                            j_2.r( iDrawableColorSurface, iDrawableColorOnSurface, 0.38f),
                            j_2.r( iDrawableColorSurface, iDrawableColorOnSurface, 0.38f)
                    });
        }
        return tintList;
    }

    public void setUseMaterialThemeColors( boolean isUseMaterialThemeColors ) {
        
        useMaterialThemeColors = isUseMaterialThemeColors;
        // When the flag is off, null is passed in place of the list, and the cached tintList is
        // kept so that turning the flag back on reuses it.
        if( useMaterialThemeColors )
            c.c(
                    this,
                    getMaterialThemeColorsTintList() );
        else
            c.c(
                    this,
                    null );
    }
    
    public MaterialCheckBox( Context context, AttributeSet attrs ) {
        
        super(context, attrs);
    }
}

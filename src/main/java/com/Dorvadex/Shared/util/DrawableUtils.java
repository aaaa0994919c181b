/*
 * Builds plain rectangle colour backgrounds that change with view state, and clears the state of
 * an existing drawable. createColorStateDrawable makes one ShapeDrawable per colour and registers
 * them in a StateListDrawable; resetState pushes an empty state set, so such a drawable shows its
 * neutral entry.
 */
package com.Dorvadex.Shared.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * utilities and helpers for working with drawables
 * 
 * 
 */
public class DrawableUtils {
    /**
     * empty state for drawables
     */
    private static final int[] EMPTY_STATE_SET = new int[] {};
    
    /**
     * creates a color state drawable based on the input colors
     * @param noneColor color when not focused, pressed or selected
     * @param pressedColor color when pressed
     * @param selectedColor color when focused or selected
     * @return created color state drawable
     */
    public static StateListDrawable createColorStateDrawable(int noneColor, int pressedColor, int selectedColor) {
        ShapeDrawable noneDrawable = new ShapeDrawable(new RectShape());
        noneDrawable.getPaint().setColor(noneColor);
        
        ShapeDrawable pressedDrawable = new ShapeDrawable(new RectShape());
        pressedDrawable.getPaint().setColor(pressedColor);
        
        ShapeDrawable focusedDrawable = new ShapeDrawable(new RectShape());
        focusedDrawable.getPaint().setColor(selectedColor);
        
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so order matters: this entry
        // needs focused, pressed and selected all absent, and a view that is both pressed and
        // focused shows pressedColor because pressed is listed before focused. Focused and
        // selected share one drawable with selectedColor.
        stateListDrawable.addState(new int[]{-android.R.attr.state_focused,-android.R.attr.state_pressed,-android.R.attr.state_selected}, noneDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);        
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, focusedDrawable);
        
        return stateListDrawable;
    }
    
    /**
     * reset state for the drawable
     *  
     * @param drawable to fix
     */
    public static void resetState(Drawable drawable) {
        if (drawable != null) {
                // An empty state set matches the first entry of a drawable from
                // createColorStateDrawable, so it shows noneColor.
                drawable.setState(EMPTY_STATE_SET);
        }	
    }
}

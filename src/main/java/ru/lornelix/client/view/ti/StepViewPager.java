/*
 * A ViewPager subclass with only the constructor that layout inflation calls; it adds no
 * behaviour.
 */
package ru.lornelix.client.view.ti;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of PreviewActivity's step pages.
 */
public class StepViewPager extends ViewPager {

    public StepViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

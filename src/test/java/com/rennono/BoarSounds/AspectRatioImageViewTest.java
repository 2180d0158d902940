/*
 * Checks how AspectRatioImageView sizes itself from its adjust flags, a width ratio and an
 * ancestor named by parentId. Every view gets a 100 by 50 drawable, so a height of half the width
 * shows that the 2:1 shape was kept.
 */
package com.rennono.BoarSounds;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Builds the view from an attribute set: the adjust flags, the id of the ancestor whose width
     * can cap the view, and the share of that width to use.
     */
    private static AspectRatioImageView view(String adjust, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.parentId, "@id/contentAdLayout")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build());
        // Intrinsic size 100 by 50 gives every test the same 2:1 aspect.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST on both axes offers room the view may use but need not fill.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void bothFlagsFitTheDrawableInsideTheSpace() {
        AspectRatioImageView view = view("width|height", "1");
        measure(view, 300, 200);
        // Width 300 fills the offer, and 300 at 2:1 gives height 150, which fits under 200.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void theNamedAncestorCapsTheWidthByItsRatio() {
        AspectRatioImageView view = view("width", "0.5");
        view.setPadding(10, 0, 10, 0);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.contentAdLayout);
        // Fixed 400 by 400 layout params give the ancestor a width without measuring it.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(view);
        // Ancestor width 400 at ratio 0.5, less the padding, leaves 180: the height follows it.
        measure(view, 300, 300);
        assertEquals(90, view.getMeasuredHeight());
    }

    @Test
    public void withoutTheNamedAncestorTheSpaceStaysUncapped() {
        // No view with that id is among the ancestors, so the width stays at the 300 offered and
        // the height at 150.
        AspectRatioImageView view = view("width", "0.5");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        measure(view, 300, 300);
        assertEquals(150, view.getMeasuredHeight());
    }
}

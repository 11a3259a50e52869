/*
 * Tests how AspectRatioImageView measures itself. Every view holds a 600x400 drawable, so the
 * height always follows as two thirds of the width. Each view is measured directly with chosen
 * MeasureSpecs. The cases cover fitting the width, fitting both ways under a limit taken from an
 * ancestor and a width share, and an ancestor id that isn't in the hierarchy.
 */
package com.zalvania.lgunafflma;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView inflate(String fitMode, String parentViewId, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fitMode);
        if (parentViewId != null) {
            // The ancestor id and the width share are only ever given together; without them the
            // view fits the spec alone.
            attrs.addAttribute(R.attr.parentViewId, parentViewId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // The 600x400 intrinsic size gives a 3:2 ratio, and every expected height below comes from
        // it.
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Puts the view in a 400x400 ancestor with the id android.R.id.content.
     */
    private static void inAncestor(AspectRatioImageView view) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
    }

    @Test
    public void fitsTheWidthAndTakesTheHeightFromTheRatio() {
        AspectRatioImageView view = inflate("width", null, null);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        // A width of 300 times 400/600 gives a height of 200.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void fitsBothWaysWithinAShareOfTheAncestor() {
        AspectRatioImageView view = inflate("width|height", "@android:id/content", "0.5");
        inAncestor(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // The ancestor is 400 wide and the share is 0.5, which gives 200 even though the spec
        // would allow 300; 200 x 2/3 = 133.3, cut to 133.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(133, view.getMeasuredHeight());
    }

    @Test
    public void fitsBothWaysInAScrollerThatLeavesTheHeightOpen() {
        AspectRatioImageView view = inflate("width|height", null, null);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        // The height is left unspecified, so there is nothing to fit it to and only the width
        // counts.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void theAncestorLimitsTheWidthOnlyWhereItIsFound() {
        AspectRatioImageView view = inflate("width", "@android:id/content", "0.5");
        inAncestor(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(133, view.getMeasuredHeight());

        AspectRatioImageView elsewhere = inflate("width", "@android:id/list", "0.5");
        // The activity puts the view under its content view, but no ancestor has the list id, so
        // no limit applies and the exact 300 stands.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(elsewhere);
        elsewhere.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, elsewhere.getMeasuredWidth());
        assertEquals(200, elsewhere.getMeasuredHeight());
    }
}

/*
 * Covers three parts of the playlist screen outside the list itself: the ad area staying hidden,
 * AspectRatioImageView's measuring, and the track-info callbacks that open the dialog or a toast.
 * Image tests build the view from layout attributes with a 200x100 drawable and read measure's
 * "WxH" result; callback tests run one callback against a launched activity, settle, and read the
 * latest dialog or toast.
 */
package com.renverix.arijit.singh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Host host = new Host();

    @Test
    public void screenStartsWithoutAdSpace() {
        Audio574426 activity = host.launch();
        View root = activity.getWindow().getDecorView();
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
        // The ad layout is in the view tree but not visible.
        assertFalse(Host.visible(root, R.id.contentAdLayout));
        assertFalse(activity.hasAds());
        assertNull(AdSupport.find(activity));
        // Reloading with no ads must not reveal the area.
        activity.reloadAds();
        assertFalse(Host.visible(root, R.id.contentAdLayout));
    }

    /** An AspectRatioImageView from layout attributes, showing a 200x100 drawable. */
    private AspectRatioImageView image(String adjust, String... more) {
        // adjust is always given; more holds pairs of an attribute id as a decimal string and its
        // value.
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        for (int i = 0; i < more.length; i += 2) {
            attrs.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(host.app, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        // A 2:1 drawable, so every expected size has a height half its width.
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void adjustingBothFitsTheDrawableInsideTheBounds() {
        // The width limits the scale: 300 / 200 = 1.5, and 100 * 1.5 = 150 fits under the 300
        // height bound.
        assertEquals("300x150", measure(image("height|width"), 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST));
    }

    @Test
    public void adjustingTheHeightFollowsTheWidth() {
        // The 1000 height bound does not limit, so the height follows the exact width: 300 / 2 =
        // 150.
        assertEquals("300x150", measure(image("height"), 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));
    }

    @Test
    public void adjustingTheWidthFollowsTheHeight() {
        // The exact height 150 gives a scale of 1.5, so the width is 200 * 1.5 = 300.
        assertEquals("300x150", measure(image("width"), 1000, MeasureSpec.AT_MOST, 150, MeasureSpec.EXACTLY));
    }

    @Test
    public void anUnspecifiedHeightSetsNoBound() {
        // as in a vertical scroll container: both axes fit the width, the width alone keeps its size
        assertEquals("300x150", measure(image("height|width"), 300, MeasureSpec.AT_MOST, 0, MeasureSpec.UNSPECIFIED));
        // With only the width adjusted and no height bound to follow, the drawable keeps its own
        // size.
        assertEquals("200x100", measure(image("width"), 300, MeasureSpec.AT_MOST, 0, MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void aRatioOfAnAncestorCapsTheWidth() {
        AspectRatioImageView view = image("height|width", String.valueOf(R.attr.parentViewId), "@id/scrollview",
                String.valueOf(R.attr.widthRatio), "0.5");
        FrameLayout ancestor = new FrameLayout(view.getContext());
        ancestor.setId(R.id.scrollview);
        // The ancestor is never measured, so the 400 the cap needs can only come from its
        // LayoutParams; it is found by id above the direct parent.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout parent = new FrameLayout(view.getContext());
        ancestor.addView(parent);
        parent.addView(view);
        view.setPadding(20, 0, 0, 0);
        // 400 * 0.5 - 20 = 180 for the drawable (scale 0.9), plus the padding.
        assertEquals("200x90", measure(view, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST));
    }

    private static AudioItem item() {
        return new AudioItem("x.wav", "Item Title", "Item description", AudioItem.Type.FILE);
    }

    private static String dialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A hidden dialog yields a marker string, so it fails any text comparison.
        return dialog.isShowing() ? Host.dialogText(dialog) : "(not showing)";
    }

    @Test
    public void fallbackShowsJustTitleAndDescription() {
        Audio574426 activity = host.launch();
        // A stale artist on the activity must not appear in the fallback dialog.
        activity.trackInfoArtist = "Old Artist";
        new TrackInfoFallback(activity, item()).run();
        host.settle();
        assertEquals("[Track info] [Item Title] [Description] [Item description] [OK]", dialogShown());
    }

    @Test
    public void failureToastsUnableToGetTrackInfo() {
        Audio574426 activity = host.launch();
        new TrackInfoErrorToast(activity).run();
        host.settle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resolveErrorMinusOneKeepsTheBadPage() {
        Audio574426 activity = host.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioItem stream = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3);
        // Code -2 leaves no mark; only -1 records the stream as bad.
        new TrackInfoResolveCallback(activity, stream).onError(stream.uri, -2);
        assertNull(activity.lastBadHtml);
        new TrackInfoResolveCallback(activity, stream).onError(stream.uri, -1);
        assertEquals(stream.uri, activity.lastBadHtml);
        // The stream marked bad is not asked for its figures.
        host.contextMenu(3, 6);
        assertEquals("[Track info] [Live Stream] [Description] [The local stream server's looping broadcast] [OK]", dialogShown());
    }

    @Test
    public void loadedTagsFillArtistAlbumAndYear() {
        Audio574426 activity = host.launch();
        // Tags leave the title alone, and the dialog lists artist, album and year before the
        // description.
        TrackTags tags = new TrackTags();
        tags.artist = "Some Artist";
        tags.album = "Some Album";
        tags.year = "1999";
        new TrackInfoTagCallback(activity, item()).onTagsLoaded(tags);
        host.settle();
        assertEquals("[Track info] [Item Title] [Artist] [Some Artist] [Album] [Some Album] [Year] [1999]"
                + " [Description] [Item description] [OK]", dialogShown());
    }
}

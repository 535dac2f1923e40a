// Stand-in for Fyber's banner controller (com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController).
// bindView places the ad in the given layout; the impression is reported once it is attached to a window.
package com.fyber.inneractive.sdk.external;

import android.view.View;
import android.view.ViewGroup;

public class InneractiveAdViewUnitController extends InneractiveUnitController {
    private InneractiveAdViewEventsListenerWithImpressionData eventsListener;

    public InneractiveAdViewEventsListenerWithImpressionData getEventsListener() {
        return eventsListener;
    }

    public void setEventsListener(InneractiveAdViewEventsListenerWithImpressionData listener) {
        eventsListener = listener;
    }

    public void bindView(ViewGroup container) {
        InneractiveAdSpot spot = adSpot;
        if (container == null || spot == null || !spot.isReady()) {
            return;
        }
        // The ad placed here is a blank View, unlike Fyber's SDK, which renders the ad's creative
        // in the layout.
        View adView = new View(container.getContext());
        adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private boolean impressionSent;

            @Override
            public void onViewAttachedToWindow(View view) {
                if (!impressionSent && eventsListener != null && spot.isReady()) {
                    impressionSent = true;
                    eventsListener.onAdImpression(spot, new ImpressionData(""));
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
        container.removeAllViews();
        container.addView(adView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}

/*
 * Adds a last-search banner next to an embedded web page and keeps it in step with the fragment's
 * view lifecycle. onCreateView inflates the banner into the container's parent, onResume and
 * onConfigurationChanged re-evaluate whether it should show, and onDestroyView removes it. The
 * banner and its parent live in two fields that attachBanner sets and detachBanner clears, so
 * updateBanner does nothing outside that window. When shown, the banner's button opens the saved
 * search URL, and the web content gets bottom padding equal to the banner's height.
 */
package app.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import location.GeoSettings;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.StringUtils;

public class BannerWebFragment extends EmbeddedWebFragment {
   /**
    * Parent the banner was added to; non-null only between a successful attachBanner and the next
    * detachBanner.
    */
   public ViewGroup bannerParent;
   /**
    * Inflated banner; updateBanner checks this field first, so a null here turns the whole update
    * into a no-op.
    */
   public View bannerView;

   public BannerWebFragment() {
      super();
   }

   /**
    * The banner is added only when the container's parent is a CoordinatorLayout or FrameLayout;
    * otherwise both fields stay null. Inflating with attachToRoot false, then setting GONE before
    * addView, means the banner enters the hierarchy already hidden.
    */
   public final void attachBanner(ViewGroup container, LayoutInflater inflater) {
      if (container != null && inflater != null) {
         ViewParent parent = container.getParent();
         if (parent instanceof CoordinatorLayout || parent instanceof FrameLayout) {
            this.bannerParent = (ViewGroup) parent;
            this.bannerView = inflater.inflate(R.layout.view_last_search_plate, this.bannerParent, false);
            this.bannerView.setVisibility(View.GONE);
            this.bannerParent.addView(this.bannerView);
         }
      }
   }

   /**
    * Clears both fields after removal so later updateBanner calls do nothing until the banner is
    * attached again.
    */
   public final void detachBanner() {
      if (this.bannerParent != null && this.bannerView != null) {
         this.bannerParent.removeView(this.bannerView);
         this.bannerView = null;
         this.bannerParent = null;
      }
   }

   /**
    * Shows the banner only when screenHeightDp exceeds 400 and the last search URL and title are
    * both non-empty. Otherwise it hides the banner.
    */
   public final void updateBanner() {
      if (this.bannerView != null) {
         // Settings are read on every call, so each resume or configuration change picks up the
         // latest stored search.
         GeoSettings geoSettings = this.component.getPreferencesManager();
         final String lastSearchUrl = geoSettings.getLastSearchUrl();
         final String lastSearchTitle = geoSettings.getLastSearchTitle();
         // The banner is only shown on tall enough screens
         if (this.bannerView.getResources().getConfiguration().screenHeightDp > 400 && !StringUtils.isEmpty(lastSearchUrl) && !StringUtils.isEmpty(lastSearchTitle)) {
            ((TextView) this.bannerView.findViewById(R.id.message)).setText(this.getString(R.string.message_last_search, lastSearchTitle));
            // lastSearchUrl and lastSearchTitle are captured now. A later settings change needs
            // another updateBanner.
            this.bannerView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View it) {
                  BannerWebFragment.this.analytics.trackEvent(R.string.ga_action_last_search_continue, lastSearchUrl + " " + lastSearchTitle, 1L);
                  BannerWebFragment.this.startActivity(BannerWebFragment.this.intents.forUrl(lastSearchUrl, "https://board.example"));
               }
            });
            // Padding is applied in a posted runnable because the banner's height is only measured
            // in the layout pass that follows making it visible; a banner measured at 56px gives
            // the content 56px of bottom padding.
            this.bannerView.setVisibility(View.VISIBLE);
            if (this.contentView != null) {
               this.contentView.post(new Runnable() {
                  @Override
                  public void run() {
                     View content = BannerWebFragment.this.contentView;
                     // Both fields are checked again because the view may be destroyed and the
                     // banner detached before the runnable runs.
                     if (content != null && BannerWebFragment.this.bannerView != null) {
                        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                              content.getPaddingRight(), BannerWebFragment.this.bannerView.getHeight());
                     }
                  }
               });
            }
         } else {
            // Bottom padding goes back to 0 so no space stays reserved for the hidden banner;
            // left, top and right padding are kept as they are.
            this.bannerView.setVisibility(View.GONE);
            if (this.contentView != null) {
               this.contentView.post(new Runnable() {
                  @Override
                  public void run() {
                     View content = BannerWebFragment.this.contentView;
                     if (content != null && BannerWebFragment.this.bannerView != null) {
                        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                              content.getPaddingRight(), 0);
                     }
                  }
               });
            }
         }
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Re-evaluated because screenHeightDp changes with rotation; a screen that is 400 dp or less
      // tall in landscape hides the banner.
      this.updateBanner();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = super.onCreateView(inflater, container, savedInstanceState);
      // Uses the container the fragment manager passes in, not the view returned by super, to find
      // the banner's parent.
      this.attachBanner(container, inflater);
      return view;
   }

   @Override
   public void onDestroyView() {
      // Removes the banner before the base tears down the view, so it does not stay in the parent
      // after this fragment's view is gone.
      this.detachBanner();
      super.onDestroyView();
   }

   @Override
   public void onResume() {
      super.onResume();
      this.updateBanner();
   }

   /**
    * Packs url, referer and cookies into a new arguments bundle under these keys; the no-argument
    * constructor sets no arguments.
    */
   public BannerWebFragment(String url, Bundle cookies, String referer) {
      Bundle arguments = new Bundle();
      arguments.putString("url", url);
      arguments.putString("referer", referer);
      arguments.putBundle("cookies", cookies);
      setArguments(arguments);
   }
}

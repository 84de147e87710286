/*
 * Decides from an issue's pipe-separated ad setting whether Smart AdServer ads are shown and in
 * which mode, then loads, shows and slides banners. callOnCreate must run first: it parses the ids
 * and, for the "POPUP" type, keeps the banner view, a loader and two slide animations. For any
 * other type it keeps only the ids and the activity. loadAd(page, edition) fills the popup banner,
 * while loadAd(view, …) fills views for pages that isAdPagePosition picks in "PAGES" mode. The
 * response handler shows the banner once loaded and hides it on failure, swipes slide it out, and
 * the animation listener hides it when a slide ends.
 */
package com.maven.mavenflip.util;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Issue;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

public class SmartAdServerUtil {

    private MavenFlipBaseActivity activity;
    private String adtype;
    private String adpages;
    private String pageId;
    private String siteId;
    private String formatId;
    /**
     * Stays false until callOnCreate finds a valid setting, so every is-show check fails before
     * then.
     */
    private boolean adserver = false;
    private Issue issue;
    private SASBannerView mBannerView;
    private LinearLayout layout;
    private Animation left_to_right_animation;
    private Animation right_to_left_animation;

    /**
     * Hiding at the end of either slide keeps the banner gone after a swipe, so isShowAdPopup then
     * reports false.
     */
    private final Animation.AnimationListener animationListener =
            new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBannerView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            };

    /**
     * Visibility changes go through executeOnUIThread because Android views may only be changed on
     * the UI thread.
     */
    private final SASAdView.AdResponseHandler bannerResponseHandler =
            new SASAdView.AdResponseHandler() {

                @Override
                public void adLoadingFailed(Exception e) {
                    Log.e("maven smart", "Ad loadingFailed");
                    mBannerView.executeOnUIThread(new Runnable() {
                        public void run() {
                            mBannerView.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                @Override
                public void adLoadingCompleted(SASAdElement element) {
                    Log.i("maven smart", "Ad loaded");
                    mBannerView.executeOnUIThread(new Runnable() {
                        public void run() {
                            mBannerView.setVisibility(View.VISIBLE);
                            mBannerView.bringToFront();
                        }
                    });
                }

            };

    public void callOnCreate(SASBannerView view, MavenFlipBaseActivity mActivity, Issue mIssue) {
        this.issue = mIssue;
        String[] ids = null;
        if (mIssue != null && mIssue.getAdMagSmart() != null) {
            // "[|]" is a character class matching a literal pipe, since a bare | is regex
            // alternation; for example "123|456|789|2,5" gives siteId "123", formatId "456",
            // pageId "789" and adpages "2,5".
            ids = mIssue.getAdMagSmart().split("[|]");
        }
        Log.d("maven smart", "Criando smart " + this.adserver + "|" + (mIssue != null ? mIssue.getAdMagSmart() : null));
        // Needs at least four parts and a positive first part; Integer.parseInt throws
        // NumberFormatException if that part is not a number.
        adserver = ((ids != null && ids.length > 3) && Integer.parseInt(ids[0]) > 0);
        if (isAdServer()) {
            adtype = mActivity.getResources().getString(R.string.adType);
            adpages = ids[3];
            siteId = ids[0];
            pageId = ids[2];
            formatId = ids[1];
            activity = mActivity;

            //Verbose logging can be enabled from application
            SASBannerView.enableLogging();
            //If you want to modify the ad loading timeout
            SASBannerView.setDefaultAdLoadingTimeout(12000);
            // Only the "POPUP" type keeps mBannerView, so the popup loadAd, swipe, key and destroy
            // calls do nothing in other modes.
            if ("POPUP".equals(adtype)) {
                mBannerView = view;

                // The ad loading view, displayed until the ad is loaded
                View loaderView = new SASRotatingImageLoader(mActivity);
                // An alpha byte of 00 makes the loader's background fully transparent.
                loaderView.setBackgroundColor(0x00FFFFFF);
                mBannerView.setLoaderView(loaderView);

                Log.d("maven smart", "BANNER = " + mBannerView);
                // The banner starts hidden; adLoadingCompleted shows it.
                mBannerView.setVisibility(View.INVISIBLE);

                // initialise animation objects
                left_to_right_animation = AnimationUtils.loadAnimation(activity,
                        R.anim.slide_left_out);
                right_to_left_animation = AnimationUtils.loadAnimation(activity,
                        R.anim.slide_right_out);
                left_to_right_animation.setAnimationListener(animationListener);
                right_to_left_animation.setAnimationListener(animationListener);
            } else {
                // Outside popup mode this banner view is not used, so it stays hidden.
                view.setVisibility(View.INVISIBLE);
            }
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void loadAd(Integer page, String edition) {
        if (mBannerView != null) {
            // For page 3 and edition "abc" the target is "pg=3;ed=abc;pub=maven".
            String target = "pg=" + page + ";ed=" + edition + ";" + "pub=maven";
            Log.d("maven smart",
                    "Carregando adserver com " + siteId + " - " + pageId + " - " + formatId + " - " + target);
            mBannerView.loadAd(Integer.parseInt(siteId), pageId, Integer.parseInt(formatId), true, target, bannerResponseHandler);
        }
    }

    /**
     * Uses activity, siteId, pageId and formatId set by callOnCreate, so it must only run after
     * isAdServer is true.
     */
    public void loadAd(SASBannerView view, Integer page, String edition, String caderno) {
        // The ad loading view, displayed until the ad is loaded
        View loaderView = new SASRotatingImageLoader(activity);
        loaderView.setBackgroundColor(0x00FFFFFF);
        view.setLoaderView(loaderView);
        String target = "pg=" + page + ";ed=" + edition + ";caderno=" +
                caderno + ";" + "pub=maven";
        // pageId may hold per-page ids as "page=id,page=id"
        String pagid = pageId;
        // For pageId "2=111,5=222" and page 5 the id used is "222"; for page 7 no entry matches
        // and the whole pageId string is passed on.
        if (pageId.contains("=")) {
            for (String pgid : pageId.split(",")) {
                // Matching on page + "=" keeps page 1 from matching an entry for page 12.
                if (pgid.startsWith(page.toString() + "=")) {
                    pagid = pgid.split("=")[1];
                    break;
                }
            }
        }

        Log.d("maven smart",
                "Carregando adserver com " + siteId + " - " + pageId + "(" + pagid + ") - " + formatId + " - " + target);
        view.loadAd(Integer.parseInt(siteId), pagid, Integer.parseInt(formatId), true, target);
    }

    /**
     * Swipes only act on a visible popup banner.
     */
    public void callOnSwipe(int id) {
        if (mBannerView != null && mBannerView.getVisibility() == View.VISIBLE) {
            // 4: swipe to the right, 3: swipe to the left
            if (id == 4) {
                Log.d("maven smart", "ADD para direita");
                mBannerView.startAnimation(right_to_left_animation);
            } else if (id == 3) {
                Log.d("maven smart", "ADD para esquerda");
                mBannerView.startAnimation(left_to_right_animation);
            }
        }
    }

    /**
     * Hides the banner before releasing its resources.
     */
    public void callOnDestroy() {
        if (mBannerView != null) {
            mBannerView.setVisibility(View.INVISIBLE);
            mBannerView.onDestroy();
        }
    }

    public void handleKeyUpEvent(int id, KeyEvent event) {
        if (mBannerView != null) {
            mBannerView.handleKeyUpEvent(id, event);
        }
    }


    public boolean isAdServer() {
        return adserver;
    }

    public boolean isShowAdPopup() {
        return (isAdServer() && "POPUP".equals(adtype) && mBannerView != null &&
                mBannerView.getVisibility() == View.VISIBLE);
    }

    public boolean isShowAdPages() {
        return (isAdServer() && "PAGES".equals(adtype));
    }

    public String getAdPages() {
        return adpages;
    }

    /**
     * Each entry of getAdPages is parsed as an int; with "2,5" positions 2 and 5 return true.
     * Outside "PAGES" mode the answer is always false.
     */
    public boolean isAdPagePosition(int position) {
        boolean isad = false;
        Log.d("maven smart", "Verificando se tem anuncio em " + position + " em " + getAdPages());
        if (isShowAdPages()) {
            for (String page : getAdPages().split(",")) {
                if (position == Integer.parseInt(page)) {
                    isad = true;
                    break;
                }
            }
        }
        return isad;
    }

}

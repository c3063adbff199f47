/*
 * A RecyclerView adapter that shows advertisement items as an image, a video or both, sized from
 * the screen's display metrics and a mode string ("popup", "have_car" or "dispatch").
 * onBindViewHolder picks the image and/or video setup from each item's format and secondFormat.
 * setVideoView plays through a caching proxy, and when the player is prepared it applies the mute
 * state, starts a countdown and seeks to a saved position. Size, mute, play position and timer
 * state are adapter-wide fields shared by all items. A resize saves the play position, flips the
 * size flag and rebinds everything, so onPrepared can resume where playback was.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.danikula.videocache.HttpProxyCacheServer;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.AdvertisementDatas;
import com.obtetec.gettaxi.callcar.GmapMainActivity;
import com.obtetec.gettaxi.callcar.MainActivity;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.PlayerVideoView;

import java.util.ArrayList;

public class AdViewPagerAdapter extends RecyclerView.Adapter<AdViewPagerAdapter.AdViewPagerAdapterViewHolder> {

    /**
     * The list is read by index in onBindViewHolder and getItem.
     */
    public ArrayList<AdvertisementDatas> list;
    public BaseActivity activity;
    public TaxiApp app;
    /**
     * mode selects the layout rules, type is checked for "map", "carComing" and "onCar", and show
     * is passed to sendAdEvent as the event's placement label.
     */
    public String mode, type, show;
    /**
     * haveCarOriginalSize is the video height in pixels set by setVideoView in have_car and
     * dispatch modes and read by setVideoSize; currentPlayPosition is a millisecond offset that
     * onPrepared seeks to once, then resets to 0.
     */
    public int haveCarOriginalSize, currentPlayPosition;
    public DisplayMetrics displayMetrics;
    /**
     * Holds only the most recently bound holder, so setVideosPause, setVideosStart and
     * setHaveCarOriginalSize act on that one item.
     */
    public AdViewPagerAdapterViewHolder viewHolder;
    /**
     * isHaveCarOriginalSize true means the expanded height (23% of screen height), false the
     * collapsed half height; enableHaveCarChangeSize changes only through the resize button and is
     * read through its getter.
     */
    public boolean enableHaveCarChangeSize = true, isHaveCarOriginalSize = false;
    /**
     * Starts muted; the mute button flips it, and the new value applies to every item bound later.
     */
    public boolean isMute = true;
    /**
     * At most one timer runs at a time, because setCountDownTimer cancels any previous one before
     * starting another.
     */
    public CountDownTimer countDownTimer;


    public AdViewPagerAdapter(TaxiApp app, BaseActivity activity, ArrayList<AdvertisementDatas> list, String mode, String type , String show) {
        this.app = app;
        this.mode = mode;
        this.list = list;
        this.type = type;
        this.show = show;
        this.activity = activity;
    }


    @NonNull
    @Override
    public AdViewPagerAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad, parent, false);
        return new AdViewPagerAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdViewPagerAdapterViewHolder viewHolder, int position) {

        // With a null list nothing is bound from data, but the resize and close listeners below
        // are still attached.
        if (list != null) {
            this.viewHolder = viewHolder;
            AdvertisementDatas advertisementDatas = list.get(position);


            // The cast assumes the hosting activity is an MtaxiActivity; any exception from the
            // cast or the two calls is swallowed, so a click then does nothing.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ((MtaxiActivity)activity).setPageIdAction(activity,advertisementDatas.getActionType(),advertisementDatas.getActionTarget(),advertisementDatas.getName());
                        ((MtaxiActivity)activity).sendAdEvent(advertisementDatas.getName(),show,"Click");
                    }catch (Exception e){ }
                }
            });

            // Metrics are re-read on each bind, so heights follow the current display size.
            displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


            // An empty secondFormat means a single-format ad, and formats other than "video" or
            // "image" show nothing. Otherwise both views are set up: with format "image" and
            // secondFormat "video", the image loads from url and the video from secondUrl.
            if (advertisementDatas.getSecondFormat().length() == 0) {
                if (advertisementDatas.getFormat().equals("video")) {
                    setVideoView(viewHolder, advertisementDatas, displayMetrics, false, position);
                } else if (advertisementDatas.getFormat().equals("image")) {
                    setImageView(viewHolder, advertisementDatas, displayMetrics, false);
                }
            } else {
                setVideoView(viewHolder, advertisementDatas, displayMetrics, true, position);
                setImageView(viewHolder, advertisementDatas, displayMetrics, true);
            }
        }


        viewHolder.imgResize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is saved 500 ms ahead, and onPrepared seeks there after the rebind
                // below recreates the video.
                currentPlayPosition = viewHolder.videoView.getCurrentPosition() + 500;
                // Toggles between expanded and collapsed; enableHaveCarChangeSize is kept equal to
                // the new expanded state.
                if (isHaveCarOriginalSize) {
                    isHaveCarOriginalSize = false;
                    enableHaveCarChangeSize = false;
                } else {
                    isHaveCarOriginalSize = true;
                    enableHaveCarChangeSize = true;
                }

                // Rebinding every item recomputes heights from the new flag, after which the map
                // activity recalculates its bottom sheet height.
                notifyDataSetChanged();
                if(activity instanceof MainActivity) {
                    ((MainActivity) activity).updateSlideBottomLayoutHeight();
                }else if(activity instanceof GmapMainActivity) {
                    ((GmapMainActivity) activity).updateSlideBottomLayoutHeight();
                }
            }
        });

        // The close button appears only in popup mode and finishes the hosting activity.
        viewHolder.btnClose.setVisibility(mode.equals("popup") ? View.VISIBLE : View.GONE);
        viewHolder.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Sets the image's height for the mode, then loads the bitmap and, once it arrives, adjusts
     * height and scale and decides which sibling views are visible.
     */
    public final void setImageView(AdViewPagerAdapterViewHolder viewHolder, AdvertisementDatas advertisementData, DisplayMetrics displayMetrics, boolean isBoth) {

        if (mode.equals("have_car")) {
            ViewGroup.LayoutParams layoutParams = viewHolder.imgAd.getLayoutParams();
            // Starting height before the bitmap arrives is half of 23% of the screen height, e.g.
            // a 2000 px screen gives 460 / 2 = 230 px.
            layoutParams.height = (int) (displayMetrics.heightPixels * 0.23) / 2;
            viewHolder.imgAd.setLayoutParams(layoutParams);
        }

        // This one named item loads its url directly, with no User-Agent header and no resizing
        // after load.
        if (advertisementData.name.equals("defaultHaveCarMap")) {
            Glide.with(activity).load(advertisementData.url).into(viewHolder.imgAd);
        } else {

            // Image-only popups get a full-width card with 15 dp side margins and rounded corners.
            if (mode.equals("popup") && !isBoth) {
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins((int) (15 * displayMetrics.density), 0, (int) (15 * displayMetrics.density), 0);
                viewHolder.cardView.setLayoutParams(layoutParams);
                viewHolder.cardView.setRadius(30.0f);
            }

            try {
                // An "image" format uses url, and otherwise the image is the second format, taken
                // from secondUrl; the request carries the app's User-Agent header.
                GlideUrl glideUrl = new GlideUrl(advertisementData.getFormat().equals("image") ? advertisementData.getUrl() : advertisementData.getSecondUrl(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", TaxiApp.getUserAgent())
                        .build());
                // Loaded as a Bitmap so its pixel height can be checked before it is shown.
                Glide.with(activity).asBitmap().load(glideUrl).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                        int resourceHeight = resource.getHeight();
                        ViewGroup.LayoutParams layoutParams = viewHolder.imgAd.getLayoutParams();
                        if (mode.equals("have_car")) {
                            // Only bitmaps taller than 250 px get the mode height: on a 2000 px
                            // screen that is 460 px expanded or 230 px collapsed, and 450 px if
                            // heightPixels is 0. Smaller bitmaps keep the height set earlier. The
                            // resize icon shows only while collapsed.
                            if (resourceHeight > 250) {
                                layoutParams.height = displayMetrics.heightPixels > 0 ? isHaveCarOriginalSize ? (int) (displayMetrics.heightPixels * 0.23) : (int) (displayMetrics.heightPixels * 0.23) / 2 : 450;
                                viewHolder.imgResize.setVisibility(isHaveCarOriginalSize ? View.GONE : View.VISIBLE);
                            }
                            viewHolder.imgAd.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else if (mode.equals("popup") && !isBoth) {
                            // Popup images are capped at 80% of the screen height.
                            viewHolder.imgAd.setMaxHeight((int) (displayMetrics.heightPixels * 0.8));
                        }
                        viewHolder.imgAd.setLayoutParams(layoutParams);


                        viewHolder.imgAd.setVisibility(View.VISIBLE);
                        // When both formats are shown, the video and audio row stay visible next
                        // to the image.
                        viewHolder.videoView.setVisibility(isBoth ? View.VISIBLE : View.GONE);
                        viewHolder.layoutAudio.setVisibility(isBoth ? View.VISIBLE : View.GONE);
                        viewHolder.imgAd.setImageBitmap(resource);
                    }

                    // Nothing is done on clear, so the last bitmap stays in the view.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
            } catch (Exception e) {

            }

        }

    }

    /**
     * Sizes the video view for the mode, points it at the proxied URL and defers playback setup to
     * the prepared callback.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void setVideoView(AdViewPagerAdapterViewHolder viewHolder, AdvertisementDatas advertisementData, DisplayMetrics displayMetrics, boolean isBoth, int position) {

        ViewGroup.LayoutParams layoutParams = viewHolder.videoView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        switch (mode) {
            case "popup":
                // Popup video takes half the screen height, or 30% when an image is shown too; on
                // a 2000 px screen that is 1000 or 600 px.
                layoutParams.height = (int) (displayMetrics.heightPixels * (isBoth ? 0.3 : 0.5));
                break;
            case "have_car":
                layoutParams.height = isHaveCarOriginalSize ? (int) (displayMetrics.heightPixels * 0.23) : (int) (displayMetrics.heightPixels * 0.23) / 2;
                // Saved so setVideoSize can scale the video's width to this height.
                haveCarOriginalSize = layoutParams.height;
                viewHolder.imgResize.setVisibility(isHaveCarOriginalSize ? View.GONE : View.VISIBLE);
                break;
            case "dispatch":
                // Dispatch mode uses 40% of the screen height and also feeds setVideoSize.
                layoutParams.height = (int) (displayMetrics.heightPixels * 0.4);
                haveCarOriginalSize = layoutParams.height;
                break;
        }
        viewHolder.videoView.setLayoutParams(layoutParams);
        // The video is played from the app's proxy URL, so the stream passes through the local
        // cache server.
        HttpProxyCacheServer httpProxyCacheServer = app.getProxy();
        viewHolder.videoView.setVisibility(View.VISIBLE);
        viewHolder.imgAd.setVisibility(isBoth ? View.VISIBLE : View.GONE);
        viewHolder.imgMute.setVisibility(View.VISIBLE);
        // In have_car mode the audio and mute row is visible only in the expanded size.
        viewHolder.layoutAudio.setVisibility(!mode.equals("have_car") || isHaveCarOriginalSize ? View.VISIBLE : View.GONE);
        // For "carComing" and "onCar" screens the audio row has no background.
        if(type.equals("carComing")||type.equals("onCar")) viewHolder.layoutAudio.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
        try {
            // A "video" format uses url, and otherwise the video is the second format, taken from
            // secondUrl.
            viewHolder.videoView.setVideoPath(httpProxyCacheServer.getProxyUrl(advertisementData.getFormat().equals("video") ? advertisementData.getUrl() : advertisementData.getSecondUrl()));

            // On API 26+ starting the video does not request audio focus; focus is requested only
            // when the user unmutes in setImgMute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                viewHolder.videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
            }

            // The order inside is: scaling, layout, volume, countdown, seek, start. Volume and
            // seek are applied before start, so playback begins at the chosen volume and position.
            viewHolder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    try {
                        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);

                        if (mode.equals("have_car") || mode.equals("dispatch")) {
                            setVideoSize(mediaPlayer, viewHolder);
                        } else {
                            // Outside have_car and dispatch, the audio row is placed at the top of
                            // the ad layout and the video below it, with 20 px gaps.
                            ConstraintSet constraintSet = new ConstraintSet();
                            constraintSet.clone(viewHolder.constraintLayout);
                            constraintSet.connect(R.id.layout_audio, ConstraintSet.TOP, R.id.layout_ad, ConstraintSet.TOP, 20);
                            constraintSet.connect(R.id.layout_video_view, ConstraintSet.TOP, R.id.layout_audio, ConstraintSet.BOTTOM, 20);
                            constraintSet.applyTo(viewHolder.constraintLayout);
                        }

                        setImgMute(mediaPlayer, viewHolder);
                        setCountDownTimer(mediaPlayer, viewHolder, advertisementData, position);

                        // Restores the position saved by a resize, then clears it so later
                        // prepares start from the beginning.
                        if (currentPlayPosition != 0) {
                            viewHolder.videoView.seekTo(currentPlayPosition);
                            currentPlayPosition = 0;
                        }
                        viewHolder.videoView.start();
                    } catch (Exception e) { }
                }
            });

        } catch (Exception e) {

        }

    }

    /**
     * Uses the video's duration, or showSeconds for an image-led ad, to run a one-second timer
     * that updates the countdown text.
     */
    public final void setCountDownTimer(MediaPlayer mediaPlayer, AdViewPagerAdapterViewHolder viewHolder, AdvertisementDatas advertisementData, int position) {
        int seconds = 0;

        // From onPrepared the player is never null, so the else branch covers ads whose primary
        // format is not "video", e.g. showSeconds 5 gives 5000 ms.
        if (advertisementData.getFormat().equals("video") && mediaPlayer != null) {
            seconds = mediaPlayer.getDuration();
        } else {
            seconds = advertisementData.getShowSeconds() * 1000;
        }

        // A non-positive length starts no timer and leaves any running one untouched.
        if (seconds > 0) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            int finalSeconds = seconds;

            countDownTimer = new CountDownTimer(finalSeconds, 1000) {

                public void onTick(long millisUntilFinished) {
                    if (advertisementData.getFormat().equals("video")) {
                        // Remaining time is taken from the player's position rather than
                        // millisUntilFinished, truncated to whole seconds: 30000 ms duration at
                        // 12400 ms gives 17, which replaces "@second" in the text.
                        int second = (finalSeconds - viewHolder.videoView.getCurrentPosition()) / 1000;
                        viewHolder.textMute.setText(app.getString(R.string.video_countdown).replace("@second", String.valueOf(second)));
                    }
                }

                public void onFinish() {
                    cancel();
                }
            }.start();

        }
    }

    /**
     * The initial volume is muted whenever isHaveCarOriginalSize is false, which is its default,
     * so collapsed and non-resized items start silent even after the user unmuted. The click
     * listener then toggles the shared isMute flag.
     */
    public final void setImgMute(MediaPlayer mediaPlayer, AdViewPagerAdapterViewHolder viewHolder) {

        if (isMute || !isHaveCarOriginalSize) {
            mediaPlayer.setVolume(0, 0);
            viewHolder.imgMute.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_audio_mute));
        } else {
            mediaPlayer.setVolume(1, 1);
            viewHolder.imgMute.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_audio));
        }

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        viewHolder.imgMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unmuting requests transient audio focus on the music stream, and muting abandons
                // it again.
                if (isMute) {
                    mediaPlayer.setVolume(1, 1);
                    viewHolder.imgMute.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_audio));
                    isMute = false;
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                } else {
                    mediaPlayer.setVolume(0, 0);
                    viewHolder.imgMute.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_audio_mute));
                    isMute = true;
                    audioManager.abandonAudioFocus(null);
                }
            }
        });
    }


    /**
     * Registers a listener that, on each size report, fits the video to height haveCarOriginalSize
     * with a matching width and, in have_car mode, pins the audio row inside the video layout.
     */
    public final void setVideoSize(MediaPlayer mediaPlayer, AdViewPagerAdapterViewHolder viewHolder) {
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {

                ViewGroup.LayoutParams layoutParams = viewHolder.videoView.getLayoutParams();
                viewHolder.videoView.setLayoutParams(layoutParams);

                // The width keeps the aspect ratio: a 1920x1080 video at height 230 gets width
                // (int)(1920 * 230 / 1080.0) = 408.
                viewHolder.videoView.setVideoSize((int) (videoWidth * (haveCarOriginalSize / (double) videoHeight)), haveCarOriginalSize);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(viewHolder.constraintLayout);
                // In have_car mode the audio row sits at the top-left of the video layout, 15 px
                // down and 10 px in.
                if (mode.equals("have_car")) {
                    constraintSet.connect(R.id.layout_audio, ConstraintSet.TOP, R.id.layout_video, ConstraintSet.TOP, 15);
                    constraintSet.connect(R.id.layout_audio, ConstraintSet.LEFT, R.id.layout_video, ConstraintSet.LEFT, 10);
                    constraintSet.applyTo(viewHolder.constraintLayout);
                }
            }
        });

    }

    public void setVideosPause() {

        // Only "map" screens pause, and only the last-bound item's video.
        if (type.equals("map")) {
            if (viewHolder != null) {
                if (viewHolder.videoView != null) {
                    viewHolder.videoView.pause();
                }
            }
        }

    }

    public void setVideosStart() {

        if (type.equals("map")) {
            if (viewHolder != null) {
                if (viewHolder.videoView != null) {
                    viewHolder.videoView.start();
                }
            }
        }

    }


    public AdvertisementDatas getItem(int position) {
        return list.get(position);
    }

    /**
     * Does nothing until an item has been bound. Unlike the resize button it leaves
     * enableHaveCarChangeSize unchanged and saves the position without the 500 ms offset, then
     * rebinds and updates the map activity's bottom sheet height.
     */
    public void setHaveCarOriginalSize(boolean haveCarOriginalSize) {
        if (viewHolder != null) {
            this.isHaveCarOriginalSize = haveCarOriginalSize;
            currentPlayPosition = viewHolder.videoView.getCurrentPosition();
            notifyDataSetChanged();
            if(activity instanceof MainActivity) {
                ((MainActivity) activity).updateSlideBottomLayoutHeight();
            }
            if(activity instanceof GmapMainActivity) {
                ((GmapMainActivity) activity).updateSlideBottomLayoutHeight();
            }
        }
    }

    /**
     * True after the resize button expands the item, false after it collapses it;
     * setHaveCarOriginalSize does not change it.
     */
    public boolean isEnableHaveCarChangeSize() {
        return enableHaveCarChangeSize;
    }

    public boolean isHaveCarOriginalSize() {
        return isHaveCarOriginalSize;
    }


    /**
     * Caches the item layout's views once per holder so binds can resize and toggle them without
     * repeated lookups.
     */
    public class AdViewPagerAdapterViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgAd, imgMute, imgResize;
        public TextView textMute;
        public PlayerVideoView videoView;
        public LinearLayout layoutAudio;
        public ConstraintLayout constraintLayout;
        public MtaxiButton btnClose;
        public CardView cardView;

        public AdViewPagerAdapterViewHolder(@NonNull View itemView) {
            super(itemView);
            imgAd = itemView.findViewById(R.id.img_ad);
            imgMute = itemView.findViewById(R.id.img_mute);
            imgResize = itemView.findViewById(R.id.img_resize);
            textMute = itemView.findViewById(R.id.text_mute);
            videoView = itemView.findViewById(R.id.video_view_ad);
            layoutAudio = itemView.findViewById(R.id.layout_audio);
            // This field holds R.id.layout_video, the layout that the ConstraintSets in
            // setVideoView and setVideoSize clone and modify.
            constraintLayout = itemView.findViewById(R.id.layout_video);
            btnClose = itemView.findViewById(R.id.btn_close);
            cardView = itemView.findViewById(R.id.card_view);
        }
    }
}

/*
 * A small playback bar for VoiceService. It sends play and toggle requests to the service as
 * Intents, and it reads and seeks the service's static player directly. The view registers itself
 * as a VoiceService playback listener and as the player's buffering listener, and a shared Timer
 * polls the player once a second to move the seek bar. refreshPlayerState, run from the
 * constructors, restores cached progress and shows the bar only while the service has a current
 * source; detaching cancels the timer and unregisters the listener.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.VoiceService;

import java.util.Timer;
import java.util.TimerTask;

public class SeekbarView extends LinearLayout implements MediaPlayer.OnBufferingUpdateListener,
        View.OnClickListener, VoiceService.PlaybackStateListener,
        SeekBar.OnSeekBarChangeListener {

    public Context context;
    /**
     * Target player position in milliseconds. It is recomputed on every progress change and
     * applied only when a drag ends.
     */
    public int seekPosition;
    public SeekBar progressBar;
    /**
     * One timer is shared by all progress tasks. Each startProgressTimer call adds another
     * 1-second repeating task; all of them end when the view is detached.
     */
    public Timer progressTimer = new Timer();
    /**
     * Cached values reapplied by refreshPlayerState: bufferedProgress is the buffering percent,
     * and playProgress is in seek bar units.
     */
    public int bufferedProgress = 0;
    public int playProgress = 0;
    public Button playButton;
    public TextView titleText;

    /**
     * Runs on the Timer's background thread, starting now and repeating every 1000 ms. Progress is
     * max * position / duration with the multiplication done first: max 100, position 30000 and
     * duration 120000 give 25, while dividing first would give 0. A duration of 0 or less is
     * skipped to avoid dividing by zero, and a bar the user is pressing is left alone.
     */
    private void startProgressTimer() {
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (VoiceService.player == null)
                    return;
                if (VoiceService.player.isPlaying()) {
                    if (progressBar.isPressed()) return; //如果用户正在拖动滚动条。

                    final int position = VoiceService.player.getCurrentPosition();
                    final int duration = VoiceService.player.getDuration();

                    if (duration > 0) {
                        playProgress = progressBar.getMax() * position / duration;
                        progressBar.setProgress(playProgress);
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Starts the service with the url, title and MSG_PLAY extras, then shows the bar in the
     * playing state at once instead of waiting for the service. Each call adds another polling
     * task to the shared timer.
     */
    public void play(String url, String title) {

        Intent it = new Intent(context, VoiceService.class);

        it.putExtra("url", url);
        it.putExtra("tit", title);
        it.putExtra("MSG", VoiceService.MSG_PLAY);
        context.startService(it);

        this.setVisibility(View.VISIBLE);
        playButton.setBackgroundResource(R.drawable.music_pause);
        titleText.setText(title);
        startProgressTimer();
    }

    public SeekbarView(Context context) {
        super(context);
        this.context = context;
        setupContentView(context);
    }

    public SeekbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupContentView(context);
    }

    private void setupContentView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_seekbar, this);

        progressBar = (SeekBar) this.findViewById(R.id.skbProgress);
        progressBar.setOnSeekBarChangeListener(this);

        playButton = (Button) this.findViewById(R.id.btnPlayUrl);
        playButton.setOnClickListener(this);
        titleText = (TextView) this.findViewById(R.id.title_music_name);

        // This registration is undone in onDetachedFromWindow.
        VoiceService.addListener(this);

        refreshPlayerState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The screen is gone: its progress tasks stop and the service lets go of this view.
        progressTimer.cancel();
        VoiceService.removeListener(this);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferedProgress = percent;
        progressBar.setSecondaryProgress(percent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The icon is chosen from the state before the toggle: while the player is playing, the
        // play icon is shown because the request will pause it. onPlaybackChanged sets the icon
        // again whenever the service reports a change.
        if (id == R.id.btnPlayUrl) {
            if (VoiceService.player.isPlaying())
                playButton.setBackgroundResource(R.drawable.music_play);
            else
                playButton.setBackgroundResource(R.drawable.music_pause);

            Intent it = new Intent(context, VoiceService.class);

            it.putExtra("MSG", VoiceService.MSG_TOGGLE);
            context.startService(it);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for timer updates as well as for drags. With duration 120000, progress 50 and max
        // 100, seekPosition is 60000.
        seekPosition = VoiceService.player.getDuration() * progress / seekBar.getMax();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only the end of a drag seeks, so progress changes made by the timer never move playback.
        VoiceService.player.seekTo(seekPosition);
    }

    @Override
    public void onPlaybackChanged(boolean isPlaying) {
        updatePlayButton(isPlaying);
    }

    public void updatePlayButton(boolean isPlaying) {
        if (isPlaying)
            playButton.setBackgroundResource(R.drawable.music_pause);
        else
            playButton.setBackgroundResource(R.drawable.music_play);
    }

    /**
     * Reads VoiceService.player directly, so the player must exist whenever this view is built. It
     * also installs this view as the player's buffering listener, replacing whichever listener was
     * set before.
     */
    public void refreshPlayerState() {
        progressBar.setSecondaryProgress(bufferedProgress);
        progressBar.setProgress(playProgress);

        VoiceService.player.setOnBufferingUpdateListener(this);

        if (VoiceService.hasCurrentSource()) {
            setVisibility(View.VISIBLE);

            if (VoiceService.player.isPlaying())
                playButton.setBackgroundResource(R.drawable.music_pause);
            else
                playButton.setBackgroundResource(R.drawable.music_play);

            titleText.setText(VoiceService.getCurrentTitle());

            // Resumes polling for a source that was already playing or paused when the view was
            // built.
            startProgressTimer();

        } else
            setVisibility(View.GONE);
    }
}

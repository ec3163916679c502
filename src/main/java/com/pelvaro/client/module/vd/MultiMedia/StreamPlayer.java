/*
 * Plays one host media stream by decoding its samples with a platform MediaCodec on a dedicated
 * looper thread. Callers push samples through transmit into a locked queue. Control calls such as
 * play, pause, stop and flush only post messages to that thread's handler, and the codec and
 * buffer-list work happens on that thread. A self-rescheduling loop message feeds queued samples
 * into codec input buffers and collects decoded output. It then releases each output buffer when
 * the shared MediaClock says it is due, rendering video to a ClipSurfaceView surface or writing
 * audio bytes to an AudioTrack. setMimeType and setFormat must run before initialize, and setClock
 * before playback starts.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import app.logging2.Logger2;

@SuppressLint("UseValueOf")
@TargetApi(16)
class StreamPlayer extends Player implements ProtocolConstants {
  private static final String LOG_CAT = "MMA: StreamPlayer";

  private String mMimeType;
  private MediaFormat mMediaFormat;

  private int mVideoWidth = 0;
  private int mVideoHeight = 0;

  private PlayerThread mPlayerThread = null;
  private Context mAndroidContext;


  private ClipSurfaceView mVideoView = null;

  /**
   * Filled by transmit on the caller's thread and emptied by the player thread in feedInputBuffer,
   * so every access locks the list itself; flushPlayer also clears it, discarding samples not yet
   * decoded.
   */
  private LinkedList<ProtocolTypes.CTXMM_MEDIA_SAMPLE> mSampleQueue;

  /**
   * Running count of consumed output buffers, sent to the host after each one; transmit advances
   * it by the host's dropped count. Example: at 10, a loss notice of 3 makes it 13, and the next
   * drained buffer reports 14.
   */
  private int mCurrentSampleId = 0;

  /**
   * Shared timing reference: the owner re-anchors it on start, and drainOutputBuffer turns
   * presentation times into wall-clock deadlines through it, so it must be set before playback.
   */
  private MediaClock mClock = null;

  private boolean mIsClockOwner = false;

  /**
   * Set on the player thread by startPlayer when this player owns the clock, and consumed by the
   * next drainOutputBuffer call, which anchors the clock to that buffer.
   */
  private boolean mResetClock = false;

  public StreamPlayer(long majorId, long minorId) {
    super(majorId, minorId);
    mMediaFormat = null;
    mSampleQueue = new LinkedList<ProtocolTypes.CTXMM_MEDIA_SAMPLE>();
  }

  /**
   * Only posts the request; the flush itself runs on the player thread, and nothing happens if
   * initialize has not created the thread.
   */
  public void flush() {
    Logger2.verbose(LOG_CAT, "flush: called");
    if (mPlayerThread != null) {
      mPlayerThread.handler.sendMessage(mPlayerThread.handler.obtainMessage(PlayerThread.MSG_FLUSH_PLAYER));
    }
  }

  @Override
  public int getVideoHeight() {
    return mVideoHeight;
  }

  @Override
  public int getVideoWidth() {
    return mVideoWidth;
  }

  @Override
  public View getView() {
    return mVideoView;
  }

  @Override
  public void initialize(Context androidContext) throws DriverException {
    mAndroidContext = androidContext;
    // The thread reads mMimeType and mMediaFormat as soon as it starts, so setMimeType and
    // setFormat must already have run.
    mPlayerThread = new PlayerThread();
    try {
      // Blocks until the player thread has built its decoder and handler, or has failed before
      // that and ended with handler still null.
      mPlayerThread.startAndWait();
    } catch (InterruptedException e) {
      throw new DriverException("StreamPlayer.initialize:  failed to initialize player thread", e);
    }
    // A null handler after the wait means run ended before creating it, for example when the codec
    // could not be created; the thread is dropped so later control calls do nothing.
    if (mPlayerThread.handler == null) {
      mPlayerThread = null;
      throw new DriverException("StreamPlayer.initialize:  player thread failed to start");
    }
  }

  @Override
  public boolean isAudio() {
    // Relies on setMimeType having been called; the prefix also decides which init path the player
    // thread takes.
    return mMimeType.startsWith("audio/");
  }

  @Override
  public boolean isVideo() {
    return mMimeType.startsWith("video/");
  }

  @Override
  public void initializeView(Context androidContext){

  }

  @Override
  public long getCurrentPosition() {
    return 0;
  }

  @Override
  public void pause() {
    Logger2.verbose(LOG_CAT, "pause: called");
    // The state changes at once on the caller's thread, while the player thread stops its loop
    // when it handles the message.
    if (state != PlayerState.PLAYING) {
      return;
    }

    state = PlayerState.PAUSED;
    if (mPlayerThread != null) {
      mPlayerThread.handler.sendMessage(mPlayerThread.handler.obtainMessage(PlayerThread.MSG_PAUSE_PLAYER));
    }
  }

  @Override
  public void play() {
    Logger2.verbose(LOG_CAT, "start: called");
    // Skipping when already playing keeps a second start message from adding another
    // self-rescheduling loop chain.
    if (state == PlayerState.PLAYING) {
      return;
    }

    state = PlayerState.PLAYING;
    if (mPlayerThread != null) {
      mPlayerThread.handler.sendMessage(mPlayerThread.handler.obtainMessage(PlayerThread.MSG_START_PLAYER));
    }
  }

  @Override
  public void release() {
    Logger2.info(LOG_CAT, "release: called, majorId=" + majorId + ", minorId=" + minorId);
    if (mPlayerThread != null) {
      // The release message makes the thread stop the codec and audio track and quit its looper,
      // so run returns and join can finish.
      mPlayerThread.requestRelease();
      try {
        mPlayerThread.join();
      } catch (InterruptedException e) {
        // interrupted waiting for thread to finish, set the interrupted flag and allow cleanup to
        // continue
        Thread.currentThread().interrupt();
      }
      mPlayerThread = null;
    }
    mMediaFormat = null;

    ClipSurfaceView tmpView = mVideoView;
    if (tmpView != null) {
      // The view must be removed on the UI thread, yet release must not return before that
      // happens, so this thread waits until the posted task has marked the view removed.
      final Object waitForClipSurfaceLock = new Object();
      // A one-element array lets the lambda set a flag that the waiting loop reads; the loop also
      // covers spurious wakeups.
      final boolean[] viewRemoved = {false};
      // This thread blocks until the UI thread runs this task, so release must not be called on
      // the UI thread.
      tmpView.post(() -> {
        ViewGroup parent = (ViewGroup)tmpView.getParent();
        parent.removeView(tmpView);
        synchronized(waitForClipSurfaceLock) {
          viewRemoved[0] = true;
          waitForClipSurfaceLock.notifyAll();
        }
      });
      synchronized(waitForClipSurfaceLock){
        try{
          while (!viewRemoved[0]) {
            waitForClipSurfaceLock.wait();
          }
        }catch(InterruptedException e){
          Thread.currentThread().interrupt();
        }
      }
      mVideoView = null;
    }

    mAndroidContext = null;

    super.release();
  }

  @Override
  public void seekTo(long mediaSampleRefId, long packetNo) {
    Logger2.verbose(LOG_CAT, "seekTo: called, mediaSampleRefId=" + mediaSampleRefId + ", timeStamp="
      + packetNo);
  }

  @Override
  public void setClippingRegion(List<ProtocolTypes.RECT> clippingRegion) {
    // Before initVideoThread creates the view, or for audio, the region is ignored.
    if (mVideoView != null) {
      mVideoView.setClippingRegion(clippingRegion);
    }
  }

  /**
   * isOwner decides whether this player re-anchors the shared clock each time it starts.
   */
  public void setClock(MediaClock clock, boolean isOwner) {
    mClock = clock;
    mIsClockOwner = isOwner;
  }

  public void setFormat(MediaFormat format) throws DriverException {
    Logger2.info(LOG_CAT, "setFormat: format=" + format.toString());

    mMediaFormat = format;
    // Width and height are required for video because initVideoThread sizes the view from them;
    // audio formats are stored without checks.
    if (isVideo()) {
      // The width/height are needed so the video can be used within a View layout
      if (format.containsKey(MediaFormat.KEY_WIDTH)) {
        mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
      } else {
        throw new DriverException("StreamPlayer.setFormat:  MediaFormat is missing KEY_WIDTH");
      }
      if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
        mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
      } else {
        throw new DriverException("StreamPlayer.setFormat:  MediaFormat is missing KEY_HEIGHT");
      }
    }
  }

  public void setMimeType(String mimeType) {
    mMimeType = mimeType;
  }

  @Override
  protected void setPlayerVolume() {
    super.setPlayerVolume();
    // Reaches the player thread's AudioTrack directly, so it depends on initialize having run for
    // an audio stream.
    mPlayerThread.mAudioTrack.setStereoVolume(volume, renderVolume);
  }

  @Override
  public void setVideoWindowPos(final long left, final long top, final long right, final long bottom) {
    if (!isVideo()) {
      return;
    }
    // Only NORMAL mode repositions; the change is posted to the UI thread, which requires the
    // stored context to be an Activity.
    if (mode == com.pelvaro.client.module.vd.MultiMedia.Player.PlayerMode.NORMAL) {
      Activity activity = (Activity) mAndroidContext;
      activity.runOnUiThread(() -> {
        // Change LayoutParam
        FrameLayout.LayoutParams params =new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT);
        // Coordinates become margins and a size, e.g. (10, 20, 650, 500) gives a 640x480 view
        // offset by 10 and 20.
        params.leftMargin = (int) left;
        params.topMargin = (int) top;
        params.height = (int) (bottom - top);
        params.width = (int) (right - left);
        if (mVideoView != null) {
          // Apply params
          mVideoView.setLayoutParams(params);
        }
      });
    }
  }

  @Override
  public void stop() {
    Logger2.verbose(LOG_CAT, "stop: called");
    // State is set before the message is posted, so repeated stops send only one message.
    if (state == PlayerState.STOPPED) {
      return;
    }

    state = PlayerState.STOPPED;
    if (mPlayerThread != null) {
      mPlayerThread.handler.sendMessage(mPlayerThread.handler.obtainMessage(PlayerThread.MSG_STOP_PLAYER));
    }
  }

  public void transmit(ProtocolTypes.CTXMM_MEDIA_SAMPLE sample) {
    // Sequence number 0 marks a media sample, queued for the player thread; 1 with timestamp bit 0
    // set marks a data-loss notice; any other sample is ignored.
    if (sample.sequenceNumber == 0L) {
      synchronized (mSampleQueue) {
        mSampleQueue.add(sample);
      }
    }else if(sample.sequenceNumber == 1L &&
      (sample.timestamp & 1L) == 1L) {
      // the data of a data-loss sample holds the number of dropped samples
      int droppedCount = LittleEndianCodec.readInt32At(sample.data, 0);
      mCurrentSampleId = mCurrentSampleId + droppedCount ;
      Logger2.verbose(LOG_CAT,"transmit: [" + minorId + "] the Host has dropped " + droppedCount + " samples");
    }
  }

  /**
   * Owns the decoder, audio track and buffer bookkeeping, which run builds before creating the
   * handler that drives them.
   */
  class PlayerThread extends Thread {
    private static final String LOG_CAT = "MMA: PlayerThread";

    private static final int MSG_STOP_LOOP = 3;
    private static final int MSG_RELEASE = 4;

    private static final int MSG_START_PLAYER = 5;
    private static final int MSG_STOP_PLAYER = 6;
    private static final int MSG_PAUSE_PLAYER = 7;
    private static final int MSG_FLUSH_PLAYER = 8;

    /**
     * Posted by startPlayer and re-posted 5 ms after each pass; pause and stop remove it to end
     * the polling.
     */
    private static final int MSG_LOOP = 2;
    private MediaCodec mMediaCodec = null;
    private MediaFormat mOutputMediaFormat = null;
    private ByteBuffer[] mInputBufferList;
    private ByteBuffer[] mOutputBufferList;
    /**
     * Indices the codec has handed out for input that feedInputBuffer has not filled yet.
     */
    private LinkedList<Integer> mAvailableInputBuffers;
    /**
     * Parallel FIFO lists: each output index sits at the same position as the BufferInfo the codec
     * returned with it.
     */
    private LinkedList<Integer> mAvailableOutputBuffers;
    private LinkedList<MediaCodec.BufferInfo> mAvailableOutputBufferInfos;
    private boolean mIsInputEOS = false;
    private boolean mIsOutputEOS = false;

    private AudioTrack mAudioTrack = null;

    private Surface mVideoSurface = null;

    private final Object mInitLock = new Object();
    /** Set under mInitLock when run ends, so startAndWait also returns if run fails early. */
    private boolean mRunEnded = false;


    /**
     * Created by run after Looper.prepare; null until then and after releaseThread, which is how
     * initialize detects a failed start.
     */
    Handler handler = null;

    PlayerThread() {
      mAvailableInputBuffers = new LinkedList<Integer>();
      mAvailableOutputBuffers = new LinkedList<Integer>();
      mAvailableOutputBufferInfos = new LinkedList<MediaCodec.BufferInfo>();
    }

    /**
     * @return True if more data was written
     */
    private boolean drainOutputBuffer() {
      // Returns false while the head buffer is not yet due, so the drain loop in onLoop stops and
      // the buffer waits for a later pass.
      if(mIsOutputEOS || mAvailableOutputBuffers.isEmpty()){
        return false;
      }

      int bufferId = mAvailableOutputBuffers.<Integer>peekFirst();
      MediaCodec.BufferInfo bufferInfo = mAvailableOutputBufferInfos.<MediaCodec.BufferInfo>peekFirst();
      // End of stream is reported once: the flag makes later calls return at once, and the head
      // buffer is left in place.
      if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        mIsOutputEOS = true;
        actionEventSource.fireActionEvent("Player.EndOfStream", null);
        return false;
      }

      long nowUs = java.lang.System.currentTimeMillis() * 1000;
      // After a start, the owner anchors the clock so this buffer plays one second from now; e.g.
      // pts 5,000,000 gives refMedia 5,000,000 and refReal now + 1,000,000.
      if(mResetClock){
        // Leave a little time to process
        synchronized(mClock){
          mClock.refMediaTimeUs = bufferInfo.presentationTimeUs;
          mClock.refRealTimeUs = nowUs + 1000000L;
        }
        mResetClock = false;
      }
      // Deadline in wall-clock microseconds; in the example diff starts at 1,000,000, and the
      // buffer waits until diff falls to 10,000 or less.
      long nowMediaTimeUs =
        mClock.refRealTimeUs + bufferInfo.presentationTimeUs - mClock.refMediaTimeUs;
      long diffUs = nowMediaTimeUs - nowUs;

      //The sample need to be set on time. So the first sample should have a delay time value.
      if(diffUs > 10000L){
        return false;
      }
      // If we are far behind, ignore it
      boolean doRender = (diffUs >= -30000L);
      if (!doRender) {
        Logger2.verbose(LOG_CAT, "drainOutputBuffer: [" + majorId +"," + minorId +"] Sample dropped, deltaUs="
          + diffUs + ", presentationTimeUs=" + bufferInfo.presentationTimeUs);
      }else{
        // Audio is copied into the AudioTrack; for video, releaseOutputBuffer with render true
        // draws the frame onto the configured surface.
        if(mAudioTrack!=null){
          byte[] chunk = new byte[bufferInfo.size];
          mOutputBufferList[bufferId].rewind();
          mOutputBufferList[bufferId].get(chunk);
          mOutputBufferList[bufferId].clear();
          mAudioTrack.write(chunk,0,chunk.length);
        }
      }

      // The index is invalid after this call and the codec may reuse it, so it is removed from
      // both lists here together with its info.
      mMediaCodec.releaseOutputBuffer(bufferId, doRender);
      mAvailableOutputBuffers.removeFirst();
      mAvailableOutputBufferInfos.removeFirst();

      MultiMediaVirtualDriver virtualDriver = MultiMediaVirtualDriver.getInstance();
      mCurrentSampleId = mCurrentSampleId +1;
      // Acknowledges each consumed buffer, rendered or dropped, to the host with the running
      // sample id.
      virtualDriver.sendClientControlElement(majorId, minorId, mCurrentSampleId , 0);
      return true;
    }

    /**
     * @return True if more data was written
     */
    private boolean feedInputBuffer() {
      // Needs both a free codec buffer and a queued sample; it returns true after each sample so
      // onLoop keeps feeding until one runs out.
      if(mIsInputEOS || mAvailableInputBuffers.isEmpty()){
        return false;
      }

      int inputBufferId = mAvailableInputBuffers.<Integer>peekFirst();
      ByteBuffer inputBuffer = mInputBufferList[inputBufferId];

      boolean hasSample = false;
      // The check and the removal lock separately, which holds because transmit only adds, and the
      // removals in this method and in flushPlayer both run on this thread.
      synchronized (mSampleQueue) {
        hasSample = !mSampleQueue.isEmpty();
      }

      if (hasSample) {
        ProtocolTypes.CTXMM_MEDIA_SAMPLE sample = null;
        synchronized (mSampleQueue) {
          sample = mSampleQueue.removeFirst();
        }

        byte innerbuf[] = sample.data;
        long sampleFlags = sample.flags;
        int capacity = inputBuffer.capacity();
        // The flags field carries the payload size; a size outside 0..capacity or longer data
        // drops the sample, returning true so the next one is tried while the codec buffer stays
        // free.
        if (sampleFlags < 0L || sampleFlags > capacity
          || (innerbuf != null && innerbuf.length > capacity)) {
          Logger2.error(LOG_CAT, "feedInputBuffer: sample dropped, size=" + sampleFlags
            + ", dataLength=" + (innerbuf != null ? innerbuf.length : 0)
            + ", bufferCapacity=" + capacity);
          return true;
        }
        int sampleSize = (int) sampleFlags;
        // Divided by 10 and passed as the presentation time, e.g. 400000 becomes 40000
        // microseconds, which drainOutputBuffer later paces against.
        long sampleDurationMicroSec = sample.duration / 10;
        int mediaCodecBufferInfoFlag = 0;
        // Timestamp bit 0x200 ends the input; mIsInputEOS then stops further feeding until a flush
        // clears it.
        if ((sample.timestamp & 0x200L) == 0x200L) {
          mIsInputEOS = true;
          mediaCodecBufferInfoFlag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
          Logger2.info(LOG_CAT, "feedInputBuffer: end of stream found");
        }
        // Without data, the buffer is queued with its current contents and the given size.
        if (innerbuf != null) {
          inputBuffer.rewind();
          inputBuffer.put(innerbuf);
          inputBuffer.rewind();
        }
        mMediaCodec.queueInputBuffer(inputBufferId, 0, sampleSize, sampleDurationMicroSec,
          mediaCodecBufferInfoFlag);
        mAvailableInputBuffers.removeFirst();
        return true;
      }
      return false;
    }

    /**
     * Codec flush invalidates every dequeued buffer index, so the local index lists are cleared
     * with it; pending samples and both end-of-stream flags are reset too, letting input resume.
     */
    private void flushPlayer() {
      if (isAudio()) {
        mAudioTrack.flush();
      }
      mMediaCodec.flush();

      // flush thread queues
      synchronized (mSampleQueue) {
        mSampleQueue.clear();
      }
      mAvailableInputBuffers.clear();
      mAvailableOutputBufferInfos.clear();
      mAvailableOutputBuffers.clear();
      mIsInputEOS = false;
      mIsOutputEOS = false;
    }

    private void initAudioThread() {
      // Defaults when the format omits a key: 8000 Hz, 16-bit PCM, mono; a bit rate value of
      // exactly 8 selects 8-bit PCM, and channel counts other than 1 or 2 use the default layout.
      int sampleRate = 8000;
      if (mMediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
        sampleRate = mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      }
      int encoding = AudioFormat.ENCODING_PCM_16BIT;
      if (mMediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
        if (mMediaFormat.getInteger(MediaFormat.KEY_BIT_RATE) == 8) {
          encoding = AudioFormat.ENCODING_PCM_8BIT;
        }
      }
      int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
      if (mMediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
        switch (mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) {
          case 1:
            channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
            break;
          case 2:
            channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
            break;
          default:
            channelConfiguration = AudioFormat.CHANNEL_OUT_DEFAULT;
            break;
        }
      }

      // The track buffer is the platform minimum for these settings, and writes in
      // drainOutputBuffer go through this streaming track.
      int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfiguration, encoding);

      Logger2.info(LOG_CAT, "initAudioThread: minBufferSize=" + minBufferSize);

      mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfiguration,
        encoding, minBufferSize, AudioTrack.MODE_STREAM);
    }

    private void initVideoThread() throws InterruptedException{
      final Object waitForClipSurfaceLock = new Object();
      Activity activity = (Activity) mAndroidContext;
      // The view is created on the UI thread only in NORMAL mode, sized from the stored video
      // dimensions; this thread waits below until it exists and its surface is valid.
      activity.runOnUiThread(() -> {
          if (mode != PlayerMode.FULL_SCREEN) {
            if (mode == PlayerMode.NORMAL) {
              mVideoView = new ClipSurfaceView(activity, waitForClipSurfaceLock);
              // add primary surface view
              RelativeLayout.LayoutParams rlParams =
                new RelativeLayout.LayoutParams(getVideoWidth(), getVideoHeight());
              rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
              rlParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
              activity.addContentView(mVideoView, rlParams);
              mVideoView.bringToFront();
           }
          }
      });
      // Waits for the ClipSurfaceView, which gets this lock, to signal before the surface is read;
      // a signal sent before this wait starts is seen through the surface being valid already.
      synchronized(waitForClipSurfaceLock){
        while (mVideoView == null || !mVideoView.getHolder().getSurface().isValid()) {
          waitForClipSurfaceLock.wait();
        }
      }
      // This surface is passed to MediaCodec.configure in run so that decoded frames render
      // straight to the view.
      mVideoSurface = mVideoView.getHolder().getSurface();
    }

    /**
     * release these in thread currently running
     */
    private void releaseThread() {
      // Runs on the player thread through MSG_RELEASE, after any loop pass already in progress.
      if (mMediaCodec != null) {
        mMediaCodec.stop();
        mMediaCodec.release();
        mMediaCodec = null;
      }
      if (mAudioTrack != null) {
        mAudioTrack.stop();
        mAudioTrack.release();
        mAudioTrack = null;
      }
      mVideoSurface = null;
      if (handler != null) {
        Looper loop = handler.getLooper();
        // Quitting the looper lets Looper.loop in run return, ending the thread so that join in
        // release completes.
        loop.quit();
        handler = null;
      }
      Logger2.info(LOG_CAT, "releaseThread: completed, majorId=" + majorId + ", minorId="
        + minorId);
    }

    private void startPlayer() {
      if (isAudio()) {
        mAudioTrack.play();
      }

      if (isVideo()) {
        // Visibility changes go through the view's own post so they run on the UI thread;
        // stopPlayer hides the view the same way.
        mVideoView.post(() -> mVideoView.setAlpha(1.0f));
      }
      // Only the clock owner re-anchors; other players keep the shared reference.
      if(mIsClockOwner){
        mResetClock = true;
      }
      handler.sendMessage(handler.obtainMessage(MSG_LOOP));
    }

    /**
     * Unlike pause, stop also hides the view and flushes the codec and queues, so playback
     * restarts from fresh samples.
     */
    private void stopPlayer() {
      handler.removeMessages(MSG_LOOP);

      if (isAudio()) {
        mAudioTrack.pause();
      }
      if (isVideo()) {
        mVideoView.post(() -> {
            mVideoView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            mVideoView.setAlpha(0.0f);
          });
      }

      flushPlayer();
    }

    private void pausePlayer() {
      // Removing the loop message halts feeding and draining, while buffers and queued samples are
      // kept for resuming.
      handler.removeMessages(MSG_LOOP);

      if (isAudio()) {
        mAudioTrack.pause();
      }
    }

    /**
     * let the main thread know if we have been able to create the player. Used to unblock
     * initialize
     * that is invoked by a different thread
     * @throws InterruptedException
     */
    void startAndWait() throws InterruptedException {
      // The thread notifies mInitLock once its handler exists, or when run ends after failing
      // before that point; a notify sent before this wait starts is seen through the condition.
      start();
      synchronized (mInitLock) {
        while (handler == null && !mRunEnded) {
          mInitLock.wait();
        }
      }
    }

    /**
     * invoke on a different thread to ask the player thread to stop and any cleanup
     */
    void requestRelease() {
      Logger2.info(LOG_CAT, "release: called, majorId=" + majorId + ", minorId=" + minorId);
      // Needs a live handler, which initialize guarantees or else throws.
      handler.sendMessage(handler.obtainMessage(MSG_RELEASE));
    }

    @Override
    public void run() {
      try {
        // The surface and audio track exist before the codec is configured, and the handler is
        // created only after the codec starts, so any failure here ends run with handler still
        // null.
        if(isVideo()){
          initVideoThread();
        }

        if (isAudio()) {
          initAudioThread();
        }

        mMediaCodec = MediaCodec.createDecoderByType(mMimeType);

        // If surface is null, will generate audio only.
        mMediaCodec.configure(mMediaFormat, mVideoSurface, null, 0);
        mMediaCodec.start();
        mInputBufferList = mMediaCodec.getInputBuffers();
        mOutputBufferList = mMediaCodec.getOutputBuffers();

        // Looper.prepare sets up this thread's looper, which the Handler created next attaches to.
        Looper.prepare();
        handler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
            // Exceptions from one message are logged, so a failing step does not stop the looper.
            try {
              switch (msg.what) {
                case MSG_LOOP:
                  onLoop();
                  // Re-posting after each pass polls the codec every 5 ms until pause or stop
                  // removes the message or release quits the looper.
                  handler.sendMessageDelayed(handler.obtainMessage(MSG_LOOP), 5L);
                  break;
                case MSG_STOP_LOOP:
                  handler.removeMessages(MSG_LOOP);
                  break;
                case MSG_RELEASE:
                  releaseThread();
                  break;
                case MSG_PAUSE_PLAYER:
                  pausePlayer();
                  break;
                case MSG_START_PLAYER:
                  startPlayer();
                  break;
                case MSG_STOP_PLAYER:
                  stopPlayer();
                  break;
                case MSG_FLUSH_PLAYER:
                  flushPlayer();
                  break;
                default:
                  break;
              }
            } catch (Exception e) {
              Logger2.error(LOG_CAT, "handle message error encountered:" + e, e);
            }
          }
        };

        // Wakes startAndWait now that handler is set.
        synchronized (mInitLock) {
          mInitLock.notifyAll();
        }
        Looper.loop();
      } catch (InterruptedException e) {
        Logger2.warn(LOG_CAT, "run: Failed with error=" + e);
        actionEventSource.fireActionEvent("Player.Error", e);
      } catch (RuntimeException e) {
        Logger2.warn(LOG_CAT, "run: Uncaught RuntimeException=" + e);
        throw e;
      } catch (Exception e) {
        Logger2.warn(LOG_CAT, "run: Failed with undeclared error=" + e);
        actionEventSource.fireActionEvent("Player.Error", e);
      } finally {
        // Marking the end here, whatever happened, keeps startAndWait from waiting forever when
        // run fails before the handler exists.
        synchronized (mInitLock) {
          mRunEnded = true;
          mInitLock.notifyAll();
        }
      }

      Logger2.info(LOG_CAT, "run: completed");
    }

    private void onLoop() {
      // At most one input and one output buffer are dequeued per pass, with a zero timeout so the
      // pass never blocks; the feed and drain loops then use every buffer collected so far.
      int index = mMediaCodec.dequeueInputBuffer(0);
      if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
        mAvailableInputBuffers.add(new Integer(index));
      }
      while (feedInputBuffer())
        ;
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      index = mMediaCodec.dequeueOutputBuffer(info, 0);
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        mOutputMediaFormat = mMediaCodec.getOutputFormat();
        Logger2.info(LOG_CAT, "onLoop: dequeueOutputBuffer returned INFO_OUTPUT_FORMAT_CHANGED"
          + ", mediaFormat=" + mOutputMediaFormat.toString());
        // Audio playback rate follows the decoder's reported output sample rate.
        if (isAudio()) {
          mAudioTrack.setPlaybackRate(mOutputMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        }
      } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        Logger2.info(LOG_CAT, "onLoop: dequeueOutputBuffer returned INFO_OUTPUT_BUFFERS_CHANGED");
        // The old buffer array and its indices are stale, so the array is refreshed and both lists
        // are emptied.
        mOutputBufferList = mMediaCodec.getOutputBuffers();
        mAvailableOutputBuffers.clear();
        mAvailableOutputBufferInfos.clear();
      } else if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
        // info is a fresh object each pass, so stored entries are never overwritten.
        mAvailableOutputBuffers.add(new Integer(index));
        mAvailableOutputBufferInfos.add(info);
      }
      while (drainOutputBuffer())
        ;
    }
  }
}

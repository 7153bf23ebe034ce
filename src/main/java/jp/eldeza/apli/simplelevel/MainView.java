/*
 * Hosts the level drawing on a SurfaceView and owns the MainThread that renders into its holder.
 * MainActivity's lifecycle calls, touches and sensor values are forwarded to the current thread.
 * The view registers itself as the holder's callback, but its callback methods do nothing. The
 * methods that use thread expect startThread to have created it first.
 */
package jp.eldeza.apli.simplelevel;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Calendar;

public class MainView extends SurfaceView implements  SurfaceHolder.Callback {

    // スレッド
    private MainThread thread;
    // サーフェイスホルダ
    private SurfaceHolder holder;
    // コンテキスト
    private Context context;

    //*************************************************************
    // コンストラクタ
    //*************************************************************
    public MainView(Context context) {
        super(context);
        this.context = context;

        // The holder is kept so each new MainThread draws into the same surface.
        holder = getHolder();
        holder.addCallback(this);

    }

    //*************************************************************
    // タッチイベント
    //*************************************************************
    public boolean onTouchEvent(MotionEvent event) {
        // The thread toggles its freeze on a press and returns true, so every touch is consumed
        // here.
        return thread.onTouchEvent(event);
    }

    //*************************************************************
    // サーフェイス生成時
    //*************************************************************
    public void surfaceCreated(SurfaceHolder holder) {

    }

    //*************************************************************
    // サーフェイス変更時
    //*************************************************************
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    //*************************************************************
    // サーフェイス消滅時
    //*************************************************************
    public void surfaceDestroyed(SurfaceHolder holder){

    }

    //*************************************************************
    // スレッド開始
    //*************************************************************
    public void startThread() {
        // スレッドが既に開始している場合はは再開読み込みしない
        if((thread == null) || (thread.getState() == Thread.State.TERMINATED)) {
            // A Java Thread cannot be started twice, so once stopThread has let the old one
            // finish, a new one is built. A running or paused thread is left alone.
            thread = new MainThread(holder,context,new Handler());
            thread.start();
        }
    }

    //*************************************************************
    // スレッド停止
    //*************************************************************
    public void stopThread() {
        try {
            // The loop flag is cleared before join, so join returns once run leaves its loop, even
            // while drawing is paused by the ANR flag.
            thread.exit();
            // スレッド停止
            thread.setThreadLoop(false);
            thread.join();
        } catch (InterruptedException e) {
            // 例外処理
            e.printStackTrace();
        }
    }

    //*************************************************************
    // ANR対策
    //*************************************************************
    public void trueKeyDispatchingTimedOut() {
        thread.trueKeyDispatchingTimedOut();
    }

    //*************************************************************
    // ANR対策
    //*************************************************************
    public void falseKeyDispatchingTimedOut() {
        thread.falseKeyDispatchingTimedOut();
    }

    //*************************************************************
    // ウィンドウフォーカス変更時
    //*************************************************************
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    }

    //*****************************************************************
    // センサー値をセット
    //*****************************************************************
    public void setMeasurementValue(int sensorType, float[] metersValue, Calendar eventDate){
        // Runs on the thread that delivers sensor events, so the angle is computed there and only
        // read by the draw loop.
        thread.setMeasurementValue(sensorType, metersValue, eventDate);
    }

}

/*
 * Draws the level screen in a loop on its own thread and turns sensor readings into the tilt angle
 * it shows. The sensor callback calls setMeasurementValue, which low-pass filters gravity and
 * combines it with the latest magnetic reading into a rotation matrix. From that matrix it stores
 * the pitch in degrees as keisya, and run reads keisya each frame through mainProc. anrFlg pauses
 * drawing without ending the loop, and loopFlg ends it. A tap toggles stopflg, which freezes the
 * angle and darkens the background. Drawing and setThreadLoop both synchronize on the surface
 * holder.
 */
package jp.eldeza.apli.simplelevel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Calendar;

public class MainThread extends Thread {

    // X座標
    private float x;
    // Y座標
    private float y;
    //時刻
    private long lastTime = 0;
    // スクリーンの幅と高さ
    private int SCREEN_WIDTH = 0;
    private int SCREEN_HEIGHT = 0;
    // ループ
    private volatile boolean loopFlg = true;
    // シーン
    private static final int SCRN_MAIN = 0;       // 0:メインシーン

    // 間隔時間
    private static final long LIMITMINSPEED = 10;
    // サーフェイスホルダ
    private SurfaceHolder holder;
    // コンテキスト
    private Context context;

    /**
     * scrn is assigned only here, so mainProc always takes its SCRN_MAIN branch.
     */
    private int scrn = SCRN_MAIN;
    // ANR対策
    private volatile boolean anrFlg = true;

    // センサの測定値
    private float allValue[] = new float[3];

    // 傾斜角
    private int keisya = 0;

    //加速度センサーの値
    private float aclValue[];

    //地磁気センサーの値
    private float magValue[];

    /**
     * x, y and z hold the filtered accelerometer axes, not screen positions, and all three start
     * at zero.
     */
    private float z = 0;

    // 停止フラグ（画面タッチで切替え）
    private boolean stopflg = false;

    // センサ
    private int sensorType;

    // 広告のYポジション
    private static final int AD = 114;

    //****************************************************************
    // 生成時
    //*****************************************************************
    public MainThread(SurfaceHolder holder,final Context context,Handler handler){

        this.holder = holder;
        this.context = context;

        // 画面サイズを取得
        final WindowManager wm = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE );
        final Display disp = wm.getDefaultDisplay();

        // Screen size is read once here, so drawing keeps these dimensions for the life of the
        // thread.
        SCREEN_WIDTH = disp.getWidth();
        SCREEN_HEIGHT = disp.getHeight();

        //加速度センサーの値格納用
        aclValue = new float[3];

        //地磁気センサーの値格納用
        magValue = new float[3];
    }

    //*****************************************************************
    // 実行時
    //*****************************************************************
    public void run() {

        Canvas canvas = null;
        long elapsed;
        long beginTime;

        // 初期化
        init();

        // 無限ループ
        while (loopFlg) {
            // ANR対策
            if (true == anrFlg) {
                // While anrFlg is set the loop never touches the canvas but still rechecks
                // loopFlg, so stopThread can end it during a pause.
                continue;
            }
            try{
                // lockCanvas can return null, for example before the surface exists. The frame is
                // then skipped and nothing is posted.
                canvas = holder.lockCanvas();
                if( canvas != null ){

                    beginTime = System.currentTimeMillis();
                    // メイン処理
                    synchronized(holder) {
                        // Holding the holder lock makes setThreadLoop wait until the current frame
                        // is drawn.
                        mainProc(canvas);
                    }
                    // Frames are spaced at least LIMITMINSPEED ms apart by start time. If this
                    // frame began 4 ms after the last one, the thread sleeps 6 ms. On the first
                    // frame lastTime is 0, so elapsed is huge and there is no sleep.
                    elapsed = beginTime - lastTime;
                    if (elapsed < LIMITMINSPEED) {
                        sleep(LIMITMINSPEED - elapsed);
                    }
                    lastTime = beginTime;
                }
            } catch( Exception e ){
                e.printStackTrace();
            } finally{
                if( canvas != null ){
                    // Posting in finally releases the canvas even when drawing or sleep throws.
                    this.holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    //*****************************************************************
    // ループ設定時
    //*****************************************************************
    public void setThreadLoop(boolean flg){
        // loopFlg is volatile, so run sees the change at its next check. The lock only delays the
        // write until mainProc returns.
        synchronized(holder) {
            loopFlg = flg;
        }
    }

    //*****************************************************************
    // 非同期システムイベント：画面タッチ
    //*****************************************************************
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Only a press, not a move or a release, toggles the freeze, and the event is always
            // reported as handled.
            if ((event.getAction() == MotionEvent.ACTION_DOWN) && (scrn == SCRN_MAIN)) {
                stopflg = !stopflg;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //*****************************************************************
    //メイン処理
    //*****************************************************************
    private void mainProc(Canvas canvas)throws Exception {

        // ペイント
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);
        Paint horizonPaint = new Paint();
        horizonPaint.setColor(Color.WHITE);
        horizonPaint.setTextSize(20);
        Paint anglePaint = new Paint();
        anglePaint.setColor(Color.YELLOW);
        anglePaint.setTextSize(30);
        Paint tiltLinePaint = new Paint();
        tiltLinePaint.setColor(Color.GREEN);
        tiltLinePaint.setTextSize(30);
        Paint stoppedBackgroundPaint = new Paint();
        stoppedBackgroundPaint.setColor(Color.DKGRAY);

        // 停止時の背景画像を切替え、変更
        if (true == stopflg){
            canvas.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, stoppedBackgroundPaint);
        }
        else{
            canvas.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, backgroundPaint);
        }

        switch (scrn) {

            //=================================================================
            case SCRN_MAIN:         // メイン画面表示
                //=================================================================
                float vX = SCREEN_WIDTH / 2;
                // The horizon sits AD pixels above the vertical center. With integer division, a
                // 1920-pixel height gives 960 - 114 = 846.
                float vY = (SCREEN_HEIGHT / 2) - AD;

                // 水平線
                canvas.drawLine(0, vY, SCREEN_WIDTH, vY, horizonPaint);

                double a,r,x,y;
                float lx,ly;

                a = keisya;
                r = SCREEN_WIDTH;

                // keisya becomes an angle in radians, and the half-length is the full screen
                // width, so the line runs past both edges.
                a = (a * Math.PI) / 180;

                x = r * Math.cos(a);
                y = r * Math.sin(a);
                // Canvas y grows downward, so y is negated. For 30° on a 1080-wide screen, lx ≈
                // 935 and ly = -540, which puts the right end 540 px above the center.
                y = (y * -1);

                lx = (float)x;
                ly = (float)y;

                // 傾きの線
                canvas.drawLine(vX - lx, vY - ly, vX + lx, vY + ly, tiltLinePaint);

                // 値表示
                canvas.drawText("傾斜角：" + keisya + "°",(SCREEN_WIDTH / 2) - 200, 150, anglePaint);

                break;

            default:
                break;

        }
    }

    //*****************************************************************
    // センサー値をセット
    //*****************************************************************
    public void setMeasurementValue(int type, float[] values, Calendar eventDate){

        sensorType = type;

        // While frozen, new readings are dropped, so keisya and the filter state stay as they were
        // at the tap.
        if (true == stopflg){
            return;
        }

        switch (type) {

            //加速度
            case Sensor.TYPE_ACCELEROMETER:
                // This is an exponential low-pass filter: each reading moves the stored value 10%
                // of the way. From 0 with a steady 9.8, the first step gives 0.98, and after 22
                // readings about 90% of 9.8 is reached, since 0.9^22 ≈ 0.10.
                x = (float)(x * 0.90 + values[0] * 0.10);
                y = (float)(y * 0.90 + values[1] * 0.10);
                z = (float)(z * 0.90 + values[2] * 0.10);

                aclValue[0] = x;
                aclValue[1] = y;
                aclValue[2] = z;
                break;

            //地磁気
            case Sensor.TYPE_MAGNETIC_FIELD:
                // The caller's array is kept by reference, which is why MainActivity passes a
                // clone.
                magValue = values;
                break;

        }

        //加速度、地磁気センサーの両値が取れていないときはリターン
        if (aclValue == null || magValue == null) return;

        // 変換行列
        float[] rotation = new float[9];

        // Builds the rotation from the filtered gravity and the latest magnetic field. It fails while
        // either is still about zero, as before the first magnetic reading, and the angle then keeps
        // its last value.
        if (!SensorManager.getRotationMatrix(rotation,
                null, aclValue, magValue)) return;

        // Remapping X to X and Y to Y leaves the matrix unchanged, so the angles are those of the
        // device's natural orientation.
        float[] worldRotation = new float[9];
        SensorManager.remapCoordinateSystem(rotation,
                SensorManager.AXIS_X, SensorManager.AXIS_Y, worldRotation);

        // 端末の向きを求める
        float[] attitude = new float[3];
        // getOrientation fills azimuth, pitch and roll in radians. Only the pitch, index 1,
        // becomes keisya, and the int cast truncates toward zero, so -12.7° shows as -12.
        SensorManager.getOrientation(worldRotation, attitude);
        allValue[0] = rad2deg(attitude[0]);
        allValue[1] = rad2deg(attitude[1]);
        allValue[2] = rad2deg(attitude[2]);

        // 傾斜角（整数型にキャスト）
        keisya = (int)(allValue[1]);
    }

    /**
     * Converts radians to degrees; π/6 gives 30.
     */
    private float rad2deg(float rad) {
        return (rad * 180) / (float)Math.PI;
    }

    //*****************************************************************
    // 終了処理
    //*****************************************************************
    public void exit() {
    }

    //*****************************************************************
    // ANR対策
    //*****************************************************************
    public void trueKeyDispatchingTimedOut() {
        // Called from onPause through MainView. run then skips drawing until
        // falseKeyDispatchingTimedOut clears the flag.
        anrFlg = true;
    }

    //*****************************************************************
    // ANR対策
    //*****************************************************************
    public void falseKeyDispatchingTimedOut() {
        // Called from onResume. anrFlg starts true, so run draws nothing until this has been
        // called.
        anrFlg = false;
    }

    //*****************************************************************
    // 初期化
    //*****************************************************************
    public void init() {
    }

}

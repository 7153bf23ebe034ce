/*
 * Runs a full-screen level. The activity builds a MainView, feeds it accelerometer and
 * magnetic-field readings, and ties the view's drawing thread to the lifecycle. onStart starts the
 * thread, onResume registers the sensors and lets the thread draw, onPause unregisters them and
 * holds drawing back, and onStop ends the thread. Each sensor event is copied and passed through
 * the view to the thread, which turns it into a tilt angle. Either menu item replaces the whole
 * content with a layout whose WebView loads a web page.
 */
package jp.eldeza.apli.simplelevel;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.List;

public class MainActivity extends Activity implements SensorEventListener{

    //センサーマネジャー
    private SensorManager sensorManager = null;
    //加速度センサー
    private Sensor accelerometerSensor = null;
    //地磁気センサー
    private Sensor magneticSensor = null;
    // センサ
    float[] mValues = null;

    //ウインドウ
    Window window =null;
    // レイアウト
    LinearLayout layout = null;
    //ビュー
    private MainView view = null;

    //生成時
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全画面に拡張
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        //ステータスバーを消す
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // setContentViewの前に書く
        this.setTheme(android.R.style.Theme_Holo);

        // The view must exist before onStart, which calls startThread on it.
        view = new MainView(this);

        // センサ取得
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // ビュー追加
        layout.addView(view);

        setContentView(layout);
    }

    //開始時
    @Override
    protected void onStart() {
        super.onStart();
        view.startThread();
    }

    //保存後、強制終了時
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //再開時
    @Override
    protected void onResume() {
        super.onResume();

        //加速度センサーの取得
        List<Sensor> sensorList =
                sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // Only the first sensor of each type is kept. If the list is empty the field keeps its
        // previous value, which is null on the first resume.
        for (Sensor sensor:sensorList) {
            accelerometerSensor = sensor;
            break;
        }

        //地磁気センサーの取得
        List<Sensor> sensorList2 =
                sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        for (Sensor sensor:sensorList2) {
            magneticSensor = sensor;
            break;
        }

        //加速度センサーのリスナー登録
        sensorManager.registerListener(this,
                accelerometerSensor,
                SensorManager.SENSOR_DELAY_UI);

        //地磁気センサーのリスナー登録
        sensorManager.registerListener(this,
                magneticSensor,
                SensorManager.SENSOR_DELAY_UI);

        // This runs after onStart has created the thread. Clearing the flag lets the draw loop
        // lock the canvas again after a pause.
        view.falseKeyDispatchingTimedOut();

        // 画面明るさ維持
        window = getWindow();
        // The window is kept in a field because onPause clears the same flag through it, so
        // onPause relies on onResume having run first.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //一時保存、ホームキー時
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //停止時
    @Override
    protected void onPause() {
        super.onPause();
        //センサーリスナー解除
        sensorManager.unregisterListener(this);

        // Setting the flag makes the draw loop skip frames while the activity is not in front. The
        // thread itself keeps looping until onStop.
        view.trueKeyDispatchingTimedOut();

        //画面明るさ維持解除
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //終了時
    @Override
    protected void onStop() {
        super.onStop();

        // Blocks until the drawing thread's run loop has returned.
        view.stopThread();
    }

    //破棄時
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    //センサー取得時
    @Override
    public void onSensorChanged(SensorEvent event) {
        // イベントから値を取得
        mValues = event.values.clone();

        if (mValues != null){

            // Values are cloned first because MainThread keeps the magnetic array it is handed
            // instead of copying it. The event time is passed along with them.
            view.setMeasurementValue(event.sensor.getType(), mValues, Calendar.getInstance());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * オプションメニューを作成する.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The item IDs Menu.FIRST and Menu.FIRST + 1 are what onOptionsItemSelected switches on.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "プライバシーポリシー");
        menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, "ExampleWorks Home Page");

        return true;
    }

    /**
     * メニューの準備をする.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * オプションメニューのアイテムを選択したときに呼ばれる.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                // Replacing the content view takes the level view off the screen, while the
                // sensors stay registered until onPause.
                setContentView(R.layout.main);

                WebView wv = findViewById(R.id.webview);

                // 内部ブラウザ
                wv.loadUrl("https://home.exampleworks.example/android_appli/ex/privacy_policy.html");
                break;

            case Menu.FIRST + 1:
                setContentView(R.layout.main);

                // The second page is the only one loaded with JavaScript enabled.
                WebView wv2 = findViewById(R.id.webview);

                // JavaScriptを有効にする
                wv2.getSettings().setJavaScriptEnabled(true);
                wv2.loadUrl("https://home.exampleworks.example/home/");
                break;

            default:
                break;
        }

        return true;
    }
}

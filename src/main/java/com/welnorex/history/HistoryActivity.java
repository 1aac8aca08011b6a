/*
 * Shows saved scan history as a list, loaded once in onCreate from the history table with the
 * newest row first, and keeps at most 15 entries by deleting older rows from the database. A tap
 * opens HistoryDetailActivity with the item's fields as extras. A long press asks to delete one
 * row, and the delete button asks to delete all of them. Both delete paths remove rows from the
 * database and from historyItems, then refresh the list. A timer started in onResume and stopped
 * in onPause or on close swaps the header image between two drawables every two seconds.
 */
package com.welnorex.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.welnorex.R;
import com.welnorex.database.DatabaseHelper;
import com.welnorex.database.model.HistoryItem;
import com.welnorex.utills.ImageUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

// スキャン履歴画面
public class HistoryActivity extends Activity
{
    // スキャン履歴データ群
    public ArrayList<HistoryItem> historyItems			= null;

    private ListView listView 							= null;
    private HistoryAdapter adapter 						= null;
    private Button backButton 							= null;
    private Button deleteButton 						= null;
    private ImageView imageView							= null;
    private Dialog  dialog;
    /**
     * Delay and period of the frame timer in milliseconds, so the first swap comes 2 s after
     * onResume and the next ones every 2 s after that.
     */
    private final int refreshInterval					= 2000;
    private Timer timer									= null;
    private TimerTask timerTask 						= null;
    /**
     * Read by the timer task on its background thread; stopAnimation clears it so a task that
     * fires late stops instead of toggling.
     */
    private boolean running 							= true;
    /**
     * True while his_04 is shown and false while his_05 is shown; toggleFrame flips it on every
     * tick.
     */
    private boolean frameFlag 							= true;

    // ボタンクリック時の処理
    private View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.back_btn) {
                closeActivity();
            }
            else if (v.getId() == R.id.del_btn) {
                confirmDeleteAll();
            }
        }
    };

    // データ・クリック時の処理
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            showDetail(position);
        }
    };

    // データ・ロング・クリック時の処理
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            // 選択されたデータを削除する？
            listView.setOnItemClickListener(null);
            // Item clicks were switched off just before this so the same touch cannot also open
            // the detail screen; both buttons of the delete dialog switch them back on.
            confirmDelete(position);
            // Returning false leaves the long click unconsumed, which is why item clicks had to be
            // disabled first.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_activity1);

        // データ配列の生成
        historyItems = new ArrayList<HistoryItem>();

        // データの取得
        SQLiteDatabase db;
        // A writable handle is needed because the trim step below deletes rows through it.
        db = DatabaseHelper.getInstance(this).getWritableDatabase();
        Cursor cursor = db.query("history_table",
                new String[] {"_id", "code_type", "result_type", "image", "save_time", "save_contents"},
                null, null, null, null, null);

        // With an empty table, isAfterLast is already true after moveToFirst, so the loop is
        // skipped and the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            HistoryItem item = new HistoryItem();
            item.id = cursor.getInt(0);
            // code_type is read as a string and parsed, so a non-numeric value throws
            // NumberFormatException here.
            item.codeType = Integer.parseInt(cursor.getString(1));
            item.resultType = cursor.getString(2);
            item.image = ImageUtils.decodeBytes(cursor.getBlob(3));
            item.saveTime = cursor.getString(4);
            item.contents = cursor.getString(5);
            // Inserting at index 0 reverses the cursor order, so the last row read ends up at the
            // top of the list.
            historyItems.add(0, item);
            cursor.moveToNext();
        }

        // 15件を超える履歴は古い順に削除
        if (historyItems.size() > 15) {
            // Trims from the tail, which holds the earliest rows read. For example, with 18 items,
            // i runs 18, 17, 16 and removes indices 17, 16 and 15, leaving 15 items. Going
            // backwards keeps the remaining indices valid.
            int end = historyItems.size();
            for (int i = end; i > 15; i--) {
                DatabaseHelper.deleteById(db, historyItems.get(i - 1).id);
                historyItems.remove(i - 1);
            }
        }

        // The cursor and database stay open until the trim has finished its deletes.
        cursor.close();
        db.close();

        listView = (ListView) findViewById(R.id.listview);
        adapter = new HistoryAdapter(this, R.layout.history_list_row1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        backButton = (Button) findViewById(R.id.back_btn);
        deleteButton = (Button) findViewById(R.id.del_btn);
        imageView = (ImageView) findViewById(R.id.text_image);
        imageView.setBackgroundResource(R.drawable.his_04);
        frameFlag = true;
        
        backButton.setOnClickListener(buttonClickListener);
        deleteButton.setOnClickListener(buttonClickListener);
    }

    // 履歴の詳細データを表示する
    private void showDetail(final int position) {
        // The timer is stopped before leaving the screen; onResume starts a new one when the user
        // returns.
        stopAnimation();

        HistoryItem item = historyItems.get(position);
        // The item's image is turned back into JPEG bytes so it can travel in the intent as a byte
        // array.
        byte[] byteArray = ImageUtils.toJpegBytes(item.image);

        Intent intent = new Intent(this, HistoryDetailActivity.class);
        intent.putExtra("g_id", item.id);
        intent.putExtra("g_codeType", item.codeType);
        intent.putExtra("g_image", byteArray);
        intent.putExtra("g_resultType", item.resultType);
        intent.putExtra("g_saveTime", item.saveTime);
        intent.putExtra("g_contents", item.contents);

        // vCard
        intent.putExtra("g_vcardName", item.contactName);
        intent.putExtra("g_vcardCompany", item.organization);
        intent.putExtra("g_vcardTel", item.phone);
        intent.putExtra("g_vcardEmail", item.email);
        intent.putExtra("g_vcardAddress", item.address);
        intent.putExtra("g_vcardUrl", item.website);
        intent.putExtra("g_vcardNote", item.note);
        intent.putExtra("g_vcardHandPhone", item.handPhone);
        intent.putExtra("g_vcardFax", item.fax);

        // SMS
        intent.putExtra("g_smsTel", item.smsNumber);
        intent.putExtra("g_smsNote", item.smsBody);

        // Email
        intent.putExtra("g_emailUrl", item.emailAddress);

        // GPS
        intent.putExtra("g_gpsLatitude", item.gpsLatitude);
        intent.putExtra("g_gpsLongitude", item.gpsLongitude);

        // TEL
        intent.putExtra("g_telNumber", item.telNumber);

        // URL
        intent.putExtra("g_urlUrl", item.urlUrl);

        // Message
        intent.putExtra("g_messageNote", item.message);

        startActivity(intent);
    }

    // データを削除する？
    private void confirmDelete(final int position) {
        AlertDialog.Builder builder = null;
        // Picks the dialog theme by API level: the light alert theme on 23 and up, the dark device
        // default on 14 to 22, and the plain builder below 14.
        if (Build.VERSION.SDK_INT >= 14) {
            if (Build.VERSION.SDK_INT >= 23) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            }
        } else {
            builder = new AlertDialog.Builder(this);
        }
        // The dialog cannot be cancelled, so it only closes through a button, and both buttons
        // restore the item click listener.
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.history_text_select_delete);
        builder.setPositiveButton(R.string.history_text_delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // position was captured at the long press; the list cannot change meanwhile
                // because the modal dialog blocks other input.
                int id = historyItems.get(position).id;
                SQLiteDatabase db = DatabaseHelper.getInstance(HistoryActivity.this).getWritableDatabase();
                DatabaseHelper.deleteById(db, id);
                db.close();
                // The in-memory list is changed only after the database delete, and then the
                // adapter is told to redraw.
                historyItems.remove(position);
                adapter.notifyDataSetChanged();
                listView.setOnItemClickListener(itemClickListener);
            }
        });
        builder.setNegativeButton(R.string.history_text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listView.setOnItemClickListener(itemClickListener);
            }
        });

        // The dialog field always holds the most recently built confirmation dialog.
        dialog = builder.create();
        dialog.setTitle(R.string.history_text_delete);
        dialog.show();
    }

    // アニメーション開始
    private void startAnimation() {
        frameFlag = true;
        // Every start resets the image to the first frame, so the animation always begins on
        // his_04.
        imageView.setBackgroundResource(R.drawable.his_04);
        running = true;
        timer = new Timer();
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                if (running) {
                    toggleFrame();
                }
                else {
                    // Runs on the timer thread if a tick arrives after running was cleared, and
                    // cancels the timer from there.
                    stopAnimation();
                }
            }
        };

        // Timer fires on its own background thread, not on the UI thread.
        timer.schedule(timerTask, refreshInterval, refreshInterval);
    }

    // アニメーション停止
    private void stopAnimation() {
        // Cleared first so that a task already running sees false and does not toggle.
        running = false;

        // タイマーストップ
        if (timer != null) {
            // cancel drops any pending ticks; nulling the field lets the next startAnimation
            // create a fresh Timer, because a cancelled Timer cannot be scheduled again.
            timer.cancel();
            timer = null;
        }
        if (timerTask != null)
        {
            timerTask = null;
        }
        System.gc();
        Runtime.getRuntime().gc();
    }

    // フレームを切り替え
    private void toggleFrame() {
        // Views may only be changed on the UI thread, so the timer tick posts the frame swap
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (frameFlag) {
                    frameFlag = false;
                    imageView.setBackgroundResource(R.drawable.his_05);
                } else {
                    frameFlag = true;
                    imageView.setBackgroundResource(R.drawable.his_04);
                }
            }
        });
    }

    // 画面終了
    private void closeActivity() {
        // The animation is stopped before finish so no tick touches the view after the screen
        // closes.
        stopAnimation();
        finish();
    }
    
    // 全てのデータを削除しますか？
    private void confirmDeleteAll() {
        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT >= 14) {
            if (Build.VERSION.SDK_INT >= 23) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            }
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.history_text_all_delete);
        // Unlike single-item deletion, these listeners are fields, because they do not depend on a
        // position.
        builder.setPositiveButton(R.string.history_text_delete, deleteConfirmListener);
        builder.setNegativeButton(R.string.history_text_cancel, cancelListener);
    
        dialog = builder.create();
        dialog.setTitle(R.string.history_text_delete);
        dialog.show();
    }

    private DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SQLiteDatabase db = DatabaseHelper.getInstance(HistoryActivity.this).getWritableDatabase();
            // 全てのデータを削除
            DatabaseHelper.deleteByIds(db, historyItems);
            db.close();
            // A new empty list and a new adapter replace the old ones, and the ListView is pointed
            // at the new adapter.
            historyItems = null;
            historyItems = new ArrayList<HistoryItem>();
            adapter = null;
            adapter = new HistoryAdapter(HistoryActivity.this, R.layout.history_list_row1);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        }
    };
    
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    // 戻るボタンで画面終了
    @Override
    public void onBackPressed()
    {
        closeActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed on key down and returns true, so closeActivity runs here and
        // the default back handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts a new timer, so this one stops here.
        stopAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called after onCreate and on every return to the screen, so each visit creates its own
        // timer.
        startAnimation();
    }
}
